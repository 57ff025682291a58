/*
 * Adapts a list of playlists to list rows showing title, total duration, a first-video thumbnail,
 * a secret marker and an edit button. The list is held by reference, so changes the caller makes
 * show on the next getView. Edit clicks are forwarded with the row position to the listener given
 * at construction. Secret rows are collapsed unless setIsShowSecretRows(true) was called before
 * the rows are bound.
 */
package com.evvaren.videoalbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ConcatenatedVideoEntryAdapter extends BaseAdapter {
    private Context mContext;

    private OnRowClickListener mOnRowClickListener;

    interface OnRowClickListener {
        public void onRowClicked(int position, View view);
    }

    private ArrayList<ConcatenatedVideoEntry> mList;
    /**
     * Read only in getView, so a change shows once rows are rebound.
     */
    private boolean mIsShowSecretRows = false;

    public ConcatenatedVideoEntryAdapter(ArrayList<ConcatenatedVideoEntry> list, Context context, OnRowClickListener onRowClickListener) {

        this.mList = list;
        this.mContext = context;
        this.mOnRowClickListener = onRowClickListener;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // If there is no view to reuse, create it
        // The row is created by inflating the R.layout.main_menu_row pattern in the parent
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.main_menu_row, parent, false);
        }

        // Set the "name"
        TextView nameView = (TextView) convertView.findViewById(R.id.main_menu_row_title);
        nameView.setText(mList.get(position).getTitle());

        // Set the duration
        TextView durationLabel = (TextView) convertView.findViewById(R.id.main_menu_row_duration_label);
        durationLabel.setText(mList.get(position).getDurationString());

        // Set the "Edit" button
        ImageButton editButton = (ImageButton) convertView.findViewById(R.id.main_row_edit_button);
        // The listener is replaced on each bind, so a recycled row reports its current position.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnRowClickListener.onRowClicked(position, v);
            }
        });

        // Set the image
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.main_menu_row_thumbnail_view);
        if (mList.get(position).getPlaylist().size() > 0) {
            // The thumbnail is the JPEG named after the first video's base name inside the
            // playlist folder, e.g. /d/123_Trip/clip1.jpg.
            generateThumbnailForImageView(imageView, mList.get(position).getDirPath() + File.separator + mList.get(position).getPlaylist().get(0).getBaseName() + ".jpg");
        } else {
            // Clearing the tag makes any decode still running for this recycled view drop its
            // result.
            imageView.setTag(null);
            imageView.setImageBitmap(null);
        }

        // Set the secret icon
        ImageView secretImageView = (ImageView) convertView.findViewById(R.id.main_menu_row_secret_view);
        if (mList.get(position).getIsSecret()) {
            secretImageView.setVisibility(View.VISIBLE);
        } else {
            secretImageView.setVisibility(View.GONE);
        }

        // Hide secret videos
        final LinearLayout layoutToHide = (LinearLayout) convertView.findViewById(R.id.main_menu_row_layout_to_hide);
        if (!mIsShowSecretRows && mList.get(position).getIsSecret()) {
            ViewGroup.LayoutParams params = layoutToHide.getLayoutParams();
            // Hidden rows are sized to 1 px and set GONE but still returned, so row positions stay
            // aligned with the list.
            params.height = 1;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutToHide.setLayoutParams(params);
            layoutToHide.setVisibility(View.GONE);
        } else { // show secret videos
            ViewGroup.LayoutParams params = layoutToHide.getLayoutParams();
            // 150 dp converted to pixels for the screen density, e.g. 300 px at a density of 2.0.
            int d = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    150.0F,
                    mContext.getResources().getDisplayMetrics()
            );
            params.height = d;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutToHide.setLayoutParams(params);
            layoutToHide.setVisibility(View.VISIBLE);
        }

        // Return the view
        return convertView;
    }


    /**
     * Decodes in the background and sets the bitmap on the UI thread through onProgressUpdate. A
     * missing or unreadable file decodes to null, which clears the image. The view's tag holds the
     * path last bound, so a decode for a row since rebound is dropped.
     */
    private void generateThumbnailForImageView(final ImageView imageView, final String thumbnailPath) {
        imageView.setTag(thumbnailPath);
        new AsyncTask<Void, Bitmap, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Default options decode the file at full size with no sampling.
                BitmapFactory.Options options = new BitmapFactory.Options();
                publishProgress(BitmapFactory.decodeFile(thumbnailPath, options));
                return null;
            }

            @Override
            protected void onProgressUpdate(Bitmap... values) {
                if (thumbnailPath.equals(imageView.getTag())) {
                    imageView.setImageBitmap(values[0]);
                }
            }
        }.execute();
    }

    /**
     * Does not refresh the list; the new value applies only once rows are rebound.
     */
    public void setIsShowSecretRows(boolean isShowSecretRows) {
        mIsShowSecretRows = isShowSecretRows;
    }

}
