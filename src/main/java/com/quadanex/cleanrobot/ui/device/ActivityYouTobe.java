/*
 * Plays one video. The id arrives in the VIDEO_ID intent extra, and the player view is initialized
 * with DEVELOPER_KEY. The listener callbacks then either cue that video or report the failure. The
 * status bar is painted black before the base onCreate runs, and the exit image simply finishes
 * the activity.
 */
package com.quadanex.cleanrobot.ui.device;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorrorix.v2.utils.LogUtils;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.quadanex.cleanrobot.R;

public class ActivityYouTobe extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
    private static final String TAG = "ActivityYouTobe";

    /**
     * Intent extra key that callers use to pass the video id.
     */
    public static final String VIDEO_ID = "video_id";
    private static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
    /**
     * Request code handed to the recovery error dialog.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;

    private String mVideoId;

    private YouTubePlayerView mYouTubeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStatusBarColor only changes window flags and colour, so it runs here before
        // super.onCreate.
        setStatusBarColor(Color.BLACK);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtobe);

        Intent intent = getIntent();
        if(null != intent){
            mVideoId = intent.getStringExtra(VIDEO_ID);
        }
        LogUtils.i(TAG, "mVideoId : " + mVideoId);

        findViewById(R.id.youtube_exit_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mYouTubeView = findViewById(R.id.youtube_view);
        mYouTubeView.initialize(DEVELOPER_KEY, this);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // Errors the user can recover from get the library's own dialog; any other error gets a
        // long toast asking to check the network.
        if (result.isUserRecoverableError()) {
            result.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            Toast.makeText(this, String.format(getString(R.string.please_check_net)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
        YouTubePlayer player, boolean wasRestored) {
        // A restored player keeps its own state, so only a fresh player with a non-empty id cues
        // the video; cueVideo loads it without starting playback.
        if (!wasRestored && !TextUtils.isEmpty(mVideoId)) {
            player.cueVideo(mVideoId);
        }
    }

    protected void setStatusBarColor(int color) {
        // Window.setStatusBarColor exists from API 21; on older versions nothing changes. The
        // translucent flag is cleared and the system bar background flag is added so the colour is
        // drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
