/*
 * Builds the account page: a profile panel with level, balance, signature and face for a logged-in
 * user, or a login and register panel otherwise, each given a blurred background once laid out.
 * updateUserViews fills the panel and starts a Timer whose ticks reach myHandler. Once the
 * matching panel has nonzero width, the handler stops the timer and calls applyBlur, which crops
 * an image to the panel and hands it to blur. onClick routes menu taps to other activities,
 * sending logged-out users to login except for the register link.
 */
package org.melneren.wow;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.melneren.wow.client.UserInfo;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.FastBlur;

public class FragmentWode extends Fragment implements View.OnClickListener {

    private static final String ExtraToken="org.melneren.wow.user.token";
	/**
	 * Intent extra key; the register link sends it as false.
	 */
	public static final String ExtraThirdParty = "org.melneren.wow.thridparty";

	WowClient client;
	private View root;
	private ImgFactory factory;
   Handler myHandler;
   private Timer timer;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		root = inflater.inflate(R.layout.fragment_wode, container, false);
		client = ((ActivityBase) getActivity()).getClient();
		final UserInfo user = client.getLoginUser();
		updateUserViews(user);
		setClickListener(root);
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops polling once the view is gone, and removing what 1 drops ticks already queued, so
		// they don't run against a destroyed view.
		if (timer != null) timer.cancel();
		if (myHandler != null) myHandler.removeMessages(1);
	}
	
	/**
	 * 更新用户信息
	 */
	public void updateUserViews(UserInfo user) {

		// 等布局有了宽度后再做背景虚化
		myHandler = new Handler() {
			
			public void handleMessage(Message msg) {
	            switch (msg.what){
	            case 1:
				// Each branch waits until the panel matching the captured user has been laid out
				// with nonzero width, because applyBlur sizes its bitmaps from that width.
				if(root.findViewById(R.id.layout_login_user).getWidth()!=0 && user!=null){
				timer.cancel();
				applyBlur(true);
				}
				if(root.findViewById(R.id.layout_unlogin_user).getWidth()!=0&&user==null){
					timer.cancel();
					applyBlur(false);
				}
	               break;
	            }
	        }
		};
		// The timer polls from a background thread and hands each tick to myHandler, which runs
		// the layout checks on the thread that created it. Polling stops after the first blur,
		// and the timer of an earlier call stops here, since its handler only cancels the field.
		if (timer != null) timer.cancel();
		timer = new Timer();
		TimerTask task = new TimerTask() {
		 public void run () {
			  Message message = new Message();
		        message.what = 1;
		        myHandler.sendMessage(message);
			}
		 };
		 // First tick after 10 ms, then one per second until a blur runs or the view is destroyed.
		 timer.schedule(task,10,1000);
		final Resources res = getActivity().getResources();
		ImageView imgView = (ImageView) root.findViewById(R.id.img_login_face);
		if (user != null) {
			root.findViewById(R.id.layout_login_user).setVisibility(View.VISIBLE);
			root.findViewById(R.id.layout_unlogin_user).setVisibility(View.GONE);
			((ActivityMain)getActivity()).setTitle(user.nickName);
			TextView txt = (TextView) root.findViewById(R.id.txt_login_lev);
			txt.setText("Vip:"+user.lev);
			TextView txt1 = (TextView) root.findViewById(R.id.txt_login_womi);
			txt1.setText(res.getString(R.string.game_womi)+user.womi);
			TextView txt2 = (TextView) root.findViewById(R.id.txt_login_sig);
			txt2.setText("签名:"+user.signature);
			// The image factory is created lazily and only when a face exists. applyBlur reads its
			// memory cache under the same face check and falls back to the default image on a
			// miss.
			if (user.face!=null) {
				if (factory==null) {
					factory=ImgFactory.create(getActivity().getApplicationContext());
				}
				factory.displayFace(imgView, user.face);
			}else{
				imgView.setImageResource(R.drawable.icon_default_face);
			}
		} else {
			root.findViewById(R.id.layout_login_user).setVisibility(View.GONE);
			root.findViewById(R.id.layout_unlogin_user).setVisibility(View.VISIBLE);
			((ActivityMain)getActivity()).setTitle(null);
			TextView txt = (TextView) root.findViewById(R.id.txt_wode_res);
			// setFlags replaces every paint flag, so anti-aliasing is switched back on after the
			// underline is set.
			txt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			txt.getPaint().setAntiAlias(true);
		}
	}

	/**
	 * Every listed id must exist in the fragment layout, since each lookup result is used without
	 * a null check.
	 */
	private void setClickListener(View root) {
		int[] clicks = new int[] { R.id.img_login_face, R.id.txt_hygl,
				R.id.txt_jklb, R.id.txt_xfjl, R.id.txt_scj, R.id.txt_dydp,
				R.id.txt_wdxc, R.id.txt_dczd, R.id.txt_wode_youhuiquan,
				R.id.txt_wode_chuzhika, R.id.txt_unlogin_login_btn,R.id.txt_wode_res };
		for (int i = 0; i < clicks.length; i++) {
			root.findViewById(clicks[i]).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		WowClient client = ((ActivityBase) getActivity()).getClient();
		// The register link is the one target that works without login. It opens the register
		// screen with third-party mode off and request code 0.
		if (v.getId()==R.id.txt_wode_res) {

			Intent i=new Intent(getActivity(),ActivityRegisterOrFind.class);
			i.putExtra("register", true);
			i.putExtra(ExtraThirdParty, false);
			startActivityForResult(i, 0);
		}else{
			// Any other tap while logged out opens the login screen instead of its target.
			if (client.getLoginUser() == null) {

				Intent intent = new Intent(getActivity(), ActivityLogin.class);
				startActivity(intent);
				return;
			}
			Intent intent = null;
			
			switch (v.getId()) {

			case R.id.img_login_face: {

				intent = new Intent(getActivity(), ActivityUserInfo.class);
				break;
			}

			case R.id.txt_wode_youhuiquan: {
				intent = new Intent(getActivity(), ActivityNewMyOrder.class);
				intent.putExtra("type", 2);
				break;
			}

			case R.id.txt_wode_chuzhika: {
				intent = new Intent(getActivity(),
						ActivityRechargeCardList.class);
				intent.putExtra("title", getString(R.string.my_czk));
				intent.putExtra("acttype", 1);
				break;
			}

			case R.id.txt_dczd: {
				intent = new Intent(getActivity(), ActivityFoodOrders.class);
				break;
			}

			case R.id.txt_wdxc: {
				intent = new Intent(getActivity(), ActivityPhotoAlbum.class);
				break;
			}

			case R.id.txt_dydp: {
				intent = new Intent(getActivity(), ActivityShopFavorite.class);
				break;
			}

			case R.id.txt_scj: {
				intent = new Intent(getActivity(), ActivityFavorite.class);
				break;
			}

			case R.id.txt_xfjl: {
				intent = new Intent(getActivity(), ActivityWomiLog.class);
				break;
			}

			case R.id.txt_jklb: {
				intent = new Intent(getActivity(), ActivityLoanList.class);
				break;
			}

			case R.id.txt_hygl: {
				intent = new Intent(getActivity(), ActivityFriendList.class);
				break;
			}

			// Ids without a case, such as the unlogin login button, reach here only when logged
			// in. When logged out, the branch above has already opened login.
			default:
				return;
		}
		
		if (intent != null) {
			startActivity(intent);
		}
		}
		}

	/**
	 * Streams bytes through a 2048-byte buffer until read returns -1; neither stream is closed
	 * here.
	 */
	private static void copy(InputStream in, OutputStream out)
			throws IOException {
		byte[] b = new byte[2048];
		int n;
		while ((n = in.read(b)) != -1) {
			out.write(b, 0, n);
		}
	}

	//背景虚化
	private void applyBlur(boolean fromUser) {
            if (fromUser){
            	View view=root.findViewById(R.id.layout_login_user);
            	view.setDrawingCacheEnabled(true);
            	view.buildDrawingCache(true);
            	Bitmap bmp1;
            	// Logged-in panel: use the cached face bitmap, or the default background when
            	// there is no face or the cache misses.
            	if (client.getLoginUser().face!=null) {
            		bmp1 = factory.getBitmapFromMemoryCache(client.getLoginUser().face);
				}else {
					bmp1 = drawableToBitmap(getResources().getDrawable(R.drawable.img_wode_facebg),true);
				}
            	//如果没有，使用默认
            	if (bmp1==null) {
            		bmp1 = drawableToBitmap(getResources().getDrawable(R.drawable.img_wode_facebg),true);
				}
            	// Scaled to the panel size, then cropped from the panel's top offset down. For a
            	// 1080x600 panel at top 200, rows 200 to 599 are kept, giving 1080x400. The top
            	// offset must stay below the panel height or createBitmap throws.
            	bmp1 = Bitmap.createScaledBitmap(bmp1, view.getWidth(),view.getHeight(), true);
            	int height = view.getTop();
            	Bitmap bmp2 = Bitmap.createBitmap(bmp1, 0, height,
            			view.getWidth(), view.getHeight()-height);
            	 blur(bmp2,root.findViewById(R.id.layout_login_user));
            }else{
            	View view=root.findViewById(R.id.layout_unlogin_user);
            	view.setDrawingCacheEnabled(true);
            	view.buildDrawingCache(true);
            	// Logged-out panel: drawableToBitmap already draws the default image at the panel
            	// size, so no scaling is needed before the same crop.
            	Bitmap bmp1 = drawableToBitmap(getResources().getDrawable(R.drawable.img_wode_facebg),false);
            	int height = view.getTop();
            	Bitmap bmp2 = Bitmap.createBitmap(bmp1, 0, height,
            			view.getWidth(), view.getHeight()-height);
   	            blur(bmp2,root.findViewById(R.id.layout_unlogin_user));
            }
    }
	
	@SuppressLint("NewApi")
	private void blur(Bitmap bkg, View view) {  
        long startMs = System.currentTimeMillis(); 
        float scaleFactor = 8;  
        float radius = 10;  
  
		Bitmap overlay = Bitmap.createBitmap(
                (int) (view.getMeasuredWidth() / scaleFactor),
                (int) (view.getMeasuredHeight() / scaleFactor),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        canvas.translate(-view.getLeft() / scaleFactor, -view.getTop()
                / scaleFactor);
        canvas.scale(1 / scaleFactor, 1 / scaleFactor);
        Paint paint = new Paint();
        // Bitmap filtering smooths the eight-fold downscale before blurring.
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bkg, 0, 0, paint);

        overlay = FastBlur.doBlur(overlay, (int) radius, true);
			 // setBackground needs API level 16; the NewApi suppression on this method silences
			 // the lint check for it.
			 view.setBackground(new BitmapDrawable(getResources(), overlay));
    }  
	//获取状态栏 标题栏 的高度
    private int getOtherHeight() {
        // Adds the status bar height (top of the visible window frame) to the title bar height
        // (content top minus that), so the sum equals the content view's top. With a status bar of
        // 60 and a content top of 180, the title bar is 120 and 180 is returned.
        Rect frame = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int contentTop = getActivity().getWindow().findViewById(android.R.id.content).getTop();
        int titleBarHeight = contentTop - statusBarHeight;
        return statusBarHeight+titleBarHeight;

    }
    /*
	 * Drawable转换成Bitmap
	 */
	public Bitmap drawableToBitmap(Drawable drawable,boolean fromUser) {
		// 取布局的长宽
		Bitmap bitmap=null;
		// Draws the drawable at the size of the matching panel. Opaque drawables get RGB_565 at 2
		// bytes per pixel, others ARGB_8888 at 4. A zero panel width would make createBitmap
		// throw, so applyBlur runs only after the handler sees nonzero width.
		if (fromUser) {
			int w = root.findViewById(R.id.layout_login_user).getWidth();
			int h = root.findViewById(R.id.layout_login_user).getHeight();
			
			// 取 drawable 的颜色格式
			Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
					: Bitmap.Config.RGB_565;
			// 建立对应 bitmap
			bitmap = Bitmap.createBitmap(w, h, config);
			// 建立对应 bitmap 的画布
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, w, h);
			// 把 drawable 内容画到画布中
			drawable.draw(canvas);
		}else{
			int w = root.findViewById(R.id.layout_unlogin_user).getWidth();
			int h = root.findViewById(R.id.layout_unlogin_user).getHeight();
			
			// 取 drawable 的颜色格式
			Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
					: Bitmap.Config.RGB_565;
			// 建立对应 bitmap
			bitmap = Bitmap.createBitmap(w, h, config);
			// 建立对应 bitmap 的画布
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, w, h);
			// 把 drawable 内容画到画布中
			drawable.draw(canvas);
		}
		
		return bitmap;
	}
}
