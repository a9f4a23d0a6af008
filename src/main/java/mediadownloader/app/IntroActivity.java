/*
 * Shows a four-page intro unless the intro_viewed preference is true, in which case it starts
 * MainActivity and finishes at once, skipping all view setup. Otherwise it builds a row of dot
 * indicators and hands four page backgrounds to the GradientViewPager. It then registers a
 * listener that moves the highlighted dot and hides the row on the last page. Only after that does
 * it set the adapter that creates one IntroFragment per position.
 */
package mediadownloader.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IntroActivity extends AppCompatActivity {

    SharedPreferences prefs;

    private TextView[] dots;
    private LinearLayout dotsLayout;

    int selectedDotColor, unselectedDotColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (prefs.getBoolean("intro_viewed", false)) {
            startActivity(new Intent(IntroActivity.this, MainActivity.class));
            // finish() drops this activity, so pressing Back from MainActivity does not return to
            // the intro.
            finish();
        } else {
            dotsLayout = findViewById(R.id.layoutDots);
            selectedDotColor = Color.parseColor("#ffffff");
            unselectedDotColor = Color.parseColor("#64d3d3d3");

            // Builds the dots with the first one highlighted, matching the pager's starting page
            // 0.
            createDots(0);

            GradientViewPager gradientViewPager = findViewById(R.id.gradientViewPager);
            // The page count of four must match the backgrounds, the dots array and the adapter's
            // getCount(). A mismatch indexes past an array.
            gradientViewPager.setBackgrounds(createBackgrounds());

            IntroPagerAdapter adapter = new IntroPagerAdapter(getSupportFragmentManager());

            gradientViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    highlightDot(position);

                    // Index 3 is the last of the four pages; the dots are hidden there and shown
                    // again when the user swipes back.
                    if (position == 3) {
                        dotsLayout.setVisibility(View.INVISIBLE);

                    } else {
                        dotsLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            gradientViewPager.setAdapter(adapter);
        }
    }

    /**
     * Index i is the background for page i, and GradientViewPager fades from index i to i + 1
     * while scrolling, so the order matters.
     */
    private Drawable[] createBackgrounds() {
        Drawable[] backgrounds = new Drawable[4];
        Resources resources = getResources();
        backgrounds[0] = resources.getDrawable(R.drawable.welcome_1_background);
        backgrounds[1] = resources.getDrawable(R.drawable.welcome_2_background);
        backgrounds[2] = resources.getDrawable(R.drawable.welcome_3_background);
        backgrounds[3] = resources.getDrawable(R.drawable.welcome_4_background);
        return backgrounds;
    }

    /**
     * current_position must lie between 0 and 3, or the highlight step indexes past the array.
     * Existing dots are removed first, so repeated calls do not stack rows.
     */
    private void createDots(int current_position) {
        dots = new TextView[4];
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            // Each dot is a TextView showing an HTML character entity, sized 45 and coloured as
            // unselected until highlighted.
            dots[i].setText(Html.fromHtml(" &#8226; "));
            dots[i].setTextSize(45);
            dots[i].setTextColor(unselectedDotColor);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[current_position].setTextColor(selectedDotColor);
    }

    /**
     * Resets every dot and then colours only the one at position, so exactly one dot is
     * highlighted; position comes from onPageSelected and lies between 0 and 3.
     */
    private void highlightDot(int position) {
        for (TextView dot : dots) {
            dot.setTextColor(unselectedDotColor);
        }
        dots[position].setTextColor(selectedDotColor);
    }

    /**
     * FragmentStatePagerAdapter may destroy off-screen fragments and later call getItem again for
     * the same position, so each call builds a fresh fragment.
     */
    private class IntroPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Holds the fragment most recently made primary; only setPrimaryItem reads or writes it.
         */
        private Fragment mCurrentFragment;

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Remembers the last object passed to setPrimaryItem(), replacing it only when it changes.
            if (getCurrentFragment() != object) {
                mCurrentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            return IntroFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 4;
        }
    }
}
