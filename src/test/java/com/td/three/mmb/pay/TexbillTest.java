/*
 * Exercises review cases against the backend stub. A bill added to the stub appears in the
 * TexbillActivity list. Tapping it opens either the two-page material form or the detail screen,
 * depending on the bill's status. Submissions are checked on the stub's Bill object: its status
 * and its material map. Before any camera screen is built, the first test points the
 * "camera.picture" system property at a generated PNG. The last two tests cover a list with no
 * cases and an expired session.
 */
package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbelia.idcard.camera.CameraActivity;
import com.td.three.mmb.pay.view.LoginActivity;
import com.td.three.mmb.pay.view.ShowMsgActivity;
import com.td.three.mmb.pay.view.TexbillActivity;
import com.td.three.mmb.pay.view.TexbillDetailActivity;
import com.td.three.mmb.pay.view.TexbillExanminPage1Activity;
import com.td.three.mmb.pay.view.TexbillExanminPage2Activity;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import backend.BackendStub;
import backend.PayBackend;

/** Review cases ("调单"): the list, a case's detail, and submitting the cardholder's material. */
@RunWith(RobolectricTestRunner.class)
public class TexbillTest {

	/** The review case list (opened with no extras, as the withdrawal and authentication screens do). */
	static TexbillActivity cases() throws Exception {
		TexbillActivity t = Robolectric.buildActivity(TexbillActivity.class).setup().get();
		ListView list = (ListView) t.findViewById(R.id.listview_texbill_records);
		// Polls until the adapter exists and reports more than two rows, so the list counts as
		// loaded only once the stub's bill has come back with it.
		AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		return t;
	}

	/** Taps the first case (row 1: row 0 is the list's refresh header). */
	static void tapFirst(TexbillActivity t) {
		ListView list = (ListView) t.findViewById(R.id.listview_texbill_records);
		// getView builds a fresh view for position 1 so performItemClick has a row to pass. The
		// position and id are both 1 because position 0 is the header.
		View row = list.getAdapter().getView(1, null, list);
		list.performItemClick(row, 1, 1);
	}

