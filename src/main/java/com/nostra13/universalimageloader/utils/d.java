/*
 * Builds memory-cache keys by appending a size suffix to a URI, and finds, lists or removes cached
 * entries whose keys start with a given prefix; its comparator makes different sizes of one image
 * compare equal.
 */
package com.nostra13.universalimageloader.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.assist.e;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class d
{
  private static final String a = "_";
  private static final String b = "x";

  private d()
  {
  }

  public static String a(String paramString, e paramMaxBitmapSize)
  {
    // E.g. "img.png" with 100x200 gives "img.png_100x200".
    StringBuilder localStringBuilder = new StringBuilder(paramString);
    StringBuilder localStringBuilder1 = localStringBuilder.append("_");
    int i = paramMaxBitmapSize.a();
    localStringBuilder1.append(i).append("x");
    int j = paramMaxBitmapSize.b();
    return localStringBuilder.append(j).toString();
  }

  public static Comparator<String> a()
  {

    return new Comparator<String>()
    {
      public int compare(String paramString1, String paramString2)
      {
        return a(paramString1, paramString2);
      }

      // compares the keys without their size suffix
      public int a(String paramString1, String paramString2)
      {
        String str1 = paramString1;
        String str2 = paramString2;
        // A key with no underscore makes lastIndexOf return -1 and substring throw.
        String strPrefix1 = str1.substring(0, str1.lastIndexOf("_"));
        String strPrefix2 = str2.substring(0, str2.lastIndexOf("_"));

        return strPrefix1.compareTo(strPrefix2);
      }
    };
  }

  public static List<Bitmap> a(String paramString, MemoryCache paramMemoryCache)
  {
    List<Bitmap> localList = new ArrayList<Bitmap>();
    for (String str : paramMemoryCache.a())
    {
      // Prefix match on the whole key, so passing a URI alone matches every cached size built from
      // it.
      if (str.startsWith(paramString))
      {
        Bitmap localBitmap = paramMemoryCache.b(str);
        localList.add(localBitmap);
      }
    }

    return localList;
  }

  public static List<String> b(String paramString, MemoryCache paramMemoryCache)
  {
    List<String> localList = new ArrayList<String>();
    for (String str : paramMemoryCache.a())
    {
      if (str.startsWith(paramString))
        localList.add(str);
    }

    return localList;
  }

  public static void c(String paramString, MemoryCache paramMemoryCache)
  {
    List<String> localList = new ArrayList<String>();
    // Keys are gathered first and removed in a second loop so the key collection is not changed
    // while it is iterated.
    for (String str : paramMemoryCache.a())
      if (str.startsWith(paramString))
        localList.add(str);

    for (String key : localList)
      paramMemoryCache.a(key);

  }
}
