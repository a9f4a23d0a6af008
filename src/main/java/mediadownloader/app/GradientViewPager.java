/*
 * Paints a cross-fading backdrop behind the pages of a ViewPager. A page-change listener,
 * registered in both constructors, records the current and following drawables and the scroll
 * fraction, then invalidates the view. onDraw then paints the current drawable opaque and blends
 * the next one over it with alpha proportional to that fraction. onSizeChanged stretches every
 * drawable to the view's size.
 */
package mediadownloader.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class GradientViewPager extends ViewPager {
    private Drawable currentBackground;
    private Drawable nextBackground;
    private Drawable[] backgrounds;
    private float pageOffset;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            pageOffset = positionOffset;
            // This runs from the first scroll event, so setBackgrounds must have been called
            // before the pager scrolls, with more than position entries.
            currentBackground = backgrounds[position];
            // On the last page there is no next drawable, so nextBackground keeps the one set
            // earlier.
            if (position < backgrounds.length - 1) {
                nextBackground = backgrounds[position + 1];
            }
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
        }
    };

    public GradientViewPager(Context context) {
        super(context);
        // ViewGroups skip onDraw by default; clearing this flag lets the backgrounds be painted.
        setWillNotDraw(false);
        addOnPageChangeListener(this.pageChangeListener);
    }

    public GradientViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        addOnPageChangeListener(this.pageChangeListener);
    }

    public void setBackgrounds(Drawable[] backgrounds) {
        this.backgrounds = backgrounds;
        // This needs at least two drawables, since indices 0 and 1 are read here.
        this.currentBackground = this.backgrounds[0];
        this.nextBackground = this.backgrounds[1];
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //resize your bacgrounds when your containing view changes size - for example, when your view is added to the view hierarchy
        if (backgrounds != null) {
            for (Drawable background : backgrounds) {
                background.setBounds(0, 0, w, h);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //draw the backgrounds
        if (currentBackground == null || nextBackground == null) return;
        // Rounds to the nearest alpha, e.g. an offset of 0.5 gives (int)128.0 = 128, and 0.25
        // gives (int)64.25 = 64.
        int nextAlpha = (int)(255 * pageOffset + 0.5f);
        final int saveCount = canvas.save();
        // Shifts by the pager's horizontal scroll so the backgrounds stay fixed on screen while
        // the pages slide.
        canvas.translate(getScrollX(), 0);
        currentBackground.setAlpha(255);
        currentBackground.draw(canvas);
        nextBackground.setAlpha(nextAlpha);
        nextBackground.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
