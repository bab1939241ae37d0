/*
 * Registration step that reads the phone number from the extras and asks for the password twice.
 * Only when both entries match does it pass the phone number and password on to
 * ZhuceNichengActivity and close itself; otherwise it shows a toast and stays.
 */
package cn.alrelio.hushenbao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

public class ZhucePasswordActivity extends Activity{
	private EditText et,et2;
	private Button bt_next;
	private Boolean bl;
	private String spassword;
	private String sphonenumber;
	private ImageView iv;
	private String pass1,pass2;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        setContentView(R.layout.zhuce_password);
        bt_next = (Button)findViewById(R.id.btn_next);
        bl = false;
        sphonenumber = this.getIntent().getExtras().getString("phonenumber");
        et = (EditText)findViewById(R.id.et_password);
        et2= (EditText)findViewById(R.id.et_password2);
        bt_next.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				pass1=et.getText().toString();
				pass2=et2.getText().toString();
				// The comparison is exact and case-sensitive. Two empty fields count as a match
				// and send an empty password forward.
				if(pass1.equals(pass2)){
					spassword = et.getText().toString();
					Intent i3 = new Intent(ZhucePasswordActivity.this,ZhuceNichengActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("phonenumber",sphonenumber);
					bundle.putString("password",spassword);
					i3.putExtras(bundle);
					ZhucePasswordActivity.this.startActivity(i3);
					// Closing after the hand-off means back from the nickname screen skips this
					// step.
					finish(); 
				}else{
					Toast toast=Toast.makeText(ZhucePasswordActivity.this, "亲，两次输入的密码不一致.", Toast.LENGTH_LONG);
					toast.show();
				}
			}
        });
	}
}
