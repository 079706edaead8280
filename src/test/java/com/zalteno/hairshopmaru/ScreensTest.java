/*
 * Checks each screen's navigation and content: options menus, footer buttons, the topics list and
 * detail, coupon pages and sharing, the reservation web view and the homepage. Screens are built
 * with buildActivity().setup() and clicks go to real views. Every navigation is read through
 * started(), which takes the next intent from the application's started-activity record. Each test
 * begins on a fresh database, so the seed row of each type sits at position 0 and rows a test
 * inserts follow it. The @After hook drains AsyncTasks so background work does not leak between
 * tests.
 */
package com.zalteno.hairshopmaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The screen jobs: menus, footers, topics, topic detail, coupons, reservation, homepage. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Footer button ids mapped to the screen each must open, kept in insertion order.
     */
    private static final Map<Integer, Class<?>> FOOTERS = new LinkedHashMap<Integer, Class<?>>();

    static {
        FOOTERS.put(R.id.footer_topics, TopicsListActivity.class);
        FOOTERS.put(R.id.footer_coupon, CouponActivity.class);
        FOOTERS.put(R.id.footer_reservation, ReservationActivity.class);
        FOOTERS.put(R.id.footer_seat, SeatActivity.class);
        FOOTERS.put(R.id.footer_homepage, HomepageActivity.class);
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void newDatabase() throws Exception {
        AppHarness.newDatabase();
    }

    @After
    public void finishTasks() throws Exception {
        AppHarness.finishTasks();
    }

    /**
     * Takes one intent per call, so each check consumes the navigation it looks at, and null means
     * nothing more was started.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertStarted(Class<?> screen) {
        assertEquals(screen.getName(), started().getComponent().getClassName());
    }

    private static ShadowWebView webView(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    @Test
    public void menuItemsOpenTheirScreensAndEndFinishes() {
        // The menu is created on a RoboMenu by hand before clicking, so each item id resolves to a
        // real item.
        Activity seat = Robolectric.buildActivity(SeatActivity.class).setup().get();
        seat.onCreateOptionsMenu(new RoboMenu(seat));
        shadowOf(seat).clickMenuItem(R.id.homepage_settings);
        assertStarted(HomepageActivity.class);
        shadowOf(seat).clickMenuItem(R.id.coupon_settings);
        assertStarted(CouponActivity.class);
        shadowOf(seat).clickMenuItem(R.id.topics_settings);
        assertStarted(TopicsListActivity.class);
        shadowOf(seat).clickMenuItem(R.id.reservation_settings);
        assertStarted(ReservationActivity.class);
        shadowOf(seat).clickMenuItem(R.id.end_settings);
        // The end item finishes the screen and, as the null below shows, starts nothing else.
        assertTrue(seat.isFinishing());
        assertNull(started());
    }

    @Test
    public void everyScreenInflatesTheMenu() {
        Class<?>[] screens = {SeatActivity.class, TopicsListActivity.class, TopicsDetailActivity.class,
                CouponActivity.class, ReservationActivity.class, MainActivity.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            RoboMenu menu = new RoboMenu(activity);
            assertTrue(activity.onCreateOptionsMenu(menu));
            // The screen's name is the failure message; every listed screen, MainActivity
            // included, must give five items with the end item last.
            assertEquals(screen.getSimpleName(), 5, menu.size());
            assertEquals(R.id.end_settings, menu.getItem(4).getItemId());
        }
    }

    @Test
    public void footerButtonsOpenTheScreenTheirIdNames() {
        Class<?>[] screens = {SeatActivity.class, TopicsListActivity.class, TopicsDetailActivity.class,
                CouponActivity.class, ReservationActivity.class};
        int clicked = 0;
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            for (Map.Entry<Integer, Class<?>> footer : FOOTERS.entrySet()) {
                View button = activity.findViewById(footer.getKey());
                // The null check skips footer ids a layout lacks, so the count below pins how many
                // of the 25 pairs actually have a button.
                if (button != null) {
                    button.performClick();
                    assertStarted(footer.getValue());
                    clicked++;
                }
            }
        }
        // Twenty-one of the 25 screen and footer pairs carry a button that opens its screen.
        assertEquals(21, clicked);
    }

    @Test
    public void topicsListShowsRowsOpensDetailAndAsksBeforePrivacyPage() {
        // Type "1" holds topics; the arguments run post_id, title, content, image, date, start and
        // end, and this row follows the seed row, which is why position 1 is read.
        AppHarness.putRow("1", "8", "Winter hours", "Closed 31st", "-", "2026.12.02", "2026.12.02", "2026.12.31");
        Activity topics = Robolectric.buildActivity(TopicsListActivity.class).setup().get();
        assertEquals("2026.12.02", AppHarness.rowText(topics, 1, R.id.topics_date));
        assertEquals("Winter hours", AppHarness.rowText(topics, 1, R.id.topics_title));

        ListView list = (ListView) topics.findViewById(R.id.listview);
        // The detail intent carries the list position, not the post id, so the detail screen
        // re-reads the table by position.
        list.performItemClick(null, 1, 1);
        Intent detail = started();
        assertEquals(TopicsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("position", -1));

        topics.findViewById(R.id.privacy_link).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_name), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.dialog_message_web), shadowOf(dialog).getMessage());
        // The negative button dismisses with nothing started; only the positive one opens the
        // privacy page in another app.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started());
        topics.findViewById(R.id.privacy_link).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = started();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The privacy address ends in the shop id from the app's resources.
        assertEquals("http://app-vendor.example/privacy/?team=3&id=" + app.getString(R.string.shop_id),
                page.getDataString());
    }

    @Test
    public void topicDetailShowsTheRowAtPositionWithItsImageOnlyWhenLongEnough() {
        // The content keeps its HTML tags, which must reach the page unescaped.
        AppHarness.putRow("1", "8", "Winter hours", "<b>Closed 31st</b>", "-", "2026.12.02", "2026.12.02", "2026.12.31");
        Intent second = new Intent(app, TopicsDetailActivity.class).putExtra("position", 1);
        // loaded whole: loadData would end the page at the first '#' of its colour styles
        String html = webView(Robolectric.buildActivity(TopicsDetailActivity.class, second).setup().get())
                .getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("2026.12.02") && html.contains("Winter hours") && html.contains("<b>Closed 31st</b>"));
        // An image of "-" gives no img tag, while the seed row's full URL below does.
        assertFalse(html.contains("<img"));

        // the seed row at position 0 has an image URL
        html = webView(Robolectric.buildActivity(TopicsDetailActivity.class).setup().get()).getLastLoadDataWithBaseURL().data;
        // Without a position extra the detail screen shows position 0, and the image tag is
        // written with single quotes.
        assertTrue(html.contains("<img src='http://hoge.com/hoge.jpg'"));

        // no topic at that position any more
        Robolectric.buildActivity(TopicsDetailActivity.class, new Intent(app, TopicsDetailActivity.class).putExtra("position", 2)).setup();
        // Position 2 is past the seed row and the inserted one, so a toast is shown instead of
        // content.
        assertEquals(app.getString(R.string.no_topics_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void topicDetailSetContentFetchesContentImagesThenShowsThePostImage() throws Exception {
        // Every path on this server returns the bytes of a real PNG file from the app's resources.
        HttpServer images = AppHarness.serve(200, Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
        try {
            TopicsDetailActivity detail = Robolectric.buildActivity(TopicsDetailActivity.class).setup().get();
            // served counts requests across all serve() servers in the process, so this test reads
            // it against a baseline.
            int before = AppHarness.served.get();
            // setContent is an inner AsyncTask of the activity, hence detail.new; its first
            // argument is content with one img tag, its second the post image URL.
            detail.new setContent("<p>New colour<img src='" + AppHarness.url(images, "/a.png") + "'></p>",
                    "http://www.salon.example/post.png").execute();
            AppHarness.finishTasks();
            // One request means the content's single image was fetched once; the post image URL
            // points to a host no test server answers.
            assertEquals(before + 1, AppHarness.served.get());
            // The final page goes through loadData, and the post image is written with a fixed
            // height of 100.
            assertTrue(webView(detail).getLastLoadData().data.contains("<img src='http://www.salon.example/post.png' height='100'>"));
        } finally {
            images.stop(0);
        }
    }

    @Test
    public void couponPagesFollowTheRowsAndButtonsPageAndDialAndMail() {
        // Type "0" holds coupons, so with the seed row the pager has two pages.
        AppHarness.putRow("0", "7", "Cut 20% off", "Weekdays", "-", "2026.12.01", "2026.12.01", "2027.01.31");
        Activity coupon = Robolectric.buildActivity(CouponActivity.class).setup().visible().get();
        ViewPager pager = (ViewPager) coupon.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Page 1 is the inserted row, built straight from the adapter without swiping.
        View page = (View) pager.getAdapter().instantiateItem(pager, 1);
        assertEquals("Cut 20% off", ((TextView) page.findViewById(R.id.coupon_title)).getText().toString());
        assertEquals("2026.12.01", ((TextView) page.findViewById(R.id.start)).getText().toString());
        // The kara label sits between the start and end dates.
        assertEquals(app.getString(R.string.kara), ((TextView) page.findViewById(R.id.kara)).getText().toString());
        assertEquals("2027.01.31", ((TextView) page.findViewById(R.id.end)).getText().toString());
        assertEquals("Weekdays", ((TextView) page.findViewById(R.id.coupon_content)).getText().toString());

        // a newer coupon screen, as a refresh opens, does not take over this one's pager
        Robolectric.buildActivity(CouponActivity.class).setup().visible();
        // The buttons move this screen's pager one page each way, even with a newer coupon screen
        // open.
        coupon.findViewById(R.id.next).performClick();
        assertEquals(1, pager.getCurrentItem());
        coupon.findViewById(R.id.prev).performClick();
        assertEquals(0, pager.getCurrentItem());

        // The reserve button opens the dialer, not a call, with the number from the resources.
        coupon.findViewById(R.id.reserve).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + app.getString(R.string.tel_no), dial.getDataString());

        coupon.findViewById(R.id.mail).performClick();
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail has no recipient; subject and body come from the resources, with the body
        // opening on the introduction text.
        assertEquals("mailto:", mail.getDataString());
        assertEquals(app.getString(R.string.mail_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.introduction_str)));
    }

    @Test
    public void couponSharingNeedsTheAppInstalled() throws Exception {
        // None of the three sharing packages is installed yet, so each button toasts and starts
        // nothing.
        Activity coupon = Robolectric.buildActivity(CouponActivity.class).setup().get();
        for (int id : new int[] {R.id.line, R.id.facebook, R.id.twitter}) {
            coupon.findViewById(id).performClick();
            assertEquals(app.getString(R.string.not_install_package), ShadowToast.getTextOfLatestToast());
            assertNull(started());
        }

        // Installs the three packages the sharing buttons look for.
        for (String name : new String[] {"jp.naver.line.android", "com.facebook.katana", "com.twitter.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // The third button picks the activity that answers a plain-text ACTION_SEND in its
        // package, so this entry supplies the composer class checked below.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
        twitter.activityInfo.applicationInfo = new ApplicationInfo();
        twitter.activityInfo.applicationInfo.packageName = "com.twitter.android";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);

        coupon.findViewById(R.id.line).performClick();
        Intent line = started();
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        // The message link carries the introduction text URL-encoded as UTF-8.
        assertTrue(line.getDataString().startsWith("line://msg/text/"
                + URLEncoder.encode(app.getString(R.string.introduction_str), "utf-8")));

        coupon.findViewById(R.id.facebook).performClick();
        Intent facebook = started();
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("http://" + app.getString(R.string.introduction_url) + "/", facebook.getStringExtra(Intent.EXTRA_TEXT));

        coupon.findViewById(R.id.twitter).performClick();
        Intent tweet = started();
        assertEquals("com.twitter.composer.ComposerActivity", tweet.getComponent().getClassName());
        // The post's text includes the second introduction URL from the resources.
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.introduction_url_ios)));
    }

    @Test
    public void reservationShowsTheSalonPageAndSendsOtherLinksToOtherApps() {
        Activity reservation = Robolectric.buildActivity(ReservationActivity.class).setup().get();
        WebView view = (WebView) reservation.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(view);
        assertEquals("http://www.salon.example/", web.getLastLoadedUrl());
        // JavaScript is on for the booking page.
        assertTrue(view.getSettings().getJavaScriptEnabled());

        // mailto goes to SENDTO, tel to DIAL and a link to another host to VIEW; each load is
        // overridden and the link passes through unchanged as the intent data.
        String[][] links = {{"mailto:desk@salon.example", Intent.ACTION_SENDTO},
                {"tel:0300000000", Intent.ACTION_DIAL}, {"https://twitter.com/salon", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, link[0]));
            Intent intent = started();
            assertEquals(link[1], intent.getAction());
            assertEquals(link[0], intent.getDataString());
        }
        // an ordinary link or form stays in the booking page
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, "http://www.salon.example/menu"));
        // A link that stays on the salon's site starts no other app.
        assertNull(started());

        // Reloads are counted from this baseline, so any reloads during setup do not matter.
        int reloads = web.getReloadInvocations();
        // Two history entries give the back button somewhere to go; the checks count calls, not
        // page moves.
        web.pushEntryToHistory("http://www.salon.example/");
        web.pushEntryToHistory("http://www.salon.example/menu");
        reservation.findViewById(R.id.back).performClick();
        reservation.findViewById(R.id.forward).performClick();
        reservation.findViewById(R.id.refresh).performClick();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, web.getGoForwardInvocations());
        assertEquals(reloads + 1, web.getReloadInvocations());
        reservation.findViewById(R.id.browser).performClick();
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser button opens the site without the trailing slash the web view loaded.
        assertEquals("http://www.salon.example", browser.getDataString());
    }

    @Test
    public void homepageShowsTheSalonHomePage() {
        Activity homepage = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        // The homepage screen loads the salon's address straight into its web view.
        assertEquals("http://www.salon.example/", webView(homepage).getLastLoadedUrl());
    }
}
