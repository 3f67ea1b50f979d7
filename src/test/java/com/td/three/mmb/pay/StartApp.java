/*
 * Runs the app the way a user would, to look at its screens, and asserts nothing. It starts the
 * backend and transfer stubs, opens GuideActivity and follows whichever screen it starts, then
 * logs in when start.user is set. show() lets the main looper run for about a second so a screen's
 * own requests are answered, prints the visible texts that texts() collects, and draws the screen
 * into a PNG under target/. NATIVE graphics mode makes that drawing produce real pixels. Each next
 * screen is built from the intent the previous one started, using the class name in that intent.
 */
package com.td.three.mmb.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calmeza.safeinputlib.IJMInputEditText;
import com.td.three.mmb.pay.view.GuideActivity;
import com.xyf.app.ts.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import transfer.TransferStub;

/**
 * The program's start (README): the backend and transfer-server stand-ins on loopback, then the app from its launcher
 * with its Application, through the guide to the login screen, as a user goes. With
 * -Dstart.user=... -Dstart.password=... it logs in and shows the next screen. Each screen's texts
 * are printed and a PNG of it is saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppTestSupport.backend();
		TransferStub.start();
		Activity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// No started screen means the guide is showing, as on a first start; on a later start the
		// guide has already moved on.
		if (next == null) {
			show(activity, "guide");
			ViewPager pager = (ViewPager) activity.findViewById(R.id.guide_pager);
			pager.setCurrentItem(2);
			shadowOf(Looper.getMainLooper()).idle();
			AppTestSupport.click(pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.btn_guide_enter));
			// Entering from the guide shows a dialog, and confirming it starts the next screen.
			AppTestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
			next = shadowOf(activity).getNextStartedActivity();
		}
		// The class is loaded by the name in the intent, so whatever screen the guide chose is
		// built with the same intent.
		activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		show(activity, "login");
		String user = System.getProperty("start.user");
		if (user != null) {
			((EditText) activity.findViewById(R.id.et_login_user_name)).setText(user);
			// Without start.password, an empty password is typed.
			AppTestSupport.typeSecure((IJMInputEditText) activity.findViewById(R.id.et_login_user_pwd),
					System.getProperty("start.password", ""));
			AppTestSupport.click(activity.findViewById(R.id.btn_login_login));
			final Activity login = activity;
			// Login either starts a screen or shows the app's dialog, so the wait ends on either
			// one.
			AppTestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
					|| ShadowDialog.getLatestDialog() instanceof com.td.three.mmb.pay.widget.dialog.SweetAlertDialog);
			next = shadowOf(login).getNextStartedActivity();
			if (next != null) {
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				show(activity, "after-login");
			} else {
				// No screen was started, so the texts of the dialog are printed instead.
				System.out.println("== dialog: " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder()));
			}
		}
	}

	private static void show(Activity activity, String name) throws Exception {
		// the screen's own requests are answered first
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("== screen " + activity.getClass().getSimpleName() + ": " + texts(root, new StringBuilder()));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and a second run with the same name
		// overwrites the file.
		File file = new File("target/screen-" + name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   saved " + file.getPath());
	}

	private static StringBuilder texts(View view, StringBuilder out) {
		// Views that are invisible or gone are skipped along with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// An empty text falls back to the hint, so empty input fields still show what they ask
			// for.
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0) {
				out.append(" | ").append(text);
			}
		} else if (view instanceof ViewGroup) {
			// Children are visited in order, so the texts appear in layout order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}
}
