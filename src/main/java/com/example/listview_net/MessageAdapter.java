/*
 * Binds message rows (name, time, sid, message text and an image) to a list view and reuses row
 * views through the Hand holder stored in each view's tag. Images follow the same flow as
 * ChongZhiAdapter. A hit in ImageDownloadThread's cache is drawn at once, and a miss queues a
 * download whose callback draws the image later on the main thread. Its own static hotelBitmaps
 * list, separate from ChongZhiAdapter's, keeps one bitmap per position so a replaced bitmap can be
 * recycled once the download cache no longer holds it.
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

public class MessageAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	private List<MessageItem> lists;
	/**
	 * Slots follow list positions only while positions are filled in order, because the callback
	 * appends whenever the list is shorter than the position.
	 */
	public static List<Bitmap> hotelBitmaps = new ArrayList<Bitmap>();
	private Bitmap bitmap = null;
	
	public MessageAdapter(Context context, List<MessageItem> lists) {
		this.lists = lists;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return lists != null ? lists.size() : 0;
	}

	public MessageItem getItem(int position) {
		return lists != null && lists.size() != 0 ? lists.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final MessageItem item = getItem(position);
		final int mPosition;
		Hand hand=null;
		mPosition=position;
		//单例模式获得ImageDownloadThread
		ImageDownloadThread imageDownloadThread = ImageDownloadThread.getInstance(context);
		
		if(convertView == null) {
			hand = new Hand();
			
			convertView = inflater.inflate(R.layout.messagelistview, null);
			hand.name = (TextView)convertView.findViewById(R.id.name);
			hand.photo = (ImageView)convertView.findViewById(R.id.photo);
			hand.time = (TextView)convertView.findViewById(R.id.time);
			hand.sid = (TextView)convertView.findViewById(R.id.sid);
			hand.message = (TextView)convertView.findViewById(R.id.message);
		}else{
			hand = (Hand)convertView.getTag();
		}
		hand.name.setText(item.name);	
		hand.time.setText(item.time);
		hand.sid.setText(item.sid);
		hand.message.setText(item.message);
		if(!TextUtils.isEmpty(item.url)) {
			// The launcher icon stands in while loading, and zxj is used only for rows without a
			// url.
			hand.photo.setImageResource(R.drawable.ic_launcher);
			final Hand hand1=hand;
			ImageDownloadItem item1 = new ImageDownloadItem();
			item1.imageUrl = item.url;
			item1.position = position;
			// This runs on the main thread through the download thread's handler. It draws only if
			// the row still expects this url, then swaps the position's slot in hotelBitmaps.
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
			// The url is recorded before the request is queued, so the callback's comparison sees
			// the row's current entry.
			hand.url = item.url;
			
			bitmap = imageDownloadThread.downloadWithCache(item1);
			
				// A null here means the download was queued. This branch replaces an existing slot
				// but, unlike the callback, never appends one.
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
			// A null url makes any pending callback for this reused row return without drawing.
			hand.url = null;
			hand.photo.setImageResource(R.drawable.zxj);
		}
		convertView.setTag(hand);
		return convertView;	
	}
	
	private class Hand {
		public TextView name;
		public ImageView photo;
		public String url;
		public TextView time,sid;
		public TextView message;
	}


}
