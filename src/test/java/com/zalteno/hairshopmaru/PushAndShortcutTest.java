/*
 * Drives the GCM path under Robolectric and checks the home-screen shortcut. deliver() sends the
 * ordered RECEIVE broadcast and idles the main looper so GcmBroadcastReceiver runs and records a
 * started GcmIntentService. It then builds that service from the recorded intent and calls
 * onHandleIntent directly. The tests then read what the shadow NotificationManager holds under id
 * 1. The shortcut test builds MainActivity on a fresh database and scans the recorded broadcasts
 * for the launcher request. The @After hook drains AsyncTasks so work that MainActivity starts
 * does not run into the next test.
 */
package com.zalteno.hairshopmaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push notifications from the GCM broadcast, and the home-screen shortcut at launch. */
@RunWith(RobolectricTestRunner.class)
public class PushAndShortcutTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric shadows this manager, so posted notifications can be read back by id and
     * counted.
     */
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void finishTasks() throws Exception {
        AppHarness.finishTasks();
    }

    /** Sends the GCM broadcast as the system would and runs the service that the receiver starts. */
    private void deliver(Intent message) {
        // The action and the package category are what a delivered GCM message carries, so the
        // broadcast is matched as it would be on a device.
        message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        app.sendOrderedBroadcast(message, null);
        // The ordered broadcast waits on the main looper; until it is idled the receiver has not
        // run and no service is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services but does not run them, so the service is built from
        // that same intent and handled here on the test thread.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void gcmMessagePostsTheDecodedNotification() {
        deliver(new Intent().putExtra("ticker", "New%20coupon").putExtra("title", "Hair+Shop")
                .putExtra("text", "%E5%8D%8A%E9%A1%8D%21"));

        // Both deliveries in this test are read under id 1, and the second reads back its own
        // ticker, so a later message replaces the earlier one.
        Notification notification = shadowOf(notifications).getNotification(1);
        // The ticker's %20 and the title's '+' both come out as spaces, so the extras are
        // URL-decoded as form text.
        assertEquals("New coupon", notification.tickerText.toString());
        assertEquals("Hair Shop", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("半額!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.channel_id_default), notification.getChannelId());
        // Auto-cancel means tapping the notification also dismisses it.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // no title, and a text with a broken escape: still notified, with what could be decoded
        deliver(new Intent().putExtra("ticker", "Sale").putExtra("text", "50%"));
        // "50%" has no two hex digits after its '%', yet the notification is still posted under id
        // 1.
        assertEquals("Sale", shadowOf(notifications).getNotification(1).tickerText.toString());
    }

    @Test
    public void sendErrorAndDeletedMessagesPostNothing() {
        // Both control message types must post nothing even though they carry a title.
        deliver(new Intent().putExtra("message_type", "send_error").putExtra("title", "x"));
        deliver(new Intent().putExtra("message_type", "deleted_messages").putExtra("title", "x"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void launchAsksTheLauncherForItsShortcut() throws Exception {
        // Clears SQLiteDBHelper's process-wide instance so MainActivity opens a database belonging
        // to this test's application.
        AppHarness.newDatabase();
        Robolectric.buildActivity(MainActivity.class).setup();

        Intent shortcut = null;
        // The last matching broadcast wins; if none was sent, shortcut stays null and the next
        // line throws rather than failing an assertion.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
                shortcut = broadcast;
            }
        }
        assertEquals(app.getString(R.string.app_name_short), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app.getResources().getResourceName(R.drawable.ic_launcher), icon.resourceName);
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        // The default of true makes this pass only when the app sets "duplicate" to false
        // explicitly.
        assertFalse(shortcut.getBooleanExtra("duplicate", true));
    }
}
