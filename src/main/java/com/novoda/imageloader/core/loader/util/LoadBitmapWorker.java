/*
 * Process-wide loader that fetches bitmaps on a fixed pool of worker threads and delivers them on
 * the main thread. loadBitmap queues a job that resolves the cache file, runs a BitmapRetriever
 * and, for a non-null bitmap with a still-reachable listener, posts a message with code 100
 * carrying a LoadBitmap pair to the handler, which calls the listener. A null bitmap is only
 * logged in debug mode, so the listener is never called for it.
 */
package com.novoda.imageloader.core.loader.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.aliedu.Email;
import com.novoda.imageloader.core.LoaderSettings;
import com.novoda.imageloader.core.OnBitmapLoadedListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadBitmapWorker
{
  /**
   * Created lazily by the synchronized getInstance.
   */
  private static LoadBitmapWorker mInstance = null;

  /**
   * At most six loads run at once; further jobs wait in the pool's queue.
   */
  private ExecutorService threadPool = Executors.newFixedThreadPool(6);

  /**
   * Bound to the main Looper, so messages are handled on the main thread.
   */
  Handler handler = new Handler(Looper.getMainLooper())
  {
    public void handleMessage(Message paramMessage)
    {
      super.handleMessage(paramMessage);
      // Only code 100, the one loadBitmap sends, is handled.
      if (paramMessage.what == 100)
      {
        LoadBitmapWorker.LoadBitmap localLoadBitmap = (LoadBitmapWorker.LoadBitmap)paramMessage.obj;

        if (localLoadBitmap != null)
        {
          if (localLoadBitmap.bitmapLoadedListener != null)
            localLoadBitmap.bitmapLoadedListener.onBitmapLoaded(localLoadBitmap.bitmap);
        }
      }
    }
  };

  public static synchronized LoadBitmapWorker getInstance()
  {

    if (mInstance == null)
      mInstance = new LoadBitmapWorker();

    return mInstance;
  }

  private LoadBitmapWorker()
  {
  }

  public void loadBitmap(final String url, final String key,
                         final int height, final int width, final LoaderSettings loaderSettings,
                         final WeakReference<OnBitmapLoadedListener> onBitmapLoadedListener)
  {
    this.threadPool.execute(new Runnable()
    {
      public void run()
      {
          // loadBitmap takes height before width, but these calls take width first.
          File localFileManager = loaderSettings.getFileManager().getFile(url, key, width, height);

          int notFoundResourceId = 0;
          boolean sample = false;
          boolean isScale = true;
          BitmapRetriever localBitmapRetriever = new BitmapRetriever(url, key, localFileManager, width, height,
                  notFoundResourceId, sample, isScale, loaderSettings, null);

          if (onBitmapLoadedListener != null)
          {

                OnBitmapLoadedListener onBitmapLoadedListener1 = onBitmapLoadedListener.get();
              // get may already return null if the listener was collected.
              localBitmapRetriever.setOnBitmapLoadedListener(onBitmapLoadedListener1);


          }

          Bitmap bitmap = localBitmapRetriever.getBitmap();

          // Checked again after the blocking load, so nothing is posted for a listener collected
          // meanwhile.
          if ((onBitmapLoadedListener == null) || (onBitmapLoadedListener.get() == null))
            return;

          if (bitmap != null)
          {
            if (Email.debugMode)
              Log.v("imageloader", "imageloader local exist= key=" + key + " value=" + bitmap);

            Message localMessage = new Message();
            localMessage.what = 100;

            // This get can still return null if collection happens now; the handler's null check
            // covers that case.
            OnBitmapLoadedListener onBitmapLoadedListener2 = onBitmapLoadedListener.get();
            localMessage.obj = new LoadBitmapWorker.LoadBitmap(onBitmapLoadedListener2, bitmap);


            // The message is posted to the handler, so the listener runs on the main thread.
            LoadBitmapWorker.this.handler.sendMessage(localMessage);
          }
          else
          {

              if (Email.debugMode)
                  Log.v("imageloader", "imageloader local not exist= key=" + key + " value=" + bitmap);

          }

      }
    });
  }

  public void reloadBitmap()
  {
  }

  /**
   * Carries the listener and bitmap in Message.obj; its strong reference keeps the listener alive
   * until the message is handled.
   */
  class LoadBitmap
  {
      OnBitmapLoadedListener bitmapLoadedListener;
    Bitmap bitmap;

    LoadBitmap(OnBitmapLoadedListener paramOnBitmapLoadedListener, Bitmap paramBitmap)
    {
      this.bitmapLoadedListener = paramOnBitmapLoadedListener;
      this.bitmap = paramBitmap;
    }
  }
}
