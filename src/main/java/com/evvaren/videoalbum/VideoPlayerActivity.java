/*
 * Plays an album made of several clips as one continuous timeline, lets the user add clips from
 * the gallery or the camera, and draws a strip of frame thumbnails under the seek bar. The entry
 * arrives serialized in the intent or the saved state and is handed to FlickableVideoView; each
 * clip added goes through updateConcatenatedVideoEntry, which copies the clip into the entry's
 * directory and saves it, after which the view reloads and the duration, strip and button states
 * are refreshed. Shared preferences named "shared_preferences" hold a playback position per entry,
 * keyed by directory path, plus flags that turn off the add-video popup and the help screen. At
 * most one thumbnail task is referenced at a time, since starting one first cancels the last.
 * onActivityResult routes the results of the picker, camera, detail and help screens by request
 * code.
 */
package com.evvaren.videoalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoPlayerActivity extends Activity {

    /**
     * Preference flag set to true by the popup's own button; while true, onWindowFocusChanged no
     * longer shows the add-video popup.
     */
    private static final String VIDEO_PLAYER_ADD_VIDEO_DISABLED = "video_player_add_video_disabled";
    /**
     * Preference flag read by startVideoPlayerHelpActivity; when true the help screen is not
     * launched and the controls are not disabled.
     */
    public static final String VIDEO_PLAYER_HELP_DISABLED = "video_player_help_disabled";
    /**
     * Prefix of the saved-position key; the entry's directory path is appended, so each album
     * keeps its own position and a rename must move the value to the new key.
     */
    public static final String VIDEO_POSITION_KEY = "video_player_video_position";

    /**
     * Request codes only need to differ from each other; onActivityResult compares against them to
     * tell which launched screen returned.
     */
    private static final int REQUEST_CODE_VIDEO_PLAYER_HELP = 222;
    private static final int REQUEST_CODE_VIDEO_PLAYER_DETAIL = 2;
    private static final int REQUEST_CODE_VIDEO_CAPTURE = 3;
    private static final int REQUEST_CODE_GALLERY = 30;

    /**
     * The album being shown; it is replaced whole when the detail screen returns an edited copy
     * and is serialized into the saved state.
     */
    private ConcatenatedVideoEntry mConcatenatedVideoEntry;
    /**
     * Taken from the "new" intent extra; together with an empty playlist it makes onBackButton
     * delete the entry.
     */
    private boolean mIsNew;
    private FlickableVideoView mFlickableVideoView;
    private SeekBar mSeekBar;
    private ImageButton mPlayButton;
    private ImageButton mSkipLeftButton;
    private ImageButton mSkipRightButton;
    private TextView mStartTimeLabel;
    private TextView mEndTimeLabel;
    private ImageButton mRecordButton;
    private ImageButton mVideoAddButton;
    private LinearLayout mBackButtonLayout;

    /**
     * The single thumbnail task still referenced, or null; updateSeekBar and cancelUpdateSeekbar
     * cancel it before dropping the reference.
     */
    private LoadThumbnailsAsyncTask mLoadThumbnailsTask = null;
    /**
     * Set by a thumbnail task that found the container unmeasured, so the next focus change starts
     * the strip over.
     */
    private boolean mNeedUpdateSeekBar;

    private LinearLayout mThumbnailsContainer;
    private TextView mEntryTitleTextView;
    private PopupWindow mTutorialPopup;
    private ImageButton mMoreButton;
    /**
     * Overlay with the controls, toggled between visible and gone by a single tap on the video.
     */
    private RelativeLayout mLayoutToHide;
    /**
     * False until updateSeekBar has started a task; while false, the next focus change builds the
     * strip.
     */
    private boolean mSeekBarUpdated;

    /**
     * Runs on every focus change, gained or lost, because the strip can only be sized once the
     * layout has measured the container.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On gaining focus, the add-video popup is shown under the upload layout while the album
        // has no clips and is dismissed once clips exist, unless its flag turned it off.
        if (hasFocus) {
            // 動画追加ヘルプの表示
            SharedPreferences sharedPreferences = this.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
            boolean isShowPopupDisabled = sharedPreferences.getBoolean(VIDEO_PLAYER_ADD_VIDEO_DISABLED, false);
            if (!isShowPopupDisabled) {
                if (mConcatenatedVideoEntry.getPlaylist().size() == 0) {
                    View view = this.findViewById(R.id.video_player_video_uppload_layout);
                    showVideoAddPopup(view);
                } else {
                    dismissPopup(mTutorialPopup);
                }
            }
        }

        // The strip is rebuilt only on the first pass or after an unmeasured attempt; e.g. the
        // first focus gain after onCreate finds mSeekBarUpdated false and builds it.
        if (!mSeekBarUpdated || mNeedUpdateSeekBar) {
            mNeedUpdateSeekBar = false;
            updateSeekBar();
        }

        // Play, skip and more buttons are enabled only while the playlist has at least one clip.
        refreshVideoControlButtons();
    }

    @Override
    public void onBackPressed() {
        onBackButton();
    }

    /**
     * Saved state wins over the intent so that a recreated activity keeps the entry as last
     * edited, e.g. after a rename or a detail-screen edit; the "new" flag always comes from the
     * intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNeedUpdateSeekBar = false;
        mSeekBarUpdated = false;

        this.setContentView(R.layout.activity_video_player);
        // Keeps the screen on during playback and hides the status bar.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (savedInstanceState != null) {
            mConcatenatedVideoEntry = (ConcatenatedVideoEntry) savedInstanceState.getSerializable("video");
        } else {
            mConcatenatedVideoEntry = (ConcatenatedVideoEntry) this.getIntent().getSerializableExtra("video");
        }
        mIsNew = this.getIntent().getBooleanExtra("new", false);
        // The layout is wired only when an entry could be read; all other lifecycle methods then
        // use mConcatenatedVideoEntry and the views found here.
        if (mConcatenatedVideoEntry != null) {
            setUpLayout();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsTracker.trackScreen(this, getPackageName() + ".VideoPlayer");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serializing the current entry lets recreate() after a rename, or a system restart, come
        // back with the same album.
        outState.putSerializable("video", mConcatenatedVideoEntry);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player view is resumed, paused and destroyed only while there are clips, matching
        // the view being hidden when the playlist is empty.
        if (mConcatenatedVideoEntry.getPlaylist().size() > 0) {
            mFlickableVideoView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mConcatenatedVideoEntry.getPlaylist().size() > 0) {
            mFlickableVideoView.onPause();
            // When the activity is finishing, the view is torn down at pause rather than waiting
            // for onDestroy.
            if (this.isFinishing()) {
                mFlickableVideoView.onDestroy();
            }
        }

        // Dropping the reference makes the next focus gain build the popup afresh through
        // createVideoAddPopup.
        if (mTutorialPopup != null) {
            mTutorialPopup.dismiss();
            mTutorialPopup = null;
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The position saved is the seek bar progress, i.e. milliseconds on the whole concatenated
        // timeline, not within one clip.
        saveVideoPosition();
    }

    @Override
    protected void onDestroy() {
        // The thumbnail task is cancelled before the view is torn down so it stops loading frames
        // for a closing screen.
        cancelUpdateSeekbar();
        if (mConcatenatedVideoEntry.getPlaylist().size() > 0) {
            mFlickableVideoView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery result: the choice must hold a video track; its file path is looked up in the
        // media store's DATA column, falling back to the URI's own path when the lookup yields
        // nothing.
        if (requestCode == REQUEST_CODE_GALLERY) {
            //動画選択コード
            String videoPath = null;
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // A file without a video track shows an error, rebuilds the strip that was
                // cancelled when the add button was pressed, and returns early, skipping the
                // common refresh below.
                if (isVideo(uri)) {
                    try {
                        //選択された動画のファイルパスを取得
                        ContentResolver cr = this.getContentResolver();
                        String[] columns = {MediaStore.Images.Media.DATA};
                        Cursor c = cr.query(uri, columns, null, null, null);
                        try {
                            c.moveToFirst();
                            videoPath = c.getString(0);
                        } finally {
                            c.close();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, this.getResources().getString(R.string.video_player_activity_could_not_open_video), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                    if ( videoPath == null ){
                        videoPath = uri.getPath();
                    }
                } else {
                    Toast.makeText(this, this.getResources().getString(R.string.video_player_activity_could_not_open_video), Toast.LENGTH_LONG).show();
                    updateSeekBar();
                    return;
                }
            }

            // Also reached when the picker was cancelled, since videoPath then stays null.
            if (videoPath == null) {
                Toast.makeText(this, this.getResources().getString(R.string.video_player_activity_video_was_not_chosen), Toast.LENGTH_LONG).show();
            } else {
                // Index and position are read before the playlist grows so that playback resumes
                // at the same spot after the view reloads.
                int index = mFlickableVideoView.getVideoIndex();
                int position = mFlickableVideoView.getCurrentPlayerPosition();
                // The clip is copied from the content URI; videoPath only decides whether to go
                // ahead.
                updateConcatenatedVideoEntry(data.getData());

                mFlickableVideoView.updateConcatenatedVideoEntry();
                if (mFlickableVideoView.getVisibility() == View.INVISIBLE) {
                    mFlickableVideoView.setVisibility(View.VISIBLE);
                }
                mFlickableVideoView.setVideoPosition(index, position);
                startVideoPlayerHelpActivity();
            }
        } else if (requestCode == REQUEST_CODE_VIDEO_CAPTURE) {
            if (resultCode == RESULT_OK) {
                // Camera result: a clip is imported only when the camera returned a URI, but the
                // help screen is offered after any successful capture.
                if (data != null && data.getData() != null) {
                    createVideoEntryFromCaptureActivity(data.getData());
                }
                startVideoPlayerHelpActivity();
            }
        } else if (requestCode == REQUEST_CODE_VIDEO_PLAYER_DETAIL) {
            if (resultCode == RESULT_OK && data != null) {
                int position = mFlickableVideoView.getCurrentPlayerPosition();
                // The detail screen returns the edited entry, possibly with clips removed, and the
                // view is handed this new object; an empty album hides the view and resets the
                // start label to "00:00".
                mConcatenatedVideoEntry = (ConcatenatedVideoEntry) data.getSerializableExtra("video");
                mFlickableVideoView.setConcatenatedVideoEntry(mConcatenatedVideoEntry);
                if (mConcatenatedVideoEntry.getPlaylist().size() == 0) {
                    mStartTimeLabel.setText("00:00");
                    mFlickableVideoView.setVisibility(View.INVISIBLE);
                } else {
                    // The returned current clip index is kept with the old in-clip position;
                    // without it playback restarts at the first clip.
                    int videoIndex = data.getIntExtra("current_index", -1);
                    if (videoIndex != -1) {
                        mFlickableVideoView.setVideoPosition(videoIndex, position);
                    } else {
                        mFlickableVideoView.setVideoPosition(0, 0);
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_VIDEO_PLAYER_HELP) {
            // The help screen closing re-enables the controls that startVideoPlayerHelpActivity
            // made unclickable.
            enableButtons();
        }

        // Every result except the help screen refreshes total duration, thumbnail strip and button
        // states against the possibly changed playlist.
        if (requestCode != REQUEST_CODE_VIDEO_PLAYER_HELP) {
            updateUI();
            updateSeekBar();
            refreshVideoControlButtons();
        }
    }

    /**
     * The recorded clip is copied into the entry's directory first; only once it is added is the
     * temporary capture removed from the media store and from disk.
     */
    private void createVideoEntryFromCaptureActivity(Uri uri) {
        // Index and position are read before the playlist grows, as in the gallery path.
        int index = mFlickableVideoView.getVideoIndex();
        int position = mFlickableVideoView.getCurrentPlayerPosition();
        // When the copy or save fails, the capture is left in place and the player is not touched.
        if (!updateConcatenatedVideoEntry(uri)) {
            return;
        }
        try {
            // A failed media store delete is only logged; the file is still deleted through the
            // URI's path.
            getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new File(uri.getPath()).delete();
        mFlickableVideoView.updateConcatenatedVideoEntry();

        if (mFlickableVideoView.getVisibility() == View.INVISIBLE) {
            mFlickableVideoView.setVisibility(View.VISIBLE);
        }
        updateUI();
        // Cleared so that the next focus change builds the strip again as well.
        mSeekBarUpdated = false;
        mFlickableVideoView.setVideoPosition(index, position);
    }


    /**
     * Returns true on the first track whose MIME type starts with "video/"; any failure to open or
     * parse the URI, or a track without a MIME string, yields false.
     */
    private boolean isVideo(Uri selectedVideoUri) {
        FileInputStream fis = null;
        MediaExtractor extractor = new MediaExtractor();
        boolean ret = false;
        try {
            fis = (FileInputStream) getContentResolver().openInputStream(selectedVideoUri);
            extractor.setDataSource(fis.getFD());
            // Closed once the extractor holds the descriptor; the finally block also closes it to
            // cover a throw from setDataSource, and always releases the extractor.
            fis.close();
            for ( int i=0; i<extractor.getTrackCount(); i++ ) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mimeType = format.getString(MediaFormat.KEY_MIME);
                if ( mimeType.startsWith("video/") ) {
                    ret = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        } finally {
            extractor.release();
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * create the layout
     */
    private void setUpLayout() {
        // Finds the views, wires their listeners, applies the total duration and restores the
        // saved position.
        mEntryTitleTextView = ((TextView) this.findViewById(R.id.video_player_title_label));
        mEntryTitleTextView.setText(mConcatenatedVideoEntry.getTitle());

        mFlickableVideoView = ((FlickableVideoView) this.findViewById(R.id.video_player_video_view));
        mFlickableVideoView.setConcatenatedVideoEntry(mConcatenatedVideoEntry);

        mSeekBar = ((SeekBar) this.findViewById(R.id.video_player_seek_bar));

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the video; progress set from onProgress arrives with
                // fromUser false, so it does not seek back into the player.
                if (fromUser) {
                    mFlickableVideoView.setPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mPlayButton = ((ImageButton) this.findViewById(R.id.video_player_play_button));
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConcatenatedVideoEntry.getPlaylist().size() > 0) {
                    if (mFlickableVideoView.isPlaying()) {
                        GoogleAnalyticsTracker.trackEvent(VideoPlayerActivity.this, "Player", "Pause", mConcatenatedVideoEntry.getTitle());
                        mFlickableVideoView.pause();
                    } else {
                        GoogleAnalyticsTracker.trackEvent(VideoPlayerActivity.this, "Player", "Play", mConcatenatedVideoEntry.getTitle());
                        mFlickableVideoView.play();
                    }
                }
            }
        });
        mPlayButton.setTag(R.drawable.play_btn_state);
        mFlickableVideoView.setOnProgressListener(new CustomVideoView.OnProgressListener() {
            @Override
            public void onProgress(long current, long duration) {
                // Progress is in milliseconds on the concatenated timeline, matching the max set
                // in updateUI; e.g. current 125400 gives sec 125 and the label "02:05".
                mSeekBar.setProgress((int) current);

                int sec = (int) Math.floor(current) / 1000;
                String startTimeText = String.format("%02d:%02d", sec / 60, sec % 60);
                mStartTimeLabel.setText(startTimeText);
            }
        });

        mFlickableVideoView.setOnPlayingListener(new CustomVideoView.OnPlayingListener() {
            @Override
            public void onPlayingChanged(boolean isPlaying) {
                // The button is looked up again by id; it is the same view as mPlayButton.
                ImageButton imageButton = (ImageButton) VideoPlayerActivity.this.findViewById(R.id.video_player_play_button);
                if (isPlaying) {
                    imageButton.setImageResource(R.drawable.pause_btn_state);
                } else {
                    imageButton.setImageResource(R.drawable.play_btn_state);
                }
            }
        });

        mFlickableVideoView.setOnCompletionListener(new CustomVideoView.OnCompletionListener() {
            @Override
            public void onCompletion() {

            }
        });

        // An empty album hides the view; adding a clip makes it visible again.
        if (mConcatenatedVideoEntry.getPlaylist().size() == 0) {
            mFlickableVideoView.setVisibility(View.INVISIBLE);
        }

        // These labels are found after the progress listener is registered, which only reads them
        // when playback reports progress.
        mStartTimeLabel = ((TextView) this.findViewById(R.id.video_player_text_view_start_time));
        mEndTimeLabel = ((TextView) this.findViewById(R.id.video_player_text_view_end_time));

        mThumbnailsContainer = (LinearLayout) this.findViewById(R.id.video_player_thumbnail_view);

        mBackButtonLayout = (LinearLayout) this.findViewById(R.id.video_player_back_layout);
        mBackButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButton();
            }
        });
        mMoreButton = (ImageButton) this.findViewById(R.id.video_player_more_button);
        mMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreButton(v);
            }
        });


        mLayoutToHide = (RelativeLayout) this.findViewById(R.id.video_player_layout_to_hide);
        mFlickableVideoView.setOnSingleTapListener(new FlickableVideoView.OnSingleTapListener() {
            @Override
            public void onSingleTap() {
                if (mLayoutToHide.getVisibility() != View.GONE) {
                    mLayoutToHide.setVisibility(View.GONE);
                } else {
                    mLayoutToHide.setVisibility(View.VISIBLE);
                }
            }
        });

        // updateUI runs first so the seek bar max is the full duration before the saved position,
        // itself clamped to that duration, is applied.
        updateUI();
        mFlickableVideoView.setPosition(getVideoPosition());

        mRecordButton = (ImageButton) this.findViewById(R.id.video_player_record_button);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The strip is cancelled before leaving for the camera; onActivityResult rebuilds
                // it when the camera returns.
                cancelUpdateSeekbar();
                GoogleAnalyticsTracker.trackScreen(VideoPlayerActivity.this, getPackageName() + ".Recorder");
                GoogleAnalyticsTracker.trackEvent(VideoPlayerActivity.this, "Playlists", "Record", mConcatenatedVideoEntry.getTitle());
                startVideoCaptureActivity();
            }
        });

        mVideoAddButton = (ImageButton) this.findViewById(R.id.video_player_add_button);
        mVideoAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelUpdateSeekbar();
                onVideoAddButton();
            }
        });

        // Within the first 3000 ms of a clip, skipping left goes to the previous clip, or restarts
        // the first; later it restarts the current clip. E.g. clip 2 at 2500 ms goes to clip 1, at
        // 4000 ms back to the start of clip 2.
        mSkipLeftButton = (ImageButton) this.findViewById(R.id.video_player_skip_left_button);
        mSkipLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsTracker.trackEvent(VideoPlayerActivity.this, "Player", "SkipLeft", mConcatenatedVideoEntry.getTitle());
                if (mConcatenatedVideoEntry.getPlaylist().size() > 1) {
                    int index = mFlickableVideoView.getVideoIndex();
                    if (mFlickableVideoView.getCurrentPlayerPosition() <= 3000) {
                        if (index == 0) {
                            mFlickableVideoView.setVideoPosition(index, 1);
                        } else {
                            mFlickableVideoView.setVideoPosition(index - 1, 1);
                        }
                    } else {
                        mFlickableVideoView.setVideoPosition(index, 1);
                    }
                }
            }
        });
        mSkipRightButton = (ImageButton) this.findViewById(R.id.video_player_skip_right_button);
        mSkipRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsTracker.trackEvent(VideoPlayerActivity.this, "Player", "SkipRight", mConcatenatedVideoEntry.getTitle());
                // Skipping right moves to the next clip's start only when one exists; on the last
                // clip the tap does nothing.
                if (mConcatenatedVideoEntry.getPlaylist().size() > 1) {
                    int index = mFlickableVideoView.getVideoIndex();
                    if (index < mConcatenatedVideoEntry.getPlaylist().size() - 1) {
                        mFlickableVideoView.setVideoPosition(index + 1, 1);
                    }
                }
            }
        });
    }

    /**
     * on more button is pressed
     *
     * @param view .
     */
    public void onMoreButton(View view) {
        // With no clips there is nothing to snapshot, copy, rename against playback or delete, so
        // the menu is not shown.
        if ( mConcatenatedVideoEntry.getPlaylist().size() == 0 ){
            return;
        }

        mFlickableVideoView.pause();

        PopupMenu popupMenu;
        popupMenu = new PopupMenu(new ContextThemeWrapper(this, android.R.style.Theme_Holo), view);

        // Items are added without ids, so the click handler identifies them by comparing the title
        // with the same string resources.
        popupMenu.getMenu().add(this.getResources().getString(R.string.video_player_activity_save_snapshot));
        popupMenu.getMenu().add(this.getResources().getString(R.string.video_player_activity_copy_to_gallery));
        popupMenu.getMenu().add(this.getResources().getString(R.string.video_player_activity_change_title));
        popupMenu.getMenu().add(this.getResources().getString(R.string.video_player_activity_choose_and_delete));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = item.getTitle().toString();
                if (title.equals(VideoPlayerActivity.this.getResources().getString(R.string.video_player_activity_save_snapshot))) {
                    cancelUpdateSeekbar();
                    GoogleAnalyticsTracker.trackEvent(VideoPlayerActivity.this, "Videos", "TakeSnapShot", mConcatenatedVideoEntry.getTitle());
                    takeSnapshot();
                } else if (title.equals(VideoPlayerActivity.this.getResources().getString(R.string.video_player_activity_copy_to_gallery))) {
                    cancelUpdateSeekbar();
                    // Copying and deleting both open the detail screen; only the delete_mode flag
                    // differs.
                    startVideoPlayerDetailActivity(false);
                } else if (title.equals(VideoPlayerActivity.this.getResources().getString(R.string.video_player_activity_change_title))) {
                    showRenameMenu();
                } else if (title.equals(VideoPlayerActivity.this.getResources().getString(R.string.video_player_activity_choose_and_delete))) {
                    startVideoPlayerDetailActivity(true);
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * on video add button is pressed
     */
    private void onVideoAddButton() {
        // Playback is paused only when clips exist, since the view is not set up to play
        // otherwise.
        if (mConcatenatedVideoEntry.getPlaylist().size() > 0) {
            mFlickableVideoView.pause();
        }
        GoogleAnalyticsTracker.trackScreen(VideoPlayerActivity.this, getPackageName() + ".Importer");
        GoogleAnalyticsTracker.trackEvent(VideoPlayerActivity.this, "Playlists", "Import", mConcatenatedVideoEntry.getTitle());

        startVideoAddActivity();
    }

    /**
     * on back button is pressed
     */
    private void onBackButton() {
        cancelUpdateSeekbar();
        // A new album left without clips is deleted on leaving; an existing album is kept even
        // when emptied.
        if (mConcatenatedVideoEntry.getPlaylist().size() == 0 && mIsNew) {
            // this is a new entry. delete the entry
            mConcatenatedVideoEntry.delete();
        }
        MainMenuActivity.intertitialCounter++;
        this.finish();
    }

    /**
     * Inflates the tutorial layout into the video_player_popup container and wraps it in a
     * background-less popup sized to its content; its button stores the disabled flag before
     * dismissing, so the popup is not offered again.
     */
    private void createVideoAddPopup() {
        RelativeLayout relativeLayout = (RelativeLayout) this.findViewById(R.id.video_player_popup);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(
                R.layout.video_player_popup_layout, relativeLayout);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // set the popup window
        mTutorialPopup = new PopupWindow(this);
        mTutorialPopup.setContentView(layout);
        mTutorialPopup.setBackgroundDrawable(null);
        mTutorialPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mTutorialPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mTutorialPopup.setClippingEnabled(true);

        ImageButton button = (ImageButton) mTutorialPopup.getContentView().findViewById(R.id.video_player_popup_layout_image_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = VideoPlayerActivity.this.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(VIDEO_PLAYER_ADD_VIDEO_DISABLED, true);
                editor.apply();

                dismissPopup(mTutorialPopup);
            }
        });
    }


    /**
     * show the video add popup
     *
     * @param view .
     */
    private void showVideoAddPopup(View view) {

        // The popup is built once and reused until onPause drops it.
        if (mTutorialPopup == null) {
            createVideoAddPopup();
        }

        // Places the popup directly under the anchor, shifted left by a dimension offset; e.g.
        // anchor at (300, 800) with height 120 and offset 40 puts it at (260, 920).
        int x_offset = this.getResources().getDimensionPixelSize(R.dimen.video_player_help_activity_popup_offset_x);


        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // Displaying the popup at the specified location, + offsets.
        mTutorialPopup.showAtLocation(view, Gravity.NO_GRAVITY,
                location[0] - x_offset,
                view.getHeight() + location[1]);
    }

    /**
     * dismiss the popup
     *
     * @param popupWindow .
     */
    private void dismissPopup(PopupWindow popupWindow) {
        // Accepts null so callers can pass mTutorialPopup whether or not it was ever created.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * display rename menu
     */
    private void showRenameMenu() {
        // Shows a dialog with the current title, cursor at the end; OK does nothing when the text
        // is unchanged or changeTitle returns false.
        final EditText editText = new EditText(new ContextThemeWrapper(this, android.R.style.Theme_Holo));
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        editText.setLayoutParams(lparams);
        editText.setText(mConcatenatedVideoEntry.getTitle());
        editText.setSelection(editText.getText().length());

        final String oldTitle = mConcatenatedVideoEntry.getTitle();

        new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo))
                .setPositiveButton(this.getResources().getString(R.string.video_player_activity_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The directory path is read before changeTitle because the saved-position
                        // key is built from it and is read again afterwards as the new key.
                        String oldKey = mConcatenatedVideoEntry.getDirPath();
                        if (!editText.getText().toString().equals(mConcatenatedVideoEntry.getTitle())) {
                            if (mConcatenatedVideoEntry.changeTitle(editText.getText().toString(), VideoPlayerActivity.this.getApplicationContext())) {
                                SharedPreferences sharedPreferences = getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);

                                // change video position
                                int videoPosition = sharedPreferences.getInt(VIDEO_POSITION_KEY + oldKey, 0);
                                // The stored position is copied to the key for the current
                                // directory path and the old key is removed, so the album keeps
                                // its place across the rename.
                                sharedPreferences.edit().putInt(VIDEO_POSITION_KEY + mConcatenatedVideoEntry.getDirPath(), videoPosition).apply();
                                sharedPreferences.edit().remove(VIDEO_POSITION_KEY + oldKey).apply();
                                mEntryTitleTextView.setText(mConcatenatedVideoEntry.getTitle());

                                GoogleAnalyticsTracker.trackEvent(VideoPlayerActivity.this, "Playlists", "Rename", "old " + oldTitle + ":new " + mConcatenatedVideoEntry.getTitle());

                                // Recreating rebuilds the screen; onSaveInstanceState carries the
                                // renamed entry into the new instance.
                                VideoPlayerActivity.this.recreate();
                            }
                        }
                    }
                })
                .setNegativeButton(this.getResources().getString(R.string.video_player_activity_cancel), null)
                .setView(editText)
                .show();
    }

    /**
     * update UI
     */
    private void updateUI() {
        // The seek bar spans the whole album in milliseconds; the end label shows mm:ss with
        // minutes not wrapped at 60, e.g. 3725000 ms gives "62:05".
        int duration = mConcatenatedVideoEntry.getDuration();
        mSeekBar.setMax(duration);

        String endTimeText = String.format("%02d:%02d", duration / 1000 / 60, (duration / 1000) % 60);
        mEndTimeLabel.setText(endTimeText);

    }

    /**
     * update seekbar
     */
    private void updateSeekBar() {

        // Starting the task runs onPreExecute at once on this thread, so the container is cleared
        // and split before this returns.
        this.cancelUpdateSeekbar();

        mLoadThumbnailsTask = new LoadThumbnailsAsyncTask();
        mLoadThumbnailsTask.execute();

        mSeekBarUpdated = true;
    }

    private void cancelUpdateSeekbar(){
        if ( mLoadThumbnailsTask != null ){
            // cancel(false) does not interrupt the worker; it stops at its next isCancelled check.
            // The reference is dropped either way.
            mLoadThumbnailsTask.cancel(false);
        }
        mLoadThumbnailsTask = null;
    }

    /**
     * load thumbnail in a separate thread
     */
    private class LoadThumbnailsAsyncTask extends AsyncTask<Void, Object, Void> {

        /**
         * Splits the container width among the clips in proportion to their durations, creates one
         * horizontal layout per clip on the UI thread, then decodes frames in the background and
         * fills each clip's layout with them.
         */
        int mWidth;
        int mHeight;
        int mLocalWidth;
        int mImageCount;
        int mIndex;

        @Override
        protected void onPreExecute() {
            // Clearing first keeps frames from an earlier task out of the new layouts.
            mThumbnailsContainer.removeAllViews();
            mWidth = mThumbnailsContainer.getWidth();
            mHeight = mThumbnailsContainer.getMeasuredHeight();
            // Before the first layout pass the container has no size; the task then flags a retry
            // for the next focus change and doInBackground returns at once.
            if (mWidth == 0 || mHeight == 0){
                mNeedUpdateSeekBar = true;
                return;
            }

            int size = mConcatenatedVideoEntry.getPlaylist().size();
            for (int i = 0; i < size; i++) {
                VideoEntry entry = mConcatenatedVideoEntry.getPlaylist().get(i);
                int duration = entry.getDuration();
                // Zero durations become 1 to avoid dividing by zero; the long cast keeps width
                // times duration from overflowing. E.g. width 1000, clip 30000 ms of 120000 ms
                // gives 250 px.
                if (duration == 0) {
                    duration = 1;
                }
                int concatenatedDuration =mConcatenatedVideoEntry.getDuration();
                if ( concatenatedDuration == 0 ){
                    concatenatedDuration = 1;
                }
                int localWidth = (int) ((long) mWidth * duration / concatenatedDuration);
                LinearLayout linearLayout = new LinearLayout(VideoPlayerActivity.this);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(localWidth, mHeight);
                if (i != 0) {
                    // Each clip after the first gets a 1 dp gap on its left.
                    lp.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                }
                linearLayout.setLayoutParams(lp);
                mThumbnailsContainer.addView(linearLayout);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Reads the activity's shared flag, set by onPreExecute when the container was
            // unmeasured.
            if ( mNeedUpdateSeekBar ){
                return null;
            }

            for(VideoEntry entry : mConcatenatedVideoEntry.getPlaylist()){
                int duration = entry.getDuration();
                if (duration == 0) {
                    duration = 1;
                }
                int concatenatedDuration = mConcatenatedVideoEntry.getDuration();
                if ( concatenatedDuration == 0 ){
                    concatenatedDuration = 1;
                }
                mLocalWidth = (int) ((long) mWidth * duration / concatenatedDuration);
                // Rounds up so images of roughly square height cover the clip width; e.g. 250 px
                // wide and 80 px high gives 4 images, each 250 / 4 = 62 px wide.
                mImageCount = (mLocalWidth + mHeight - 1) / mHeight;

                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(entry.getFilePath());
                for (int i = 0; i < mImageCount; i++) {
                    // The segment index and image width go with each frame: by the time
                    // onProgressUpdate runs, the loop may be on a later clip.
                    mIndex = mConcatenatedVideoEntry.getPlaylist().indexOf(entry);
                    // Frames are spread evenly over the clip and the time is converted to
                    // microseconds for getFrameAtTime; e.g. a 30000 ms clip with 4 images, i = 1,
                    // asks for 7500000 µs, taking the nearest sync frame.
                    long time = (long) entry.getDuration() * i / mImageCount * 1000L;
                    Bitmap frameAtTime = mediaMetadataRetriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if ( frameAtTime != null ){
                        int srcWidth = frameAtTime.getWidth();
                        int srcHeight = frameAtTime.getHeight();
                        int dstWidth = mLocalWidth / mImageCount;
                        int dstHeight = mHeight;
                        // The frame is stretched to the slot size in each direction separately, so
                        // its aspect ratio is not kept.
                        float scaleWidth = ((float) dstWidth) / srcWidth;
                        float scaleHeight = ((float) dstHeight) / srcHeight;

                        // create a matrix for the manipulation
                        Matrix matrix = new Matrix();
                        // resize the bit map
                        matrix.postScale(scaleWidth, scaleHeight);

                        // recreate the new Bitmap
                        frameAtTime = Bitmap.createBitmap(frameAtTime, 0, 0, srcWidth, srcHeight, matrix, false);
                    }
                    // A null frame is still published, so its slot gets an empty image view.
                    publishProgress(frameAtTime, mIndex, mLocalWidth / mImageCount);
                    // cancel(false) does not interrupt the thread; the loop stops here after
                    // publishing the current frame, releasing the retriever for that clip.
                    if (isCancelled()) {
                        try { mediaMetadataRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
                        return null;
                    }
                }
                try { mediaMetadataRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Values are the bitmap, possibly null, the clip's index among the container's
            // children, and the slot width in pixels; the image goes into the layout onPreExecute
            // made for that clip.
            Bitmap frameAtTime = (Bitmap) values[0];

            ImageView imageView = new ImageView(getApplicationContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams((Integer) values[2], mHeight));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageBitmap(frameAtTime);
            LinearLayout linearLayout = (LinearLayout) mThumbnailsContainer.getChildAt((Integer) values[1]);
            linearLayout.addView(imageView);
        }
    }

    /**
     * take snapshot
     */
    private void takeSnapshot() {
        // Writes the current frame as a full-quality JPEG into a folder named after the app on
        // external storage, under a millisecond timestamp name, then reports the outcome in a
        // dialog.
        Bitmap bitmap = mFlickableVideoView.takeSnapshot();

        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String fileName = dateFormat.format(new Date()) + ".jpeg";
        String filePath = "";
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard.getPath() + File.separator + this.getString(R.string.app_name));
        // When the folder cannot be created, filePath stays empty, opening the stream throws and
        // the path becomes null, so the error message is shown.
        if ( !dir.exists() ){
            if ( dir.mkdirs()){
                filePath = dir.getPath() + File.separator + fileName;
            }
        }else{
            filePath = dir.getPath() + File.separator + fileName;
        }

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(filePath);
            if ( !bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)){
                filePath=null;
            }
        } catch (Exception e) {
            filePath=null;
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo))
                .setTitle(getResources().getString(R.string.video_player_activity_save_snapshot_title));
        // Only a written file is registered in the media store, with its path in DATA so gallery
        // apps can list it.
        if (filePath != null) {
            // Save the name and description of the image in a ContentValues map.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis());
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.MediaColumns.DATA, filePath);

            // Register the saved snapshot in the media store.
            this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            builder.setMessage(getResources().getString(R.string.video_player_activity_successfully_saved_snapshot));
        } else {
            builder.setMessage(getResources().getString(R.string.video_player_activity_error));
        }
        builder.setNegativeButton(getResources().getString(R.string.video_player_activity_OK), null).show();
    }

    /**
     * retrieve the video position
     *
     * @return .
     */
    private int getVideoPosition() {
        // Reads the album's saved position; a value outside 0 to the current total duration falls
        // back to 0, e.g. 90000 saved but clips deleted down to 60000 total.
        SharedPreferences sharedPreferences = getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
        int videoPosition = sharedPreferences.getInt(VIDEO_POSITION_KEY + mConcatenatedVideoEntry.getDirPath(), 0);
        if (videoPosition < 0 || videoPosition > mConcatenatedVideoEntry.getDuration()) {
            videoPosition = 0;
        }
        return videoPosition;
    }

    /**
     * save the video position
     */
    private void saveVideoPosition() {
        // Stores the seek bar progress under the key for the current directory path, which
        // onProgress and user drags keep in step with playback.
        SharedPreferences sharedPreferences = getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(VIDEO_POSITION_KEY + mConcatenatedVideoEntry.getDirPath(), mSeekBar.getProgress());
        editor.apply();
    }

    /**
     * update the concatenated video entry
     *
     * @return true when the clip was copied and added
     */
    private boolean updateConcatenatedVideoEntry(Uri uri) {

        // A new clip entry is created with the current time; its file name decides where the copy
        // lands in the album's directory.
        VideoEntry videoEntry = new VideoEntry(new Date());

        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = (FileInputStream) this.getContentResolver().openInputStream(uri);
            fileOutputStream = new FileOutputStream(mConcatenatedVideoEntry.getDirPath() + File.separator + videoEntry.getFileName());

            FileChannel inChannel = fileInputStream.getChannel();
            FileChannel outChannel = fileOutputStream.getChannel();
            try {
                // transferTo copies at most 2 GiB a call, so it is called until the whole input
                // channel is copied.
                for (long copied = 0; copied < inChannel.size(); ) {
                    copied += inChannel.transferTo(copied, inChannel.size() - copied, outChannel);
                }
                // Both streams are closed before loadInfoFromDirectory so the copied file is fully
                // written; the finally block closes them again on any path.
                fileInputStream.close();
                fileOutputStream.close();
                videoEntry.loadInfoFromDirectory(mConcatenatedVideoEntry.getDirPath());
                // The clip joins the playlist and the album is saved only when the clip's own save
                // succeeds; otherwise false is returned and the playlist is unchanged.
                if (videoEntry.save()) {
                    mConcatenatedVideoEntry.getPlaylist().add(videoEntry);
                    mConcatenatedVideoEntry.save(this);
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * enable the buttons
     */
    private void enableButtons() {
        // Clickability is separate from the enabled state set by refreshVideoControlButtons, so
        // restoring clicks here does not re-enable play or skip on an empty album.
        mBackButtonLayout.setClickable(true);
        mRecordButton.setClickable(true);
        mVideoAddButton.setClickable(true);
        mMoreButton.setClickable(true);
        mSkipLeftButton.setClickable(true);
        mPlayButton.setClickable(true);
        mSkipRightButton.setClickable(true);
        mFlickableVideoView.setClickable(true);
        mSeekBar.setClickable(true);
    }

    /**
     * disable the buttons
     */
    private void disableButtons() {
        // Blocks taps on all controls while the help screen is pending launch.
        mBackButtonLayout.setClickable(false);
        mRecordButton.setClickable(false);
        mVideoAddButton.setClickable(false);
        mMoreButton.setClickable(false);
        mSkipLeftButton.setClickable(false);
        mPlayButton.setClickable(false);
        mSkipRightButton.setClickable(false);
        mFlickableVideoView.setClickable(false);
        mSeekBar.setClickable(false);
    }

    /**
     * refresh the video control buttons
     */
    private void refreshVideoControlButtons() {
        // Record and add stay enabled so an empty album can still be filled.
        boolean enabled = mConcatenatedVideoEntry.getPlaylist().size() > 0;
        mMoreButton.setEnabled(enabled);
        mSkipLeftButton.setEnabled(enabled);
        mSkipRightButton.setEnabled(enabled);
        mPlayButton.setEnabled(enabled);
    }

    /**
     * startup video help activity
     */
    private void startVideoPlayerHelpActivity() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
        boolean isHelpDisabled = sharedPreferences.getBoolean(VIDEO_PLAYER_HELP_DISABLED, false);
        // When help is disabled nothing happens and the controls stay clickable; otherwise they
        // are blocked and the help screen opens after a 1000 ms delay, its result re-enabling
        // them.
        if (!isHelpDisabled) {
            disableButtons();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(VideoPlayerActivity.this.getApplication(), VideoPlayerHelpActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_VIDEO_PLAYER_HELP);
                }
            }, 1000);

        }
    }

    /**
     * start video capture activity
     */
    private void startVideoCaptureActivity() {
        //MediaStore.EXTRA_OUTPUTを指定することで保存先のパス（Uri）を指定することができるようになる
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Each recording goes to the same temporary file in the public Movies folder, overwriting
        // the last; it is deleted after import.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                        + File.separator + "video_album_temp.mp4")));
        startActivityForResult(intent, REQUEST_CODE_VIDEO_CAPTURE);
    }

    /**
     * start video add activity
     */
    private void startVideoAddActivity() {
        // setType clears the data URI set by the constructor and setAction replaces ACTION_PICK,
        // so the picker receives ACTION_GET_CONTENT for any video type.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    /**
     * start video player detail activity
     *
     * @param isVideoDeleteMode .
     */
    private void startVideoPlayerDetailActivity(boolean isVideoDeleteMode) {
        // Passes the album, the mode and the current clip index; the detail screen's result is
        // handled under REQUEST_CODE_VIDEO_PLAYER_DETAIL.
        Intent intent = new Intent(getApplication(), VideoPlayerDetailActivity.class);
        intent.putExtra("video", mConcatenatedVideoEntry);
        intent.putExtra("delete_mode", isVideoDeleteMode);
        intent.putExtra("current_index", mFlickableVideoView.getVideoIndex());
        startActivityForResult(intent, REQUEST_CODE_VIDEO_PLAYER_DETAIL);
    }
}
