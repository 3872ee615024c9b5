/*
 * Callback that receives a bitmap through its single reload method.
 */
package com.novoda.imageloader.core.loader.util;

import android.graphics.Bitmap;

public abstract interface ImageReloadListener
{
  public abstract void reload(Bitmap paramBitmap);
}
