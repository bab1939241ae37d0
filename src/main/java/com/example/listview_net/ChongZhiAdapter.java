/*
 * Binds recharge record rows to a list view and reuses recycled row views through the Hand holder
 * kept in each view's tag. Each row's image comes from the shared ImageDownloadThread. A cache hit
 * is shown at once, while a miss queues a download whose callback later draws the image on the
 * main thread. The static hotelBitmaps list is shared by every instance and keeps the bitmap last
 * shown at each position, so a replaced bitmap can be recycled once the download cache no longer
 * holds it.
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

public class ChongZhiAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	private List<ChongZhiRecordsItem> lists;
	/**
	 * Indexed by list position, not by url. The callback appends when the list is shorter than the
	 * position, so with 2 entries a bitmap for position 5 lands at index 2.
	 */
	public static List<Bitmap> hotelBitmaps = new ArrayList<Bitmap>();
	private Bitmap bitmap = null;
	
	public ChongZhiAdapter(Context context, List<ChongZhiRecordsItem> lists) {
		this.lists = lists;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return lists != null ? lists.size() : 0;
	}

	public ChongZhiRecordsItem getItem(int position) {
		return lists != null && lists.size() != 0 ? lists.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ChongZhiRecordsItem item = getItem(position);
		final int mPosition;
		Hand hand=null;
		mPosition=position;
		//单例模式获得ImageDownloadThread
		ImageDownloadThread imageDownloadThread = ImageDownloadThread.getInstance(context);
		
		if(convertView == null) {
			hand = new Hand();			
			convertView = inflater.inflate(R.layout.listitem_chongzhi_records, null);
			hand.tvchongzhijine = (TextView)convertView.findViewById(R.id.chongzhijine);
			hand.photo = (ImageView)convertView.findViewById(R.id.photo);
			hand.tvchongzhitime = (TextView)convertView.findViewById(R.id.chongzhitime);
			hand.tvchongzhiren = (TextView)convertView.findViewById(R.id.chongzhiren);
			hand.tvpayway = (TextView)convertView.findViewById(R.id.payway);
			hand.tvzhifugei = (TextView)convertView.findViewById(R.id.chongzhigei);
		}else{
			hand = (Hand)convertView.getTag();
		}
		hand.tvchongzhijine.setText(item.sjine);	
		hand.tvchongzhitime.setText(item.stime);
		hand.tvchongzhiren.setText(item.suserid);
		hand.tvpayway.setText(item.spayway);
		hand.tvzhifugei.setText(item.szhifugei);
		// The placeholder is set first so a recycled row does not keep the previous entry's image
		// while its own image loads.
		if(!TextUtils.isEmpty(item.url)) {
			hand.photo.setImageResource(R.drawable.alipay);
			final Hand hand1=hand;
			ImageDownloadItem item1 = new ImageDownloadItem();
			item1.imageUrl = item.url;
			item1.position = position;
			// Runs on the main thread through the download thread's handler; a row recycled for
			// another entry meanwhile carries that entry's url and is left alone.
			item1.callback = new ImageDownloadCallback() {
				
				public void update(Bitmap bitmap, String imageUrl) {
					// 行已被复用给别的条目时不再更新
					if (hand1.url == null || !hand1.url.equals(imageUrl)) {
						return;
					}
					hand1.photo.setImageBitmap(bitmap);
					Bitmap bitmapOld;
					if(hotelBitmaps.size()>mPosition){
						bitmapOld = hotelBitmaps.get(mPosition);
						if(bitmapOld != bitmap){
							hotelBitmaps.remove(mPosition);
							hotelBitmaps.add(mPosition, bitmap);
							//如果不在缓存中
							if(!ImageDownloadThread.cache.containsValue(bitmapOld)){
								BitmapManager.releaseBitmap(bitmapOld);
							}
						}
					}else{
						hotelBitmaps.add(bitmap);						
					}
				}
			};
			// This is set before downloadWithCache so the row records the url it now expects. The
			// callback compares against it, and a later getView that reuses this row overwrites
			// it.
			hand.url = item.url;
			bitmap = imageDownloadThread.downloadWithCache(item1);
			// A cache miss returns null and leaves the queued callback to fill the row. Unlike the
			// callback, this branch replaces an existing slot but never appends.
			if(bitmap != null){
				hand.photo.setImageBitmap(bitmap);
				Bitmap bitmapOld;
				if(hotelBitmaps.size()>mPosition){
					bitmapOld = hotelBitmaps.get(mPosition);
					if(bitmapOld != bitmap){
						hotelBitmaps.remove(mPosition);
						hotelBitmaps.add(mPosition, bitmap);
						//如果不在缓存中
						if(!ImageDownloadThread.cache.containsValue(bitmapOld)){
							BitmapManager.releaseBitmap(bitmapOld);
						}
					}
				}
			}
		}else{
			// Clearing url makes any callback still pending for this recycled row return without
			// drawing.
			hand.url = null;
			hand.photo.setImageResource(R.drawable.alipay);
		}
		// The tag is set on every call, so the next reuse of this view finds its holder through
		// getTag.
		convertView.setTag(hand);
		return convertView;	
	}
	
	private class Hand {
		public ImageView photo;
		public String url;
		public TextView tvchongzhijine;
		public TextView tvchongzhitime;
		public TextView tvzhifugei;
		public TextView tvpayway;
		public TextView tvchongzhiren;
	}


}
