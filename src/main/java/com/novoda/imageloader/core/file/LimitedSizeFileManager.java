/*
 * Keeps loaded bitmaps as files in the configured cache directory. Files are named by the hash of
 * the URL-and-key string, bitmaps pass through the configured Shape and are written as PNG, and
 * trimming runs on a new background thread each time clean or cleanOldFiles is called, including
 * from the constructor when cleaning on setup is enabled.
 */
package com.novoda.imageloader.core.file;

import android.graphics.Bitmap;

import com.novoda.imageloader.core.LoaderSettings;
import com.novoda.imageloader.core.bitmap.shape.Shape;
import com.novoda.imageloader.core.file.util.FileUtil;
import com.novoda.imageloader.core.util.Log;
import com.novoda.imageloader.core.util.UrlKeyUtil;

import java.io.File;
import java.io.FileOutputStream;

public class LimitedSizeFileManager
  implements FileManager
{
  private LoaderSettings loaderSettings;
  private Shape shape;

  public LimitedSizeFileManager(LoaderSettings paramLoaderSettings)
  {
    this.loaderSettings = paramLoaderSettings;
    this.shape = this.loaderSettings.getFileShape();
    if (paramLoaderSettings.isCleanOnSetup())
      cleanOldFiles();
  }

  public void clean()
  {
    // Passes -1 where cleanOldFiles passes the configured cache size.
    deleteOldFiles(-1L);
  }

  public void cleanOldFiles()
  {
    deleteOldFiles(this.loaderSettings.getFileCacheSize());
  }

  public String getFilePath(String paramString1, String paramString2)
  {
    String path;
    File localFile = getFile(paramString1, paramString2);
    // Null, not a path, when nothing is cached yet.
    if (localFile.exists()) path = localFile.getAbsolutePath();
    else path = null;

    return path;
  }

  public File getFile(String paramString1, String paramString2)
  {
    // String.hashCode may be negative, so a file name can start with a minus sign.
    int i = UrlKeyUtil.getKey(paramString1, paramString2).hashCode();
    String str = this.loaderSettings.getCacheDir().getPath().toString() + "/" + String.valueOf(i);
    return new File(str);
  }

  public void saveBitmap(String paramString, Bitmap paramBitmap, int paramInt1, int paramInt2)
  {
    
    FileOutputStream localFileOutputStream = null;
    try
    {
      Bitmap localBitmap = this.shape.shapeProcess(paramBitmap);
      localFileOutputStream = new FileOutputStream(paramString);
      Bitmap.CompressFormat localCompressFormat = Bitmap.CompressFormat.PNG;
      // PNG is lossless, so the quality value 90 is ignored.
      localBitmap.compress(localCompressFormat, 90, localFileOutputStream);
      localFileOutputStream.close();
      // Nulling marks success; the catch then only closes and deletes a file opened by this call,
      // so a failed write leaves no partial file.
      localFileOutputStream = null;
    }
    catch (Exception localException)
    {
      Log.warning("" + localException.getMessage());
      if (localFileOutputStream != null)
      {
        try
        {
          localFileOutputStream.close();
        }
        catch (Exception localCloseException)
        {
        }
        new File(paramString).delete();
      }
    }
  }

  public File getFile(String paramString1, String paramString2, int paramInt1, int paramInt2)
  {
    return new FileUtil().generateFile(paramString1, paramString2, paramInt1, paramInt2, this.loaderSettings);
  }

  private void deleteOldFiles(final long fileCacheSize)
  {
      // Resolved on the caller's thread; the worker only captures the string.
      final String cacheDir = this.loaderSettings.getCacheDir().getAbsolutePath();

    Thread localThread = new Thread(new Runnable()
    {
      public void run()
      {
        // Any Throwable from the trim is dropped, so failures go unreported.
        try
        {
          FileUtil localFileUtil = new FileUtil();
          String str2 = cacheDir;
          long l = fileCacheSize;
          localFileUtil.reduceFileCacheByLimitSize(str2, l);
        }
        catch (Throwable localThrowable)
        {
        }
      }
    });
    localThread.setPriority(Thread.MAX_PRIORITY);
    localThread.start();
  }
}
