/*
 * Binds a list of VideoEntry objects to grid cells. Each cell, new or recycled, is filled with the
 * entry's duration, file name, capture date, size in megabytes and thumbnail. The list reference
 * is stored as given, so getCount and getView always read its current contents.
 */
package com.evvaren.videoalbum;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class VideoDetailGridAdapter extends BaseAdapter {
    private ArrayList<VideoEntry> mList;
    private Context mContext;

    public VideoDetailGridAdapter(Context context, ArrayList<VideoEntry> list) {
        mList = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return this.mList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = convertView;

        // A non-null convertView is a recycled cell of this layout; every field is rewritten
        // below, so none keeps a previous entry's value.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.activity_video_player_video_detail_grid, parent, false);
        }

        // 動画の長さをセット
        TextView durationLabel = (TextView) rootView.findViewById(R.id.video_player_video_detail_grid_duration_text_view);
        int duration = this.mList.get(position).getDuration();
        // Milliseconds become minutes and seconds: 125000 gives "02:05". Minutes are not folded
        // into hours, so 3725000 gives "62:05".
        durationLabel.setText(String.format("%02d:%02d", duration / 1000 / 60, duration / 1000 % 60));

        // 動画名をセット
        TextView nameLabel = (TextView) rootView.findViewById(R.id.video_player_video_detail_name_text_view);
        nameLabel.setText(this.mList.get(position).getFileName());

        // Capture Date のセット
        TextView dateLabel = (TextView) rootView.findViewById(R.id.video_player_video_detail_date_text_view);
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        dateLabel.setText(df.format(this.mList.get(position).getCapturedDate()));

        // 動画サイズのセット
        TextView sizeLabel = (TextView) rootView.findViewById(R.id.video_player_video_detail_size_text_view);
        long size = this.mList.get(position).getFileSize();
        // Binary megabytes: 5242880 bytes gives 5.00, shown as "5.00MB".
        float megabytes = size / 1024.0f / 1024.0f;

        sizeLabel.setText(String.format("%.2fMB", megabytes));

        // サムネイルのセット
        ImageView thumbnailView = (ImageView) rootView.findViewById(R.id.video_player_video_detail_grid_thumbnail_view);
        // getThumbnailPath derives the folder from the entry's file path, so the entry must have
        // gone through loadInfoFromDirectory.
        thumbnailView.setImageURI(Uri.parse(this.mList.get(position).getThumbnailPath()));

        return rootView;
    }
}
