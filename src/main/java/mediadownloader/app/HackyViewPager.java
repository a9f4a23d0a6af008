/*
 * A ViewPager subclass that adds no behaviour: its one constructor hands the context and XML
 * attributes to ViewPager.
 */
package mediadownloader.app;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The viewer's pager, inflated from activity_viewer.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
