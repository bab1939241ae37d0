/*
 * Binds Item rows into list views: the name and time fields go to two text views and the url to an
 * avatar. The avatar comes from the singleton ImageDownloadThread, whose downloadWithCache returns
 * a bitmap at once or null, delivering it later through the callback. Row views are recycled with
 * a Hand holder kept as the view's tag. The holder's url lets a late callback tell whether the row
 * still shows the same user. Bitmaps shown per position are tracked in the static hotelBitmaps
 * list, which every adapter instance shares.
 */
package com.example.listview_net;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alrelio.hushenbao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户列表适配器：头像（网络图片）、号码、昵称
 */
public class NetAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	private List<Item> lists;
	/**
	 * 已显示的头像，按位置存放；与 MessageAdapter 的列表分开
	 */
	public static List<Bitmap> hotelBitmaps = new ArrayList<Bitmap>();
	private Bitmap bitmap = null;

	public NetAdapter(Context context, List<Item> lists) {
		this.lists = lists;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return lists != null ? lists.size() : 0;
	}

	public Item getItem(int position) {
		// An empty or null list gives null, but a position past the end still throws from
		// List.get.
		return lists != null && lists.size() != 0 ? lists.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The item is used without a null check, so getView relies on being called only for
		// positions below getCount.
		final Item item = getItem(position);
		final int mPosition = position;
		Hand hand = null;
		//单例模式获得ImageDownloadThread
		ImageDownloadThread imageDownloadThread = ImageDownloadThread.getInstance(context);

		if (convertView == null) {
			hand = new Hand();
			convertView = inflater.inflate(R.layout.netadapter_item, null);
			hand.name = (TextView) convertView.findViewById(R.id.name);
			hand.photo = (ImageView) convertView.findViewById(R.id.photo);
			hand.time = (TextView) convertView.findViewById(R.id.time);
		} else {
			hand = (Hand) convertView.getTag();
		}
		hand.name.setText(item.name);
		hand.time.setText(item.time);
		if (!TextUtils.isEmpty(item.url)) {
			// The placeholder is set first, so a recycled row never keeps the previous user's
			// avatar while this one loads.
			hand.photo.setImageResource(R.drawable.ic_launcher);
			final Hand hand1 = hand;
			ImageDownloadItem item1 = new ImageDownloadItem();
			item1.imageUrl = item.url;
			item1.position = position;
			item1.callback = new ImageDownloadCallback() {

				public void update(Bitmap bitmap, String imageUrl) {
					// 行已被复用给别的用户时不再更新
					if (hand1.url == null || !hand1.url.equals(imageUrl)) {
						return;
					}
					hand1.photo.setImageBitmap(bitmap);
					keepBitmap(mPosition, bitmap, true);
				}
			};
			// Set before the request, so the callback compares the url against this row's current
			// user.
			hand.url = item.url;

			// 返回null表示不在缓存中，已加入下载队列，下载完成后回调更新
			bitmap = imageDownloadThread.downloadWithCache(item1);
			if (bitmap != null) {
				hand.photo.setImageBitmap(bitmap);
				keepBitmap(mPosition, bitmap, false);
			}
		} else {
			// Cleared so any late callback for the row's previous url is ignored.
			hand.url = null;
			// 没有头像地址时用默认头像
			hand.photo.setImageResource(R.drawable.zxj);
		}
		// The tag is set on every call, which stores the holder of a newly inflated view.
		convertView.setTag(hand);
		return convertView;
	}

	// 记下该位置显示的图片，旧图不在缓存中时回收
	private static void keepBitmap(int position, Bitmap bitmap, boolean append) {
		// Within the list, the entry at this position is replaced, and the old bitmap is released
		// unless the download cache still holds it (compared by identity). Past the end, only
		// callback results are appended, and they land at the current size rather than at
		// position: with a size of 2, position 5 is stored at index 2.
		if (hotelBitmaps.size() > position) {
			Bitmap bitmapOld = hotelBitmaps.get(position);
			if (bitmapOld != bitmap) {
				hotelBitmaps.remove(position);
				hotelBitmaps.add(position, bitmap);
				//如果不在缓存中
				if (bitmapOld != null && !ImageDownloadThread.cache.containsValue(bitmapOld)) {
					BitmapManager.releaseBitmap(bitmapOld);
				}
			}
		} else if (append) {
			hotelBitmaps.add(bitmap);
		}
	}

	private class Hand {
		public TextView name;
		public ImageView photo;
		public TextView time;
		public String url;
	}
}
