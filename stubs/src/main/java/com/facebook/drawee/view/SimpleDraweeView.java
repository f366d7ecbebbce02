// Stand-in for Fresco's SimpleDraweeView (Fresco is not in the build): an ImageView that loads the image its URI names.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SimpleDraweeView extends ImageView
{
    private Uri uri;

    public SimpleDraweeView(Context context)
    {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** http(s) is fetched on a background thread; other schemes (file, content, null) go to ImageView. */
    @Override
    public void setImageURI(final Uri uri)
    {
        this.uri = uri;
        String scheme = uri == null ? null : uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme))
        {
            super.setImageURI(uri);
            return;
        }
        setImageDrawable(null);
        new Thread(() -> {
            Bitmap bitmap = null;
            try
            {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                try (InputStream in = connection.getInputStream())
                {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                finally
                {
                    connection.disconnect();
                }
            }
            catch (IOException e)
            {
                // no image: the view stays empty
            }
            final Bitmap loaded = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> {
                // A recycled row may have been given another URI meanwhile.
                if (loaded != null && uri.equals(SimpleDraweeView.this.uri))
                {
                    setImageBitmap(loaded);
                }
            });
        }).start();
    }
}
