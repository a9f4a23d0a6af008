/*
 * Plays one video file from the download folder in a VideoView, with a seek bar, elapsed and
 * remaining time labels, play/pause and restart buttons, and a controls header that fades in on
 * touch. Progress is driven by updateTask on the handler: scheduleUpdate posts it, it reposts
 * itself every updateInterval ms, and cancelUpdate removes it, so play and pause start and stop
 * the refresh. The position is kept in seekPosition across onPause and onResume and reapplied when
 * the video is prepared. onCreateView must run first, since the lifecycle and visibility methods
 * use videoView without null checks.
 */
package mediadownloader.app;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Video viewer for a downloaded video file.
 */

public class VideoFragment extends android.support.v4.app.Fragment {

    /**
     * Position in milliseconds, the unit getCurrentPosition() and seekTo() use.
     */
    private int seekPosition = 0;
    Handler handler = new Handler();
    /**
     * Delay in milliseconds between progress refreshes, shared by both update runnables.
     */
    int updateInterval = 1000;
    Runnable updateTask;
    private VideoView videoView;
    private RelativeLayout buttonsHeader;
    private SeekBar seekBar;
    private TextView elapsedTimeView;
    private TextView remainingTimeView;
    /**
     * Only one hide timer lives at a time; scheduleControlsHide() cancels the previous one before
     * starting a new one.
     */
    private CountDownTimer controlsHideTimer;

