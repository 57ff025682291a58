/*
 * Lets the user pick clips from one concatenated video's playlist in a grid and then either delete
 * them or copy them into a public folder on external storage, depending on the "delete_mode"
 * extra. Grid taps refresh the shared selection array, the count label and the action button. The
 * button opens a confirmation dialog whose OK runs deleteSelectedItems on the UI thread or
 * copySelectedItems on a background task. In delete mode, going back returns the edited entry and
 * the new index of the current clip to the caller.
 */
package com.evvaren.videoalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoPlayerDetailActivity extends Activity {

        /**
         * Chosen once from the intent; it picks the back label, button icon, confirmation text and
         * the action run on OK.
         */
        private boolean mIsVideoDeleteMode;

        private GridView mGridView;
        private ImageButton mVideoDetailButton;
        private TextView mVideoDetailTextView;

        /**
         * Grid positions mapped to checked state; the delete, copy and count loops all read it by
         * playlist position.
         */
        private SparseBooleanArray mSelectedItemsSparseBooleanArray;
        private VideoDetailGridAdapter mVideoDetailGridAdapter;

        private ConcatenatedVideoEntry mConcatenatedVideoEntry;
        /**
         * Set to null by deleteSelectedItems when the clip being played is deleted, which
         * onBackButtonPressed turns into an index of -1.
         */
        private VideoEntry mCurrentVideoEntry;
        private int mCurrentVideoIndex;
        /**
         * Playlist size at start; onBackButtonPressed compares it with the current size to tell
         * whether anything was deleted.
         */
        private int mDefaultVideosCount;
        /**
         * Created per copy run and set to null in onPostExecute once dismissed.
         */
        ProgressDialog mProgressDialog;

        @Override
        protected void onCreate(Bundle savedInstanceState) {

                super.onCreate(savedInstanceState);

                setContentView(R.layout.activity_video_player_detail);

                // The playlist must hold an element at "current_index" (default 0), or the get
                // below throws.
                mConcatenatedVideoEntry = (ConcatenatedVideoEntry) getIntent().getSerializableExtra("video");
                mIsVideoDeleteMode = getIntent().getBooleanExtra("delete_mode", false);
                mCurrentVideoIndex = getIntent().getIntExtra("current_index", 0);
                mCurrentVideoEntry = mConcatenatedVideoEntry.getPlaylist().get(mCurrentVideoIndex);
                mDefaultVideosCount = mConcatenatedVideoEntry.getPlaylist().size();

                setUpLayout();
        }

        @Override
        protected void onStart() {
                super.onStart();
                // Reports the screen as the package name plus ".VideoDetails" each time the
                // activity starts.
                GoogleAnalyticsTracker.trackScreen(this, this.getPackageName() + ".VideoDetails");
        }

        @Override
        public void onBackPressed() {
                onBackButtonPressed();
        }

        /**
         * Shared by the system back key and the on-screen back layout, so both return the same
         * result.
         */
        private void onBackButtonPressed() {
                if (mIsVideoDeleteMode) {
                        Intent intent = new Intent();
                        if (mDefaultVideosCount == mConcatenatedVideoEntry.getPlaylist().size()) {  //we didn't delete anything so current video index is still valid
                                setResult(Activity.RESULT_CANCELED, intent);
                        } else {
                                intent.putExtra("video", mConcatenatedVideoEntry);
                                // indexOf finds where the current clip ended up after removals;
                                // for example, with clips A, B, C, current C and B deleted, it
                                // returns 1.
                                intent.putExtra("current_index", (mCurrentVideoEntry != null) ? mConcatenatedVideoEntry.getPlaylist().indexOf(mCurrentVideoEntry) : -1);
                                setResult(Activity.RESULT_OK, intent);
                        }
                }
                // Outside delete mode no result is set, so the caller gets the default
                // RESULT_CANCELED.
                finish();
        }

        private void setUpLayout() {

                LinearLayout videoDetailBackLayout = (LinearLayout) findViewById(R.id.video_player_video_detail_back_layout);
                videoDetailBackLayout.setOnClickListener(
                                new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                onBackButtonPressed();
                                        }
                                }
                );

                TextView backButtonTitleLabel = (TextView) findViewById(R.id.video_player_video_detail_back_layout_title_text_view);
                backButtonTitleLabel.setText(mIsVideoDeleteMode ? getResources().getString(R.string.video_player_detail_activity_choose_and_delete) : getResources().getString(R.string.video_player_detail_activity_copy_to_gallery));

                mGridView = (GridView) findViewById(R.id.video_player_video_detail_grid_view);

                mVideoDetailTextView = (TextView) findViewById(R.id.video_player_video_detail_text_view);
                mVideoDetailButton = (ImageButton) findViewById(R.id.video_player_video_detail_detail_button);
                mVideoDetailButton.setImageResource(mIsVideoDeleteMode ? R.drawable.delete_btn_state : R.drawable.copy_btn_state);
                // Starts disabled and is enabled by the grid listener only when at least one clip
                // is checked.
                mVideoDetailButton.setEnabled(false);

                mVideoDetailButton.setOnClickListener(
                                new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                // Read when the button is clicked, so the singular
                                                // or plural wording matches the selection shown.
                                                final int selectedItemsCount = getSelectedItemsCount();
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(VideoPlayerDetailActivity.this, android.R.style.Theme_Holo))
                                                                .setPositiveButton(
                                                                                VideoPlayerDetailActivity.this.getResources().getString(R.string.video_player_detail_activity_OK),
                                                                                new DialogInterface.OnClickListener() {
																					@Override
																					public void onClick(DialogInterface dialog, int which) {
																						dialog.dismiss();
																						// The mode decides both the tracked event name
																						// ("Delete" or "Export") and the action run.
																						if (mIsVideoDeleteMode) {
																							GoogleAnalyticsTracker.trackEvent(VideoPlayerDetailActivity.this, "Videos", "Delete", mConcatenatedVideoEntry.getTitle());
																							deleteSelectedItems();
																						} else {
                                                                                            GoogleAnalyticsTracker.trackEvent(VideoPlayerDetailActivity.this, "Videos", "Export", mConcatenatedVideoEntry.getTitle());
                                                                                            copySelectedItems();
                                                                                        }
																					}
																		}
                                                                ).setNegativeButton(
                                                                                VideoPlayerDetailActivity.this.getResources().getString(R.string.video_player_detail_activity_cancel),
                                                                                null
                                                                ).setMessage(
                                                                                mIsVideoDeleteMode ?
                                                                                                (selectedItemsCount > 1 ?
                                                                                                                VideoPlayerDetailActivity.this.getResources().getString(R.string.video_player_detail_activity_delete_chosen_video_confirmation_several_files) :
                                                                                                                VideoPlayerDetailActivity.this.getResources().getString(R.string.video_player_detail_activity_delete_chosen_video_confirmation_one_file)
                                                                                                )

                                                                                                :
                                                                                                (selectedItemsCount > 1 ?
                                                                                                                VideoPlayerDetailActivity.this.getResources().getString(R.string.video_player_detail_activity_copy_to_gallery_chosen_video_confirmation_several_files)
                                                                                                                :
                                                                                                                VideoPlayerDetailActivity.this.getResources().getString(R.string.video_player_detail_activity_copy_to_gallery_chosen_video_confirmation_one_file)
                                                                                                )
                                                                );
                                                dialog.show();
                                        }
                                }
                );

                // Starts empty so count and delete loops see nothing checked before the first tap.
                mSelectedItemsSparseBooleanArray = new SparseBooleanArray();
                mVideoDetailGridAdapter = new VideoDetailGridAdapter(this, mConcatenatedVideoEntry.getPlaylist());
                mGridView.setAdapter(mVideoDetailGridAdapter);
                // Matches row gaps and top padding to the column gap, so spacing is even on every
                // side.
                mGridView.setVerticalSpacing(mGridView.getHorizontalSpacing());
                mGridView.setPadding(0, mGridView.getHorizontalSpacing(), 0, 0);

                mGridView.setOnItemClickListener(
                                new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                // Reloads the grid's checked positions after each
                                                // tap; deleteSelectedItems and copySelectedItems use
                                                // this array later.
                                                mSelectedItemsSparseBooleanArray = mGridView.getCheckedItemPositions();
                                                int selectedItemsCount = getSelectedItemsCount();
                                                mVideoDetailTextView.setText(String.format(VideoPlayerDetailActivity.this.getResources().getString(R.string.video_player_detail_activity_videos_chosen_number), selectedItemsCount));
                                                // Disabling at zero keeps the confirmation dialog
                                                // from opening with nothing selected.
                                                mVideoDetailButton.setEnabled(selectedItemsCount > 0);
                                        }
                                }
                );
        }

        /**
         * Runs on the UI thread after confirmation, deleting each checked clip's file, dropping it
         * from the playlist and then saving the entry and resetting the selection.
         */
        private void deleteSelectedItems() {
                // Walks from the end so that removing a clip never shifts the positions still to
                // be checked; with four clips and 0 and 2 checked, removing index 2 leaves index 0
                // where the array expects it.
                for (int i = mConcatenatedVideoEntry.getPlaylist().size() - 1; i >= 0; i--) {
                        if (mSelectedItemsSparseBooleanArray.get(i)) {
                                //if deleting the current video, set current video to null
                                if (mConcatenatedVideoEntry.getPlaylist().get(i) == mCurrentVideoEntry) {
                                        mCurrentVideoEntry = null;
                                }
                                VideoEntry entryToDelete = mConcatenatedVideoEntry.getPlaylist().get(i);
                                entryToDelete.delete();
                                // Asks the media scanner to rescan the deleted file's path so
                                // gallery listings drop it.
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(entryToDelete.getFilePath()))));

                                mConcatenatedVideoEntry.getPlaylist().remove(entryToDelete);
                        }
                }

                // Saved once after the loop, so a single write covers all removals.
                mConcatenatedVideoEntry.save(this);

                mVideoDetailGridAdapter.notifyDataSetChanged();
                // Grid choices and the stored array are both cleared; otherwise old positions
                // would point at different clips after the shift.
                mGridView.clearChoices();
                mSelectedItemsSparseBooleanArray.clear();
                mVideoDetailTextView.setText(getResources().getString(R.string.video_player_detail_activity_0_videos_chosen));
                mVideoDetailButton.setEnabled(false);
        }

        /**
         * Copies the playlist clip at the given position into an app-named folder on external
         * storage and registers it with MediaStore. It runs on the copy task's worker thread.
         */
        private void copyVideoToCameraRoll(int position) {
                // Names are a 17-digit timestamp down to milliseconds, plus ".mp4".
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                String title = dateFormat.format(new Date()) + ".mp4";
                File externalDir = Environment.getExternalStorageDirectory();
                // The folder is named by the app_name string and is created with any missing
                // parents.
                File appDir = new File(externalDir.getPath() + File.separator + (getString(R.string.app_name)));
                if (!appDir.exists()) {
                        appDir.mkdirs();
                }

                // Several clips are copied within one millisecond: wait for a name not yet taken.
                while (new File(appDir, title).exists()) {
                        title = dateFormat.format(new Date()) + ".mp4";
                }
                String filePath = appDir.getPath() + File.separator + title;

                InputStream in = null;
                OutputStream out = null;
                try {
                        in = new FileInputStream(mConcatenatedVideoEntry.getPlaylist().get(position).getFilePath());
                        out = new FileOutputStream(filePath);

                        // Transfer bytes from in to out
                        byte[] buf = new byte[1024];
                        int len;
                        // read returns -1 at end of file, which ends the loop; each pass writes
                        // only the bytes read into the 1024-byte buffer.
                        while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                        }
                        in.close();
                        out.close();

                } catch (final IOException e) {
                        // On a copy error the MediaStore row below is not inserted. The copy runs on
                        // the task's worker thread, so the message is shown from the UI thread.
                        runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        Toast.makeText(VideoPlayerDetailActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                }
                        });
                        return;
                } finally {
                        try {
                                if (in != null) {
                                        in.close();
                                }
                                if (out != null) {
                                        out.close();
                                }
                        } catch (IOException ignored) {
                                // Only reached after a failed copy, whose error is shown above.
                        }
                }

                // Registers the copied file with its title, MIME type and path so the gallery can
                // list it.
                ContentValues values = new ContentValues(3);
                values.put(MediaStore.Video.Media.TITLE, title);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.DATA, filePath);
                getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        }

        /**
         * Copies every checked clip on an AsyncTask while a non-cancelable progress dialog counts
         * finished copies, then shows a completion dialog.
         */
        private void copySelectedItems() {


                // Captured before the task starts so onPostExecute picks the singular or plural
                // message for this run.
                final int selectedItemsCount = getSelectedItemsCount();
                mProgressDialog = new ProgressDialog(new ContextThemeWrapper(VideoPlayerDetailActivity.this, android.R.style.Theme_Holo));
                // onPreExecute, onProgressUpdate and onPostExecute run on the UI thread; only
                // doInBackground runs on the worker.
                AsyncTask<Void, Integer, Void> asyncTask = new AsyncTask<Void, Integer, Void>() {
                        @Override
                        protected void onPreExecute() {
                                mProgressDialog.setMessage(getResources().getString(R.string.video_player_detail_activity_copying));
                                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                mProgressDialog.setIndeterminate(false);
                                // Progress counts copies, not playlist positions; with positions 1
                                // and 3 of five checked, max is 2 and progress goes 1 then 2.
                                int max = getSelectedItemsCount(); //max of progress bar is number of videos to export
                                mProgressDialog.setMax(max);
                                // Not cancelable, so the user cannot leave the dialog while copies
                                // are running.
                                mProgressDialog.setCancelable(false);
                                mProgressDialog.setProgress(0);


                                mProgressDialog.show();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                                int progress = 0;
                                // Goes from the last position to the first, so clips are copied in
                                // reverse playlist order and each gets a later timestamp name.
                                for (int i = mConcatenatedVideoEntry.getPlaylist().size() - 1; i >= 0; i--) {
                                        if (mSelectedItemsSparseBooleanArray.get(i)) {
                                                copyVideoToCameraRoll(i);
                                                // Publishes after each copy attempt, including one
                                                // that failed and only showed a toast.
                                                publishProgress(++progress);
                                        }
                                }
                                return null;
                        }

                        @Override
                        protected void onProgressUpdate(Integer... values) {
                                mProgressDialog.setProgress(values[0]);
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                                // The dialog is dismissed and released only if it is still
                                // showing.
                                if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(VideoPlayerDetailActivity.this, android.R.style.Theme_Holo))
                                                .setTitle(VideoPlayerDetailActivity.this.getResources().getString(R.string.video_player_detail_activity_copying_completed));

                                builder.setMessage((selectedItemsCount > 1) ? getResources().getString(R.string.video_player_detail_activity_successfully_copied_several_files) : getResources().getString(R.string.video_player_detail_activity_successfully_copied_one_file));

                                builder.setNegativeButton(getString(R.string.video_player_detail_activity_OK), null).show();

                        }

                };


                asyncTask.execute();
        }


        /**
         * Counts true entries for positions 0 to size minus 1; get returns false for a position
         * with no entry, and a position stored as false is not counted.
         */
        private int getSelectedItemsCount() {
                int selectedItemsCount = 0;
                for (int i = 0; i < mConcatenatedVideoEntry.getPlaylist().size(); i++) {
                        if (mSelectedItemsSparseBooleanArray.get(i)) {
                                selectedItemsCount++;
                        }
                }
                return selectedItemsCount;
        }

}
