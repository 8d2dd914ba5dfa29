package com.drameren.xutils.bitmap;

/**
 * Callbacks for the completion of cache operations. Each clear has a no-argument form and a form
 * that takes the URI of one image.
 */
public interface BitmapCacheListener
{
  void onClearCacheFinished(String uri);

  void onClearCacheFinished();

  void onClearDiskCacheFinished(String uri);

  void onClearDiskCacheFinished();

  void onClearMemoryCacheFinished(String uri);

  void onClearMemoryCacheFinished();

  void onCloseCacheFinished();

  void onFlushCacheFinished();

  void onInitDiskFinished();

  void onInitMemoryCacheFinished();
}