	/** Taps a photo field: the camera opens and its picture comes back to the screen. */
	static void takePhoto(Activity screen, int field) throws Exception {
		AppTestSupport.click(screen.findViewById(field));
		// The camera is started for a result. If the same intent also sits first in the plain
		// started queue, it is removed there too, so later calls to next() find the screen the
		// form opens rather than the camera.
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		if (shadowOf(screen).peekNextStartedActivity() == camera) {
			shadowOf(screen).getNextStartedActivity();
		}
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		CameraActivity shot = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
		// CameraActivity finishes with RESULT_OK during setup, and its result intent is forwarded
		// as the photo for the tapped field.
		assertEquals(Activity.RESULT_OK, shadowOf(shot).getResultCode());
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, shadowOf(shot).getResultIntent());
	}

	@Test
	public void cardholderMaterialIsSubmittedAndTheCaseGoesUnderReview() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		AppTestSupport.login();
		// The bill starts with status "0", and a full submission must move it to "1", which the
		// list later shows as under review.
		PayBackend.Bill bill = stub.backend().addBill("13800000000", "6225880155556666", "0", "交易存在疑问");
		File picture = File.createTempFile("idcard", ".png");
		ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", picture);
		System.setProperty("camera.picture", picture.getPath());

		TexbillActivity t = cases();
		tapFirst(t);
		TexbillExanminPage1Activity page1 = AppTestSupport.next(t, TexbillExanminPage1Activity.class);
		assertTrue(((TextView) page1.findViewById(R.id.tv_texbill_exanmin_wt)).getText().toString().contains("6225880155556666"));
		((EditText) page1.findViewById(R.id.et_texbill_user_name)).setText("王小明");
		((EditText) page1.findViewById(R.id.et_texbill_idno)).setText("110105199001011232");
		AppTestSupport.click(page1.findViewById(R.id.btn_texbill_exm_page1));
		// The first submit has a name and ID number but no photos, and is stopped by the toast for
		// the missing front photo.
		assertEquals("身份证正面照片不能为空", ShadowToast.getTextOfLatestToast());
		takePhoto(page1, R.id.btn_real_name_auth_id_card_front);
		takePhoto(page1, R.id.btn_real_name_auth_id_card_side);
		AppTestSupport.click(page1.findViewById(R.id.btn_texbill_exm_page1));

		TexbillExanminPage2Activity page2 = AppTestSupport.next(page1, TexbillExanminPage2Activity.class);
		AppTestSupport.click(page2.findViewById(R.id.btn_texbill_exm_submit));
		assertEquals("银行卡正面照片不能为空", ShadowToast.getTextOfLatestToast());
		takePhoto(page2, R.id.btn_texbill_card_front);
		AppTestSupport.click(page2.findViewById(R.id.btn_texbill_exm_submit));
		ShowMsgActivity msg = AppTestSupport.next(page2, ShowMsgActivity.class);
		// The message screen receives code "000000", and the stub then holds the cardholder name
		// and a non-empty front ID photo in the bill's material.
		assertEquals("000000", msg.getIntent().getStringExtra("code"));
		assertEquals("1", bill.status);
		assertEquals("王小明", bill.material.get("CARDHOLDER_NAME"));
		assertTrue(bill.material.get("ID_FRONT").length() > 0);

		TexbillActivity again = cases();
		tapFirst(again);
		TexbillDetailActivity detail = AppTestSupport.next(again, TexbillDetailActivity.class);
		TextView status = (TextView) detail.findViewById(R.id.tv_status);
		AppTestSupport.waitFor(() -> status.getText().length() > 0);
		assertEquals("审核中", status.getText().toString());
		assertEquals("交易存在疑问", ((TextView) detail.findViewById(R.id.tv_blackcause)).getText().toString());
		// While the case is under review, the detail screen hides the re-authentication button.
		assertEquals(View.GONE, detail.findViewById(R.id.btn_reauthentication).getVisibility());
	}

	@Test
	public void refusedCaseOffersTheMaterialAgain() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		AppTestSupport.login();
		// A bill with status "3" is shown as refused. Its detail screen offers re-authentication,
		// which opens the first material page for the same card.
		stub.backend().addBill("13800000000", "6225880155556666", "3", "身份证照片不清晰");
		TexbillActivity t = cases();
		tapFirst(t);
		TexbillDetailActivity detail = AppTestSupport.next(t, TexbillDetailActivity.class);
		TextView status = (TextView) detail.findViewById(R.id.tv_status);
		AppTestSupport.waitFor(() -> status.getText().length() > 0);
		assertEquals("未通过", status.getText().toString());
		AppTestSupport.click(detail.findViewById(R.id.btn_reauthentication));
		TexbillExanminPage1Activity page1 = AppTestSupport.next(detail, TexbillExanminPage1Activity.class);
		assertTrue(((TextView) page1.findViewById(R.id.tv_texbill_exanmin_wt)).getText().toString().contains("6225880155556666"));
	}

	@Test
	public void noCasesShowsTheServerMessage() throws Exception {
		AppTestSupport.backend();
		AppTestSupport.login();
		Robolectric.buildActivity(TexbillActivity.class).setup().get();
		// With no bills in the stub, the list shows the server's message as a toast.
		AppTestSupport.waitFor(() -> "暂无调单记录".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anExpiredSessionLeadsFromTheListBackToLogin() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		AppTestSupport.login();
		// After the stub expires the session, the list screen must finish and start LoginActivity
		// instead of showing cases.
		stub.backend().expireSession("13800000000");
		TexbillActivity t = Robolectric.buildActivity(TexbillActivity.class).setup().get();
		AppTestSupport.waitFor(t::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
	}
}
