/*
 * Stand-in for the vendor's (com.roobo) image helper: hands on to Glide 3. Glide's
 * IllegalArgumentException for a destroyed activity reaches the caller.
 */
package com.roobo.appcommon.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class GlideUtils {
    public static void loadImageView(Context ctx, String url, ImageView iv) {
        Glide.with(ctx).load(url).into(iv);
    }

    public static void loadImageViewCrop(Context ctx, String url, ImageView iv) {
        Glide.with(ctx).load(url).centerCrop().into(iv);
    }

    public static void loadImageViewLoding(Context ctx, String url, ImageView iv, int placeholder, int error) {
        Glide.with(ctx).load(url).placeholder(placeholder).error(error).into(iv);
    }
}
