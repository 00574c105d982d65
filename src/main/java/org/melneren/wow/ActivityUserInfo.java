/*
 * Shows the logged-in user's profile and lets them change sex, birthday, signature, city, area,
 * reference, nickname, password and photo. Profile edits are written into one UserUpdateParams
 * taken from the client in onCreate, and each edit sets needUpdate. These edits are sent only when
 * the user leaves through the close button or back key: PrefectTask then submits them and finishes
 * the activity on success. Sex and city share one ConditionDialog, and the isShowCity flag, set by
 * the click that opens it, tells its listener which row a pick belongs to. A cropped photo is
 * uploaded at once by TaskUpdateFace, and GetCityTask fetches the city list on first use.
 */
package org.melneren.wow;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branenia.wch.replicaisland.crop.CropUtil;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Callback;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;
import galvorix.magi.utils.DataWithCode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.melneren.wow.client.CityItem;
import org.melneren.wow.client.UserInfo;
import org.melneren.wow.client.UserUpdateParams;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.AreaSelectDialog;
import org.melneren.wow.widget.ConditionDialog;
import org.melneren.wow.widget.FilterViewSelectListener;

public class ActivityUserInfo extends ActivityBase 
    implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    /**
     * Request codes for the screens started for a result; any other code reaching onActivityResult
     * is handed to CropUtil.
     */
    private static final int RequestNickName = 123;
    private static final int RequestSignature = 789;
    private static final int RequestReference = 456;
    
    /**
     * Each edit handler sets this; while it is true, leaving through the close button or back key
     * submits the edits instead of just finishing.
     */
    private boolean needUpdate = false;     // 标记个人信息是否已经被改动
    /** 实现裁剪用户头像的功能类 **/
    private CropUtil cropUtil;
    /** 存放修改个人信息项 **/
    private LinearLayout layoutSex, layoutBirthday, layoutSignature, layoutCity, layoutArea;
    /**
     * Reference row; it gets a click listener only while no reference is stored, and loses it once
     * one is chosen.
     */
    private LinearLayout layoutreferences;
    /** 获取城市列表的任务句柄 **/
    private TaskHandle cityHandle;
    /** 用户修改个人信息的类 **/
    private UserUpdateParams updateParams;
    /** 选择控件当前是否显示城市列表 **/
    private boolean isShowCity;
    /** 选择性别、城市的选择控件 **/
    private ConditionDialog dialog;
    /** 选择出生日期 **/
    private DatePickerDialog dateDialog;
    /** 城市和领域 **/
    private AreaSelectDialog areaDialog;
    /** 选择修改头像的提示 **/
    private AlertDialog photoDialog;
    /** 显示用户头像 **/
    private ImgFactory factory;
    /** 用户性别数据 **/
    private ArrayList<DataWithCode> sexData;
    /** 用户城市数据 **/
    private ArrayList<DataWithCode> cityData;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        
        // 判断当前用户是否存在
        final UserInfo user = getClient().getLoginUser();
        // Without a logged-in user there is nothing to show, so the screen closes before any view
        // is bound.
        if(user == null) {
            finish();
            return;
        }
        
        // 初始化修改个人信息的类
        updateParams = getClient().createUserUpdate();
        
        // 初始化界面
        TextView txt = (TextView)findViewById(R.id.txt_center);
        txt.setText(getString(R.string.personal_info));
        // The face loader is made here only when a face URL exists; TaskUpdateFace creates it
        // later if needed.
        if (user.face != null) {
        	factory = ImgFactory.create(getApplicationContext());
            factory.displayFace(findViewById(R.id.img_face), user.face);
        }
        
        //初始化城市、领域选择控件 
        areaDialog = new AreaSelectDialog(this);
        areaDialog.setOnSelectListener(new FilterViewSelectListener() {
			@Override
			public void onSelect(View view, DataWithCode item) {
				// An item with code 0 is ignored and the dialog stays open.
				if(item.code != 0){
					String areaName = (String)item.data;
					TextView txt = (TextView)layoutArea.getChildAt(1);
		            txt.setText(areaName);
		            updateParams.setArea(item.code, areaName);
		            // A null tag means the field was empty when the screen opened, so its title
		            // still carries the img_new_notify marker; the first value chosen clears it.
		            // Rows that had a value at load are tagged true instead.
		            if(layoutArea.getTag() == null) {
		            	TextView icon = (TextView)layoutArea.getChildAt(0);
		            	icon.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		            }
		            needUpdate = true;
		            areaDialog.dismiss();
				}
			}
		});
        // Preloads the area list for the stored city and area, so the dialog opens with the
        // current area selected.
        areaDialog.loadArea(updateParams.getCityId(), updateParams.getAreaId());
        
        //初始化性别、城市选择控件
        dialog = new ConditionDialog(this);
        dialog.setOnSelectListener(new FilterViewSelectListener() {
        	@Override
        	public void onSelect(View view, DataWithCode item) {
        		String str = (String)item.data;
        		// isShowCity was set by the click that opened this shared dialog, so it decides
        		// whether the picked item is a city or a sex.
        		if(isShowCity){     //显示城市列表
        			TextView txt = (TextView)layoutCity.getChildAt(1);
    	            txt.setText(str);
    	            updateParams.setCity(item.code, str);
    	            // Area id 0 means no area is preselected in the reloaded list.
    	            areaDialog.loadArea(item.code, 0);//加载城市的领域列表
    	            if(layoutCity.getTag() == null) {
    	            	TextView icon = (TextView)layoutCity.getChildAt(0);
    	            	icon.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    	            }
        		}else{              //显示性别列表
        			TextView txt = (TextView)layoutSex.getChildAt(1);
        			txt.setText(str);
        			// Sex codes come from sexData, 1 or 2, so the byte cast keeps them intact.
        			updateParams.setSex((byte)item.code);
        			if(layoutSex.getTag() == null) {
    	            	TextView icon = (TextView)layoutSex.getChildAt(0);
    	            	icon.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    	            }
        		}
        		needUpdate = true;
                dialog.dismiss();
        	}
		});
        
        // Codes 1 and 2 are the values stored in updateParams; 0 there means no sex has been set.
        sexData = new ArrayList<DataWithCode>(2);
        sexData.add(DataWithCode.create(1, "男"));
        sexData.add(DataWithCode.create(2, "女"));
        
        // 初始化昵称和性别
        TextView txt_nickName = (TextView)this.findViewById(R.id.txt_nick_name);
        txt_nickName.setText(user.nickName);
        layoutSex = (LinearLayout)this.findViewById(R.id.layout_sex);
        layoutSex.setOnClickListener(this);
        if(updateParams.getSex() == 0){
        	TextView sex = (TextView)layoutSex.getChildAt(0);
        	sex.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_new_notify, 0);
        }else{
        	TextView sex = (TextView)layoutSex.getChildAt(1);
        	sex.setText(updateParams.getSex() == (byte)1? "男": "女");
        	layoutSex.setTag(true);     //已有性别，标记为true
        }
        
        layoutBirthday = (LinearLayout)this.findViewById(R.id.layout_birthday);
        layoutBirthday.setOnClickListener(this);
		if (updateParams.getBirthday() != null) {
			TextView birthday = (TextView) layoutBirthday.getChildAt(1);
			// The month is unpadded and the day padded, e.g. 1990-5-02.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-M-dd");
			String birthdayStr = format.format(updateParams.getBirthday());
			birthday.setText(birthdayStr);
			layoutBirthday.setTag(true);
		}else{
			TextView birthday = (TextView) layoutBirthday.getChildAt(0);
			birthday.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_new_notify, 0);
		}
        
        layoutSignature = (LinearLayout)this.findViewById(R.id.layout_gexingqianming);
        layoutSignature.setOnClickListener(this);
        // A null or empty signature counts as unset.
        if(updateParams.getSignature() == null || updateParams.getSignature().length() == 0){
        	TextView gexingqianming = (TextView)layoutSignature.getChildAt(0);
        	gexingqianming.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_new_notify, 0);
        }else{
        	TextView gexingqianming = (TextView)layoutSignature.getChildAt(1);
        	gexingqianming.setText(updateParams.getSignature());
        	layoutSignature.setTag(true);
        }
        
        layoutCity = (LinearLayout)this.findViewById(R.id.layout_city);
        layoutCity.setOnClickListener(this);
        if(updateParams.getCityId() == 0){
        	TextView city = (TextView)layoutCity.getChildAt(0);
        	city.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_new_notify, 0);
        }else{
        	TextView city = (TextView)layoutCity.getChildAt(1);
        	city.setText(updateParams.getCityName());
        	layoutCity.setTag(true);
        }
        
        layoutArea = (LinearLayout)this.findViewById(R.id.layout_area);
        layoutArea.setOnClickListener(this);
        if(updateParams.getAreaId() == 0){
        	TextView area = (TextView)layoutArea.getChildAt(0);
        	area.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_new_notify, 0);
        }else{
        	TextView area = (TextView)layoutArea.getChildAt(1);
        	area.setText(updateParams.getAreaName());
        	layoutArea.setTag(true);
        }
        
        layoutreferences = (LinearLayout)findViewById(R.id.layout_references);
		// A stored non-empty reference is shown masked, and the row gets no click listener, so it
		// cannot be changed from this screen.
		if (updateParams.getReference() != null && !updateParams.getReference().equals("")) {
			TextView tvReference = (TextView)layoutreferences.getChildAt(1);
			tvReference.setCompoundDrawables(null, null, null, null);
			String reference = updateParams.getReference();
			// Characters 2 to 5 are masked, a reference shorter than six characters whole. replace
			// masks every occurrence of that run, e.g. "AB1234CD" becomes "AB****CD".
			CharSequence cs = reference.length() < 6 ? reference : reference.subSequence(2, 6);
			CharSequence replace = reference.replace(cs, "****");
			tvReference.setText(replace);
			layoutreferences.setTag(true);
		}else{
			layoutreferences.setOnClickListener(this);
			TextView tvReference = (TextView)layoutreferences.getChildAt(0);
			tvReference.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_new_notify, 0);
		}
        
        // 账号
        TextView txt_account = (TextView) this.findViewById(R.id.txt_account);
        if(user.mobile != null) {
            // Masks indices 2 through length-5, keeping the first two and last four characters:
            // for "13812345678" len is 6 and the text becomes "13*****5678". Numbers of six
            // characters or fewer stay unmasked.
            char[] chars = user.mobile.toCharArray();
            int len = chars.length - 5;
            for(int i = len; i > 1; i--) {
                chars[i] = '*';
            }
            txt_account.setText("已绑定手机号    " + String.valueOf(chars));
        }
        else txt_account.setVisibility(View.GONE);
        
        // 添加事件处理
        findViewById(R.id.txt_left).setOnClickListener(this);
        findViewById(R.id.layout_change_face).setOnClickListener(this);
        findViewById(R.id.layout_change_nickname).setOnClickListener(this);
        findViewById(R.id.txt_change_pswd).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 关闭按钮
            case R.id.txt_left:
                // With pending edits the close button submits them, and the activity finishes only
                // after the server accepts them.
                if(needUpdate) updateUserInfo();
                else finish();
                break;
                
            // 更改头像
            case R.id.layout_change_face:
                // The chooser is built once and reused; item 0 starts the camera and item 1 the
                // gallery, both through one lazily made CropUtil whose result returns in
                // onActivityResult.
                if(photoDialog == null) {
                	AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(
                    		new String[]{"相机", "相册"},new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(cropUtil == null) {
                                    	cropUtil = new CropUtil(ActivityUserInfo.this); 
                                    }
                                    if(which == 0) {
                                    	cropUtil.onTakePhotoChosen();
                                    } else if (which == 1) {
                                    	cropUtil.onPickFromGalleryChosen();
                                    }									
								}
							});
                	photoDialog = builder.create();
                }
                photoDialog.show();
                break;
            // 修改昵称
            case R.id.layout_change_nickname:
                Intent intent = new Intent(this, ActivityChangeNick.class);
                startActivityForResult(intent, RequestNickName);
                break;
            // 修改性别
            case R.id.layout_sex:
            	// The current sex code preselects its item; clearing isShowCity makes the shared
            	// dialog's listener treat the pick as a sex.
            	dialog.show(sexData, updateParams.getSex());
            	isShowCity = false;
            	
            	break;
            case R.id.layout_birthday:
            	// The picker starts at the logged-in user's stored birthday, or today if none is
            	// set; the dialog is made once and later clicks only move its date.
            	Calendar calendar = Calendar.getInstance();
                UserInfo user = getClient().getLoginUser();
                if(user != null){                //设置初始日期
                	if(user.birthday != null){
                		calendar.setTime(user.birthday);
                	}
                	if(dateDialog == null){
                		dateDialog = new DatePickerDialog(this, this, 
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                	}else{
                		dateDialog.updateDate(calendar.get(Calendar.YEAR), 
                       			calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                	}
                    dateDialog.show();
                }
            	break;
            // 修改密码
            case R.id.txt_change_pswd:
            	Intent pwd = new Intent(this, ActivityChangePswd.class);
            	startActivity(pwd);
            	break;
            case R.id.layout_gexingqianming:
            	Intent gexing = new Intent(this, ActivityUserSignature.class);
            	gexing.putExtra(ActivityUserSignature.ExtraSignature, updateParams.getSignature());
            	startActivityForResult(gexing, RequestSignature);
            	break;
            case R.id.layout_city:
            	// Set first so that GetCityTask's callback, arriving later, knows to open the city
            	// list.
            	isShowCity = true;
            	if(cityData == null){
            		// The null handle keeps a second request from starting while one is running;
            		// progress is shown either way and the method returns without opening the
            		// dialog.
            		if(cityHandle == null){  // 向后台获取城市信息列表
                        GetCityTask task = new GetCityTask();
                        cityHandle = getManager().arrange(task);
                        cityHandle.addCallback(task);
                        cityHandle.pullTrigger();
                    }
                    setInProgress(true, true);
                    return;
            	}
            	dialog.show(cityData,updateParams.getCityId());
            	
            	break;
            case R.id.layout_area:
            	areaDialog.show();
            	break;
            case R.id.layout_references:
            	Intent aIntent = new Intent(this, ActivityAddReference.class);
            	aIntent.putExtra("reference", updateParams.getReference());
            	startActivityForResult(aIntent, RequestReference);
            	break;
        }
    }
    
    /** 提交修改信息 **/
    private void updateUserInfo() {
        // Sends the whole updateParams; PrefectTask.onCallback then either finishes or offers a
        // retry.
        PrefectTask task = new PrefectTask();
        TaskHandle handle = getManager().arrange(task);
        handle.addCallback(task);
        handle.pullTrigger();
        setInProgress(true, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Skipping super keeps the default back handling from closing the screen before the save
        // completes; PrefectTask's callback finishes it instead. Without edits the key behaves
        // normally.
        if(needUpdate && keyCode == KeyEvent.KEYCODE_BACK) {
            updateUserInfo();
            // 终止此次事件处理
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // 处理修改昵称返回的结果
            case RequestNickName:
                // A null intent means no nickname came back, so the shown name stays as it was.
                if(data == null) break;
                // 获取新的昵称
                String nick = data.getStringExtra("nick");
                // 将信息显示出来
                TextView txt = (TextView)this.findViewById(R.id.txt_nick_name);
                txt.setText(nick);
                break;
            case RequestReference:
            	if(data == null) break;
            	// The returned reference is masked by replacing characters 2 to 5 wherever that
            	// run occurs, as at load; then the row loses its listener, so a reference is set
            	// only once per screen.
            	String reference = data.getStringExtra("reference");
            	TextView tvReference = (TextView)layoutreferences.getChildAt(1);
            	String middle = reference.substring(2, 6);
            	tvReference.setText(reference.replace(middle, "****"));
            	layoutreferences.setOnClickListener(null);
            	tvReference.setCompoundDrawables(null, null, null, null);
            	if (layoutreferences.getTag() == null) {
					TextView tvTitle = (TextView) layoutreferences.getChildAt(0);
					tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
            	updateParams.setReference(reference);
            	needUpdate = true;
            	break;
            case RequestSignature:
            	if(data ==  null) break;
            	// This is the text ActivityUserSignature returns under its "signature" key; that
            	// screen refuses an empty one.
            	String signature = data.getStringExtra("signature");
            	TextView tvSignature = (TextView)layoutSignature.getChildAt(1);
            	tvSignature.setText(signature);
            	if(layoutSignature.getTag() == null){
            		TextView tvTitle = (TextView)layoutSignature.getChildAt(0);
            		tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            	}
            	updateParams.setSignature(signature);
            	needUpdate = true;
            	break;
            // Any request code not listed above goes to CropUtil, which is made here too when the
            // activity was recreated while the camera or picker was open.
            default: {       // 处理裁剪照片的界面返回的数据
                if (cropUtil == null)
                    cropUtil = new CropUtil(this);
                // A null bitmap means there is no photo to upload, so nothing is sent.
                Bitmap photo = cropUtil.onActivityResult(requestCode, resultCode, data);
                if(photo == null) break;
                // 提交任务，更新用户头像
                TaskUpdateFace task = new TaskUpdateFace(photo);
                TaskHandle handle = getManager().arrange(task);
                handle.addCallback(task);
                handle.pullTrigger();
                setInProgress(true, true);
                break;
            }
        }
    }
    
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
    		int dayOfMonth) {
    	// clear() zeroes the time fields, so the date is midnight on the chosen day and today
    	// itself passes the future check.
    	Calendar calendar = Calendar.getInstance();
    	calendar.clear();
    	calendar.set(Calendar.YEAR, year);
    	calendar.set(Calendar.MONTH, monthOfYear);
    	calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    	long currentTime = new Date().getTime();
    	if(calendar.getTime().getTime() > currentTime){
    		toast("生日不能大于当前日期");
    	}else{
    		TextView birthday = (TextView)layoutBirthday.getChildAt(1);
            // The picker's month is zero-based: year 1990, monthOfYear 4, day 12 is shown as
            // "1990-5-12".
            birthday.setText(String.format("%d-%d-%d", year, (monthOfYear + 1), dayOfMonth));
            if(layoutBirthday.getTag() == null) {
            	TextView icon = (TextView)layoutBirthday.getChildAt(0);
            	icon.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            updateParams.setBirthday(calendar.getTime());
            needUpdate = true;
    	}
    }
    
    @Override
    protected void onDestroy() {
        // Cancels a running city request and dismisses each dialog that was created, so none
        // outlives the activity.
        if(cityHandle != null) cityHandle.cancel();
        if(dialog != null) dialog.dismiss();
        if(areaDialog != null) areaDialog.dismiss();
        if(photoDialog != null) photoDialog.dismiss();
        if(dateDialog != null) dateDialog.dismiss();
        super.onDestroy();
    }
    
    /************
     * 任务类   *
     ************/
    
    /** 获取城市列表的任务类 **/
    private class GetCityTask implements Callback<WowRsp>, Task<WowRsp> {
        @Override
        public WowRsp perform(TaskIndicator indicator) {
            WowRsp rsp = null;
            try {
                // A transport failure is reported through the exception callback and null is
                // returned, which onCallback treats as nothing to show.
                rsp = getClient().getCityList(1, 1000, indicator);
            }
            catch(HttpTransException e) {
                indicator.report(e, getExceptionCallback());
            }
            return rsp;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void onCallback(WowRsp rsp) {
            // Clearing the handle lets the next city click start a fresh request if this one
            // produced no list.
            cityHandle = null;
            setInProgress(false, false);
            if(rsp == null) return;
            if(rsp.status() != 0) {
                toast(rsp.info());
                return;
            }
            
            // 展示列表
            DataWithCode data = rsp.tryGetData(DataWithCode.class);
            
            // The response's data payload holds the CityItem list; each city becomes a
            // DataWithCode of id and name, the form ConditionDialog shows.
            ArrayList<CityItem> list = (ArrayList<CityItem>)data.data;
            cityData = new ArrayList<DataWithCode>(list.size());
            for(CityItem city : list) {
            	cityData.add(DataWithCode.create(city.id, city.cityname));
            }
            // The list opens only if the last click on a sex or city row was the city row, so a
            // sex click in between suppresses it.
            if(isShowCity){
            	dialog.show(cityData, updateParams.getCityId());
            }
        }
    }
    
    /** 更新用户信息 **/
    private class PrefectTask implements Task<WowRsp>, Callback<WowRsp> {
        @Override
        public WowRsp perform(TaskIndicator indicator) {
            WowRsp rsp = null;
            try {
                rsp = getClient().perfectUserInfo(updateParams);
            }
            catch(HttpTransException e) {
                indicator.report(e, getExceptionCallback());
                return null;
            }
            return rsp;
        }
        
        @Override
        public void onCallback(WowRsp rsp) {
            setInProgress(false, false);
            // Success shows the server message and finishes. A null response or nonzero status
            // falls through to a retry prompt: the first button resubmits the same updateParams,
            // the second closes and drops the edits.
            if(rsp != null) {
                toast(rsp.info());
                if(rsp.status() == 0) {
                    finish();
                    return;
                }
            }
            getNotifier().show(
                "信息保存失败，是否重新尝试?", null, 
                R.string.saveagain, R.string.exit, 
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON1) updateUserInfo();
                    else if(which == DialogInterface.BUTTON2) finish();
                }
            });
        }
    }
    
    /** 更新用户头像的服务器任务类 **/
    private class TaskUpdateFace implements Task<WowRsp>, Callback<WowRsp> {
        private Bitmap photo;
        
        TaskUpdateFace(Bitmap photo) {
            this.photo = photo;
        }
        
        @Override
        public WowRsp perform(TaskIndicator indicator) {
            WowRsp rsp;
            try {
                rsp = getClient().updateFace(photo);
            } catch (HttpTransException e) {
                indicator.report(e, getExceptionCallback());
            	rsp = null;
            }
            return rsp;
        }
        
        @Override
        public void onCallback(WowRsp result) {
            setInProgress(false, false);
            // A null result means the upload failed and was already reported in perform.
            if (result == null) {
                return;
            }
            toast(result.info());
            if (result.status() == 0) {
                WowClient client = getClient();
                // 更新头像
                UserInfo user = client.getLoginUser();
                // The server's face URL is preferred; without one the uploaded bitmap is shown
                // directly. The loader is made here if onCreate skipped it.
                if(user.face != null){
                    if(factory == null) {
                        factory = ImgFactory.create(getApplicationContext());
                    }
                    factory.displayFace(findViewById(R.id.img_face), user.face);
                }
                else{//没有face时显示刚刚设置的头像
                    ((ImageView)findViewById(R.id.img_face)).setImageBitmap(photo);  
                }
            }
        }
    }
}
