/*
 * Drives MainActivity end to end against a loopback HTTP server. Each test registers response
 * bodies by path in `served`, opens the activity and taps Download. When the fetch has started
 * DownloadService, the test runs that service by hand and then checks the newest row in `main`,
 * the files in the download folder and the on-screen list. The server answers 404 for unregistered
 * paths and counts every request in `hits`, so a test can prove that no network call was made.
 * page() builds a post page whose embedded shared-data script carries the owner and caption around
 * the media part each test passes in. Robolectric's main looper is paused, so idle() must run
 * before posted work is delivered.
 */
package mediadownloader.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Paste a link and tap Download, with post pages and media served from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class FetchDownloadTest {

    /**
     * Request path to response body; entries must be added before the tap that fetches them, and
     * any path missing here gets a 404 with no body.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Counts every request, 404s included; only the permission test reads it, expecting zero.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private String base;
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so the real port is only known after the server
        // exists.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = served.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Paths ending in "/" are treated as post pages and sent as HTML; every other path
                // is sent as binary media.
                exchange.getResponseHeaders().set("Content-Type",
                        exchange.getRequestURI().getPath().endsWith("/") ? "text/html" : "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // Every link and media URL the tests serve is built on this prefix, so the pages point
        // back at this same server.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // A zero delay frees the port at once for the next test's server.
        server.stop(0);
    }

    private void open(boolean storageGranted) {
        if (storageGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // setup() takes the activity through create, start and resume before the looper is
        // drained.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private void tap(String link) {
        ((EditText) activity.findViewById(R.id.link)).setText(link);
        // The link must be in the field before the click, because the click handler reads the
        // field.
        activity.findViewById(R.id.download_btn).performClick();
    }

    /**
     * Runs every task already due on the main looper without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serve(String path, String body) {
        served.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The caller's data is placed before the owner key, so a test can put a comment block, with
     * its own owner, ahead of the post's owner. The caption keeps its JSON escapes as literal
     * backslash sequences.
     */
    private static String page(String head, String data) {
        return "<html><head>" + head + "</head><body><p>post</p><script type=\"text/javascript\">"
                + "window._sharedData = {\"entry_data\":{\"PostPage\":[{\"graphql\":{\"shortcode_media\":{"
                + data + "\"owner\":{\"id\":\"1\",\"full_name\":\"Sea Lover\",\"username\":\"sealover\",\"is_private\":false},"
                + "\"edge_media_to_caption\":{\"edges\":[{\"node\":{\"text\":\"Sun \\u2600 #sun #sea\\n\"}}]}}}}]}};"
                + "</script></body></html>";
    }

    /**
     * A zero-count comment block that ends in a comma so it slots in directly before the owner
     * key.
     */
    private static final String NO_COMMENTS = "\"edge_media_to_comment\":{\"count\":0,\"edges\":[]},";

    /**
     * Taps Download and lets the fetch run, then runs the service it starts. The service runs on
     * this (main) thread, where the app's receiver gets its results on a device.
     */
    private void fetchAndDownload(String link) throws Exception {
        tap(link);
        // The dialog must already be showing and the field cleared straight after the click,
        // before any network work finishes.
        assertTrue(activity.progressDialog.isShowing());
        assertEquals("", ((EditText) activity.findViewById(R.id.link)).getText().toString());
        Intent service = null;
        // Polls up to 200 times at 25 ms, about 5 seconds, because the fetch runs off the main
        // thread and the service start only shows up once its result reaches the main looper.
        for (int i = 0; i < 200 && service == null; i++) {
            Thread.sleep(25);
            idle();
            service = shadowOf(app).getNextStartedService();
        }
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // onHandleIntent is called directly on this thread instead of on the service's own worker,
        // so the download finishes before the next line.
        Robolectric.buildService(DownloadService.class, service).create().get().onHandleIntent(service);
        // One second of looper time lets the delayed main-thread work run, including the dismissal
        // of the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.progressDialog.isShowing());
    }

    private String[] newestRow() {
        // Newest first by id, so the first row is the one the last download inserted.
        Cursor c = activity.database.rawQuery(
                "SELECT name, username, description, link, media_link, local_loc FROM `main` ORDER BY id DESC", null);
        assertTrue(c.moveToFirst());
        String[] row = new String[6];
        for (int i = 0; i < 6; i++) {
            row[i] = c.getString(i);
        }
        c.close();
        return row;
    }

    private static byte[] saved(String name) throws Exception {
        // Reads from the same download folder under external storage that the app writes to.
        return Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "Downloader For Instagram/" + name).toPath());
    }

    @Test
    public void singleImagePostIsSavedDownloadedAndListedOnTop() throws Exception {
        serve("/instagram.com/p/ABC/", page("<meta property=\"og:type\" content=\"instapp:photo\">"
                + "<meta property=\"og:image\" content=\"" + base + "/media/sun.jpg\">", NO_COMMENTS));
        byte[] jpeg = new byte[3000];
        // One non-zero byte in the 3000, so the array comparison checks the copied contents and
        // not only the length.
        jpeg[0] = 7;
        served.put("/media/sun.jpg", jpeg);
        open(true);

        String link = base + "/instagram.com/p/ABC/";
        fetchAndDownload(link);

        // The caption is stored with its escapes intact (backslash-u2600 and backslash-n), and
        // local_loc is the last path segment of the media URL.
        assertArrayEquals(new String[]{"Sea Lover", "sealover", "Sun \\u2600 #sun #sea\\n", link,
                base + "/media/sun.jpg", "sun.jpg"}, newestRow());
        assertArrayEquals(jpeg, saved("sun.jpg"));
        assertEquals(1, activity.mediaList.size());
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        RecyclerView.ViewHolder top = list.findViewHolderForAdapterPosition(0);
        assertEquals("Sea Lover", ((TextView) top.itemView.findViewById(R.id.cname)).getText().toString());
        // The username view shows two spaces and an at sign before the name.
        assertEquals("  @sealover", ((TextView) top.itemView.findViewById(R.id.cusername)).getText().toString());
    }

    @Test
    public void severalFilePostKeepsChildOrderAndVideoPostTakesOgVideo() throws Exception {
        // A comment's owner comes first in the script: the comment block is cut before the owner
        // lookup, so the post's owner is the one saved.
        String comments = "\"edge_media_to_comment\":{\"count\":1,\"edges\":[{\"node\":{\"text\":\"nice\","
                + "\"owner\":{\"id\":\"9\",\"full_name\":\"Commenter\",\"username\":\"commenter\",\"is_private\":false}}}]},";
        // The first child is a video with both URLs; the expected values show that video_url is
        // taken and cover.jpg is never fetched.
        String children = "\"edge_sidecar_to_children\":{\"edges\":["
                + "{\"node\":{\"is_video\":true,\"video_url\":\"" + base + "/media/clip.mp4\",\"display_url\":\"" + base + "/media/cover.jpg\"}},"
                + "{\"node\":{\"is_video\":false,\"display_url\":\"" + base + "/media/pic.jpg\"}}]},";
        // A photo type with no og:image, so the media can only come from the sidecar children.
        serve("/instagram.com/p/TWO/", page("<meta property=\"og:type\" content=\"instapp:photo\">", comments + children));
        serve("/media/clip.mp4", "video bytes");
        serve("/media/pic.jpg", "picture bytes");
        open(true);

        fetchAndDownload(base + "/instagram.com/p/TWO/");

        String[] row = newestRow();
        assertEquals("Sea Lover", row[0]);
        assertEquals("sealover", row[1]);
        // Children keep their page order in both columns, joined with "::::": full URLs in
        // media_link and bare file names in local_loc.
        assertEquals(base + "/media/clip.mp4::::" + base + "/media/pic.jpg", row[4]);
        assertEquals("clip.mp4::::pic.jpg", row[5]);
        assertEquals("video bytes", new String(saved("clip.mp4"), StandardCharsets.UTF_8));
        assertEquals("picture bytes", new String(saved("pic.jpg"), StandardCharsets.UTF_8));

        // With og:type video, og:video is taken over og:image; still.jpg is never registered, so a
        // fetch of it would get a 404.
        serve("/instagram.com/tv/VID/", page("<meta property=\"og:type\" content=\"video\">"
                + "<meta property=\"og:image\" content=\"" + base + "/media/still.jpg\">"
                + "<meta property=\"og:video\" content=\"" + base + "/media/movie.mp4\">", NO_COMMENTS));
        serve("/media/movie.mp4", "movie bytes");
        fetchAndDownload(base + "/instagram.com/tv/VID/");

        assertEquals(base + "/media/movie.mp4", newestRow()[4]);
        assertEquals("movie.mp4", newestRow()[5]);
        assertEquals("movie bytes", new String(saved("movie.mp4"), StandardCharsets.UTF_8));
        // The second download becomes index 0 of the list, ahead of the first.
        assertEquals("movie.mp4", activity.mediaList.get(0).getLocalLoc());
        assertEquals(2, activity.mediaList.size());
    }

    @Test
    public void pageWithoutCommentCountIsSavedAndMissingPageOnlyClosesTheDialog() throws Exception {
        // An empty data part leaves out the comment block entirely, and the post is still saved.
        serve("/instagram.com/p/NOC/", page("<meta property=\"og:type\" content=\"instapp:photo\">"
                + "<meta property=\"og:image\" content=\"" + base + "/media/noc.jpg\">", ""));
        serve("/media/noc.jpg", "noc bytes");
        open(true);

        fetchAndDownload(base + "/instagram.com/p/NOC/");
        assertEquals("sealover", newestRow()[1]);
        assertEquals("noc bytes", new String(saved("noc.jpg"), StandardCharsets.UTF_8));

        // GONE is never registered, so the page fetch gets a 404.
        tap(base + "/instagram.com/p/GONE/");
        // Waits up to about 5 seconds for the dialog to close after the failed fetch.
        for (int i = 0; i < 200 && activity.progressDialog.isShowing(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertFalse(activity.progressDialog.isShowing());
        assertNull(shadowOf(app).getNextStartedService());
        // The failed fetch adds nothing to the list.
        assertEquals(1, activity.mediaList.size());
    }

    @Test
    public void ignoredLinkAndMissingPermissionFetchNothing() throws Exception {
        open(true);
        // A link without an Instagram path is ignored: the field keeps its text, no dialog shows
        // and no service starts.
        tap(base + "/example.com/page/");
        idle();
        // Gives any background fetch time to show up before the negative checks.
        Thread.sleep(100);
        assertEquals(base + "/example.com/page/", ((EditText) activity.findViewById(R.id.link)).getText().toString());
        assertFalse(activity.progressDialog.isShowing());
        assertNull(shadowOf(app).getNextStartedService());

        // With the permission denied, the tap asks for it instead of fetching.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(base + "/instagram.com/p/ABC/");
        idle();
        Thread.sleep(100);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.progressDialog.isShowing());
        // Zero requests across both taps: neither the ignored link nor the permission-blocked link
        // reached the server.
        assertEquals(0, hits.get());

        // Request code 1 with a denied result is what makes the toast appear.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licenceRefusalShowsDialogThatOnlyLeavesTheApp() {
        open(true);
        // Text that is not a URL brings up the licence dialog instead of a fetch.
        tap("not a post");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("UNLICENSED APPLICATION", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The dialog cannot be cancelled, so only its buttons dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
