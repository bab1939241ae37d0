/*
 * Shows the saved head picture, myheadpic.jpg at the root of external storage, at full size. It
 * falls back to a default drawable and closes on a tap.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

//显示大头像：PALMainActivity.saveBitmap 保存在外部存储根目录的 myheadpic.jpg，点击关闭
public class ShowBigHeadPic extends Activity {

	private ImageView img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showbigheadpic);

		img = (ImageView) findViewById(R.id.img_bighead);
		File f = new File(Environment.getExternalStorageDirectory(), "myheadpic.jpg");
		Bitmap bm = null;
		if (f.exists()) {
			// decodeFile yields null for an unreadable or non-image file, which also leads to the
			// default picture.
			bm = BitmapFactory.decodeFile(f.getPath());
		}
		if (bm != null) {
			img.setImageBitmap(bm);
		} else {
			img.setImageResource(R.drawable.zxj);
		}

		// The whole image acts as the close button.
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowBigHeadPic.this.finish();
			}
		});
	}
}
