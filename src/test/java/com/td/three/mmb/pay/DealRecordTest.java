/*
 * Opens the transaction record list with no extras, waits for its six rows, and taps each kind of
 * order in turn to check the detail screen it leads to. open finds a row by its type name, clicks
 * it, and waits until the detail screen has added its lines. row reads a detail line's value from
 * whichever of the two value views the line has. The records and list fields must be set by the
 * test before open is called.
 */
package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.td.three.mmb.pay.view.CouponDealActivity;
import com.td.three.mmb.pay.view.CreditcardActivity;
import com.td.three.mmb.pay.view.DealRecordActivity;
import com.td.three.mmb.pay.view.GamechargeActivity;
import com.td.three.mmb.pay.view.PhonerechargeActivity;
import com.td.three.mmb.pay.view.RechargeDetailActivity;
import com.td.three.mmb.pay.view.activity.BarCodeActivity;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The transaction records (the home page's record tile opens them with no extras) and their details. */
@RunWith(RobolectricTestRunner.class)
public class DealRecordTest {

	/**
	 * Set by the test before open runs; open reads both fields.
	 */
	DealRecordActivity records;
	ListView list;

	/** Taps the record row of the given type name; returns the detail screen once its rows are shown. */
	<T extends Activity> T open(String name, Class<T> screen) throws Exception {
		// A row is built from the adapter for each index, so matching uses the name as displayed,
		// and the first row with that name wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.tv_deal_record_name)).getText().toString())) {
				list.performItemClick(row, i, i);
				// The wait on the detail lines covers their asynchronous load, so callers can read
				// lines by index straight away.
				T detail = AppTestSupport.next(records, screen);
				LinearLayout rows = (LinearLayout) detail.findViewById(R.id.ll_withdraw_detail);
				AppTestSupport.waitFor(() -> rows.getChildCount() > 0);
				return detail;
			}
		}
		// Reached only when no row carries the name.
		throw new AssertionError("no record " + name);
	}

	/**
	 * A detail line holds either an explanation value or an amount value. The explanation view is
	 * tried first, and a line with neither throws a NullPointerException.
	 */
	static String row(Activity detail, int index) {
		View row = ((LinearLayout) detail.findViewById(R.id.ll_withdraw_detail)).getChildAt(index);
		TextView value = (TextView) row.findViewById(R.id.deal_detail_explain_value);
		if (value == null) value = (TextView) row.findViewById(R.id.deal_detail_amt_value);
		return value.getText().toString();
	}

	static String status(Activity detail) {
		return ((TextView) detail.findViewById(R.id.tv_withdraw_detail_orderStatus)).getText().toString();
	}

	@Test
	public void recordsOpenTheDetailOfEachKindOfOrder() throws Exception {
		AppTestSupport.backend();
		AppTestSupport.login();
		records = Robolectric.buildActivity(DealRecordActivity.class).setup().get();
		list = (ListView) records.findViewById(R.id.lv_deal_record);
		// Six rows, one for each kind of order opened below.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 6);

		RechargeDetailActivity pay = open("消费", RechargeDetailActivity.class);
		assertEquals("支付成功", status(pay));
		assertEquals("1500.00", row(pay, 3));
		assertEquals("6225********6666", row(pay, 4));
		// the signature picture is fetched; its row stays hidden (nothing sets SHOW_SIGN_PIC, README)
		ImageView sign = (ImageView) pay.findViewById(R.id.deal_iv);
		// The signature image is awaited on its own, because it loads after the detail lines.
		AppTestSupport.waitFor(() -> sign.getDrawable() != null);

		CreditcardActivity repay = open("信用卡还款", CreditcardActivity.class);
		assertEquals("6225880155556666", row(repay, 0));
		assertEquals("298.00", row(repay, 2));
		assertEquals("2.00", row(repay, 3));

		GamechargeActivity game = open("游戏充值", GamechargeActivity.class);
		assertEquals("player001", row(game, 0));

		PhonerechargeActivity phone = open("手机充值", PhonerechargeActivity.class);
		assertEquals("13900001111", row(phone, 0));
		assertEquals("100.00", row(phone, 2));

		CouponDealActivity coupon = open("电子券充值", CouponDealActivity.class);
		assertEquals("20.00", row(coupon, 1));
		// The coupon line is checked only by its length of 12 characters.
		assertEquals(12, row(coupon, 2).length());

		BarCodeActivity qr = open("扫码支付", BarCodeActivity.class);
		assertEquals("支付成功", status(qr));
		assertEquals("88.00", row(qr, 1));
		// For the scan payment, the first line only has to exist.
		assertNotNull(row(qr, 0));
	}
}
