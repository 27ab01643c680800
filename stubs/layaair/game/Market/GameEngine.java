/*
 * Stand-in for the LayaAir engine, which no registry serves. It runs no game: it logs each call
 * that the app makes into the game, with its id and arguments, under the tag "GameEngine".
 */
package layaair.game.Market;

import android.util.Log;

import java.util.Arrays;

public class GameEngine {
    private static final GameEngine INSTANCE = new GameEngine();

    public static GameEngine getInstance() {
        return INSTANCE;
    }

    public void runJS(int id, Object... args) {
        Log.i("GameEngine", "runJS " + id + " " + Arrays.toString(args));
    }
}
