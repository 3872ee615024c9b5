/*
 * Sizes bitmap decoding for a view: a target size, an integer sample size and a float scale
 * factor. Sample sizes start from the source-to-target ratio under the scale type, then the
 * private helper grows them until the sampled image also fits b, the GL texture limit read once at
 * class load.
 */
package com.nostra13.universalimageloader.utils;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.e;
import com.nostra13.universalimageloader.core.assist.h;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class b_2
{
  private static final int a = 2048;
  private static e b = null;



  // Largest bitmap size the GL renderer accepts, never below 2048
  static
  {

    int[] arrayOfInt = new int[1];

    GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, arrayOfInt, 0);

    int _MIN_TEXTURE_SIZE = Math.max(arrayOfInt[0], a);
    b = new e(_MIN_TEXTURE_SIZE, _MIN_TEXTURE_SIZE);



  }

  private b_2()
  {
  }

  public static e a(ImageAware paramImageAware, e e)
  {
    // Zero or less means the view size is unknown, so the given size fills in for that side.
    int i = paramImageAware.a();
    if (i <= 0)
    {
      i = e.a();
    }

    int j = paramImageAware.b();
    if (j <= 0)
    {
      j = e.b();
    }
    e localMaxBitmapSize = new e(i, j);
    return localMaxBitmapSize;
  }

  public static int a(e paramMaxBitmapSize, e paramMaxBitmapSize2, h paramViewScaleType, boolean paramBoolean)
  {
    int i = 1;
    int j = paramMaxBitmapSize.a();
    int k = paramMaxBitmapSize.b();
    int l = paramMaxBitmapSize2.a();
    int i1 = paramMaxBitmapSize2.b();
    int m;
    switch (paramViewScaleType) {
      case FIT_INSIDE:
        // E.g. 4000x3000 into 500x500: doubling gives 4, while the plain ratio gives max(8, 6) =
        // 8.
        if (paramBoolean) {
          int halfWidth = j / 2;
          int halfHeight = k / 2;
          // power of two that brings both halves within the target
          for (m = 1; (halfWidth / m > l) || (halfHeight / m > i1); m *= 2) {
          }
        } else {
          m = Math.max(j / l, k / i1);
        }
        break;
      case CROP:
        // Same example: doubling stops once either half fits, giving 4, while min(8, 6) gives 6.
        if (paramBoolean) {
          int halfWidth = j / 2;
          int halfHeight = k / 2;
          // power of two that brings either half within the target
          for (m = 1; (halfWidth / m > l) && (halfHeight / m > i1); m *= 2) {
          }
        } else {
          m = Math.min(j / l, k / i1);
        }
        break;
      default:
        m = i;
        break;
    }
    // A source smaller than the target makes the plain ratios 0; the helper needs at least 1 to
    // divide by and to grow.
    if (m < i)
      m = i;
    return a(j, k, m, paramBoolean);
  }

  private static int a(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean)
  {
    int i = b.a();
    int j = b.b();
    int k = paramInt3;
    while (true)
    {
      // Grows k by doubling with the flag, else by one; e.g. width 10000 against limit 4096 goes
      // 1, 2, 4.
      if ((paramInt1 / k <= i) && (paramInt2 / k <= j))
        return k;
      if (paramBoolean)
        k *= 2;
      else
        k += 1;
    }
  }

  public static int a(e paramMaxBitmapSize)
  {
    int i = paramMaxBitmapSize.a();
    int j = paramMaxBitmapSize.b();
    int k = b.a();
    int l = b.b();
    // E.g. 5000x3000 against 2048: ceilings 3 and 2 give 3.
    int i1 = (int)Math.ceil((float) i / k);
    int i2 = (int)Math.ceil((float) j / l);
    return Math.max(i1, i2);
  }

  public static float b(e paramMaxBitmapSize, e paramMaxBitmapSize2, h paramViewScaleType, boolean paramBoolean)
  {
    int i = paramMaxBitmapSize.a();
    int j = paramMaxBitmapSize.b();
    int k = paramMaxBitmapSize2.a();
    int l = paramMaxBitmapSize2.b();
    float f1 = (float) i / k;
    float f2 = (float) j / l;
    // Keeps the governing target side and derives the other; e.g. 1000x500 into 200x200 with
    // FIT_INSIDE: ratios 5 and 2.5, height becomes 100, result 0.2.
    if (((paramViewScaleType == h.FIT_INSIDE) && (f1 >= f2)) || ((paramViewScaleType == h.CROP) && (f1 < f2)))
      l = (int)(j / f1);
    else
      k = (int)(i / f2);
    // Without the flag only shrinking both sides counts; with it the result may exceed 1.
    if (((!paramBoolean) && (k < i) && (l < j)) || ((paramBoolean) && (k != i) && (l != j)))
      return (float) k / i;
    return 1.0F;
  }
}
