/*
 * A horizontal stepper built entirely in code: a minus button, a signed-number field and a plus
 * button. Both buttons read the current value through getNum, step it by one and write it back to
 * the field, so a number typed by hand becomes the base for the next step.
 */
package com.normelor.android.demo.addandsubview;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 数字加减控件：[-] 数字 [+]，全部在代码里生成
 */
public class AddAndSubView extends LinearLayout {

	private Context context;
	/**
	 * Last value set or parsed; getNum falls back to it when the field holds no valid int.
	 */
	private int num;
	private Button subButton;
	private Button addButton;
	private EditText editText;

	public AddAndSubView(Context context, int num) {
		super(context);
		this.context = context;
		this.num = num;
		// control must run after num is assigned, because it writes num into the field.
		control();
	}

	private void control() {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		subButton = new Button(context);
		subButton.setText("-");
		editText = new EditText(context);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		editText.setGravity(Gravity.CENTER);
		editText.setMinEms(3);
		editText.setText(String.valueOf(num));
		addButton = new Button(context);
		addButton.setText("+");

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		addView(subButton, lp);
		addView(editText, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		addView(addButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		subButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reading through getNum first means typing 7 then pressing minus gives 6; with
				// "abc" in the field and num at 3 it gives 2.
				num = getNum() - 1;
				editText.setText(String.valueOf(num));
			}
		});
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				num = getNum() + 1;
				editText.setText(String.valueOf(num));
			}
		});
	}

	/**
	 * 当前的数值（输入框里不是数字时，取上一次的数值）
	 */
	public int getNum() {
		String s = editText.getText().toString().trim();
		try {
			// Text beyond the int range, such as "99999999999", also throws NumberFormatException,
			// so the previous value is kept.
			num = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// 保持原值
		}
		return num;
	}
}
