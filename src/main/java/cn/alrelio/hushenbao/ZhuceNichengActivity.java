/*
 * Registration step that takes the phone number and password from the incoming extras, reads the
 * typed nickname when next is pressed, and forwards all three to ZhuceHeadpicActivity.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ZhuceNichengActivity extends Activity{
	private EditText et;
	private Button bt_next;
	private String sphonenumber;
    private String spassword;
    private String snicheng;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        setContentView(R.layout.zhuce_nicheng);
        Bundle bundle = this.getIntent().getExtras();
        sphonenumber = bundle.getString("phonenumber");
        spassword = bundle.getString("password");
        et = (EditText)findViewById(R.id.et_nicheng);
        bt_next = (Button)findViewById(R.id.btn_next);
        bt_next.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The nickname is not checked, so an empty field passes an empty string on.
				snicheng = et.getText().toString();
				Intent i3 = new Intent(ZhuceNichengActivity.this,ZhuceHeadpicActivity.class);
				Bundle bundle2 = new Bundle();
				bundle2.putString("phonenumber",sphonenumber);
				bundle2.putString("password",spassword);
				bundle2.putString("nicheng",snicheng);
				i3.putExtras(bundle2);
				ZhuceNichengActivity.this.startActivity(i3);
				// Finishing here removes this step from the back stack, so back does not return to
				// it.
				finish();
			}
        	
        });
	}

}
