/*
 * Seeds the `main` table and the download folder directly, then launches MainActivity and works
 * each card's buttons. Rows must exist before launch, because the list is read when the activity
 * starts. click() drives one card and then advances the looper, so that the effects and any toasts
 * are in place before the asserts run. The rate reminder's state lives in the "apprater"
 * preferences, which the last test reads between launches.
 */
package mediadownloader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Saved rows in `main` and their files, listed by MainActivity and acted on through each card.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedPostsTest {

    /**
     * The caption as it is stored, with JSON escapes; CAPTION_TEXT is what a card must show and
     * copy once the escapes for the sun sign, the newline and the quotes are undone.
     */
    private static final String CAPTION = "Sun \\u2600 #sun\\n#sea \\\"hot\\\"";
    private static final String CAPTION_TEXT = "Sun \u2600 #sun\n#sea \"hot\"";

    private Application app;
    private SQLiteDatabase db;
    private File folder;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DatabaseHelper helper = new DatabaseHelper(app);
        db = helper.getWritableDatabase();
        // The table is created before any launch, so the rows inserted below are in place when the
        // activity reads them.
        helper.createTable(db);
        folder = new File(Environment.getExternalStorageDirectory(), "Downloader For Instagram");
        folder.mkdirs();
    }

    private void insert(String name, String localLoc) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("username", "user_" + name);
        values.put("description", CAPTION);
        values.put("link", "https://www.instagram.com/p/" + name + "/");
        values.put("media_link", "https://cdn.example/" + localLoc);
        values.put("local_loc", localLoc);
        db.insert("main", null, values);
    }

    private File file(String name) throws Exception {
        File f = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A real 4 by 4 PNG, so the thumbnail and viewer code can decode whichever file is
            // given this name.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        frames();
    }

    private static void frames() {
        // Advances the clock 100 ms, enough for posted and briefly delayed work on the main looper
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View card(int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int position, int id) {
        card(position).findViewById(id).performClick();
        frames();
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void listsNewestTwentyFiveWithThumbnailAndTogglesOptions() throws Exception {
        // Twenty-six rows get ids 1 to 26; the list holds the newest 25, so ids 26 down to 2, and
        // id 1 is left out.
        for (int i = 1; i <= 26; i++) {
            insert("post" + i, "p" + i + ".png");
        }
        // Only the top card's file exists, and that is the only thumbnail checked.
        file("p26.png");
        launch();

        assertEquals(25, ((RecyclerView) activity.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        assertEquals(26, activity.mediaList.get(0).getId());
        assertEquals(2, activity.mediaList.get(24).getId());
        View top = card(0);
        assertEquals("post26", text(top, R.id.cname));
        assertEquals("  @user_post26", text(top, R.id.cusername));
        assertEquals(CAPTION_TEXT, text(top, R.id.cdesc));
        ImageView thumbnail = top.findViewById(R.id.cimage);
        // The thumbnail loads off the main thread, so this polls up to 100 times at 20 ms.
        for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(20);
            frames();
        }
        assertNotNull(thumbnail.getDrawable());

        View options = top.findViewById(R.id.cardoptions);
        assertEquals(View.GONE, options.getVisibility());
        // Tapping the card's data area toggles the options row, and a second tap hides it again.
        click(0, R.id.carddata);
        assertEquals(View.VISIBLE, options.getVisibility());
        click(0, R.id.carddata);
        assertEquals(View.GONE, options.getVisibility());
    }

    @Test
    public void copiesTagsAndUnescapedText() {
        insert("tags", "t.jpg");
        launch();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        click(0, R.id.copytags);
        // From "#sun\n#sea" the copied tags are " #sun #sea": each tag is kept with a leading
        // space.
        assertEquals(" #sun #sea", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copied), ShadowToast.getTextOfLatestToast());

        click(0, R.id.copytext);
        assertEquals(CAPTION_TEXT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sharesRepostsAndViewsTheFirstFile() throws Exception {
        // The row holds two files but only a.jpg exists; sharing uses the first name.
        insert("two", "a.jpg::::b.mp4");
        file("a.jpg");
        launch();

        click(0, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The shared file goes out as a content URI from the app's provider authority, not as a
        // file path.
        assertEquals("mediadownloader.app.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/a.jpg"));

        // When this is on, starting an activity that nothing can handle fails, which is what makes
        // the repost button show its install toast; it is switched off again afterwards.
        shadowOf(app).checkActivities(true);
        click(0, R.id.repost);
        assertEquals("Please install Instagram", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        click(0, R.id.viewmedia);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), view.getComponent().getClassName());
        // The viewer gets the whole local_loc string, both names included, as its "link" extra.
        assertEquals("a.jpg::::b.mp4", view.getStringExtra("link"));
    }

    @Test
    public void deleteRemovesRowCardAndEveryFile() throws Exception {
        insert("keep", "k.jpg");
        // Inserted last, so this row is on the top card that gets deleted.
        insert("gone", "a.jpg::::b.mp4");
        File a = file("a.jpg");
        File b = file("b.mp4");
        File k = file("k.jpg");
        launch();

        // Delete removes the row, the card and every file named in local_loc, while the other
        // row's file stays.
        click(0, R.id.delete);

        assertEquals(1, activity.mediaList.size());
        assertEquals("keep", text(card(0), R.id.cname));
        Cursor rows = db.rawQuery("SELECT name FROM `main`", null);
        assertEquals(1, rows.getCount());
        rows.close();
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(k.exists());
    }

    private AlertDialog rateDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void rateReminderButtonsStopOrPostponeIt() {
        insert("rated", "r.jpg");
        SharedPreferences prefs = app.getSharedPreferences("apprater", 0);

        // One row exists and the preferences are fresh, and under these conditions the reminder
        // shows on launch.
        launch();
        AlertDialog dialog = rateDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.rate_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.rate_message), shadowOf(dialog).getMessage().toString());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        // The negative button postpones the reminder and resets launch_count to 0.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        frames();
        assertEquals(0, prefs.getLong("launch_count", -1));

        // Remind later: the next two launches stay quiet, the third shows it again.
        ShadowDialog.reset();
        launch();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        launch();
        // The neutral button stops the reminder for good by setting dontshowagain.
        rateDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        frames();
        assertTrue(prefs.getBoolean("dontshowagain", false));

        // Clearing the preferences makes the reminder eligible again on the next launch.
        prefs.edit().clear().commit();
        launch();
        // The positive button opens the store page and also sets dontshowagain, so the next launch
        // stays quiet.
        rateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
        assertEquals(Uri.parse("market://details?id=mediadownloader.app"),
                shadowOf(app).getNextStartedActivity().getData());
        assertTrue(prefs.getBoolean("dontshowagain", false));
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