    // updates the seek bar and the time labels while the video plays
    private final Runnable playbackProgressTask = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                seekBar.setProgress(videoView.getCurrentPosition());
            }
            // Reposts itself only while the video plays, so once playback stops the chain ends
            // after one last seek bar update.
            if (videoView.isPlaying()) {
                seekBar.postDelayed(playbackProgressTask, updateInterval);
                elapsedTimeView.setText(formatTime(videoView.getCurrentPosition()));
                remainingTimeView.setText(formatTime(videoView.getDuration() - videoView.getCurrentPosition()));
            }
        }
    };

    /**
     * Creates an instance of this class for the given video file name
     * @param link name of the file in the download folder
     */
    public static VideoFragment newInstance(String link){
        Bundle b = new Bundle();
        b.putString("link", link);
        VideoFragment fragment = new VideoFragment();
        // hands the bundle to the fragment as its arguments
        fragment.setArguments(b);
        return fragment;
    }

    // builds the view of the video viewer
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String path = Environment.getExternalStorageDirectory().toString();
        File dir = new File(path + "/Downloader For Instagram");
        File video = new File(dir, getArguments().getString("link"));

        //initialize layout and components
        ViewGroup frag = (ViewGroup) inflater.inflate(R.layout.video_frag_viewer, container, false);
        // Refreshes the seek bar and both labels, then reposts itself unconditionally, so it runs
        // every second, paused or not, until cancelUpdate() removes it. At 65000 of 200000 ms the
        // labels read 1:05 and 2:15.
        updateTask = new Runnable() {
            @Override
            public void run() {
                if (seekBar != null) {
                    seekBar.setProgress(videoView.getCurrentPosition());
                }
                if (elapsedTimeView != null) {
                    elapsedTimeView.setText(formatTime(videoView.getCurrentPosition()));
                }
                if (remainingTimeView != null) {
                    remainingTimeView.setText(formatTime(videoView.getDuration() - videoView.getCurrentPosition()));
                }
                scheduleUpdate();
            }
        };
        // Together with the next line this leaves no update pending when the view is built, so the
        // refresh chain only starts from the play button.
        scheduleUpdate();
        handler.removeCallbacks(updateTask);
        videoView = frag.findViewById(R.id.video_view);
        buttonsHeader = frag.findViewById(R.id.buttons_header);
        seekBar = frag.findViewById(R.id.progress);
        elapsedTimeView = frag.findViewById(R.id.elapsed_time);
        remainingTimeView = frag.findViewById(R.id.remaining_time);
        // SRC_IN keeps each drawable's shape and alpha but paints it white.
        seekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        //loads resources into the video interface
        videoView.setVideoURI(Uri.fromFile(video));
        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Restores the position kept by onPause(). On the first load it is 0.
                videoView.seekTo(seekPosition);
                // With the maximum set to the duration, seek bar progress is a position in
                // milliseconds, so setProgress(getCurrentPosition()) and seekTo(progress) share
                // one scale.
                seekBar.setMax(videoView.getDuration());
                // The header starts hidden with GONE, which also frees its layout space; later
                // hides use INVISIBLE.
                setControlsVisibility(View.GONE, android.R.anim.fade_out);
            }
        });

        //---- this section starts all video controller buttons
        final ImageButton pausePlayButton = frag.findViewById(R.id.pauseplay_btn);
        setSelectableBackground(pausePlayButton);
        pausePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing stops the refresh so the labels freeze at the paused position; starting
                // schedules the first refresh one interval later.
                if (videoView.isPlaying()){
                    videoView.pause();
                    cancelUpdate();
                    ((ImageButton)v).setImageResource(android.R.drawable.ic_media_play);
                }
                else {
                    videoView.start();
                    scheduleUpdate();
                    ((ImageButton)v).setImageResource(android.R.drawable.ic_media_pause);
                }
            }
        });

        ImageButton previousButton = frag.findViewById(R.id.previous_btn);
        setSelectableBackground(previousButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The seek bar is reset directly because no refresh may be running while paused.
                videoView.seekTo(0);
                seekBar.setProgress(0);
            }
        });
        //---- this section stops for controller buttons

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch restarts the 5 s timer, so the controls hide 5 s after the last touch.
                scheduleControlsHide();
                setControlsVisibility(View.VISIBLE, android.R.anim.fade_in);
                // Returning false leaves the event unconsumed, so other touch handling still
                // receives it.
                return false;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the update tasks also call setProgress, and without this
                // check each refresh would seek the video to where it already is.
                if (fromUser) {
                    videoView.seekTo(progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        return frag;
    }

    /**
     * Each call adds another pending run; removeCallbacks in cancelUpdate() drops all pending runs
     * of updateTask at once.
     */
    private void scheduleUpdate() {
        handler.postDelayed(updateTask, updateInterval);
    }

    /**
     * Any exception here is swallowed, so cancelling never interrupts the caller.
     */
    private void cancelUpdate() {
        try {
            if (handler != null) {
                handler.removeCallbacks(updateTask);
            }
        } catch (Exception e) {
        }
    }

    private void scheduleControlsHide() {
        if (controlsHideTimer != null) {
            controlsHideTimer.cancel();
        }
        // Counts down 5000 ms with 1000 ms ticks that do nothing; only onFinish acts, hiding the
        // header with INVISIBLE.
        controlsHideTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                setControlsVisibility(View.INVISIBLE, android.R.anim.fade_out);
            }
        }.start();
    }

    public void setControlsVisibility(int visibility, int animationResId) {
        try {
            // Any exception while loading or starting the animation is swallowed, and the
            // visibility is then left unchanged.
            Animation animation = AnimationUtils.loadAnimation(getActivity(),
                    animationResId);
            buttonsHeader.startAnimation(animation);
            buttonsHeader.setVisibility(visibility);
        } catch (Exception e) {
        }
    }

    private String formatTime(long millisSeconds) {
        // Minutes are not padded or split into hours: 125000 ms gives 2 min and 125 - 120 = 5 s,
        // so "2:05", and 3725000 ms gives "62:05".
        return String.format(
                Locale.getDefault(),
                "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millisSeconds),
                TimeUnit.MILLISECONDS.toSeconds(millisSeconds)
                        - TimeUnit.MINUTES
                        .toSeconds(TimeUnit.MILLISECONDS
                                .toMinutes(millisSeconds)));
    }

    private void setSelectableBackground(View view) {
        TypedValue outValue = new TypedValue();
        int background = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? android.R.attr.selectableItemBackgroundBorderless
                : android.R.attr.selectableItemBackground;

        // With resolveRefs true the attribute resolves to a drawable resource id: the borderless
        // ripple on API 21 and later, the plain selectable background before it.
        getActivity().getTheme().resolveAttribute(background, outValue, true);
        view.setBackgroundResource(outValue.resourceId);
    }
    
    // keeps the position and pauses the video
    @Override
    public void onPause() {
        super.onPause();
        // Kept so that onResume() and the prepared listener can seek back to it.
        seekPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    // returns to the kept position
    @Override
    public void onResume() {
        super.onResume();
        // Seeks back to where onPause left off; playback stays paused until the play button is
        // pressed.
        videoView.seekTo(seekPosition);
    }

    // stops playback and the scheduled updates
    @Override
    public void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
        // Removing the refresh here stops updateTask from reposting itself after the fragment is
        // destroyed.
        cancelUpdate();
    }

    // pauses the video when the page is no longer visible
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can be called before the view exists, while videoView is still null;
        // checking isResumed() limits the work to a live fragment.
        if (isResumed()){
            // Only hiding is handled: a page that becomes visible again stays paused, and the
            // button shows the play icon to match.
            if (!isVisibleToUser){
                videoView.pause();
                cancelUpdate();
                if (getView() != null) {
                    ImageButton pausePlayButton = getView().findViewById(R.id.pauseplay_btn);
                    pausePlayButton.setImageResource(android.R.drawable.ic_media_play);
                }
            }
        }
    }
}
