/*
 * Identity shape: hands back the same bitmap instance, unchanged.
 */
package com.novoda.imageloader.core.bitmap.shape;

import android.graphics.Bitmap;

public class ShapeSquare
  implements Shape
{
  public Bitmap shapeProcess(Bitmap paramBitmap)
  {
    return paramBitmap;
  }
}
