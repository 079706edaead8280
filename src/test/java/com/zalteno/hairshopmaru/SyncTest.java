/*
 * Exercises the data sync against a local ShopApiServer that serves tab-separated posts. It covers
 * the launch load in MainActivity, the logo-tap refresh on the seat, topics and coupon screens,
 * HttpGetObject's acceptance rule and the seeded table. Each TSV line holds a shop id and a type
 * name, then post_id, title, content, image, date, start and end. The rows show coupon stored as
 * type 0, topics as 1 and vacancy as 2. A test clicks, lets AppHarness.finishTasks run the fetch
 * and its onPostExecute, and then reads both the table and the screen that was reopened. The
 * @After hook drains tasks before it stops the server.
 */
package com.zalteno.hairshopmaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import shopapi.ShopApiServer;

/** The sync jobs: launch load, the three refreshes, HttpGetObject and the table. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Stays null in tests that answer the app with their own server or none.
     */
    private ShopApiServer api;

    @After
    public void stopApi() throws Exception {
        AppHarness.finishTasks();
        if (api != null) {
            api.stop();
        }
    }

    /**
     * A null info means no active network at all; a disconnected info covers the other offline
     * case.
     */
    private static void setNetwork(NetworkInfo info) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void launchRegistersSyncsAllTypesAndOpensSeat() throws Exception {
        api = AppHarness.startApi(
                "101\tcoupon\t7\tCut & colour 20% off\tWeekdays\thttp://img.example/c.png\t2026.12.01\t2026.12.01\t2027.01.31",
                "101\ttopics\t8\t年末のお知らせ\t<p>Closed 31st</p>\t-\t2026.12.02\t2026.12.02\t2026.12.31",
                "101\tvacancy\t9\tToday 15:00\tTwo seats\t-\t2026.12.16\t2026.12.16\t2026.12.16",
                "102\tvacancy\t10\tOther shop\tx\t-\t2026.12.16\t2026.12.16\t2026.12.16");
        // Building MainActivity starts the launch load; the click on the loading view opens a
        // SeatActivity of its own.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.loading).performClick();
        AppHarness.finishTasks();

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Launch also creates the default notification channel.
        assertNotNull(manager.getNotificationChannel(main.getString(R.string.channel_id_default)));
        // Exactly one registration, whose token begins with the project number and a colon.
        assertEquals(1, api.registrations().size());
        Map<String, String> registration = api.registrations().get(0);
        assertEquals("101", registration.get("shop_id"));
        assertEquals("android", registration.get("device_type"));
        assertTrue(registration.get("device_token").startsWith(main.getString(R.string.project_number) + ":"));

        // The ampersand and the image URL are stored as served, and each type now holds only the
        // synced row, so the seed rows were replaced.
        assertEquals(Arrays.asList("7|Cut & colour 20% off|Weekdays|http://img.example/c.png|2026.12.01|2026.12.01|2027.01.31"),
                AppHarness.rows("0"));
        assertEquals(Arrays.asList("8|年末のお知らせ|<p>Closed 31st</p>|-|2026.12.02|2026.12.02|2026.12.31"), AppHarness.rows("1"));
        // The line for shop 102 is absent, so only posts for this shop's id are stored.
        assertEquals(Arrays.asList("9|Today 15:00|Two seats|-|2026.12.16|2026.12.16|2026.12.16"), AppHarness.rows("2"));
        // one SeatActivity from the logo tap, one from the end of the load
        AppHarness.nextScreen(SeatActivity.class);
        Activity seat = AppHarness.nextScreen(SeatActivity.class);
        // The second seat screen shows the synced vacancy row at position 0.
        assertEquals("Today 15:00", AppHarness.rowText(seat, 0, R.id.seat_title));
    }

    @Test
    public void launchWithoutNetworkToastsAndFinishes() {
        String message = RuntimeEnvironment.getApplication().getString(R.string.no_network_message);
        setNetwork(null);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No network at all gives one '!' on the toast and the screen finishes.
        assertEquals(message + "!", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());

        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A disconnected network gives "!!" instead, so the two offline cases can be told apart.
        assertEquals(message + "!!", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        // Neither offline launch opened a screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void seatRefreshReplacesVacancyRowsAndReopens() throws Exception {
        api = AppHarness.startApi(
                "101\tvacancy\t41\tTomorrow 11:00\tOne seat\t-\t2026.12.16\t2026.12.17\t2026.12.17",
                "101\tvacancy\t42\tTomorrow 14:00\tThree seats\t-\t2026.12.16\t2026.12.17\t2026.12.17");
        // Type "2" is vacancy; this old row must be gone after the refresh.
        AppHarness.putRow("2", "40", "Old", "Gone", "-", "2026.12.01", "2026.12.01", "2026.12.01");
        Activity seat = Robolectric.buildActivity(SeatActivity.class).setup().get();
        seat.findViewById(R.id.header_logo).performClick();
        AppHarness.finishTasks();

        // Both served rows replace the old one, kept in the order served.
        assertEquals(Arrays.asList("41|Tomorrow 11:00|One seat|-|2026.12.16|2026.12.17|2026.12.17",
                "42|Tomorrow 14:00|Three seats|-|2026.12.16|2026.12.17|2026.12.17"), AppHarness.rows("2"));
        seat = AppHarness.nextScreen(SeatActivity.class);
        assertEquals("2026.12.16", AppHarness.rowText(seat, 1, R.id.seat_date));
        assertEquals("Tomorrow 14:00", AppHarness.rowText(seat, 1, R.id.seat_title));
        assertEquals("Three seats", AppHarness.rowText(seat, 1, R.id.seat_content));
    }

    @Test
    public void seatRefreshWithoutNetworkToastsAndFinishes() {
        String message = RuntimeEnvironment.getApplication().getString(R.string.no_network_message);
        Activity seat = Robolectric.buildActivity(SeatActivity.class).setup().get();
        // The network is cut after setup, so only the refresh meets it.
        setNetwork(null);
        seat.findViewById(R.id.header_logo).performClick();
        assertEquals(message + "!", ShadowToast.getTextOfLatestToast());
        assertTrue(seat.isFinishing());

        seat = Robolectric.buildActivity(SeatActivity.class).setup().get();
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        seat.findViewById(R.id.header_logo).performClick();
        assertEquals(message + "!!", ShadowToast.getTextOfLatestToast());
        assertTrue(seat.isFinishing());
    }

    @Test
    public void topicsRefreshReplacesTopicRowsAndReopens() throws Exception {
        api = AppHarness.startApi("101\ttopics\t51\tSummer hours\tOpen late\t-\t2026.07.01\t2026.07.01\t2026.08.31");
        // The old topic at post 50 must be gone once the refresh lands.
        AppHarness.putRow("1", "50", "Old", "Gone", "-", "2026.01.01", "2026.01.01", "2026.01.01");
        Activity topics = Robolectric.buildActivity(TopicsListActivity.class).setup().get();
        topics.findViewById(R.id.header_logo).performClick();
        AppHarness.finishTasks();

        // Only the served topic remains, replacing both the seed row and post 50.
        assertEquals(Arrays.asList("51|Summer hours|Open late|-|2026.07.01|2026.07.01|2026.08.31"), AppHarness.rows("1"));
        topics = AppHarness.nextScreen(TopicsListActivity.class);
        assertEquals("2026.07.01", AppHarness.rowText(topics, 0, R.id.topics_date));
        assertEquals("Summer hours", AppHarness.rowText(topics, 0, R.id.topics_title));
    }

    @Test
    public void couponRefreshReplacesCouponRowsAndReopens() throws Exception {
        api = AppHarness.startApi(
                "101\tcoupon\t61\tA\ta\t-\t2026.12.01\t2026.12.01\t2027.01.31",
                "101\tcoupon\t62\tB\tb\t-\t2026.12.01\t2026.12.01\t2027.01.31");
        // The seed row and this row give two coupons before the refresh as well, so the page count
        // alone would not show the replacement; the rows check does.
        AppHarness.putRow("0", "60", "Old", "Gone", "-", "2026.01.01", "2026.01.01", "2026.01.01");
        Activity coupon = Robolectric.buildActivity(CouponActivity.class).setup().get();
        coupon.findViewById(R.id.header_logo).performClick();
        AppHarness.finishTasks();

        assertEquals(Arrays.asList("61|A|a|-|2026.12.01|2026.12.01|2027.01.31", "62|B|b|-|2026.12.01|2026.12.01|2027.01.31"),
                AppHarness.rows("0"));
        coupon = AppHarness.nextScreen(CouponActivity.class);
        assertEquals(2, ((ViewPager) coupon.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void failedOrBrokenFetchKeepsTheStoredRowsAndStillReopens() throws Exception {
        // The seed row that a fresh database holds for every type.
        String seed = "0|件名|内容|http://hoge.com/hoge.jpg|2014.08.25|2014.09.01|2014.10.31";
        String post = "{\"post_id\":\"1\",\"post_title\":\"New\",\"post_content\":\"c\",\"post_image\":\"-\","
                + "\"post_date\":\"d\",\"start\":\"s\",\"end\":\"e\"}";
        // no server; a post that lacks its keys after a good one; a title with a broken % escape
        for (String data : new String[] {null, post + ",{\"post_id\":\"2\"}", post.replace("New", "100%")}) {
            AppHarness.newDatabase();
            // Port 80 is the port startApi uses when the API domain names none, so the app's
            // fetches reach this fixed JSON reply; with data null nothing listens there.
            HttpServer broken = data == null ? null
                    : AppHarness.serve(80, 200, ("{\"response\":{\"data\":[" + data + "]}}").getBytes("UTF-8"));
            try {
                // The launch load plus the three logo taps make four fetches against the same
                // reply.
                Robolectric.buildActivity(MainActivity.class).setup();
                for (Class<? extends Activity> screen : Arrays.asList(SeatActivity.class, TopicsListActivity.class, CouponActivity.class)) {
                    Robolectric.buildActivity(screen).setup().get().findViewById(R.id.header_logo).performClick();
                }
                AppHarness.finishTasks();
            } finally {
                if (broken != null) {
                    broken.stop(0);
                }
            }
            for (String type : new String[] {"0", "1", "2"}) {
                // The message names the reply and type, so a failure shows which case kept the
                // wrong rows.
                assertEquals(data + " type " + type, Arrays.asList(seed), AppHarness.rows(type));
            }
            // Every refresh still reopens its screen after a failed fetch, and the coupon pager
            // holds only the seed page.
            Activity coupon = AppHarness.nextScreen(CouponActivity.class);
            assertEquals(1, ((ViewPager) coupon.findViewById(R.id.pager)).getAdapter().getCount());
            AppHarness.nextScreen(TopicsListActivity.class);
            AppHarness.nextScreen(SeatActivity.class);
            // Two seat screens: one from the seat refresh, one from the launch load.
            Activity seat = AppHarness.nextScreen(SeatActivity.class);
            assertEquals("件名", AppHarness.rowText(seat, 0, R.id.seat_title));
        }
    }

    @Test
    public void httpGetObjectTakesOnlyANonEmptyOk() throws Exception {
        HttpServer ok = AppHarness.serve(200, "a\nb".getBytes("UTF-8"));
        HttpServer missing = AppHarness.serve(404, "not here".getBytes("UTF-8"));
        HttpServer empty = AppHarness.serve(200, new byte[0]);
        try {
            HttpGetObject get = new HttpGetObject(new URL(AppHarness.url(ok, "/")));
            assertTrue(get.connect());
            // The body is read line by line and joined without its line breaks, so "a\nb" comes
            // back as "ab".
            assertEquals("ab", get.getString());
            // A 404 fails connect() even though it has a body, and an empty 200 fails too.
            assertFalse(new HttpGetObject(new URL(AppHarness.url(missing, "/"))).connect());
            assertFalse(new HttpGetObject(new URL(AppHarness.url(empty, "/"))).connect());
        } finally {
            ok.stop(0);
            missing.stop(0);
            empty.stop(0);
        }
    }

    @Test
    public void newDatabaseHoldsOneSeedRowPerTypeThatScreensShow() {
        String seed = "0|件名|内容|http://hoge.com/hoge.jpg|2014.08.25|2014.09.01|2014.10.31";
        // A new database holds the same seed row once under each of the three types.
        assertEquals(Arrays.asList(seed), AppHarness.rows("0"));
        assertEquals(Arrays.asList(seed), AppHarness.rows("1"));
        assertEquals(Arrays.asList(seed), AppHarness.rows("2"));
        Activity seat = Robolectric.buildActivity(SeatActivity.class).setup().get();
        // The seat list shows the seed row's title at position 0 before any sync.
        assertEquals("件名", AppHarness.rowText(seat, 0, R.id.seat_title));
    }
}
