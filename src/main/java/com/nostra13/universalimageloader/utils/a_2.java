/*
 * Looks up and deletes the file a DiskCache holds for a key; a missing mapping and a mapped file
 * no longer on disk are treated alike.
 */
package com.nostra13.universalimageloader.utils;

import com.nostra13.universalimageloader.cache.disc.DiskCache;

import java.io.File;

public final class a_2
{
  private a_2()
  {
  }

  public static File a(String paramString, DiskCache paramDiskCache)
  {
    File localObject = paramDiskCache.a(paramString);


    if ((localObject == null) || (!localObject.exists()))
    {
      localObject = null;
    }
    return localObject;
  }

  public static boolean b(String paramString, DiskCache paramDiskCache)
  {
    File localFile = paramDiskCache.a(paramString);


    // Stays false unless an existing file was actually deleted.
    boolean bool = false;
    if ((localFile != null) && (localFile.exists()))
      bool = localFile.delete();
    return bool;
  }
}
