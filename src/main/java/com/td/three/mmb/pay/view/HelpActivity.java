/*
 * Shows a help page whose title is always user_leaflets and whose body is picked by the int
 * "content" extra. init maps type 2 to the mobile_recharge_notice string. Any other value,
 * including the default 0 used when the extra is missing, leaves content null, and that null is
 * what the text view receives.
 */
package com.td.three.mmb.pay.view;

import android.os.Bundle;
import android.widget.TextView;

import com.xyf.app.ts.pay.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class HelpActivity extends BaseActivity{
	private TextView tvTitle;
	private TextView tvContent;
	private String content = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		// A missing "content" extra yields 0, which goes to the default branch.
		int contentType = this.getIntent().getIntExtra("content", 0);
		tvTitle = (TextView)findViewById(R.id.tv_help_title);
		tvTitle.setText(R.string.user_leaflets);
		tvContent = (TextView)findViewById(R.id.tv_help_content);
		init(contentType);
	}
	
	private void init(int contentType){
		switch (contentType) {
		case 2:
			content = getResources().getString(R.string.mobile_recharge_notice);
			break;

		default:
			break;
		}
		tvContent.setText(content);
	}
	/**
	 * Reads the stream as UTF-8 line by line and joins the lines with "\n", adding one after the
	 * last line as well; for example, input "a\nb" returns "a\nb\n". On an IOException the trace
	 * is printed and the text read so far is returned. Because the parameter type differs, this
	 * overloads Activity.getString(int) rather than replacing it.
	 */
	private String getString(InputStream inputStream) {
		InputStreamReader inputStreamReader = null;
		try {
			inputStreamReader = new InputStreamReader(inputStream, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		BufferedReader reader = new BufferedReader(inputStreamReader);
		StringBuffer sb = new StringBuffer("");
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return sb.toString();
	}
}
