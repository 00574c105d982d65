/*
 * Shows AreaFilterView as a dialog anchored to the bottom of the screen, 70% of the screen high,
 * over a transparent window that closes on an outside touch. setOnSelectListener and loadArea pass
 * straight through to the view.
 */
package org.melneren.wow.widget;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import org.melneren.wow.ActivityBase;
import org.melneren.wow.R;

public class AreaSelectDialog extends Dialog{
	private AreaFilterView content;
	
	public AreaSelectDialog(ActivityBase context){
		super(context);
		// The no-title feature has to be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		content = new AreaFilterView(context);
		content.setBackgroundColor(Color.WHITE);
		
		Resources res = context.getResources();
		// The content height is 70% of the screen height, for example 1920px gives 1344px.
		int mSmallHeight = (int)(res.getDisplayMetrics().heightPixels * 0.7f);
		
		setContentView(content,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mSmallHeight));
        Window window = getWindow();
        // ColorDrawable(0) is fully transparent, so only the white content is visible, slid in
        // with the mystyle animation.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.mystyle);
        setCanceledOnTouchOutside(true);
	}
	
	public void setOnSelectListener(FilterViewSelectListener listener){
		content.setOnSelectListener(listener);
	}
	
	public void loadArea(int cityId, int selectArea){
		content.loadArea(cityId, selectArea);
	}
	
}
