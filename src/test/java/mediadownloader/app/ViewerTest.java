/*
 * Opens ViewerActivity with a "link" extra of file names from the download folder, joined by
 * "::::", as a card's View button does. A single name is shown in a lone fragment frame with the
 * pager hidden; several names become pager pages. The files made in setUp are a real 8 by 8 PNG
 * and a placeholder video. Video playback relies on Robolectric's VideoView shadow: prepared()
 * sets a 65 s duration and fires the prepared listener, and after that the fragment's seek bar,
 * time labels, play button and hiding controls can be checked as the looper clock advances.
 */
package mediadownloader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * ViewerActivity as a card's View button starts it, with files made in the download folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {

    @Before
    public void setUp() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Downloader For Instagram");
        folder.mkdirs();
        // An 8 by 8 image, so the photo view's intrinsic width of 8 shows that this file was
        // decoded.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "a.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, "b.mp4"))) {
            // The video only needs to exist at this path; the shadow VideoView never decodes it.
            out.write(new byte[64]);
        }
    }

    private static ViewerActivity open(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class).putExtra("link", link);
        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        // Runs the fragment transactions and tasks posted during setup.
        advance(0);
        return activity;
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Robolectric's VideoView stands in for the device's player: it reports a 65 s file prepared. */
    private static VideoView prepared(View page) {
        VideoView video = page.findViewById(R.id.video_view);
        // The fragment must have pointed the VideoView at the file in the download folder.
        assertTrue(Uri.parse(shadowOf(video).getVideoURIString()).getPath().endsWith("/Downloader For Instagram/b.mp4"));
        shadowOf(video).setDuration(65000);
        // The duration must be set before the prepared callback fires, because the seek bar's
        // maximum is taken from it.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        return video;
    }

    private static int icon(View page) {
        ImageView button = page.findViewById(R.id.pauseplay_btn);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void singleImageShowsInPhotoFragment() {
        ViewerActivity activity = open("a.png");
        // A single file hides the pager and uses the lone fragment frame.
        assertEquals(View.GONE, activity.findViewById(R.id.viewpager).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fram_frag).getVisibility());
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fram_frag);
        assertTrue(fragment instanceof PhotoFragment);
        ImageView photo = fragment.getView().findViewById(R.id.photo_view);
        assertNotNull(photo.getDrawable());
        assertEquals(8, photo.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void singleVideoPlaysWithItsControls() {
        ViewerActivity activity = open("b.mp4");
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fram_frag);
        assertTrue(fragment instanceof VideoFragment);
        View page = fragment.getView();
        VideoView video = prepared(page);
        SeekBar bar = page.findViewById(R.id.progress);
        View controls = page.findViewById(R.id.buttons_header);
        assertEquals(65000, bar.getMax());
        // Controls start hidden until the video is touched.
        assertEquals(View.GONE, controls.getVisibility());

        page.findViewById(R.id.pauseplay_btn).performClick();
        assertTrue(video.isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, icon(page));
        // After a seek to 62000 ms and one second of looper time, the progress updater has run: 62
        // s shows as 1:02, the 3 s left of 65 s as 0:03, and the bar sits at 62000.
        video.seekTo(62000);
        advance(1000);
        assertEquals("1:02", text(page, R.id.elapsed_time));
        assertEquals("0:03", text(page, R.id.remaining_time));
        assertEquals(62000, bar.getProgress());

        page.findViewById(R.id.pauseplay_btn).performClick();
        assertTrue(!video.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(page));
        // Previous while paused goes back to 0 and moves the bar with it.
        page.findViewById(R.id.previous_btn).performClick();
        assertEquals(0, video.getCurrentPosition());
        assertEquals(0, bar.getProgress());

        long now = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, controls.getVisibility());
        // A touch shows the controls, and they hide again after about five seconds, so 5100 ms is
        // just past that.
        advance(5100);
        assertEquals(View.INVISIBLE, controls.getVisibility());
    }

    @Test
    public void fileWithoutKnownTypeOpensAsVideoAloneOrAsAPage() {
        // A name with no extension, or with an unknown one, is shown as video, whether alone or as
        // a pager page.
        ViewerActivity single = open("clip");
        assertTrue(single.getSupportFragmentManager().findFragmentById(R.id.fram_frag) instanceof VideoFragment);
        ViewerActivity pages = open("a.png::::clip.qqq");
        assertTrue(pages.getSupportFragmentManager().getFragments().get(1) instanceof VideoFragment);
    }

    @Test
    public void severalFilesArePagesAndASwipedAwayVideoPauses() {
        ViewerActivity activity = open("b.mp4::::a.png");
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // Both page fragments exist straight away, not only the visible one.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
        Fragment first = activity.getSupportFragmentManager().getFragments().get(0);
        Fragment second = activity.getSupportFragmentManager().getFragments().get(1);
        assertTrue(first instanceof VideoFragment);
        assertTrue(second instanceof PhotoFragment);

        VideoView video = prepared(first.getView());
        first.getView().findViewById(R.id.pauseplay_btn).performClick();
        assertTrue(video.isPlaying());
        // Moving to the next page pauses the video on the page left behind and resets its button
        // to the play icon.
        pager.setCurrentItem(1, false);
        advance(0);
        assertTrue(!video.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(first.getView()));
    }
}
