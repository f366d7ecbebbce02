/*
 * Holds an advertisement as a list of typed items, image or URL, and acts on them. isReady checks
 * every item, downloadImage fetches the first image item on a new thread and passes the decoded
 * Bitmap to a callback, and openLink opens the first URL item in a viewing activity. The
 * downloaded bitmap is kept in a field for getBitmap and stays null until a download and decode
 * succeed.
 */
package com.syviria.tp.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.util.Vector;

import com.syviria.tp.services.HttpClientProvider;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Advert {
  public static final int TYPE_IMAGE = 1;
  
  public static final int TYPE_URL = 2;
	
  protected String url;	
  
  protected Vector<AdvertItem> items = new Vector<AdvertItem>();

  private boolean debug = false;
	
  private static final String TAG = "Advert";

  private Bitmap bitmap;
  
  /**
   * Stored by downloadImage even when there is no image item to fetch; invoked on the download
   * thread, not the main thread.
   */
  protected ImageCallback imageListener;
  
  public interface ImageCallback {
      public void onImageDownloaded(Bitmap bitmap, Advert advert);
  }
  
  public class AdvertItem {
	  
    protected int type;
	  
    protected String url;
    
    public String getUrl() {
      return url;
    }
    
    public int getType() {
      return type;
    }
    
    public void setUrl(String url) {
      this.url = url;
    }
    
    public void setType(int type) {
      this.type = type;
    }	  

    /**
     * An item is valid when its type is non-zero and, for images only, its URL is non-null and not
     * blank. A TYPE_URL item with a null URL is valid, a TYPE_IMAGE item with URL "  " is not, and
     * type 0 is never valid.
     */
    public boolean isValid() {
      boolean valid = true;
      valid = valid && (url != null || type != TYPE_IMAGE);
      valid = valid && (url == null || url.trim().length() != 0 || type!=TYPE_IMAGE);
      valid = valid && type != 0;
      return valid;
    }
  }	
  
  public void addItem(AdvertItem item) {
    if (items == null) items = new Vector<AdvertItem>();
    items.add(item);
  }
  
  public void setUrl(String url) {
    this.url = url;
  }
  
  /**
   * items starts empty, and this method, downloadImage and openLink all
   * iterate it.
   */
  public boolean isReady() {
    // With no items the loop does not run and the advert counts as ready.
    boolean ready = true;
    for (int i=0;i<items.size();i++) {
      if (!items.get(i).isValid()) {
        ready = false;
        break;
      }
    }
    return ready;
  }
  
  public Bitmap getBitmap() {
    return bitmap;
  }
  
  public void downloadImage(final ImageCallback imageCallback) {
    if (debug) Log.d(TAG, "downloadBitmap() invoked");
    
    AdvertItem advertItem = null;
    for (int i=0;i<this.items.size();i++) {
      if (this.items.elementAt(i).getType() == Advert.TYPE_IMAGE) {
        advertItem = this.items.elementAt(i);
        break;
      }
    }
    
    this.imageListener = imageCallback;
    
    if (advertItem != null && advertItem.getUrl() != null && advertItem.getUrl().trim().length()>0) {
      // The current time in milliseconds is appended, so successive calls request different URLs.
      final String requestUrl = advertItem.getUrl() + "?unused=" + System.currentTimeMillis();
      new Thread(new Runnable() {
        public void run() {
      
          boolean success=false;
          
          DefaultHttpClient client = HttpClientProvider.getNoReuseClient();
          
          // pobiera obrazek; konczy po odpowiedzi 200, innej odpowiedzi lub wyjatku
          while (!success) {
            try {
              if (debug) Log.d(TAG, "downloadBitmap() url: "+requestUrl);
              
              HttpGet get = new HttpGet(requestUrl);
              get.addHeader("Cache-control", "no-cache");
              HttpResponse response = client.execute(get);

              if (response.getStatusLine().getStatusCode() == 200) {
                success = true;

                // The field is assigned before the callback runs, so getBitmap already returns it
                // inside onImageDownloaded; a failed decode leaves it null and skips the callback.
                bitmap = decodeBitmap(response.getEntity().getContent());

                if (bitmap != null) {
                  if (debug) Log.d(TAG, "downloadBitmap() -> iAdvertImageDownloaded");
                  if (imageListener != null) imageListener.onImageDownloaded(bitmap, Advert.this);
                } else {
                  if (debug) Log.d(TAG, "Nie udalo sie pobrac obrazka");
                }
                
                // The entity is consumed whether or not decoding produced a bitmap.
                response.getEntity().consumeContent();
                
                if (debug) Log.d(TAG, "IMG DWNL SUCCESS");
                
              } else {
                if (debug) Log.d(TAG, "IMG DWNL ERROR");                
                if (response.getEntity() != null) response.getEntity().consumeContent();
                break;
              }
            } catch (Exception e) {
              if (debug) Log.d(TAG, "IMG DWNL ERROR", e);

              break;
            }

          }
        }
      }).start();
    }
  }
  
  private Bitmap decodeBitmap(InputStream data) {
    Bitmap bitmap = null;
    BitmapFactory.Options bfOptions;
    try {
      bfOptions=new BitmapFactory.Options();
      // RGB_565 takes 2 bytes per pixel and drops alpha; inTempStorage gives the decoder a 32 KB
      // scratch buffer.
      bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
      bfOptions.inTempStorage=new byte[32 * 1024];
      bfOptions.inDither=false;
      bfOptions.inPurgeable=true;
      bfOptions.inInputShareable=true;                
      
      bitmap = BitmapFactory.decodeStream(data, new Rect(0, 0, 0, 0), bfOptions);
      
    } catch (Throwable e) {
    }
    // Any Throwable during decoding, OutOfMemoryError included, leaves the result null.
    return bitmap;
  }
  
  public String getUrl() {
    return url;
  }
  
	/**
	 * Opens the first TYPE_URL item with a non-empty URL through ACTION_VIEW; errors such as no
	 * matching activity are swallowed, and nothing happens when there is no such item.
	 */
	public void openLink(Context context) {
		AdvertItem advertItem = null;
	    for (int i=0; i<this.items.size();i++) {
	      if (this.items.elementAt(i).getType() == Advert.TYPE_URL) {
	        advertItem = this.items.elementAt(i);
	        break;
	      }
	    }

	if (advertItem != null && advertItem.url != null && advertItem.url.length() > 0) {		
		try {
			Uri uri = Uri.parse(advertItem.url);
			if (debug) Log.d(TAG, "gotToWWW, url: " + uri);
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (Throwable e) {
				if (debug) Log.d(TAG, "Blad podczas proby odtwarcia url reklamy: ", e);
			}
		}
	}  
}
