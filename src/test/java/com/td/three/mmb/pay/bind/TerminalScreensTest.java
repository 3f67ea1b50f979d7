/*
 * Robolectric tests of the reader binding, unbinding and upgrade screens against a fresh backend
 * stub and a logged-in session. Each screen is built directly from its intent and driven by
 * clicks. Results are checked through the text of the latest SweetAlertDialog and the stub's
 * terminal record for PHONE, which starts bound to "TY0000000001".
 */
package com.td.three.mmb.pay.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.MposRemoveBinding;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.view.TerminalUpgradeActivity;
import com.td.three.mmb.pay.view.activity.BoundMobilePos;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;

/** The bound-reader screens: binding by serial number, unbinding with an SMS code, the terminal upgrade. */
@RunWith(RobolectricTestRunner.class)
public class TerminalScreensTest {
	/**
	 * The logged-in account. The stub's terminal record and SMS codes are read for this number.
	 */
	private static final String PHONE = "13800000000";
	private BackendStub stub;

	@Before
	public void setUp() throws Exception {
		// The stub must be running before login, since login talks to it.
		stub = AppTestSupport.backend();
		AppTestSupport.login();
	}

	private static String dialogText(int id) throws Exception {
		// Waits for a SweetAlertDialog that is showing, so the text is that of the dialog a
		// request's reply opened. The id chooses the title or the body.
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void boundMobilePosBindsTheReaderOfTheSerialNumber() throws Exception {
		// The serial number comes in as TRMMODNO, and a click on the bind button binds it to the
		// logged-in account.
		Intent intent = new Intent().putExtra("TRMMODNO", "SIM0000000001").putExtra("POSTYPE", "蓝牙刷卡器");
		BoundMobilePos screen = Robolectric.buildActivity(BoundMobilePos.class, intent).setup().get();
		AppTestSupport.click(screen.findViewById(R.id.btn_bound));
		assertEquals("设备绑定完成!", dialogText(R.id.content_text));
		assertEquals("SIM0000000001", stub.backend().terminalOf(PHONE).terNo);
	}

	@Test
	public void boundMobilePosShowsTheRefusalOfAnUnknownReader() throws Exception {
		Intent intent = new Intent().putExtra("TRMMODNO", "NOSUCH0001").putExtra("POSTYPE", "蓝牙刷卡器");
		BoundMobilePos screen = Robolectric.buildActivity(BoundMobilePos.class, intent).setup().get();
		AppTestSupport.click(screen.findViewById(R.id.btn_bound));
		assertEquals("设备绑定失败：终端未入库，序列号:NOSUCH0001", dialogText(R.id.content_text));
		// A refused serial number leaves the earlier terminal bound.
		assertEquals("TY0000000001", stub.backend().terminalOf(PHONE).terNo);
	}

	/** Opens the unbind screen, waits for the terminal's details and asks for the SMS code. */
	private MposRemoveBinding unbindScreen() throws Exception {
		MposRemoveBinding screen = Robolectric.buildActivity(MposRemoveBinding.class, new Intent()).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_card);
		// Four rows of terminal details must be in before the code is requested. Requesting the
		// code then needs a dialog confirmation, and the unbind button is enabled only after that.
		AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		AppTestSupport.click(screen.findViewById(R.id.btn_mobile_verify_getverify));
		AppTestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
		AppTestSupport.waitFor(() -> screen.findViewById(R.id.btn_unbunding).isEnabled());
		return screen;
	}

	/** A terminal whose bind time the platform leaves empty is listed all the same. */
	@Test
	public void aTerminalWithoutABindTimeIsListed() throws Exception {
		// An empty bind time must not keep the list from reaching its four rows.
		stub.backend().terminalOf(PHONE).bindTime = "";
		unbindScreen();
	}

	@Test
	public void unbindsTheTerminalWithTheSmsCode() throws Exception {
		MposRemoveBinding screen = unbindScreen();
		String code = stub.lastSmsCode(PHONE);
		assertNotNull(code);
		((EditText) screen.findViewById(R.id.et_mobile_verify_phoneverify)).setText(code);
		AppTestSupport.click(screen.findViewById(R.id.btn_unbunding));
		assertEquals("解绑成功!", dialogText(R.id.title_text));
		assertNull(stub.backend().terminalOf(PHONE));
	}

	@Test
	public void aWrongSmsCodeKeepsTheTerminalBound() throws Exception {
		MposRemoveBinding screen = unbindScreen();
		// Picks a code that cannot equal the one sent: "111111" if the stub sent "000000",
		// otherwise "000000".
		String wrong = "000000".equals(stub.lastSmsCode(PHONE)) ? "111111" : "000000";
		((EditText) screen.findViewById(R.id.et_mobile_verify_phoneverify)).setText(wrong);
		AppTestSupport.click(screen.findViewById(R.id.btn_unbunding));
		assertEquals("短信验证码错误", dialogText(R.id.content_text));
		assertEquals("TY0000000001", stub.backend().terminalOf(PHONE).terNo);
	}

	@Test
	public void anOldTerminalIsUpgradedWhenTheUserTakesPayment() throws Exception {
		// An older program version makes the home page set UPDATE_TAG to "1" once it has read the
		// terminal.
		stub.backend().terminalOf(PHONE).programVersion = "V1.0.0";
		TabMainActivity home = AppTestSupport.home();
		AppTestSupport.waitFor(() -> "1".equals(AppContext.sharedPref.getSharePrefString("UPDATE_TAG")));
		GridView grid = (GridView) home.findViewById(R.id.gv_function);
		// The first function tile takes payment. With the flag set, it shows the must-upgrade
		// dialog instead.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("当前绑定的POS机终端程序必须升级", dialogText(R.id.title_text));
		AppTestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
		TerminalUpgradeActivity screen = AppTestSupport.next(home, TerminalUpgradeActivity.class);
		AppTestSupport.waitFor(() -> screen.findViewById(R.id.btn_terminal_upgrade).isEnabled());
		assertEquals("终端号:TY0000000001", ((TextView) screen.findViewById(R.id.tv_terminal_upgrade_terno)).getText().toString());
		AppTestSupport.click(screen.findViewById(R.id.btn_terminal_upgrade));
		assertEquals("终端升级成功", dialogText(R.id.content_text));
		// A successful upgrade clears the flag to "0" and moves the stub terminal to the next
		// version.
		assertEquals("0", AppContext.sharedPref.getSharePrefString("UPDATE_TAG"));
		assertEquals("V1.0.1", stub.backend().terminalOf(PHONE).programVersion);
	}
}
