package com.branenia.wch.replicaisland;

public final class R {
	public static final class drawable {
		public static final int camera_crop_height = 2130837638;
		public static final int camera_crop_width = 2130837639;
		public static final int indicator_autocrop = 2130837878;
	}
	
	public static final class id {
		public static final int discard = 2131231170;
		public static final int discard1 = 2131231174;
		public static final int image = 2131230787;
		public static final int image1 = 2131231173;
		public static final int rotate = 2131230733;
		public static final int rotate_layout = 2131231172;
		public static final int save = 2131231171;
		public static final int save1 = 2131231175;
	}
	
	public static final class layout {
		public static final int cropimage = 2130903161;
	}
	
	public static final class string {
		public static final int camera = 2131099670;
		public static final int multiface_crop_help = 2131099672;
		public static final int photos = 2131099669;
		public static final int runningFaceDetection = 2131099671;
		public static final int savingImage = 2131099673;
		public static final int select_photo_source = 2131099668;
	}
	
	public static final class style {
		public static final int AppBaseTheme = 2131165184;
		public static final int AppTheme = 2131165185;
	}
	
}
