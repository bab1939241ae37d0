package com.example.listview_net;

/**
 * 图片下载项
 * 
 *
 */
public class ImageDownloadItem {
	/**
	 * Also the cache key, so equal URLs share one bitmap.
	 */
	public String imageUrl;	// 图片的URL地址
	public ImageDownloadCallback callback;	// 回调对象
	/**
	 * Used only for logging in the handler.
	 */
	public int position;//图片位置
}
