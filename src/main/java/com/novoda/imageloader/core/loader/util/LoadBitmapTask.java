/*
 * Loads one bitmap in the background and hands it to a weakly held listener. The constructor
 * resolves the cache file for the URL, key and size, doInBackground fetches through a
 * BitmapRetriever unless cancelled, and onPostExecute passes the result, possibly null, to the
 * listener if it is still reachable.
 */
package com.novoda.imageloader.core.loader.util;

import android.graphics.Bitmap;

import com.novoda.imageloader.core.LoaderSettings;
import com.novoda.imageloader.core.OnBitmapLoadedListener;

import java.io.File;
import java.lang.ref.WeakReference;

public class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap>
{
  private File imageFile;
  private String key;
  private final LoaderSettings loaderSettings;
  private String url;
  private int width;
  private int height;
  private int notFoundResourceId;
  private final WeakReference<OnBitmapLoadedListener> onBitmapLoadedListener;

  public LoadBitmapTask(String paramString1, String paramString2, int paramInt1, int paramInt2, LoaderSettings paramLoaderSettings, WeakReference<OnBitmapLoadedListener> paramWeakReference)
  {
    this.url = paramString1;
    this.key = paramString2;
    // The third argument is the height and the fourth the width.
    this.height = paramInt1;
    this.width = paramInt2;
    this.loaderSettings = paramLoaderSettings;
    this.onBitmapLoadedListener = paramWeakReference;
    // Must run last: it reads the url, key, width, height and settings set above.
    extractWrapperData();
  }

  protected Bitmap doInBackground(Void[] paramArrayOfVoid)
  {
      Bitmap localBitmap=null;
      // A task cancelled before starting yields null.
      if (!isCancelled())
      {
          BitmapRetriever localBitmapRetriever = new BitmapRetriever(url,key, imageFile, width,
                  height, notFoundResourceId, false, true,
                  loaderSettings, null);

          localBitmap = localBitmapRetriever.getBitmap();
      }

    return localBitmap;
  }

  protected void onPostExecute(Bitmap paramBitmap)
  {
    super.onPostExecute(paramBitmap);
    listenerCallback(paramBitmap);
  }

  private void extractWrapperData()
  {
    this.imageFile = this.loaderSettings.getFileManager().getFile(this.url, this.key, this.width, this.height);
  }

  private void listenerCallback(Bitmap paramBitmap)
  {
    // The weak reference lets the listener be collected; the bitmap is then dropped.
    if ((this.onBitmapLoadedListener != null) && (this.onBitmapLoadedListener.get() != null))
      this.onBitmapLoadedListener.get().onBitmapLoaded(paramBitmap);
  }
}
