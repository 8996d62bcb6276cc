package com.velvavan.ninjame.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import java.io.InputStream;
import java.net.URL;

public class ImageUtil {

    /**
     * Downloads and decodes an image; null on any failure.
     */
    public static Bitmap decodeUrl(String url) {
        try {
            InputStream is = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap decodeBitmapFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap decodeResource(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Pixel size of the image behind the URI, read without decoding its pixels; (0, 0) if it
     * can't be opened.
     */
    public static Point getSize(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            InputStream is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Cuts the image to the mask's shape in place: each pixel takes the alpha of the mask pixel
     * at the same place, so both must have the same size.
     */
    public static void compositeRGBA(Bitmap image, Bitmap mask, boolean recycleMask) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        int[] maskPixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        mask.getPixels(maskPixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int alpha = (pixels[i] >>> 24) * (maskPixels[i] >>> 24) / 255;
            pixels[i] = (alpha << 24) | (pixels[i] & 0x00FFFFFF);
        }
        image.setHasAlpha(true);
        image.setPixels(pixels, 0, w, 0, 0, w, h);
        if (recycleMask) {
            mask.recycle();
        }
    }
}
