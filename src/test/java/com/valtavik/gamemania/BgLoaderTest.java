/*
 * Drives the loading background through three LayaActivity starts against a local server. The
 * config's loadingBgUrl points at /bg, whose JSON answer names the image to fetch. Files are
 * checked in the app's bgImg folder, and the shown bitmap's width tells which image the activity
 * displays. Native graphics mode lets the PNG built in the test decode to a real 8-pixel-wide
 * bitmap.
 */
package com.valtavik.gamemania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import layaair.game.config.config;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BgLoaderTest {
    private final MockWebServer server = new MockWebServer();
    private File cache;

    @Before
    public void start() throws Exception {
        server.start();
        // Set before any activity starts and removed in stop, so other tests do not inherit the
        // local server URL.
        config.GetInstance().setProperty("loadingBgUrl", server.url("/bg").toString());
        cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bgImg");
    }

    @After
    public void stop() throws Exception {
        config.GetInstance().remove("loadingBgUrl");
        server.shutdown();
    }

    /**
     * Width alone tells the images apart: 8 for the downloaded PNG, 360 for what is shown when no
     * downloaded image is available.
     */
    private static int shownWidth(LayaActivity activity) {
        ImageView view = activity.findViewById(R.id.loading_bg);
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    /** Runs the main looper until the downloaded image has been saved, or five seconds pass. */
    private void awaitSaved(String name) throws InterruptedException {
        // Up to 100 rounds of 50 ms. Idling the main looper each round lets posted work, such as
        // setting the image, run.
        for (int i = 0; i < 100 && !new File(cache, name).exists(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsNewBackgroundOnceAndKeepsItOnBadAnswer() throws Exception {
        // A stale file placed in the cache must be gone after the new download, as the cache.list
        // check shows.
        cache.mkdirs();
        new FileOutputStream(new File(cache, "old.jpg")).close();
        Buffer image = new Buffer();
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image.outputStream());
        String answer = "{\"bgImg\":\"" + server.url("/img/new_bg.png") + "\"}";
        server.enqueue(new MockResponse().setBody(answer));
        server.enqueue(new MockResponse().setBody(image));

        // First start: a config request, then an image request. The new image is shown and is the
        // only file left cached.
        LayaActivity first = Robolectric.setupActivity(LayaActivity.class);
        awaitSaved("new_bg.png");
        assertEquals("/bg", server.takeRequest().getPath());
        assertEquals("/img/new_bg.png", server.takeRequest().getPath());
        assertEquals(8, shownWidth(first));
        assertArrayEquals(new String[]{"new_bg.png"}, cache.list());

        server.enqueue(new MockResponse().setBody(answer));
        // Second start with the same answer: the config is fetched again but the cached file is
        // reused, so no image request arrives within 500 ms.
        LayaActivity second = Robolectric.setupActivity(LayaActivity.class);
        assertEquals(8, shownWidth(second));
        assertEquals("/bg", server.takeRequest().getPath());
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));

        // Third start: the cache is empty and the answer is HTML, so the JSON parse fails. The
        // loop waits for two BgLoader log entries, the second carrying the JSONException, before
        // checking the shown width.
        new File(cache, "new_bg.png").delete();
        ShadowLog.clear();
        server.enqueue(new MockResponse().setBody("<html>busy</html>"));
        LayaActivity third = Robolectric.setupActivity(LayaActivity.class);
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("BgLoader").size() < 2; i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(360, shownWidth(third));
        assertTrue(ShadowLog.getLogsForTag("BgLoader").get(1).throwable instanceof JSONException);
    }
}
