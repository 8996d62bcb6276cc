/*
 * Supplies square grid cells for FacebookAlbumActivity's album and photo lists, which arrive as
 * ImageObject lists through setData. Each cell shows a shortened name label and a bitmap that
 * ImageCache loads by URL. Taps are forwarded, with the tapped item and position, to the
 * OnClickFBItemListener given at construction. getView reads the size from setSize each time it
 * builds a cell.
 */
package com.velvavan.ninjame.controller;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvavan.ninjame.R;
import com.velvavan.ninjame.util.ImageCache;
import com.velvavan.ninjame.util.ImageObject;

import java.util.List;

public class FacebookImageAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Cell size stays 60 by 60 until setSize is called.
     */
    private int mItemW = 60;
    private int mItemH = 60;
    private List<ImageObject> mFBItems;
    private OnClickFBItemListener mListener;

    public FacebookImageAdapter(Context context, OnClickFBItemListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void setData(List<ImageObject> fbItems) {
        // Keeps the caller's list reference. Null makes the grid empty, because getCount then
        // returns 0. The caller must call notifyDataSetChanged afterwards.
        mFBItems = fbItems;
    }

    public void setSize(int w, int h) {
        mItemW = w;
        mItemH = h;
    }

    @Override
    public int getCount () {
        return (mFBItems == null)? 0 : mFBItems.size();
    }

    @Override
    public Object getItem (int position) {
        // Returns null for a null list or any position outside 0..size-1.
        if ( mFBItems == null || position < 0 || position >= mFBItems.size() ) {
            return null;
        }
        return mFBItems.get(position);
    }


    @Override
    public long getItemId (int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {

        // get image object for list data
        final int pos = position;
        // Unlike getItem, this read is not range-checked. It relies on the grid asking only for
        // positions below getCount.
        final ImageObject imgObj = mFBItems.get(position);

        // The context must be an Activity, because it supplies both the inflater and
        // runOnUiThread.
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

        // A fresh view is inflated on every call and convertView is not reused, so each bind
        // issues a new image request.
        View v = inflater.inflate(R.layout.row_grid, parent, false);
        v.setLayoutParams(new AbsListView.LayoutParams(mItemW, mItemH));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mListener != null ) {
                    mListener.onFBItemClicked(v, imgObj, pos);
                }
            }
        });
        // direct set the string which is album or photo name.
        RelativeLayout txtContainerView = (RelativeLayout)v.findViewById(R.id.txt_container);
        TextView txtView = (TextView)v.findViewById(R.id.item_text);
        String title = imgObj.getName();
        if ( title != null && !title.isEmpty() ) {
            txtContainerView.setVisibility(View.VISIBLE);
            // Names longer than 14 characters keep their first 14 followed by "...". For example,
            // a 20-character name is shown as 17 characters.
            if (title.length() > 14) {
                title = title.substring(0, 14) + "...";
            }
            txtView.setText(title);
        } else {
            // hide
            txtContainerView.setVisibility(View.INVISIBLE);
        }

        final ImageView img = (ImageView)v.findViewById(R.id.item_image);
        // The load result may arrive off the UI thread, so the bitmap is posted through
        // runOnUiThread. On failure the cell keeps the image from the row_grid layout.
        ImageCache.getInstance().getImage(imgObj.getUrl(), true, new ImageCache.OnLoadImageListener() {
            @Override
            public void onCompleted(final ImageObject imgObj) {
                // set bitmap in main runnable thread
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        img.setImageBitmap(imgObj.getBitmap());
                        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                });
            }

            @Override
            public void onFailed() {

            }
        });

        return v;
    }

    /**
     * callback function
     */
    public interface OnClickFBItemListener {
        void onFBItemClicked(View view, ImageObject object, int pos);
    }
}
