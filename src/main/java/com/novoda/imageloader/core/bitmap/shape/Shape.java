/*
 * Turns a bitmap into another; LimitedSizeFileManager applies it before saving.
 */
package com.novoda.imageloader.core.bitmap.shape;

import android.graphics.Bitmap;

public abstract interface Shape
{
  public abstract Bitmap shapeProcess(Bitmap paramBitmap);
}
