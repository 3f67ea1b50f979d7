/*
 * Holds fixed int resource identifiers, grouped by kind into nested static classes for animations,
 * colors, dimensions, drawables, views, layouts, strings, themes and keyboards. Code names a
 * resource as ResourceIds.Group.name instead of writing a literal number. Every field is a
 * compile-time constant, so its value is copied into each class that reads it; after a value
 * changes here, callers must be recompiled or they keep the old number.
 */
package com.pay.resources;

/**
 * Final, so no subclass can add groups; each group is static and is reached without a ResourceIds
 * instance.
 */
public final class ResourceIds {

	/**
	 * Enter and exit are separate constants, so each must be set on its own.
	 */
	public static final class AnimIds {
		public static final int skb_dialog_anim_enter = 0x7f040040;
		public static final int skb_dialog_anim_exit = 0x7f040041;
	}

	/**
	 * Here numeric order follows name order, from black (lowest) to white (highest); other groups
	 * do not keep this pattern.
	 */
	public static final class ColorIds {
		public static final int black = 0x7f0d000f;
		public static final int grey = 0x7f0d0060;
		public static final int safe_complete_bg = 0x7f0d00a4;
		public static final int safe_numskb_bg = 0x7f0d00a5;
		public static final int safe_numskb_click_bg = 0x7f0d00a6;
		public static final int safe_numskb_specialkey_foreground = 0x7f0d00a7;
		public static final int safe_skbtitle_font = 0x7f0d00a8;
		public static final int safe_skbtitle_gb = 0x7f0d00a9;
		public static final int safeskb_bg_grey = 0x7f0d00aa;
		public static final int safeskb_bg_grey_click = 0x7f0d00ab;
		public static final int safeskb_bg_new_grey = 0x7f0d00ac;
		public static final int safeskb_click_bg = 0x7f0d00ad;
		public static final int safeskb_nomal_bg = 0x7f0d00ae;
		public static final int white = 0x7f0d00d8;
	}

	/**
	 * Numeric order does not follow name order here: skb_title_spacebetween is listed last but has
	 * the lowest value, so no group can be treated as a numeric range.
	 */
	public static final class DimenIds {
		public static final int activity_horizontal_margin = 0x7f080010;
		public static final int activity_vertical_margin = 0x7f080044;
		public static final int key_height = 0x7f080053;
		public static final int skb_title_spacebetween = 0x7f080001;
	}

	/**
	 * The shift image comes in four variants (skb_shift, skb_shift_done, skb_shift_down,
	 * skb_shift_up), each with its own id, so code choosing one must pick the constant rather than
	 * derive it from another.
	 */
	public static final class DrawableIds {
		public static final int back = 0x7f020076;
		public static final int btn_keyboard_key = 0x7f0200ab;
		public static final int btn_num_key = 0x7f0200ae;
		public static final int btn_num_special_key = 0x7f0200af;
		public static final int btn_white_key = 0x7f0200cb;
		public static final int del = 0x7f0200ef;
		public static final int dev_iclap_selector_grey_button = 0x7f0200f2;
		public static final int dev_iclap_selector_lightblue_button = 0x7f0200f3;
		public static final int ic_launcher = 0x7f020120;
		public static final int pay_btn_keyboard_key = 0x7f020194;
		public static final int sdk_circle_icon = 0x7f0201c0;
		public static final int sdk_simple_pwd_bg = 0x7f0201c1;
		public static final int shape_key = 0x7f0201ea;
		public static final int skb_arrow = 0x7f0201fc;
		public static final int skb_icon = 0x7f0201fd;
		public static final int skb_num_nomal_bg = 0x7f0201fe;
		public static final int skb_press_mid = 0x7f0201ff;
		public static final int skb_shift = 0x7f020200;
		public static final int skb_shift_done = 0x7f020201;
		public static final int skb_shift_down = 0x7f020202;
		public static final int skb_shift_up = 0x7f020203;
		public static final int sym_keyboard_delete = 0x7f02021c;
		public static final int text_round = 0x7f020222;
		public static final int white_skb = 0x7f020299;
	}

