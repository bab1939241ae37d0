/*
 * Handles the head-picture step of registration. The user may pick a gallery image, which is
 * decoded at reduced size, shown, and turned into a Base64 JPEG string, or may skip. Either way
 * gotoNext forwards the phone number, password, nickname and picture string to the confirmation
 * screen and closes this one. The picture string stays "no" until a picture is decoded, so Next
 * without a choice behaves like Skip.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

//注册第四步：选择头像（相册图片转为base64字符串，跳过则为"no"）
public class ZhuceHeadpicActivity extends Activity {

	private static final int PIC_FROM_LOCALPHOTO = 0; // 本地相册
	/**
	 * Upper bound in pixels for the longer side of the final bitmap.
	 */
	private static final int MAX_SIDE = 200; // 头像最长边

	private ImageView img;
	private Button bt_choose;
	private Button bt_skip;
	private Button bt_next;
	private String sphonenumber;
	private String spassword;
	private String snicheng;
	/**
	 * "no" marks that there is no picture; it is replaced only after a successful decode.
	 */
	private String uploadBuffer = "no";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhuceheadpicactivity);
		// The incoming bundle must carry phonenumber, password and nicheng from the previous step;
		// they are passed on unchanged.
		Bundle bundle = this.getIntent().getExtras();
		sphonenumber = bundle.getString("phonenumber");
		spassword = bundle.getString("password");
		snicheng = bundle.getString("nicheng");

		img = (ImageView) findViewById(R.id.img_headpic);
		img.setImageResource(R.drawable.zxj);
		bt_choose = (Button) findViewById(R.id.btn_choose);
		bt_skip = (Button) findViewById(R.id.btn_skip);
		bt_next = (Button) findViewById(R.id.btn_next);

		// 从相册选择
		bt_choose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PIC_FROM_LOCALPHOTO);
			}
		});

		// 跳过：不用头像
		bt_skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting discards any picture chosen earlier, so Skip always sends "no".
				uploadBuffer = "no";
				gotoNext();
			}
		});

		// 下一步
		bt_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoNext();
			}
		});
	}

	private void gotoNext() {
		Intent i4 = new Intent(ZhuceHeadpicActivity.this, ZhuceInfoShowActivity.class);
		Bundle bundle2 = new Bundle();
		bundle2.putString("phonenumber", sphonenumber);
		bundle2.putString("password", spassword);
		bundle2.putString("nicheng", snicheng);
		bundle2.putString("picfile", uploadBuffer);
		i4.putExtras(bundle2);
		ZhuceHeadpicActivity.this.startActivity(i4);
		// Finishing keeps this step out of the back stack once the data has moved on.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, another request code or a result without a URI leaves the current
		// picture untouched.
		if (requestCode != PIC_FROM_LOCALPHOTO || resultCode != RESULT_OK
				|| data == null || data.getData() == null) {
			return;
		}
		Bitmap bitmap = decodeUriAsBitmap(data.getData());
		if (bitmap == null) {
			// On a decode failure, the previous picture string is kept.
			Toast.makeText(this, "亲，这张图片打不开，请换一张.", Toast.LENGTH_LONG).show();
			return;
		}
		img.setImageBitmap(bitmap);
		uploadBuffer = bitmaptoString(bitmap);
	}

	// 读取uri所在的图片，缩小到最长边不超过MAX_SIDE
	private Bitmap decodeUriAsBitmap(Uri uri) {
		ContentResolver cr = getContentResolver();
		InputStream is = null;
		try {
			// 先只读尺寸
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			is = cr.openInputStream(uri);
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are loaded, which keeps memory low for large photos.
			BitmapFactory.decodeStream(is, null, opts);
			// The bounds pass consumes the stream, so it is opened again for the real decode.
			is.close();
			int inSampleSize = 1;
			// Doubles the sample size while both sides would stay at least MAX_SIDE. For
			// 1600x1200: 800x600 passes, giving 2; 400x300 passes, giving 4; 200x150 fails on
			// height, so the size stays 4 and the decode is about 400x300.
			while (opts.outWidth / (inSampleSize * 2) >= MAX_SIDE
					&& opts.outHeight / (inSampleSize * 2) >= MAX_SIDE) {
				inSampleSize *= 2;
			}
			// 按比例读入
			BitmapFactory.Options opts2 = new BitmapFactory.Options();
			opts2.inSampleSize = inSampleSize;
			is = cr.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts2);
			is.close();
			if (bitmap == null) {
				return null;
			}
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			if (w > MAX_SIDE || h > MAX_SIDE) {
				// Scales exactly to the bound. Continuing the example, 400x300 gives a scale of
				// 0.5 and a 200x150 bitmap; Math.max(1, ...) keeps a very thin image from rounding
				// a side to zero.
				float scale = (float) MAX_SIDE / Math.max(w, h);
				int nw = Math.max(1, Math.round(w * scale));
				int nh = Math.max(1, Math.round(h * scale));
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, nw, nh, true);
				// createScaledBitmap can return the same bitmap, which must not be recycled.
				if (scaled != bitmap) {
					bitmap.recycle();
				}
				bitmap = scaled;
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 图片转为base64字符串（JPEG压缩）
	public String bitmaptoString(Bitmap bitmap) {
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		// JPEG at quality 80; Base64.DEFAULT inserts line breaks into the encoded string.
		bitmap.compress(CompressFormat.JPEG, 80, bStream);
		byte[] bytes = bStream.toByteArray();
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}
}
