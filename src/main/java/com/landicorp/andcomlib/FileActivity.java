/*
 * Repeats a file read/write test a user-chosen number of times on a background thread and logs
 * each round's result. A click parses the count into repeatCount and starts a RepeatThread, which
 * calls dataHelper.runTest once per round. It passes each result to appendLog, which posts to a
 * handler that appends it to logView on the main thread.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.landicorp.log.Logger2;
import com.landicorp.util.ByteUtil;
import com.xyf.app.ts.pay.R;

public class FileActivity extends Activity {
	private static final String logTag = "landi_tag_andcomlib_FileActivity";

	EditText logView;
	Button startButton;
	EditText countInput;

	/**
	 * Written on the UI thread just before a RepeatThread starts, and read by that thread as its
	 * loop bound.
	 */
	int repeatCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_device_other_file);
		// Created before listeners are bound, so every click finds it ready.
		dataHelper = new ByteUtil();
		bindViews();
		bindListeners();
	}

	private void bindViews() {
		startButton = (Button) findViewById(R.id.start);
		logView = (EditText) findViewById(R.id.logView);
		countInput = (EditText) findViewById(R.id.count_input);
	}

	private void bindListeners() {
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty or non-numeric input only shows a toast.
				if (!countInput.getText().toString().equals("")) {
					try {
						// A count of zero or less parses fine, but the loop then runs no rounds
						// and logs nothing; "3" gives three lines numbered 1 to 3.
						repeatCount = Integer.parseInt(countInput.getText()
								.toString());
					} catch (NumberFormatException e) {
						Toast.makeText(getApplicationContext(), "请输入正确的执行次数",
								Toast.LENGTH_LONG).show();
						return;
					}
					new RepeatThread().start();
				} else {
					Toast.makeText(getApplicationContext(), "请输入正确的执行次数",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Each click starts a new thread; threads started close together share the same repeatCount
	 * field.
	 */
	class RepeatThread extends Thread {
		@Override
		public void run() {
			super.run();
			for (int i = 1; i <= repeatCount; i++) {
				appendLog("第" + i + "次文件读写:" + dataHelper.runTest());
			}
		}

	}

	/**
	 * Callable from the worker thread; the text travels in a Bundle under logTag.
	 */
	public void appendLog(String error) {
		Message msg = new Message();
		Bundle extra = new Bundle();
		extra.putString(logTag, error);
		msg.setData(extra);
		handler.sendMessage(msg);
	}

	/**
	 * Built on the main thread during field initialisation, so appends to logView happen on the UI
	 * thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String data = msg.getData().getString(logTag);
			data += "\r\n";

			logView.setSelection(logView.length());

			Logger2.log(logTag, data);
			logView.append(data);
			logView.invalidate();
		}
	};

	ByteUtil dataHelper;

}
