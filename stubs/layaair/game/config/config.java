/*
 * Stand-in for the LayaAir engine's settings, which no registry serves: empty until a run or a
 * test sets a key, such as "loadingBgUrl".
 */
package layaair.game.config;

import java.util.Properties;

public class config extends Properties {
    private static final config INSTANCE = new config();

    public static config GetInstance() {
        return INSTANCE;
    }
}
