package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.td.three.mmb.pay.bank.BankInfoSearchActivity;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.AboutMessageActivity;
import com.td.three.mmb.pay.view.AccountWithdrawActivity;
import com.td.three.mmb.pay.view.CashbackVolumeActivity;
import com.td.three.mmb.pay.view.DealRecordActivity;
import com.td.three.mmb.pay.view.LoginActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.view.UserInfoActivity;
import com.td.three.mmb.pay.view.activity.QRCodePayActivity;
import com.td.three.mmb.pay.view.activity.SafeSettingActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen after login: home tiles, banners and notices, the account and more tabs. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private static TabMainActivity home() throws Exception {
		AppTestSupport.backend();
		return AppTestSupport.home();
	}

	@Test
	public void homePageShowsTilesBannersAndNotices() throws Exception {
		TabMainActivity home = home();
		GridView grid = (GridView) home.findViewById(R.id.gv_function);
		assertEquals("收款", ((TextView) grid.getChildAt(0).findViewById(R.id.item_tv_gf_name)).getText().toString());
		AppTestSupport.waitFor(() -> ((android.view.ViewGroup) home.findViewById(R.id.ad_view)).getChildCount() == 2);
		AppTestSupport.click(home.findViewById(R.id.iv_notice));
		AboutMessageActivity messages = AppTestSupport.next(home, AboutMessageActivity.class);
		assertEquals(2, ((ListView) messages.findViewById(R.id.lv_message)).getAdapter().getCount());

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		AppTestSupport.next(home, QRCodePayActivity.class);
	}

	@Test
	public void accountTabLeadsToWithdrawal() throws Exception {
		TabMainActivity home = home();
		((RadioButton) home.findViewById(R.id.rb_tab_account)).setChecked(true);
		AppTestSupport.waitFor(() -> "王小明".equals(((TextView) home.findViewById(R.id.tv_account_name)).getText().toString()));
		AppTestSupport.click(home.findViewById(R.id.btn_account_withdraw));
		AppTestSupport.next(home, AccountWithdrawActivity.class);
		AppTestSupport.click(home.findViewById(R.id.tv_account_records));
		AppTestSupport.next(home, DealRecordActivity.class);
		AppTestSupport.click(home.findViewById(R.id.tv_account_bank_card));
		AppTestSupport.next(home, BankInfoSearchActivity.class);
	}

	@Test
	public void moreTabOpensSettingsAndLogsOut() throws Exception {
		TabMainActivity home = home();
		((RadioButton) home.findViewById(R.id.rb_tab_more)).setChecked(true);
		AppTestSupport.click(home.findViewById(R.id.more_user_info));
		AppTestSupport.next(home, UserInfoActivity.class);
		AppTestSupport.click(home.findViewById(R.id.more_cashback));
		AppTestSupport.next(home, CashbackVolumeActivity.class);
		AppTestSupport.click(home.findViewById(R.id.more_safe_setting));
		SafeSettingActivity safe = AppTestSupport.next(home, SafeSettingActivity.class);
		assertTrue(safe.findViewById(R.id.setting_gusture).isShown());

		AppTestSupport.click(home.findViewById(R.id.btn_more_logout));
		SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		AppTestSupport.click(confirm.findViewById(R.id.confirm_button));
		AppTestSupport.next(home, LoginActivity.class);
		assertTrue(home.isFinishing());
		assertEquals("", AppContext.sharedPref.getSharePrefString("FREE_LOGIN_TOKEN"));
	}
}
