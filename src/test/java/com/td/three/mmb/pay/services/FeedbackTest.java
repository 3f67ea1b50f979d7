/*
 * Follows one problem-feedback question through its screens: the type list, the form for a type,
 * the user's own question list and the question's detail screen, each built from the intent the
 * previous screen started. The backend stub stores submitted questions, lets a test answer one
 * with answerQuestion, and keeps the status that the detail screen's button changes. openForm is
 * the shared route to a ready form: pick a type, wait for its heads, check the first head and
 * accept the time picker's default.
 */
package com.td.three.mmb.pay.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.td.three.mmb.pay.AppTestSupport;
import com.td.three.mmb.pay.view.ProblemFeedbackActivity;
import com.td.three.mmb.pay.view.ProblemFeedbackOfMyActivity;
import com.td.three.mmb.pay.view.ProblemFeedbackOfMyDetailActivity;
import com.td.three.mmb.pay.view.ProblemFeedbackSpecActivity;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;
import com.xyf.app.ts.pay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;
import backend.PayBackend;

/** Problem feedback: choose a type, submit a question, read the answer, re-open it. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	private BackendStub stub;

	@Before
	public void setUp() throws Exception {
		stub = ServiceTestSupport.login();
	}

	/**
	 * Only a showing SweetAlertDialog counts, so a dismissed earlier dialog is not read; the text
	 * comes from its content_text view.
	 */
	private static String waitForSweetText() throws Exception {
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_text)).getText().toString();
	}

	/** From the feedback entry: the types, the first type's form, filled in with the time picker. */
	private ProblemFeedbackSpecActivity openForm() throws Exception {
		ProblemFeedbackActivity types = Robolectric.buildActivity(ProblemFeedbackActivity.class).setup().get();
		ListView list = (ListView) types.findViewById(R.id.listview_problem_type_records);
		// The adapter appears once the types arrive asynchronously, so the wait checks that it
		// exists and that all 6 rows are present.
		AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
		// The row is built through the adapter rather than taken from the laid-out list;
		// performItemClick is then given position 1 and id 1 for it.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("交易问题", ((TextView) row.findViewById(R.id.tv_problem_type)).getText().toString());
		list.performItemClick(row, 1, 1);
		ProblemFeedbackSpecActivity form = ServiceTestSupport.next(types, ProblemFeedbackSpecActivity.class);
		RadioGroup heads = (RadioGroup) form.findViewById(R.id.rg_pblm_fdbk_spec);
		// The form loads the heads for the chosen type, so it waits for the three radio buttons
		// before checking the first, whose head is later stored on the question.
		AppTestSupport.waitFor(() -> heads.getChildCount() == 3);
		((RadioButton) heads.getChildAt(0)).setChecked(true);
		AppTestSupport.click(form.findViewById(R.id.tv_qstime));
		Dialog picker = ShadowDialog.getLatestDialog();
		ViewGroup box = (ViewGroup) picker.findViewById(android.R.id.content);
		// OK is reached by position, as the third child of the first child of the dialog's content
		// view, so a change to the picker's layout moves it.
		Button ok = (Button) ((ViewGroup) box.getChildAt(0)).getChildAt(2);
		AppTestSupport.click(ok);
		// The accepted time is written back as a four-digit year and two-digit month, day, hour
		// and minute.
		assertTrue(((TextView) form.findViewById(R.id.tv_qstime)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		return form;
	}

	@Test
	public void questionIsSubmittedAnsweredAndReopened() throws Exception {
		ProblemFeedbackSpecActivity form = openForm();
		((EditText) form.findViewById(R.id.et_problem_content)).setText("刷卡后提示交易失败，但卡被扣款");
		AppTestSupport.click(form.findViewById(R.id.btn_confirm_problem));
		assertEquals("问题提交成功", waitForSweetText());
		// Reading questions() from the backend checks what was stored, not what the screen shows;
		// the head is the one from the first radio button.
		PayBackend.Question q = stub.backend().questions().get(0);
		assertEquals("交易问题", q.type);
		assertEquals("刷卡失败", q.head);
		// Answering in the backend before the list opens is what gives the row its solved status
		// and fills the answer on the detail screen.
		stub.backend().answerQuestion(q.id, "款项已退回原卡");

		ProblemFeedbackOfMyActivity mine = Robolectric.buildActivity(ProblemFeedbackOfMyActivity.class).setup().get();
		ListView list = (ListView) mine.findViewById(R.id.listview_problem_ofmy_records);
		// The wait expects three adapter rows for the one stored question, which sits at position
		// 1.
		AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		View row = list.getAdapter().getView(1, null, list);
		// The row shows the question's type and head joined by a slash.
		assertEquals("交易问题/刷卡失败", ((TextView) row.findViewById(R.id.tv_texbill_card_no)).getText().toString());
		assertEquals("已解决", ((TextView) row.findViewById(R.id.tv_texbill_status)).getText().toString());
		list.performItemClick(row, 1, 1);

		ProblemFeedbackOfMyDetailActivity detail = ServiceTestSupport.next(mine, ProblemFeedbackOfMyDetailActivity.class);
		EditText answer = (EditText) detail.findViewById(R.id.et_problem_answer);
		AppTestSupport.waitFor(() -> "款项已退回原卡".equals(answer.getText().toString()));
		assertEquals("刷卡后提示交易失败，但卡被扣款", ((EditText) detail.findViewById(R.id.et_problem_content)).getText().toString());
		// For a solved question the detail button offers re-activation; clicking it sets the
		// stored status to "1".
		assertEquals("激活", ((Button) detail.findViewById(R.id.btn_confirm_problem)).getText().toString());
		AppTestSupport.click(detail.findViewById(R.id.btn_confirm_problem));
		assertEquals("激活成功", waitForSweetText());
		assertEquals("1", stub.backend().questions().get(0).status);
	}

	@Test
	public void questionWithoutDescriptionIsNotSent() throws Exception {
		ProblemFeedbackSpecActivity form = openForm();
		AppTestSupport.click(form.findViewById(R.id.btn_confirm_problem));
		// An empty description is stopped by a toast on the form, and the empty question store
		// shows nothing reached the backend.
		ServiceTestSupport.waitForToast("请填写，问题描述的具体内容");
		assertTrue(stub.backend().questions().isEmpty());
	}

	@Test
	public void noQuestionsYetIsShown() throws Exception {
		Robolectric.buildActivity(ProblemFeedbackOfMyActivity.class).setup().get();
		// With no stored questions, the list screen only shows a toast.
		ServiceTestSupport.waitForToast("暂无问题记录");
	}

	@Test
	public void editingASolvedQuestionIsRefused() throws Exception {
		ProblemFeedbackSpecActivity form = openForm();
		((EditText) form.findViewById(R.id.et_problem_content)).setText("无法刷卡");
		AppTestSupport.click(form.findViewById(R.id.btn_confirm_problem));
		assertEquals("问题提交成功", waitForSweetText());
		PayBackend.Question q = stub.backend().questions().get(0);
		stub.backend().answerQuestion(q.id, "请更换电池");
		// The detail screen is built directly from these extras, skipping the list; with status
		// "1" its button only toasts that the question is handled and cannot be changed.
		android.content.Intent intent = new android.content.Intent().putExtra("ques_id", q.id).putExtra("ques_type", q.type)
				.putExtra("ques_head", q.head).putExtra("status", "1");
		ProblemFeedbackOfMyDetailActivity detail = Robolectric.buildActivity(ProblemFeedbackOfMyDetailActivity.class, intent).setup().get();
		EditText answer = (EditText) detail.findViewById(R.id.et_problem_answer);
		AppTestSupport.waitFor(() -> "请更换电池".equals(answer.getText().toString()));
		AppTestSupport.click(detail.findViewById(R.id.btn_confirm_problem));
		ServiceTestSupport.waitForToast("问题已处理，不能修改");
	}
}
