/*
 * Tests PushService and local notifications under Robolectric. Before each test, the shared
 * OkHttpUtils client is swapped by reflection for one whose interceptor keeps only the request
 * path and sends it to a local MockWebServer. stop resets the field to null and shuts the server
 * down. Tests cover starting the service by broadcast, posting a notification and opening the app
 * from it, stopping the polling thread on destroy, the poll's request and stored ids, and the
 * check that decides whether polling repeats.
 */
package com.valtavik.gamemania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.valtavik.gamemania.action.GameAction;
import com.valtavik.gamemania.notification.PushService;
import com.valtavik.gamemania.utils.OkHttpUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * One day in milliseconds, 86,400,000, used to date a stored entry two days back.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final MockWebServer server = new MockWebServer();
    private Application app;
    private PushService service;

    @Before
    public void start() throws Exception {
        server.start();
        // The push host the code names is never called: every request goes to the local server.
        OkHttpClient local = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request()
                .newBuilder().url(server.url(chain.request().url().encodedPath())).build())).build();
        // The field is static, so the target object passed is null.
        sharedClient().set(null, local);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(PushService.class);
    }

    @After
    public void stop() throws Exception {
        sharedClient().set(null, null);
        server.shutdown();
    }

    private static Field sharedClient() throws NoSuchFieldException {
        Field field = OkHttpUtils.class.getDeclaredField("mHttpClient");
        field.setAccessible(true);
        return field;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startServerBroadcastStartsPushService() {
        LayaActivity activity = Robolectric.setupActivity(LayaActivity.class);
        activity.sendBroadcast(new Intent(GameAction.START_SERVER));
        shadowOf(Looper.getMainLooper()).idle();
        // START_SERVER, received by LayaActivity, must start PushService.
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void localNotificationIsPostedAndOpensTheApp() throws Exception {
        app.sendBroadcast(new Intent(GameAction.SEND_NOTIFICATION).putExtra("id", 42).putExtra("title", "Bonus")
                .putExtra("text", "Spin now").putExtra("ticker", "t").putExtra("subText", "s")
                .putExtra("open", "{\"page\":2}"));
        shadowOf(Looper.getMainLooper()).idle();

        // The notification id from the extras also names its channel.
        Notification notification = shadowOf(notifications()).getNotification(42);
        assertEquals("Bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spin now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("42", notification.getChannelId());

        // Sending the content intent acts as a tap and must start LayaActivity with the same open
        // string.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LayaActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("{\"page\":2}", opened.getStringExtra("open"));
    }

    /** The poll is over once the thread sleeps in run() until the next one. */
    private static boolean sleepsUntilNextPoll(Thread thread) {
        // A sleep frame whose caller is PushService.run means the thread has finished a poll and
        // is waiting for the next.
        StackTraceElement[] trace = thread.getStackTrace();
        for (int i = 1; i < trace.length; i++) {
            if (trace[i - 1].getMethodName().equals("sleep") && trace[i].getMethodName().equals("run")
                    && trace[i].getClassName().equals(PushService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void destroyedServiceStopsPollingAndNotifications() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"data\":[]}"));
        // Starting the command begins the polling thread; takeRequest blocks until its first poll
        // arrives.
        service.onStartCommand(new Intent(app, PushService.class), 0, 1);
        server.takeRequest();
        Field field = PushService.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(service);
        // Waiting until the thread sleeps means onDestroy is called between polls rather than
        // during one.
        while (!sleepsUntilNextPoll(thread)) {
            Thread.sleep(10);
        }
        service.onDestroy();
        thread.join(5000);
        assertFalse(thread.isAlive());

        // After destroy, a notification broadcast must post nothing.
        app.sendBroadcast(new Intent(GameAction.SEND_NOTIFICATION).putExtra("id", 5).putExtra("open", "{}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications()).size());
    }

    /**
     * A stored entry holds an id and the time it was saved.
     */
    private static String stored(String id, long timer) throws Exception {
        return new JSONObject().put("id", id).put("timer", timer).toString();
    }

    /**
     * A server notice carrying every field the notification needs.
     */
    private static String notice(int id) throws Exception {
        return new JSONObject().put("id", id).put("title", "T" + id).put("text", "x").put("ticker", "x")
                .put("subText", "x").put("open", new JSONObject()).toString();
    }

    private Set<String> storedIds(SharedPreferences sp) throws Exception {
        Set<String> ids = new TreeSet<>();
        for (String entry : sp.getStringSet("rendData", Collections.<String>emptySet())) {
            ids.add(new JSONObject(entry).getString("id"));
        }
        return ids;
    }

    @Test
    public void pollingSendsTodaysIdsAndShowsAnswers() throws Exception {
        SharedPreferences sp = app.getSharedPreferences("notification", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Entry 7 is dated now and entry 3 is two days old; only 7 should be sent and kept.
        sp.edit().putStringSet("rendData", new HashSet<>(Arrays.asList(
                stored("7", now), stored("3", now - 2 * DAY)))).commit();
        server.enqueue(new MockResponse().setBody("{\"data\":[" + notice(11) + "," + notice(12) + "]}"));

        service.post();
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/slots/api/notification", request.getPath());
        // The form body carries only today's id.
        assertEquals("id=7", request.getBody().readUtf8());
        assertEquals("T11", shadowOf(notifications()).getNotification(11).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("T12", shadowOf(notifications()).getNotification(12).extras.getString(Notification.EXTRA_TITLE));
        // Shown notices are added to the store, and the old entry is dropped.
        assertEquals(new TreeSet<>(Arrays.asList("11", "12", "7")), storedIds(sp));

        // A 500 answer is ignored even though its body holds a notice: nothing new is shown or
        // stored.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"data\":[" + notice(13) + "]}"));
        service.post();
        assertEquals(new TreeSet<>(Arrays.asList("11", "12", "7")), storedIds(sp));
        assertEquals(2, shadowOf(notifications()).size());
    }

    @Test
    public void pollingRepeatsOnlyWhileTheAppProcessIsGone() throws Exception {
        // isLoop is private, so it is reached by reflection.
        Method isLoop = PushService.class.getDeclaredMethod("isLoop");
        isLoop.setAccessible(true);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo main = new ActivityManager.RunningAppProcessInfo();
        main.processName = app.getPackageName();
        // While a process named after the package is running, polling should not repeat; with no
        // processes listed, it should.
        shadowOf(am).setProcesses(Collections.singletonList(main));
        assertFalse((Boolean) isLoop.invoke(service));
        shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        assertTrue((Boolean) isLoop.invoke(service));
    }
}
