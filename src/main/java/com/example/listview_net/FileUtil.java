/*
 * Keeps network images as files in a net folder at the external storage root, each named after the
 * last path segment of its url. writ2SD streams a url into that file and reports whether the copy
 * finished. A failed copy deletes the file so it is not later taken as present. createBitmap and
 * getBitmapFormSD build bitmaps from a saved file or a url through ImageUtil, and createBitmap
 * turns any exception into null.
 */
package com.example.listview_net;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 把网络下载的图片保存到SD卡上
 * 以及从SD卡上读取图片资源 
 */

public class FileUtil {
	static String TAG = "FileUtil";
	
	public static boolean writ2SD(String imageStr)
	{
		FileOutputStream fosfile=null;
		HttpURLConnection con=null;
		InputStream is=null;
		File fileName=null;
		try {
			// Without mounted external storage, everything is skipped and the method falls through
			// to return false.
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				// 取得SD卡文件路径
				File path = Environment.getExternalStorageDirectory();
				// 图片放在SD卡根目录下的net文件夹
				File fileDirectory = new File(path, "net");
				// 判断文件夹是否存在，没有则创建
				if (!fileDirectory.exists()) {
					fileDirectory.mkdirs();
				}
				// 判断文件是否存在，不存在则根据传入的URL去截取文件名,并生成文件
				fileName = new File(fileDirectory, subStringAsName(imageStr));
				if (!fileName.exists()) {
					// The empty file is created before the download; a failed download deletes it
					// again, so no empty or partial file is later read as present.
					fileName.createNewFile();
				}
				// 通过获得imageStr创建URL对象
				URL imgUrl=new URL(imageStr);
				//利用HttpURLConnection对象从网络中获取图片
				con=(HttpURLConnection)imgUrl.openConnection();
				//开启连接
				con.connect();
				//获取输入流
				is=con.getInputStream();
				//实例FileOutputStream对象
				fosfile=new FileOutputStream(fileName);
				//创建byte数组
				byte[] bt=new byte[1024];
				//临时值
				int temp=0;
				//若数组bt中的数据读取完全，则会return -1
				while((temp=is.read(bt))!=-1){
					fosfile.write(bt, 0, temp);
				}				
				// Returning from inside try still runs finally, so the input stream, file stream
				// and connection are closed before the caller sees true.
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(fileName!=null){
				fileName.delete();
			}
		} finally{
			if(is!=null){
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(fosfile!=null){
				try {
					fosfile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(con!=null){
				try {
					con.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	//截取URL的文件名
	public static String subStringAsName(String strUrl) {
		// The name keeps its leading slash: a url ending in /img/a.png gives /a.png. That lets
		// callers build the path by plain string concatenation with the folder.
		int index = strUrl.lastIndexOf("/");
		return strUrl.substring(index);
	}
	
	//根据文件生成适当大小的Bitmap，失败时返回null
	public static Bitmap createBitmap(File imageFile, int minSideLength,
			int maxNumOfPixels) {
		Bitmap bit = null;
		try {
			bit = ImageUtil.fitSizePic(imageFile, minSideLength, maxNumOfPixels);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bit;
	}

	//优先从SD卡读取图片，不存在时从网络获取
	public static Bitmap getBitmapFormSD(String imageUrl,int minSideLength,int maxNumOfPixels ) {
		Bitmap bit = null;
		String fileName = subStringAsName(imageUrl);
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// 取得SD卡文件路径
			File path = Environment.getExternalStorageDirectory();
			File fileDirectory = new File(path, "net");
			// Unlike downloadImage in ImageDownloadThread, this method fetches a missing file from
			// the url without saving it.
			String imgFilePath = fileDirectory + fileName;
			// 判断文件是否存在
			File imgFile = new File(imgFilePath);
			if (imgFile.exists()) {
				bit = createBitmap(imgFile, minSideLength,maxNumOfPixels);
			} else {
				bit = ImageUtil.getBitmapFormURL(imageUrl, minSideLength, maxNumOfPixels);
			}
		}else{
			bit = ImageUtil.getBitmapFormURL(imageUrl, minSideLength, maxNumOfPixels);
		}
		return bit;
	}
}
