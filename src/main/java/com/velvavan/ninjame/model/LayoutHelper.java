package com.velvavan.ninjame.model;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import com.velvavan.ninjame.util.FileSysUtil;
import com.velvavan.ninjame.util.ImageUtil;

public class LayoutHelper {

    /**
     * Fits the base layout into its parent with the aspect ratio of the base drawable, by setting
     * its layout params' width and height. With alignTop the base sits at the top of the parent,
     * leaving the free space below it; otherwise it is centred.
     */
    public static void resizeBaseLayout(Activity activity, RelativeLayout baseLayout, int drawableId, boolean alignTop) {
        Point imgSize = ImageUtil.getSize(activity, FileSysUtil.getResourceUri(activity, drawableId));
        View parent = (View) baseLayout.getParent();
        float scale = Math.min((float) parent.getWidth() / imgSize.x, (float) parent.getHeight() / imgSize.y);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) baseLayout.getLayoutParams();
        params.width = (int) (imgSize.x * scale);
        params.height = (int) (imgSize.y * scale);
        if (alignTop) {
            params.removeRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        baseLayout.setLayoutParams(params);
    }
}
