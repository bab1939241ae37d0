/*
 * Holds the process-wide download queue and url-to-bitmap cache, which ImageDownloadThread takes
 * over in its constructor, and recycles bitmaps on request. Every release helper passes each
 * bitmap to releaseBitmap, which skips null or already recycled bitmaps and swallows exceptions,
 * so releasing the same bitmap twice does nothing more. Of the helpers, only releaseAll and
 * releaseHotelBitmapArrayList also empty the collection they release.
 */
package com.example.listview_net;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bitmap管理器
 * 从网络下载的Bitmap图片保存在cache中，需要手动进行释放。
 *
 */
public class BitmapManager {
	
	public static String TAG = "BitmapManager";
	//模式开关
	public static final boolean D = true;
	
	// 下载队列
	public static List<ImageDownloadItem> queue = new ArrayList<ImageDownloadItem>();
	// 缓存
	public static Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	
	/**
	 * The constructor is private and empty, and every member is static, so the class is used only
	 * through its static fields and methods.
	 */
	private BitmapManager(){
	}
	
	/**
	 * 释放所有图片(cache)
	 */
	public static void releaseAll() {
		// Recycles every cached bitmap and empties the map, so later lookups download again
		// instead of handing out recycled bitmaps.
		releaseBitmapMap(cache);
		cache.clear();
	}

	/**
	 * 释放单个图片
	 */
	public static void releaseBitmap(Bitmap bitmap) {
		try {
			if(bitmap != null){
				if(!bitmap.isRecycled()){
					if(D)Log.d(TAG, "Bitmap释放" + bitmap.toString());
					bitmap.recycle();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 释放Bitmap群
	 */
	public static void releaseBitmapArrays(Bitmap[] bitmaps) {
		if (bitmaps != null) {
			for (Bitmap bitmap : bitmaps) {
				releaseBitmap(bitmap);
			}
		}
	}

	/**
	 * 释放Bitmap集合
	 */
	public static void releaseBitmapArrayList(List<Bitmap> bitmaps) {
		if (bitmaps != null) {
			for (Bitmap bitmap : bitmaps) {
				releaseBitmap(bitmap);
			}
		}
	}

	/**
	 * 释放BitmapList(hotelBitmaps)
	 */
	public static void releaseHotelBitmapArrayList(List<Bitmap> hotelBitmaps) {
		if (hotelBitmaps != null) {
			for (Bitmap bitmap : hotelBitmaps) {
				releaseBitmap(bitmap);
			}
			hotelBitmaps.clear();
		}
	}

	/**
	 * 释放Bitmap地图
	 */
	public static void releaseBitmapMap(Map<String, Bitmap> bitmaps) {
		if (bitmaps != null) {
			Set<String> keySet = bitmaps.keySet();
			Iterator<String> it = keySet.iterator();
			while (it.hasNext()) {
				String key = it.next();
				// Values are read while walking the live key set, and the map itself is left
				// unchanged here, which is why releaseAll clears it afterwards.
				Bitmap bit = bitmaps.get(key);
				releaseBitmap(bit);
			}
		}
	}
}
