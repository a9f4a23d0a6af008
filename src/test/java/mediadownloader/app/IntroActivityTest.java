/*
 * Checks the first-run intro. The launcher intent must name IntroActivity, whose four-page
 * gradient pager has a matching row of dot views in which only the current page's dot is white. On
 * the last page the dots hide, and Continue starts MainActivity and finishes the intro. A second
 * launch skips straight to MainActivity, so the seen state outlives the first activity instance.
 */
package mediadownloader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    private IntroActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry rather than named directly, so the test
        // fails if another activity becomes the entry point.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int dotColor(LinearLayout dots, int i) {
        // Each dot is a TextView, and its text colour marks whether its page is current.
        return ((TextView) dots.getChildAt(i)).getCurrentTextColor();
    }

    @Test
    public void introPagesThenContinueOpensMainAndIsNotShownAgain() {
        IntroActivity activity = launch();
        GradientViewPager pager = activity.findViewById(R.id.gradientViewPager);
        LinearLayout dots = activity.findViewById(R.id.layoutDots);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        assertEquals(Color.WHITE, dotColor(dots, 0));
        assertTrue(dotColor(dots, 1) != Color.WHITE);

        // Without smooth scrolling the page changes at once, so the dot colours can be checked
        // right away.
        pager.setCurrentItem(2, false);
        assertEquals(Color.WHITE, dotColor(dots, 2));
        assertTrue(dotColor(dots, 0) != Color.WHITE);
        assertEquals(View.VISIBLE, dots.getVisibility());

        pager.setCurrentItem(3, false);
        // The dots become invisible only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, dots.getVisibility());
        activity.findViewById(R.id.button_continue).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The same test process keeps the seen state, so this launch must forward to MainActivity
        // and finish.
        IntroActivity again = launch();
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
