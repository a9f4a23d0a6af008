/*
 * Stand-in for PhotoView, which no registry serves: a plain ImageView that layouts inflate,
 * without pinch zoom. Nothing more of it is called.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    /**
     * The only constructor here; the real PhotoView has three.
     */
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
