/*
 * Checks store verification against the backend stub. Photos for the StoreIdentityCheckActivity
 * form come from answering its camera intents with generated JPEG files. The confirmation round
 * trip through CommonInfoActivity hands the entered data back to the form, which then submits it.
 * Results are read from the stub's Merchant record and from the label/value lists of
 * BusinessActivity and StoreInfoActivity through row(). The helpers must run in order (storeForm,
 * fill, photos, confirm), because each one takes the form's next started intent.
 * VerificationHubTest reuses these static helpers.
 */
package com.td.three.mmb.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.td.three.mmb.pay.view.BusinessActivity;
import com.td.three.mmb.pay.view.CommonInfoActivity;
import com.td.three.mmb.pay.view.TabMainActivity;
import com.td.three.mmb.pay.view.activity.StoreIdentityCheckActivity;
import com.td.three.mmb.pay.view.activity.StoreInfoActivity;
import com.td.three.mmb.pay.view.activity.StoreInfoEditActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.util.Map;

import backend.BackendStub;
import backend.PayBackend;

/**
 * Store identity (商户认证) from its form to the certification details, the store information
 * screen, and the correction of the registered name and ID number from it.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreVerificationTest {

	/** The value shown beside the label in a list of label/value rows, or null. */
	static String row(Activity a, int listId, String label) {
		// A null adapter means the screen's data has not arrived yet. The caller then gets null,
		// and a waitFor around row() keeps polling.
		ListAdapter adapter = ((ListView) a.findViewById(listId)).getAdapter();
		if (adapter == null) return null;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is a map with "key" and "value" entries, and the label must match the key
			// exactly, trailing colon included. BusinessActivity uses ":" and StoreInfoActivity
			// uses "：", so the two screens need different labels.
			Map<?, ?> item = (Map<?, ?>) adapter.getItem(i);
			// String.valueOf turns a null value into the text "null", so row() returns null only
			// when no key matches the label.
			if (label.equals(item.get("key"))) return String.valueOf(item.get("value"));
		}
		return null;
	}

	/** Answers the camera intent the screen sent with a photo written where it asked for it. */
	static void takePhoto(Activity screen, int color) throws Exception {
		// This takes the next started intent in the queue, so any earlier start the test has not
		// consumed would be taken here and fail the action check.
		Intent camera = shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The result intent sent back below is empty. The photo can therefore only reach the
		// screen through the file written at the path of the EXTRA_OUTPUT uri the screen chose.
		writePhoto(new File(out.getPath()), color);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
	}

	/** A JPEG photo of one colour (the picture the user takes). */
	public static void writePhoto(File file, int rgb) throws Exception {
		// Builds a 320 by 200 RGB image with every pixel set to the given colour and writes it as
		// JPEG to the given file.
		BufferedImage photo = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 320; x++) for (int y = 0; y < 200; y++) photo.setRGB(x, y, rgb);
		ImageIO.write(photo, "jpg", file);
	}

	static StoreIdentityCheckActivity storeForm() {
		// as the verification hub opens it for a user without store data
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreIdentityCheckActivity.class);
		// Action "2" is the value the hub itself puts on this intent, as VerificationHubTest
		// asserts. The form built here therefore starts in the same state as when the hub opens
		// it.
		intent.setAction("2");
		return Robolectric.buildActivity(StoreIdentityCheckActivity.class, intent).setup().get();
	}

	static void fill(StoreIdentityCheckActivity form, String name, String addr, String licence, String tax) {
		((EditText) form.findViewById(R.id.ic_bussname)).setText(name);
		((EditText) form.findViewById(R.id.ic_bl_address)).setText(addr);
		((EditText) form.findViewById(R.id.ic_blno)).setText(licence);
		((EditText) form.findViewById(R.id.ic_tax_no)).setText(tax);
	}

	/** Next, then confirm on the confirmation list, which hands the data back to the form. */
	static void confirm(StoreIdentityCheckActivity form) throws Exception {
		AppTestSupport.click(form.findViewById(R.id.btn_ic_next));
		// The intent started by the next button is used twice: once to build the confirmation
		// screen, and again in receiveResult so the form can match the result to its own request.
		Intent toConfirm = shadowOf(form).getNextStartedActivity();
		CommonInfoActivity info = Robolectric.buildActivity(CommonInfoActivity.class, toConfirm).setup().get();
		AppTestSupport.click(info.findViewById(R.id.btn_Business));
		assertTrue(info.isFinishing());
		// The confirmation screen must already be finishing. Its result code and intent are passed
		// back unchanged, which returns the data to the form and sets off its submission.
		shadowOf(form).receiveResult(toConfirm, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
	}

	@Test
	public void storeIdentityIsSubmittedWithPhotosAndItsStateShown() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		AppTestSupport.login();
		StoreIdentityCheckActivity form = storeForm();
		fill(form, "美味小吃店", "北京市朝阳区建国路88号", "110105012345678", "110105600123456");

		// The licence photo is still missing here, so the next button must only show a toast.
		// Nothing may be started, which leaves the intent queue empty for takePhoto.
		AppTestSupport.click(form.findViewById(R.id.btn_ic_next));
		assertEquals("请选择营业执照照片", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivity());

		AppTestSupport.click(form.findViewById(R.id.iv_bl));
		takePhoto(form, 0x2050C0);
		AppTestSupport.click(form.findViewById(R.id.iv_store));
		takePhoto(form, 0x30A040);
		confirm(form);

		// After confirmation the form opens BusinessActivity, and the success toast belongs to
		// that submission.
		BusinessActivity details = AppTestSupport.next(form, BusinessActivity.class);
		assertEquals("您的证件已提交成功，\n工作人员会尽快审核", ShadowToast.getTextOfLatestToast());
		PayBackend.Merchant m = stub.backend().merchant("13800000000");
		assertEquals("美味小吃店", m.merName);
		// Only the licence and store photos were taken, so businessPhoto and realPhoto are set
		// while taxPhoto stays 0, even though a tax number was filled in.
		assertTrue(m.businessPhoto > 0 && m.realPhoto > 0 && m.taxPhoto == 0);
		// The details list fills in asynchronously. Waiting for the status row first keeps the
		// following assertions from reading an empty adapter.
		AppTestSupport.waitFor(() -> row(details, R.id.lv_Business, "认证状态:") != null);
		assertEquals("审核中", row(details, R.id.lv_Business, "认证状态:"));
		assertEquals("实名认证", row(details, R.id.lv_Business, "商户状态:"));

		// The stub approves the merchant with a remark. A newly built BusinessActivity fetches
		// again and must show the approved state, the upgraded merchant status and the remark.
		stub.backend().reviewMerchant("13800000000", true, "资料齐全");
		BusinessActivity again = Robolectric.buildActivity(BusinessActivity.class).setup().get();
		AppTestSupport.waitFor(() -> row(again, R.id.lv_Business, "认证状态:") != null);
		assertEquals("审核通过", row(again, R.id.lv_Business, "认证状态:"));
		assertEquals("商户认证", row(again, R.id.lv_Business, "商户状态:"));
		assertEquals("资料齐全", row(again, R.id.lv_Business, "审核结果:"));

		StoreInfoActivity info = Robolectric.buildActivity(StoreInfoActivity.class).setup().get();
		AppTestSupport.waitFor(() -> row(info, R.id.lv_info, "商户名称：") != null);
		assertEquals("美味小吃店", row(info, R.id.lv_info, "商户名称："));
		assertEquals("商户认证", row(info, R.id.lv_info, "商户状态："));
		// The store information screen masks the first character of the registered name.
		assertEquals("*小明", row(info, R.id.lv_info, "姓名："));
	}

	@Test
	public void malformedLicenceNumberIsRefusedByTheServer() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		AppTestSupport.login();
		StoreIdentityCheckActivity form = storeForm();
		// The licence number here has 10 digits, against 15 in the accepted case, and the tax
		// number is empty. Only the licence photo is taken, so the local checks pass and the
		// server is what refuses the request.
		fill(form, "美味小吃店", "北京市朝阳区建国路88号", "1101050123", "");
		AppTestSupport.click(form.findViewById(R.id.iv_bl));
		takePhoto(form, 0x2050C0);
		confirm(form);
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
		assertEquals("营业执照注册号格式不正确",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString());
		assertNull(stub.backend().merchant("13800000000"));
		// Drains every intent the form started. Camera intents have no component and pass; any
		// start of BusinessActivity would mean the refused submission was treated as a success.
		for (Intent i = shadowOf(form).getNextStartedActivity(); i != null; i = shadowOf(form).getNextStartedActivity()) {
			assertTrue(i.getComponent() == null || !BusinessActivity.class.getName().equals(i.getComponent().getClassName()));
		}
		assertTrue(!form.isFinishing());
	}

	@Test
	public void trialMerchantCorrectsItsIdNumberAndARejectedNumberIsNotSent() throws Exception {
		BackendStub stub = AppTestSupport.backend();
		// usrStatus "0" on the stub user makes the information screen report the trial state, and
		// its change button stays clickable.
		stub.backend().user("13800000000").usrStatus = "0";
		TabMainActivity home = AppTestSupport.home();
		AppTestSupport.homeState("TY0000000001", 0);
		AppTestSupport.more(home, R.id.more_store_info);
		StoreInfoActivity info = AppTestSupport.next(home, StoreInfoActivity.class);
		AppTestSupport.waitFor(() -> row(info, R.id.lv_info, "商户状态：") != null);
		assertEquals("试用期", row(info, R.id.lv_info, "商户状态："));
		assertEquals("未变更", row(info, R.id.lv_info, "变更状态："));
		assertTrue(info.findViewById(R.id.btn_submit).isClickable());

		AppTestSupport.click(info.findViewById(R.id.btn_submit));
		Intent toEdit = shadowOf(info).getNextStartedActivity();
		// The edit screen gets the merchant id as the CUST_ID extra.
		assertEquals("M00000001", toEdit.getStringExtra("CUST_ID"));
		StoreInfoEditActivity edit = Robolectric.buildActivity(StoreInfoEditActivity.class, toEdit).setup().get();
		((EditText) edit.findViewById(R.id.edt_edit_name)).setText("王晓明");
		((EditText) edit.findViewById(R.id.edt_edit_idcard)).setText("110105199001011233");
		AppTestSupport.click(edit.findViewById(R.id.btn_edit_submit));
		// This ID number differs from the accepted one only in its last digit and fails validation
		// with a toast. The stored name is unchanged, which shows no request reached the stub.
		assertEquals("身份证无效，不是合法的身份证号码", ShadowToast.getTextOfLatestToast());
		assertEquals("王小明", stub.backend().user("13800000000").name);

		((EditText) edit.findViewById(R.id.edt_edit_idcard)).setText("110105199001011232");
		AppTestSupport.click(edit.findViewById(R.id.btn_edit_submit));
		AppTestSupport.waitFor(edit::isFinishing);
		assertEquals("王晓明", stub.backend().user("13800000000").name);
		// After the accepted change, the stub holds the new name and usrStatus "1".
		assertEquals("1", stub.backend().user("13800000000").usrStatus);
		// Only the result code is passed back, with a null intent. The information screen must
		// still refresh on its own, showing the change under review and the new name masked.
		shadowOf(info).receiveResult(toEdit, shadowOf(edit).getResultCode(), null);
		AppTestSupport.waitFor(() -> "变更审核中".equals(row(info, R.id.lv_info, "变更状态：")));
		assertEquals("*晓明", row(info, R.id.lv_info, "姓名："));
	}
}
