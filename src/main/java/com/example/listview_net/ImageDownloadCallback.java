/*
 * Receives a loaded bitmap and its url. ImageDownloadThread's handler calls update after the
 * download.
 */
package com.example.listview_net;

import android.graphics.Bitmap;

/**
 * 图片下载回调
 * 
 *
 */
public interface ImageDownloadCallback {
	public void update(Bitmap bitmap, String bitmapUrl);
}
