/*
 * Decodes images at reduced resolution from a file or an HTTP URL in two passes: a bounds-only
 * decode fills in width and height, then the real decode runs with the inSampleSize from
 * computeSampleSize. computeInitialSampleSize turns a pixel budget and a shortest-side limit into
 * a raw factor, and computeSampleSize rounds it. drawableToBitmap renders any Drawable into a
 * bitmap.
 */
package com.example.listview_net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片工具：按大小缩放解码、从网络取图、Drawable转Bitmap
 */
public class ImageUtil {

	/**
	 * 根据文件生成适当大小的Bitmap
	 * 
	 * @param f 图片文件
	 * @param minSideLength 最短边的最小长度，-1为不限
	 * @param maxNumOfPixels 最多像素数，-1为不限
	 * @return 解码失败时返回null
	 */
	public static Bitmap fitSizePic(File f, int minSideLength, int maxNumOfPixels) {
		if (f == null || !f.exists()) {
			return null;
		}
		String path = f.getAbsolutePath();
		// 先只读宽高
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The bounds-only pass allocates no pixels and only fills outWidth/outHeight; a file that
		// is not a decodable image leaves them non-positive, which the next check turns into null.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		opts.inSampleSize = computeSampleSize(opts, minSideLength, maxNumOfPixels);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 从网络获取图片，按大小缩放解码
	 * 
	 * @return 失败时返回null
	 */
	public static Bitmap getBitmapFormURL(String imageUrl, int minSideLength, int maxNumOfPixels) {
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			URL url = new URL(imageUrl);
			con = (HttpURLConnection) url.openConnection();
			// A timeout throws, which the catch below turns into a null result.
			con.setConnectTimeout(5000);
			con.setReadTimeout(10000);
			con.setDoInput(true);
			con.connect();
			if (con.getResponseCode() != 200) {
				return null;
			}
			is = con.getInputStream();
			// 读成字节，先量大小再解码
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The whole body is buffered in memory because the bytes are decoded twice and a
			// network stream can be read only once.
			byte[] bt = new byte[1024];
			int temp = 0;
			while ((temp = is.read(bt)) != -1) {
				bos.write(bt, 0, temp);
			}
			byte[] data = bos.toByteArray();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0) {
				return null;
			}
			opts.inSampleSize = computeSampleSize(opts, minSideLength, maxNumOfPixels);
			opts.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including the early null returns, so the stream and connection
			// are always released.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Drawable转Bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			// The drawable's own bitmap is returned as is, with no new bitmap allocated.
			Bitmap b = ((BitmapDrawable) drawable).getBitmap();
			if (b != null) {
				return b;
			}
		}
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		// Drawables with no intrinsic size report -1, so they are drawn into a 1x1 bitmap instead
		// of passing a non-positive size to createBitmap.
		if (w <= 0) {
			w = 1;
		}
		if (h <= 0) {
			h = 1;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 计算采样率：8以内取2的幂，大于8取8的倍数
	 */
	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		// Up to 8 the factor is raised to the next power of two, above 8 to the next multiple of
		// 8: 3 gives 4, 6 gives 8, 9 gives 16, 17 gives 24.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// 像素数限制给出的下限
		int lowerBound = (maxNumOfPixels <= 0) ? 1
				: (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		// 最短边限制给出的上限
		int upperBound = (minSideLength <= 0) ? 128
				: (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		// For a 4000x3000 image with a 1,000,000-pixel budget and a shortest side of 500: lower =
		// ceil(sqrt(12)) = 4 and upper = min(8, 6) = 6. The upper value 6 is returned, and
		// computeSampleSize rounds it to 8. When the upper value falls below the lower one, the
		// pixel budget wins.
		if (upperBound < lowerBound) {
			return lowerBound;
		}
		// With neither limit set the image is decoded at full size; with only a pixel budget the
		// lower bound is used; otherwise the side-based bound, never below 1.
		if (maxNumOfPixels <= 0 && minSideLength <= 0) {
			return 1;
		} else if (minSideLength <= 0) {
			return lowerBound;
		} else {
			return Math.max(upperBound, 1);
		}
	}
}
