/*
 * Exercises the helper classes under Robolectric. Firebase event reporting and Debug log slicing
 * are checked through ShadowLog, file download and URL checks run against a local MockWebServer,
 * and API URL building is compared with fixed strings. Asynchronous callbacks feed blocking queues
 * polled with a five-second limit, so a lost callback fails the test instead of hanging it.
 */
package com.valtavik.gamemania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valtavik.gamemania.firebase.FirebaseHelper;
import com.valtavik.gamemania.interfaces.IDownloadEntity;
import com.valtavik.gamemania.net.RequestApi;
import com.valtavik.gamemania.utils.Debug;
import com.valtavik.gamemania.utils.FileFormatUtils;
import com.valtavik.gamemania.utils.OkHttpUtils;
import com.valtavik.gamemania.utils.UrlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Messages only, in the order they were logged, for one tag.
     */
    private static List<String> logs(String tag) {
        List<String> msgs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            msgs.add(item.msg);
        }
        return msgs;
    }

    @Test
    public void analyticsEventsReachFirebase() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the first two calls should log. A non-numeric eventValue given to reportFbEvent and
        // malformed JSON given to reportFbEmpEvent are expected to produce no logEvent entry.
        FirebaseHelper.reportFbEvent(context, "{\"eventName\":\"level_up\",\"eventValue\":3}");
        FirebaseHelper.reportFbEmpEvent(context, "{\"eventName\":\"login\",\"eventValue\":\"google\"}");
        FirebaseHelper.reportFbEvent(context, "{\"eventName\":\"spin\",\"eventValue\":\"many\"}");
        FirebaseHelper.reportFbEmpEvent(context, "{eventName");
        assertEquals(List.of("logEvent level_up value=3", "logEvent login value=google"), logs("FirebaseAnalytics"));
    }

    /** Records what the download reports, in order. */
    private static class Recorder implements IDownloadEntity {
        /**
         * Progress may arrive from another thread than the test's, hence the synchronized list.
         * The single-slot queue holds the one terminal outcome, so a second outcome would throw.
         */
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        final BlockingQueue<String> end = new ArrayBlockingQueue<>(1);

        @Override
        public void progress(int percent) {
            progress.add(percent);
        }

        @Override
        public void success() {
            end.add("success");
        }

        @Override
        public void failure(String message) {
            end.add("failure");
        }
    }

    @Test
    public void downloadWritesFileWithRisingProgress() throws Exception {
        MockWebServer server = new MockWebServer();
        // Only the last of the 5000 bytes is set, so reading 7 back at index 4999 proves the file
        // was written to the end.
        byte[] body = new byte[5000];
        body[4999] = 7;
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(body)));
        server.start();
        Recorder recorder = new Recorder();
        OkHttpUtils.downloadFile(server.url("/files/patch.bin").toString(), recorder);
        assertEquals("success", recorder.end.poll(5, TimeUnit.SECONDS));
        File saved = new File(FileFormatUtils.getMainDirectory(), "patch.bin");
        assertEquals(7, Files.readAllBytes(saved.toPath())[4999]);
        List<Integer> progress = new ArrayList<>(recorder.progress);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Progress must rise strictly, so a repeated percentage fails just as a falling one does.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        // A 404 answer, and after shutdown a refused connection, must each end in failure rather
        // than success.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        Recorder missing = new Recorder();
        OkHttpUtils.downloadFile(server.url("/files/patch.bin").toString(), missing);
        assertEquals("failure", missing.end.poll(5, TimeUnit.SECONDS));
        server.shutdown();

        Recorder refused = new Recorder();
        OkHttpUtils.downloadFile(server.url("/files/patch.bin").toString(), refused);
        assertEquals("failure", refused.end.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void checkUrlExistNeedsOkWithBody() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("patch"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        server.start();
        // Capacity two covers both calls; each poll takes one answer in order.
        final BlockingQueue<String> answers = new ArrayBlockingQueue<>(2);
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answers.add("failure");
            }

            @Override
            public void onResponse(Call call, Response response) {
                answers.add("response");
            }
        };
        OkHttpUtils.checkUrlExist(server.url("/a").toString(), callback);
        assertEquals("response", answers.poll(5, TimeUnit.SECONDS));
        // A 404 reaches onFailure, not onResponse, so only an OK answer with a body counts as
        // existing.
        OkHttpUtils.checkUrlExist(server.url("/b").toString(), callback);
        assertEquals("failure", answers.poll(5, TimeUnit.SECONDS));
        server.shutdown();
    }

    @Test
    public void apiUrlsJoinPathAndParameters() {
        String base = "https://api.backend.example/slots";
        assertEquals(base + "/user/user-info", UrlUtils.buildApiUrl(RequestApi.USER_INFO.getApi()));
        // LinkedHashMap keeps insertion order, so the query reads bet=5&line=a; an empty map adds
        // no question mark.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("bet", 5);
        params.put("line", "a");
        assertEquals(base + "/update/game?bet=5&line=a",
                UrlUtils.buildApiUrlWithMap(RequestApi.GAME_UPDATE_CHECK.getApi(), params));
        assertEquals(base + "/update/app",
                UrlUtils.buildApiUrlWithMap(RequestApi.APP_UPDATE_CHECK.getApi(), new LinkedHashMap<String, Object>()));
    }

    @Test
    public void longLogsAreSlicedAndTrimmed() {
        // The message is 9000 characters in all. The first 4000-character slice is x plus two
        // spaces and is trimmed to x; y fills the second slice and z the third.
        String x = "x".repeat(3998), y = "y".repeat(4000), z = "z".repeat(1000);
        Debug.show(x + "  " + y + z);
        assertEquals(List.of(x, y, z), logs("Debug"));
    }
}
