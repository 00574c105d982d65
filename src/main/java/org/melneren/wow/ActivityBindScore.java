/*
 * Shows a screen with a fixed title caption whose only interaction is the left title text, which
 * closes the activity when clicked.
 */
package org.melneren.wow;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ActivityBindScore extends ActivityBase implements View.OnClickListener
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_score);
		((TextView)this.findViewById(R.id.txt_center)).setText("绑定");
    	this.findViewById(R.id.txt_left).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.txt_left)
        	finish();
	}

}
