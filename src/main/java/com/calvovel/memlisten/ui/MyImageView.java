/*
 * An ImageView that fetches its picture over HTTP. setImageURL clears the view, then downloads and
 * decodes on a new background thread and posts the bitmap back to the UI thread. curUrl is written
 * on the UI thread and read in the posted runnable, so a later request wins over an earlier one
 * that is still downloading.
 */
package com.calvovel.memlisten.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyImageView extends ImageView {
    // The last address asked for; a recycled row drops pictures of its earlier items.
    private String curUrl;

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageURL(final String path) {
        curUrl = path;
        // Clears the view at once, so a reused row never shows its previous item's picture while
        // the new one loads.
        setImageBitmap(null);
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);
                    // Any status other than 200 leaves the view empty.
                    if (conn.getResponseCode() != 200)
                        return;
                    InputStream is = conn.getInputStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Compared on the UI thread, where curUrl is set. For example, a row
                            // set to a and then to b shows only b's bitmap, even if a finishes
                            // last. A stream that does not decode gives null, which clears the
                            // view.
                            if (path.equals(curUrl))
                                setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    // No picture to show (e.g. an address without a host).
                }
            }
        }.start();
    }
}
