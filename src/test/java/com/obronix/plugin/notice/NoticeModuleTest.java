/*
 * Drives NoticeModule on Robolectric the way the app host would: each test gets a fresh activity,
 * a module bound to it with a temporary www root, and the shadow notification manager to inspect
 * what was posted. send collects the callback answer, and png writes real image files the module
 * can load. The tests cover the send options and their defaults, channel importance, image
 * sources, failure answers, delete, the permission request and check, the settings screen and the
 * active-notification list.
 */
package com.obronix.plugin.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoticeModuleTest {
    /**
     * A new temporary folder per test serves as the www root, so images written by png never carry
     * over between tests.
     */
    @Rule public TemporaryFolder www = new TemporaryFolder();

    private Activity activity;
    private NoticeModule module;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;
    /**
     * Answers accumulate over the sends of one test; send returns only the newest.
     */
    private final List<JSONObject> answers = new ArrayList<>();

    /**
     * Runs before every test, so notifications, channels and permissions start empty.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new NoticeModule();
        module.mUniSDKInstance = new UniSDKInstance(activity, www.getRoot());
        manager = activity.getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
    }

    /**
     * Expects the module to answer through the callback before send returns; with no answer yet,
     * answers.get(-1) throws IndexOutOfBoundsException.
     */
    private JSONObject send(String options) {
        module.send(JSON.parseObject(options), data -> answers.add((JSONObject) data));
        return answers.get(answers.size() - 1);
    }

    /**
     * Creates missing parent folders first, so nested www paths such as static/image/... can be
     * written.
     */
    private File png(String path) throws IOException {
        File file = new File(www.getRoot(), path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Any decodable image will do; a 4x4 bitmap compressed to PNG gives the module a real
            // file to load.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void sendPostsTheNotificationAndAnswers200() {
        JSONObject answer = send("{'title':'Hi','content':'Body','noticeId':5,'payload':{'k':'v'}}");

        assertEquals(200, answer.getIntValue("status"));
        // With no channel options, the answer is expected to echo noticeId and payload and add the
        // default channel 'Default_id' named 'Default'.
        assertEquals(JSON.parseObject("{'noticeId':5,'payload':{'k':'v'},'channalId':'Default_id','channalName':'Default'}"),
                answer.getJSONObject("data"));
        Notification posted = notifications.getNotification(5);
        assertEquals("Hi", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.pushicon, posted.getSmallIcon().getResId());
        // Only one channel exists here, the default one, and it is expected at high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannels().get(0).getImportance());
    }

    @Test
    public void sendOptionsReachTheNotification() throws IOException {
        // The picture sits under the www root, and bigPicture names it by that relative path.
        png("static/image/picture.png");
        send("{'noticeId':7,'subText':'Sub','badge':3,'channalId':'c','channalName':'Chan','noticeTime':1700000000000,"
                + "'customButton':'Open','payload':{'k':1},'bigPicture':'static/image/picture.png','bigText':'Long text',"
                + "'smallColor':'#ff0000','autoCancel':false,'ongoing':true}");
        // Sent after notice 7 with the same button text but another payload, so if the two
        // notifications' intents shared extras the checks on 7 below would see k:2.
        send("{'noticeId':8,'customButton':'Open','payload':{'k':2}}");

        Notification posted = notifications.getNotification(7);
        assertEquals("Sub", posted.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(3, posted.number);
        assertEquals("c", posted.getChannelId());
        assertEquals("Chan", manager.getNotificationChannel("c").getName());
        assertEquals(1700000000000L, posted.when);
        // The six-digit hex colour comes back with full alpha: '#ff0000' becomes 0xffff0000.
        assertEquals(0xffff0000, posted.color);
        assertEquals(0, posted.flags & Notification.FLAG_AUTO_CANCEL);
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Open", posted.actions[0].title);
        // getSavedIntent shows the Intent the button's PendingIntent would deliver.
        Intent button = shadowOf(posted.actions[0].actionIntent).getSavedIntent();
        assertEquals("NOTICE_CLICK", button.getAction());
        assertEquals(JSON.parseObject("{'noticeId':7,'payload':{'k':1}}"), JSON.parseObject(button.getStringExtra("obronixNotice")));
        Intent click = shadowOf(posted.contentIntent).getSavedIntent();
        // Tapping the notification is expected to open the page's own activity class.
        assertEquals(activity.getClass().getName(), click.getComponent().getClassName());
        assertEquals(JSON.parseObject("{'noticeId':7,'payload':{'k':1}}"), JSON.parseObject(click.getStringExtra("obronixNotice")));
        // bigText is applied last, so its style replaces the picture.
        assertEquals("Long text", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(posted.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void sendDefaultsAndBlankOptions() {
        // Each value here counts as absent: noticeTime false hides the time, a blank button adds
        // no action, and an empty subText sets none.
        send("{'noticeTime':false,'customButton':' ','subText':''}");

        // No noticeId was given, so the notification is taken as the first one posted.
        Notification posted = notifications.getAllNotifications().get(0);
        assertFalse(posted.extras.getBoolean(Notification.EXTRA_SHOW_WHEN));
        assertNull(posted.actions);
        assertNull(posted.extras.getString(Notification.EXTRA_SUB_TEXT));
        // Without autoCancel or ongoing, the notification is expected to auto-cancel and not be
        // ongoing.
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(0, posted.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void importMapsToChannelImportance() {
        // The index is the 'import' value: 1 gives MIN on channel c1, 2 LOW, 3 DEFAULT, and both 0
        // and 4 give HIGH.
        int[] expected = {NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_MIN,
                NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_HIGH};
        for (int i = 0; i < expected.length; i++) {
            // A new channel id per case makes each importance come from a channel created by that
            // send.
            send("{'channalId':'c" + i + "','import':" + i + "}");
            assertEquals(expected[i], manager.getNotificationChannel("c" + i).getImportance());
        }
    }

    @Test
    public void imagesComeFromWwwHttpAndFilePaths() throws IOException {
        png("static/image/icon.png");
        // largeIcon is a www-relative path and bigPicture an absolute file path, so both lookups
        // run in one send.
        send("{'noticeId':1,'largeIcon':'static/image/icon.png','bigPicture':'" + png("plain.png").getPath() + "'}");
        Notification posted = notifications.getNotification(1);
        assertNotNull(posted.getLargeIcon());
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE));

        byte[] image = Files.readAllBytes(png("served.png").toPath());
        // Port 0 lets the system pick a free loopback port, read back below via
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            // The exact length is declared before the body, so the client knows where the image
            // ends.
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            // The server stops right after this send, so the image must be fetched before send
            // returns; finally stops it even if send throws.
            send("{'noticeId':2,'largeIcon':'http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png'}");
        } finally {
            server.stop(0);
        }
        assertNotNull(notifications.getNotification(2).getLargeIcon());
    }

    @Test
    public void failuresAnswer400AndPostNothing() {
        // A missing www file, a missing absolute file and an unparsable colour are each expected
        // to answer status 400.
        assertEquals(400, send("{'largeIcon':'static/image/missing.png'}").getIntValue("status"));
        assertEquals(400, send("{'bigPicture':'/no/such/file.png'}").getIntValue("status"));
        assertEquals(400, send("{'smallColor':'red-ish'}").getIntValue("status"));
        // None of the three failed sends may leave a notification behind.
        assertEquals(0, notifications.size());
    }

    /** As after a restart of the host process: notifications stay shown and no send has run yet. */
    private void restartProcess() throws ReflectiveOperationException {
        // Passing null as the target works only for a static field, so this clears a cached
        // manager shared by all module instances.
        Field field = NoticeModule.class.getDeclaredField("mNotificationManager");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void deleteRemovesOneNotification() throws ReflectiveOperationException {
        send("{'noticeId':1}");
        send("{'noticeId':2}");
        restartProcess();

        // With the cache cleared, delete has to reach the notifications without any earlier send
        // in this process.
        module.delete(1);

        assertNull(notifications.getNotification(1));
        assertNotNull(notifications.getNotification(2));
    }

    @Test
    public void deleteAllRemovesEveryNotification() throws ReflectiveOperationException {
        send("{'noticeId':1}");
        send("{'noticeId':2}");
        restartProcess();

        module.deleteAll();

        assertEquals(0, notifications.size());
    }

    @Test
    public void requestPopupAsksOnlyWhileThePermissionIsMissing() {
        // While the permission is granted, requestPopup is expected to ask for nothing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        module.requestPopup();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once denied, the same call is expected to request POST_NOTIFICATIONS with request code
        // 11111.
        module.requestPopup();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertEquals(11111, request.requestCode);
    }

    @Test
    public void determinePermissionsFollowsTheNotificationSetting() {
        // Robolectric starts with notifications enabled, so the first check reads authorized.
        assertEquals(JSON.parseObject("{'type':true,'msg':'authorized'}"), module.determinePermissions());

        notifications.setNotificationsEnabled(false);
        assertEquals(JSON.parseObject("{'type':false,'msg':'denied'}"), module.determinePermissions());
    }

    @Test
    public void openSettingStartsTheAppNotificationSettings() {
        module.openSetting();

        // getNextStartedActivity returns the Intent the page was asked to start.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(activity.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void getNoticeListDescribesActiveNotifications() {
        send("{'noticeId':9,'title':'T','content':'C','subText':'S'}");

        JSONArray list = module.getNoticeList();

        assertEquals(1, list.size());
        JSONObject item = list.getJSONObject(0);
        assertEquals(9, item.getIntValue("noticeId"));
        assertEquals("T", item.getString("title"));
        assertEquals("C", item.getString("content"));
        assertEquals("S", item.getString("subText"));
        // Only the shape of the date is checked, four-digit year through seconds, not its value,
        // since it depends on the clock.
        assertTrue(item.getString("date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
