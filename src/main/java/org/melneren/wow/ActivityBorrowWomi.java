/*
 * Lets the user request to borrow a count typed into a text field, in a window widened to the
 * display width. The click handler validates the count, then runs BorrowApply with the uid string
 * extra parsed as an int. Its callback shows the server's message and closes the screen on status
 * 0.
 */
package org.melneren.wow;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;

public class ActivityBorrowWomi extends ActivityBase {

	private EditText wominum;
	private Button borrow;
	private EditText redate;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_borrowwomi);
		
	    // Sets the window width to the display width so the window spans the whole screen
	    // horizontally.
	    WindowManager m = getWindowManager();  
	    int width = m.getDefaultDisplay().getWidth();  
	    WindowManager.LayoutParams activityparam = getWindow().getAttributes();
		activityparam.width = width;
		getWindow().setAttributes(activityparam);

		wominum = (EditText)findViewById(R.id.et_wominum);
		redate = (EditText)findViewById(R.id.et_repaydate);
		borrow = (Button)findViewById(R.id.btn_borrow);
		borrow.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			if(wominum.getText().toString()==null||wominum.getText().toString().equals("")){
 			    toast("借米数量不能为空!");
			}else{
			    // parseCount turns non-numeric text into -1, so "abc", "0" and negatives are all
			    // rejected here while "5" passes; the raw text, not the parsed number, is what
			    // gets sent, so "05" goes out as "05".
			    if(parseCount( wominum.getText().toString())<1){
			    	
		     	    toast("请输入正确数量");
	    		    }else{
			BorrowApply task = new BorrowApply();
			task.uid = Integer.parseInt(getIntent().getStringExtra("uid"));
			task.wominum = wominum.getText().toString();
			
			TaskHandle handle = getManager().arrange(task);
			handle.addCallback(task);
			handle.pullTrigger();
					
	    		    }
			}
			
			
		}});
	}
	private static long parseCount(String s)
	{
		try
		{
			return Long.parseLong(s);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
	private class BorrowApply implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp>
	{
		public int uid;
		public String wominum;
		@Override
		public WowRsp perform(TaskIndicator indicator)
		{
			WowRsp result = null;
			try
			{
				WowClient client = getClient();
				result = client.BorrowApply(uid, wominum);
			}
			catch (HttpTransException e)
			{
				indicator.report(e, getExceptionCallback());
			}
			return result;
		}
		@Override
		public void onCallback(WowRsp result)
		{
			// A null result means the request threw and was already reported through the
			// indicator; this branch adds a generic failure message on top.
			if(result!=null){
				toast(result.info());
				if(result.status()==0){
					finish();
				}
			}else{
				toast("提交失败");
			}
		}
	}
}
