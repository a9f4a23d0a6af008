/*
 * Shows downloaded media named by the "link" extra, which holds a local_loc string. Several names
 * joined by "::::" go into a swipeable pager with one fragment per name. A single name hides the
 * pager and puts one fragment in the frame layout instead. For each name, getMimeType selects
 * PhotoFragment for image types and VideoFragment for anything else.
 */
package mediadownloader.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.webkit.MimeTypeMap;

public class ViewerActivity extends FragmentActivity {

    /**
     * This is only a default; the pager branch replaces it with the number of links before setting
     * the adapter.
     */
    private int pageCount = 5;
    private HackyViewPager pager;
    private PagerAdapter pagerAdapter;
    String[] links;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);

        String link = getIntent().getStringExtra("link");
        if (link.contains("::::")) {
            links = link.split("::::");
            // For example, "1.jpg::::2.mp4" gives two pages.
            pageCount = links.length;
            pager = findViewById(R.id.viewpager);
            pagerAdapter = new ViewerPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
        } else {
            findViewById(R.id.viewpager).setVisibility(View.GONE);
            findViewById(R.id.fram_frag).setVisibility(View.VISIBLE);
            String mime = getMimeType(link);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Image MIME types get PhotoFragment, and every other type, or none, goes to
            // VideoFragment.
            if (mime != null && mime.contains("image")) {
                fragmentTransaction.replace(R.id.fram_frag, PhotoFragment.newInstance(link));
            } else {
                fragmentTransaction.replace(R.id.fram_frag, VideoFragment.newInstance(link));
            }
            fragmentTransaction.commit();
        }
    }

    /**
     * Reads the extension from the name, so "2.mp4" gives "mp4" and then a video type. A missing
     * or unknown extension gives null.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    /**
     * FragmentStatePagerAdapter asks getItem for fragments as pages are needed, so each call
     * builds a new fragment from links[position].
     */
    private class ViewerPagerAdapter extends FragmentStatePagerAdapter {
        public ViewerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            String mime = getMimeType(links[position]);
            if (mime != null && mime.contains("image")) {
                return PhotoFragment.newInstance(links[position]);
            } else {
                return VideoFragment.newInstance(links[position]);
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
