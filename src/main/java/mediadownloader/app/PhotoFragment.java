package mediadownloader.app;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;

/**
 * Photo viewer for a downloaded image file.
 */

public class PhotoFragment extends android.support.v4.app.Fragment {

    private int position = 0;

    /**
     * Creates an instance of this class for the given image file name
     * @param link name of the file in the download folder
     */
    public static PhotoFragment newInstance(String link) {
        Bundle b = new Bundle();
        b.putString("link", link);
        PhotoFragment fragment = new PhotoFragment();
        // hands the bundle to the fragment as its arguments
        fragment.setArguments(b);
        return fragment;
    }

    // builds the view of the photo viewer
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String path = Environment.getExternalStorageDirectory().toString();
        // This is the same download folder the video viewer reads from.
        File dir = new File(path + "/Downloader For Instagram");
        // A missing "link" argument gives a null child name, and the File constructor then throws.
        File image = new File(dir, getArguments().getString("link"));

        //initialize layout and components
        ViewGroup frag = (ViewGroup) inflater.inflate(R.layout.frag_viewer, container, false);
        PhotoView imageView = frag.findViewById(R.id.photo_view);
        imageView.setVisibility(View.VISIBLE);
        // setImageURI decodes the file on the UI thread, so a large image delays the first frame.
        imageView.setImageURI(Uri.fromFile(image));

        return frag;
    }
}
