/*
 * Callback that ImageCache.finish() invokes with the ImageCache as sender once a load ends.
 */
package com.drameria.data;

public interface ILoadImageListener {
     public void loadImageEnded(Object sender);
}