	/**
	 * The six sdk_pwd_*_img ids, one to six, hold consecutive values, so code that reaches them by
	 * adding an offset to sdk_pwd_one_img depends on that spacing staying intact.
	 */
	public static final class ViewIds {
		public static final int arrowIv = 0x7f0e0319;
		public static final int arrowRL = 0x7f0e0318;
		public static final int forget_pwd = 0x7f0e0364;
		public static final int ijmpay_keyboard = 0x7f0e0269;
		public static final int iv = 0x7f0e0316;
		public static final int jtyhTitleTv = 0x7f0e0362;
		public static final int keyboard_view = 0x7f0e0367;
		public static final int line = 0x7f0e0365;
		public static final int my_edit = 0x7f0e0363;
		public static final int nameRl = 0x7f0e0315;
		public static final int nameTv = 0x7f0e0317;
		public static final int outPaytv = 0x7f0e0360;
		public static final int outView = 0x7f0e035c;
		public static final int pwd_title = 0x7f0e035f;
		public static final int rl_keyboard = 0x7f0e0366;
		public static final int rootView = 0x7f0e0314;
		public static final int sdk_pwd_edit_simple = 0x7f0e0320;
		public static final int sdk_pwd_five_img = 0x7f0e031e;
		public static final int sdk_pwd_four_img = 0x7f0e031d;
		public static final int sdk_pwd_one_img = 0x7f0e031a;
		public static final int sdk_pwd_six_img = 0x7f0e031f;
		public static final int sdk_pwd_three_img = 0x7f0e031c;
		public static final int sdk_pwd_two_img = 0x7f0e031b;
		public static final int top_line = 0x7f0e0361;
		public static final int tv_back = 0x7f0e035e;
		public static final int tv_close = 0x7f0e035d;
	}

	public static final class LayoutIds {
		public static final int ijmpay_layout = 0x7f030085;
		public static final int num_safe_keyboard = 0x7f0300a3;
		/**
		 * KeyboardIds also has a preview_keyboard, with a different value (0x7f050002 against
		 * 0x7f0300aa here), so only the group qualifier tells the two apart.
		 */
		public static final int preview_keyboard = 0x7f0300aa;
		public static final int safe_keyboard = 0x7f0300ba;
		public static final int safe_name = 0x7f0300bb;
		public static final int sdk_simple_pwd_widget = 0x7f0300bc;
		public static final int trade_key_layout = 0x7f0300cc;
	}

	/**
	 * Values do not follow name order: label_done, label_more and label_space lie below ABC, while
	 * label_123, label_abc and label_shift are the highest.
	 */
	public static final class StringIds {
		public static final int ABC = 0x7f07002f;
		public static final int action_settings = 0x7f070052;
		public static final int label_123 = 0x7f0700c7;
		public static final int label_abc = 0x7f0700c8;
		public static final int label_done = 0x7f07002b;
		public static final int label_more = 0x7f07002c;
		public static final int label_shift = 0x7f0700c9;
		public static final int label_space = 0x7f07002d;
		public static final int safename = 0x7f07002e;
	}

	public static final class ThemeIds {
		public static final int AppBaseTheme = 0x7f09007a;
		public static final int AppTheme = 0x7f09007c;
		public static final int IJMDialog = 0x7f0900ae;
		public static final int IJMDialogAnim = 0x7f0900af;
	}

	/**
	 * These values run consecutively in name order, from num_keyboard to symbols_shift.
	 */
	public static final class KeyboardIds {
		public static final int num_keyboard = 0x7f050000;
		public static final int pay_symbols = 0x7f050001;
		public static final int preview_keyboard = 0x7f050002;
		public static final int qwerty = 0x7f050003;
		public static final int qwertycap = 0x7f050004;
		public static final int symbols = 0x7f050005;
		public static final int symbols_shift = 0x7f050006;
	}
}
