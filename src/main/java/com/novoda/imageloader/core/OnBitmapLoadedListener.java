/*
 * Receives a finished load's bitmap, which LoadBitmapTask may pass as null.
 */
package com.novoda.imageloader.core;

import android.graphics.Bitmap;

public abstract interface OnBitmapLoadedListener
{
  public abstract void onBitmapLoaded(Bitmap paramBitmap);
}
