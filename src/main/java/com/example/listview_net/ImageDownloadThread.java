/*
 * Runs one background worker that takes requests off a FIFO queue and loads each image from its SD
 * card copy or the network. The worker stores the result in the shared url cache and posts the
 * request through a Handler, so its callback runs on the main thread. getInstance creates and
 * starts the worker once, and the constructor takes over BitmapManager's queue and cache, so both
 * classes see the same collections. Callers use downloadWithCache, which either returns a cached
 * bitmap or enqueues the request and notifies the waiting worker.
 */
package com.example.listview_net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.alrelio.hushenbao.R;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ImageDownloadThread extends Thread {
	
	//模式开关
	public static final boolean D = true;
	public static String TAG = "ImageDownloadThread";
	
	public List<ImageDownloadItem> queue;
	/**
	 * This field is static but is assigned in the constructor, so it stays null until getInstance
	 * first runs. The adapters call getInstance at the top of getView before reading it.
	 */
	public static Map<String, Bitmap> cache;
	private static ImageDownloadThread imageDownloadThread = null;
	
	Context mContext = null;
	
	//不能用new方式实例
	private ImageDownloadThread(Context c) {
		mContext = c;
		Drawable dr_nothing = mContext.getResources().getDrawable(R.drawable.ic_launcher);
		bt_nothing = ImageUtil.drawableToBitmap(dr_nothing);
		queue = BitmapManager.queue;
		cache = BitmapManager.cache;
	}
	
	//单例模式获得ImageDownloadThread
	public static ImageDownloadThread getInstance(Context c) {
		// The first caller's Context is kept for the thread's lifetime, and later calls ignore
		// their argument.
		if(imageDownloadThread == null) {
			imageDownloadThread = new ImageDownloadThread(c);
			imageDownloadThread.start();
		}
		return imageDownloadThread;
	}
	
	//缓存是否有某个图片
	public boolean isDownload(String imageUrl){
		return cache.containsKey(imageUrl);
	}

	//根据ImageDownloadItem去判断加入下载队列或取缓存值 
	public Bitmap downloadWithCache(ImageDownloadItem item) {
		Bitmap bitmap = null;
		// A url requested again before its first download finishes is queued again. The second
		// pass usually finds the saved file and decodes it from the SD card.
		if(cache.containsKey(item.imageUrl)) {
			bitmap = cache.get(item.imageUrl);
		}
		else {
			addDownloadItem(item);
		}
		return bitmap;
	}
	
	//把ImageDownloadItem加入到list(下载队列)
	private synchronized void addDownloadItem(ImageDownloadItem item) {
		queue.add(item);	// 把下载项目添加到下载队列中
		notify();
	}

	private Bitmap bt_nothing;
	//子线程中
	@Override
	public void run() {
		while(true) {
			// Only this thread removes; it takes the item under the lock that addDownloadItem holds
			// while adding.
			if(queue.size() > 0) {
				// 获取第一个下载项目
				ImageDownloadItem item;
				synchronized (this) {
					item = queue.remove(0);
				}
				// 下载图片
				
				Bitmap bit = downloadImage(item.imageUrl);
				// 把图片放到缓存中
				cache.put(item.imageUrl, bit);
				if(item.callback != null) {
					// 在主线程更新这张图片
					Message msg = handler.obtainMessage();
					// 把当前下载项目传过去
					msg.obj = item;
					// 发送消息，执行更新
					handler.sendMessage(msg);
				}
			} 
			else {
				try {
					synchronized (this) {
						// The notify in addDownloadItem wakes this loop; the queue is checked again
						// under the lock, so an item added since the check above is not missed.
						if(queue.isEmpty()) {
							wait();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	//从SD卡或网络获取图片
	private Bitmap downloadImage(String imageUrl)
	{
		Bitmap bit = null;
		String fileName = FileUtil.subStringAsName(imageUrl);
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// 取得SD卡文件路径
			File path = Environment.getExternalStorageDirectory();
			File fileDirectory = new File(path, "net");
			String imgFilePath = fileDirectory + fileName;
			// 判断文件是否存在
			File imgFile = new File(imgFilePath);
			// Lookup order: the saved file, then download-to-file and decode, then a direct fetch
			// without saving. Without mounted storage, only the direct fetch is tried.
			if (imgFile.exists()) {
				//实例bit
				bit = FileUtil.createBitmap(imgFile, -1,90000);
			} else {
				boolean ret=FileUtil.writ2SD(imageUrl);
				if(ret){
					bit = FileUtil.createBitmap(imgFile, -1, 90000);
				}else{
					bit = ImageUtil.getBitmapFormURL(imageUrl, -1, 90000);
				}
			}
		}else{
			bit = ImageUtil.getBitmapFormURL(imageUrl, -1, 90000);
		}
		// The placeholder replaces a failed load, so the cache never stores null for a url, and a
		// failed url is not retried while it stays cached.
		if(bit == null){
			bit = bt_nothing;
		}
		//返回bit
		return bit;
	}
	
	//自定义Handler，在主线程绘制子线程ImageDownloadThread下载的图片。
	private Handler handler = new Handler() {
		// The no-argument Handler binds to the Looper of the thread that builds the singleton.
		// That is the main thread when getInstance is first called from an adapter's getView.
		@Override
		public void handleMessage(Message msg) {
			ImageDownloadItem item = (ImageDownloadItem) msg.obj;
			// The bitmap is read from the cache again instead of being carried in the message, so
			// the callback gets whatever the url maps to when the message is handled.
			Bitmap bitmap = cache.get(item.imageUrl);
			if(D)Log.d(TAG, "mHotelImageView绘制:position"+item.position+":"+bitmap);
				item.callback.update(bitmap, item.imageUrl);
		}
	};
}
