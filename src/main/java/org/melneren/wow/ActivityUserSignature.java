/*
 * Lets the user edit their personal signature: the current text arrives in the ExtraSignature
 * extra, and saving returns the edited text under the same key with RESULT_OK, which
 * ActivityUserInfo reads. The left button closes without setting a result.
 */
package org.melneren.wow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class ActivityUserSignature extends ActivityBase
implements View.OnClickListener {
	
	private EditText edt;
	public static final String ExtraSignature = "signature";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_signature);
        
        edt = (EditText)findViewById(R.id.edt_user_signature);
        edt.setOnClickListener(this);
        
        Intent intent = this.getIntent();
        String signature = intent.getStringExtra(ExtraSignature);
        if(signature != null){
            edt.setText(signature);
        }
        
        TextView txtCenter = (TextView)findViewById(R.id.txt_center);
        txtCenter.setText(getString(R.string.wode_gexingqianming));
        
        TextView tvRight = (TextView)findViewById(R.id.txt_right);
        tvRight.setText(getString(R.string.save));
        tvRight.setOnClickListener(this);
        
        // 添加事件处理
        findViewById(R.id.txt_left).setOnClickListener(this);
    }
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_right:
			String content = edt.getText().toString();
			// Only an empty field is refused, and the screen stays open; text made only of spaces
			// is accepted.
			if(content == null || content.length() < 1){//个性签名为空，提示并留在当前界面
				toast("个性签名不能为空");
				return;
			}
			Intent intent = new Intent();
			intent.putExtra(ExtraSignature, content);
			this.setResult(RESULT_OK, intent);
			// 继续执行，关闭界面
		case R.id.txt_left:
			finish();
			break;

		default:
			break;
		}
	}
}
