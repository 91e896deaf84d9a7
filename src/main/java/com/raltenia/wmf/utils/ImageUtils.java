package com.raltenia.wmf.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

public class ImageUtils {

    /**
     * Decodes a Base64-encoded string to a Bitmap.
     * @param base64String The Base64-encoded image string data.
     * @return A Bitmap object representing the decoded image, or null if an error occurs.
     */
    public static Bitmap decodeBase64Image(String base64String) {
        try {
            String data=base64String;
            // Drops everything up to the first comma, so "data:image/png;base64,<payload>" decodes
            // only the payload.
            if(base64String.contains(",")){
                data=base64String.substring(base64String.indexOf(",") + 1);
            }
            byte[] decodedBytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Falls back to defaultResId when the string is null, empty or undecodable. A defaultResId of
     * 0 leaves the view unchanged.
     */
    public static void loadImage(ImageView imageView, String imgstr, int defaultResId) {
        if (imageView == null || imgstr == null || imgstr.isEmpty()) {
            if (imageView != null && defaultResId != 0) {
                imageView.setImageResource(defaultResId);
            }
            return;
        }

        Bitmap bitmap = decodeBase64Image(imgstr);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (defaultResId != 0) {
            imageView.setImageResource(defaultResId);
        }
    }
}
