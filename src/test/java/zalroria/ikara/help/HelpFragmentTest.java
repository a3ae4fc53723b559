/*
 * Exercises HelpFragment through Robolectric against a MockWebServer that plays the help service.
 * Each test queues gzip JSON answers and starts MainActivity, so the fragment posts to
 * /web.GetTutorialVideos. The test then drives the main looper until the list or the fragment's
 * loading flag settles. The server's URL reaches the app through the help.server system property,
 * and recorded requests are read back in order to check the form parameters and cursors sent.
 * Other tests cover the install/open button, the player intent, UTC dates, device ids and the
 * adapter's range checks.
 */
package zalroria.ikara.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonPrimitive;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.GzipSink;
import okio.Okio;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ocpsoft.prettytime.PrettyTime;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import zalroria.ikara.help1.R;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own server, port and
     * answer queue.
     */
    private MockWebServer server = new MockWebServer();
    /**
     * Set by start(): the activity under test, the fragment it hosts, and that fragment's lvTut
     * list.
     */
    private ActivityController<MainActivity> controller;
    private HelpFragment fragment;
    private ListView list;

    @Before
    public void startServer() throws Exception {
        server.start();
        // The app takes the service's base URL from this property, so it is set before any
        // activity starts.
        System.setProperty("help.server", server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    // A page as the service sends it: gzip-compressed JSON.
    private static MockResponse page(String cursor, int from, int count) throws Exception {
        // Video i gets youtubeId yti, title "Video i", viewCounter 100+i and a day of 1 + i % 9,
        // which keeps the day one digit after the fixed 0; page("c1", 0, 3) yields yt0 to yt2 with
        // counters 100 to 102 and days 01 to 03.
        StringBuilder videos = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            videos.append(i > from ? "," : "").append("{\"youtubeId\":\"yt").append(i)
                    .append("\",\"title\":\"Video ").append(i).append("\",\"viewCounter\":").append(100 + i)
                    .append(",\"addTime\":\"2026-12-0").append(1 + i % 9).append("T10:00:00\"}");
        }
        // A count of 0 gives an empty videos array, which the tests use as the last page.
        return gzip("{\"videos\":[" + videos + "],\"cursor\":\"" + cursor + "\"}");
    }

    private static MockResponse gzip(String json) throws Exception {
        Buffer body = new Buffer();
        // Closing the sink writes the gzip trailer; without the try-with-resources the body would
        // be cut short and fail to unzip.
        try (okio.BufferedSink sink = Okio.buffer(new GzipSink(body))) {
            sink.writeUtf8(json);
        }
        // The body is labelled gzip by hand, so it reaches the app compressed, the way the
        // interceptor expects it.
        return new MockResponse().setHeader("Content-Encoding", "gzip").setBody(body);
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of 10 ms real sleep, for the network thread, plus 10 ms of looper time,
        // for the main thread: about 5 seconds before the assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Advancing the clock also runs the list's layout frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    private void start() throws Exception {
        // setup() runs the activity through create, start and resume, so the fragment is attached
        // and its view inflated when it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        fragment = (HelpFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        list = fragment.getView().findViewById(R.id.lvTut);
    }

    private JSONObject parameters() throws Exception {
        // Blocks until the next request arrives; calls consume requests strictly in the order the
        // app sent them.
        RecordedRequest request = server.takeRequest();
        assertEquals("/web.GetTutorialVideos", request.getPath());
        String form = request.getBody().readUtf8();
        assertTrue(form.startsWith("parameters="));
        // The body is a form with a single parameters field holding URL-encoded JSON.
        return new JSONObject(URLDecoder.decode(form.substring("parameters=".length()), "UTF-8"));
    }

    // Scrolls to the last row and waits until the request that it may start has been answered.
    private void scrollToEnd() throws Exception {
        list.setSelection(list.getCount() - 1);
        // The idle lets the list lay out the selected row, so the fragment can react to it before
        // loading is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        idleUntil(() -> !fragment.loading);
    }

    @Test
    public void listsTheFirstPage() throws Exception {
        // The empty second answer serves the follow-up request the fragment makes after the first
        // page; the test waits for it below.
        server.enqueue(page("c1", 0, 3));
        server.enqueue(page("c2", 3, 0));
        start();
        idleUntil(() -> list.getChildCount() == 2);

        TextView title = list.getChildAt(1).findViewById(R.id.message);
        TextView counter = list.getChildAt(1).findViewById(R.id.counter);
        assertEquals("Video 1", title.getText().toString());
        // The expected text uses the app's own date parsing and Vietnamese PrettyTime, so it
        // matches whatever relative phrase the current time gives.
        Date added = new HelpFragment.GsonUTCDateAdapter().deserialize(new JsonPrimitive("2026-12-02T10:00:00"), null, null);
        // page() gave Video 1 a viewCounter of 101 and day 02.
        assertEquals("101 lượt xem · " + new PrettyTime(new Locale("vi")).format(added), counter.getText().toString());

        // The first request carries the app and device fields and no cursor, since no page has
        // arrived yet.
        JSONObject sent = parameters();
        assertEquals("ANDROID", sent.getString("platform"));
        assertEquals("vi", sent.getString("language"));
        assertEquals("zalroria.ikara.help", sent.getString("packageName"));
        assertTrue(sent.getString("userId").length() > 0);
        assertTrue(!sent.has("cursor"));

        // Back from another screen, the recreated view lists the first page once.
        idleUntil(() -> server.getRequestCount() == 2 && !fragment.loading);
        server.enqueue(page("c1", 0, 3));
        server.enqueue(page("c2", 3, 0));
        FragmentManager manager = controller.get().getSupportFragmentManager();
        // Replacing with an empty Fragment on the back stack destroys HelpFragment's view but
        // keeps the instance; popping brings it back with a new view.
        manager.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        // Runs the commit now so the pop below has an entry to undo.
        manager.executePendingTransactions();
        manager.popBackStackImmediate();
        // The old ListView went with the destroyed view, so the new one is looked up.
        list = fragment.getView().findViewById(R.id.lvTut);
        idleUntil(() -> server.getRequestCount() == 4 && !fragment.loading);
        // Three rows, not six: the new view starts again from the first page instead of adding to
        // the old rows.
        assertEquals(3, list.getCount());
    }

    @Test
    public void pagesByCursor() throws Exception {
        // Answers in request order: ten videos with c1, an array where an object is expected, an
        // object with no videos, ten more with c2, then an empty page.
        server.enqueue(page("c1", 0, 10));
        server.enqueue(gzip("[]"));
        server.enqueue(gzip("{\"cursor\":\"ignored\"}"));
        server.enqueue(page("c2", 10, 10));
        server.enqueue(page("c3", 20, 0));
        start();
        idleUntil(() -> list.getCount() == 10);
        // Each scroll to the end may start one request; ten tries are enough to use up the five
        // answers.
        for (int i = 0; i < 10 && server.getRequestCount() < 5; i++) {
            scrollToEnd();
        }
        // After the empty page, scrolling asks for nothing more.
        scrollToEnd();
        scrollToEnd();
        // The array and the empty object added no rows, so the two ten-video pages give 20.
        assertEquals(5, server.getRequestCount());
        assertEquals(20, list.getCount());

        // The failed call and the answer without videos leave c1 as the cursor to ask with.
        assertTrue(!parameters().has("cursor"));
        // Requests two to four all repeat c1 because neither bad answer moved the cursor; only the
        // second ten-video page moved it to c2.
        for (String cursor : new String[] {"c1", "c1", "c1", "c2"}) {
            assertEquals(cursor, parameters().getString("cursor"));
        }
    }

    @Test
    public void tappingARowPlaysItsVideo() throws Exception {
        server.enqueue(page("c1", 0, 2));
        start();
        idleUntil(() -> list.getChildCount() == 2);

        // Row 1 holds yt1, so the tap should start the player with that video.
        list.getChildAt(1).performClick();
        // Robolectric records started activities instead of launching them, so the intent is read
        // back and launched by hand below.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("yt1", ((TutorialVideo) started.getSerializableExtra("tutorialVideo")).youtubeId);

        YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class, started).setup().get();
        // The WebView passed to setContentView is the content frame's first child.
        WebView webView = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.youtube.com/embed/yt1", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void installsOrOpensTheApp() throws Exception {
        // An empty page; this test needs only the fragment's button.
        server.enqueue(page("c1", 0, 0));
        start();
        Button button = fragment.getView().findViewById(R.id.btnInstall);
        assertEquals(fragment.getString(R.string.install), button.getText().toString());
        button.performClick();
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://vendor.example/android/app", browser.getDataString());

        // Installed without a launch intent: the label changes on resume and a tap opens the store page.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A bare PackageInfo makes zalroria.ikara look installed but gives it no activities.
        PackageInfo info = new PackageInfo();
        info.packageName = "zalroria.ikara";
        packages.installPackage(info);
        // The label is refreshed on resume, so pausing and resuming is what shows the change.
        controller.pause().resume();
        assertEquals(fragment.getString(R.string.open), button.getText().toString());
        button.performClick();
        assertEquals("market://details?id=zalroria.ikara",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());

        // With a launcher activity, a tap launches the app.
        ComponentName launcher = new ComponentName("zalroria.ikara", "zalroria.ikara.Main");
        // A MAIN/LAUNCHER filter is what makes the package's launch intent resolve to this
        // activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addActivityIfNotPresent(launcher);
        packages.addIntentFilterForActivity(launcher, filter);
        // No resume is needed here: the tap itself looks up the launch intent.
        button.performClick();
        assertEquals(launcher, shadowOf(controller.get()).getNextStartedActivity().getComponent());
    }

    @Test
    public void datesTravelAsUtc() {
        // Off UTC here, so that a date read in the local zone shows.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        HelpFragment.GsonUTCDateAdapter adapter = new HelpFragment.GsonUTCDateAdapter();
        // 97445000 ms is 86400000 + 10800000 + 240000 + 5000, that is 1 day, 3 h, 4 min and 5 s
        // after the epoch, so a UTC formatter gives 03:04:05 on day 2 while one in the local zone
        // would not.
        assertEquals("1970-01-02T03:04:05", adapter.serialize(new Date(97445000L), null, null).getAsString());
        assertEquals(new Date(97445000L), adapter.deserialize(new JsonPrimitive("1970-01-02T03:04:05"), null, null));
        // Unparseable text gives null rather than an exception.
        assertNull(adapter.deserialize(new JsonPrimitive("yesterday"), null, null));
    }

    @Test
    public void deviceIdFollowsTheAndroidIdAndPhoneState() throws Exception {
        server.enqueue(page("c1", 0, 0));
        start();
        ContentResolver resolver = controller.get().getContentResolver();
        // Robolectric's settings provider lets the test choose ANDROID_ID.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1");
        String first = fragment.getDeviceId(controller.get());
        // The same inputs give the same id, so the id is derived, not random per call.
        assertEquals(first, fragment.getDeviceId(controller.get()));
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "b2");
        assertNotEquals(first, fragment.getDeviceId(controller.get()));

        // With phone state granted, the device id and SIM serial count too.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("355");
        shadowOf(tm).setSimSerialNumber("89");
        // The high 64 bits come from ANDROID_ID's hash; the low 64 hold the device id's hash in
        // the top half and the SIM serial's hash in the bottom half, masked to 32 unsigned bits so
        // a negative hash cannot spread its sign into the top half.
        assertEquals(new UUID("b2".hashCode(), ((long) "355".hashCode() << 32) | ("89".hashCode() & 0xffffffffL)).toString(),
                fragment.getDeviceId(controller.get()));
    }

    @Test
    public void adapterGivesNullAndZeroOutOfRange() {
        HelpAdapter adapter = new HelpAdapter(RuntimeEnvironment.getApplication());
        ArrayList<TutorialVideo> videos = new ArrayList<TutorialVideo>();
        // Two blank videos, so only positions 0 and 1 exist.
        videos.add(new TutorialVideo());
        videos.add(new TutorialVideo());
        adapter.setData(videos);
        assertEquals(videos.get(1), adapter.getItem(1));
        // In range, the item id is the position.
        assertEquals(1, adapter.getItemId(1));
        // Position 2 is past the end: getItem gives null and getItemId gives 0 instead of
        // throwing.
        assertNull(adapter.getItem(2));
        assertEquals(0, adapter.getItemId(2));
    }
}
