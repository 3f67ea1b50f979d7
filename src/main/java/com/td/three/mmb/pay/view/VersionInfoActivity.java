/*
 * Shows the installed version name and asks the server whether a newer one exists. versionCheck
 * posts a request through the shared HttpChannel. On a newer version it sets the static
 * PayConstants.hasNewVersion flag and opens the AppUpdateUtil update dialog. Every successful
 * reply then sends message 1 to the handler, which rewrites the status text from that flag. The
 * channel is created in onCreate before the first check and released in onDestroy.
 */
package com.td.three.mmb.pay.view;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.tool.HttpChannel;
import com.td.three.mmb.pay.tool.HttpRequest;
import com.td.three.mmb.pay.tool.ResponseCallback;
import com.td.three.mmb.pay.utils.AppUpdateUtil;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.widget.swipeback.SwipeBackActivity;
import com.xyf.app.ts.pay.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 版本
 * 
 * 
 */
public class VersionInfoActivity extends SwipeBackActivity {

	private TextView tvVersionNo;
	
	private HttpChannel channel;
	TextView tv_info; 
	
	CommonTitleBar title;
	/**
	 * Runs on the thread that created it; it only reads the static flag, so its text reflects the
	 * latest flag value and can overwrite the text the callback just set.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:				
				if (!PayConstants.hasNewVersion) {
					tv_info.setText("已经是最新版本!");
				}else {
					tv_info.setText("发现新版本");					
				}
				break;
			default:
				break;
			}
		};
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_info);
		// The channel must exist before versionCheck, which calls channel.request.
		channel = new HttpChannel(1);
		versionCheck();
		tvVersionNo = (TextView) findViewById(R.id.tv_version_info_no);
		tvVersionNo.setText("V" + getVersion());
		tv_info = (TextView)findViewById(R.id.tv_version_info);
	// The flag is static, so a result from an earlier check in the same process shows here before
	// the new reply arrives.
	if (!PayConstants.hasNewVersion ) {
		tv_info.setText("已经是最新版本!");
		}else {
				
		tv_info.setText("发现新版本");
		 
    }
		tv_info.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try {
					versionCheck();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		findViewById(R.id.btn_version_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
	}
	/**
	 * Returns the versionName from the package manager, or "" if the lookup throws.
	 */
	final String getVersion() {
		String v = "";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			v = pinfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}
	
	/**
	 * 检查新版本信息
	 */
	final void versionCheck() {
		// APPTYPE is the only request parameter.
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("APPTYPE", "ARDAPP");
		showLoadingDialog();
		HttpRequest requestTVersion = new HttpRequest("https://mobilepay.example/RMobPay/800190.xml",mapParams, new ResponseCallback() {
			@Override
			public void onSuccess(Map<String, Object> map, int bizCode) {
				dismissLoadingDialog();
				// Nothing in this branch runs unless RSPCOD is exactly "000000"; message 1 is
				// still sent afterwards.
				if ("000000".equals(map.get("RSPCOD"))) {
					// Versions are compared as integers with the dots removed, e.g. server "2.1.0"
					// gives 210 and installed "2.0.9" gives 209, so 209 < 210 counts as newer.
					int versionCode = Integer.parseInt(StringUtils.toString(map.get("VERNAME")).replace(".", ""));
					if (Integer.parseInt(getVersion().replace(".", ""))	< versionCode) {
						// 发现新版本
						if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
							// The flag is only set when external storage is mounted; otherwise a
							// newer version leaves the flag and text unchanged.
							PayConstants.hasNewVersion = true;
							String url = map.get("APKURL").toString();
							String desc = map.get("APPEXPLAIN").toString();
							AppUpdateUtil appUpdateUtil = new AppUpdateUtil(VersionInfoActivity.this, url);
							appUpdateUtil.showUpdateNoticeDialog(desc);
							
							tv_info.setText("发现新版本!");							
							tv_info.setOnClickListener(new OnClickListener() {								
								@Override
								public void onClick(View view) {
									versionCheck();								
								}
							});
						}
					} else {
						
						//image
						Drawable drawable= getResources().getDrawable(R.drawable.ok48);
						// setCompoundDrawables draws nothing unless bounds are set, so they are
						// taken from the drawable's minimum size.
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); //设置边界

						tv_info.setText("已经是最新版本!");
						tv_info.setCompoundDrawables(drawable, null, null, null);
					}
				}
				handler.sendEmptyMessage(1);
			}
			@Override
			public void onFailure(int bizCode) {
			}
		});
		channel.request(requestTVersion);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the channel created in onCreate.
		channel.release();
	}
	
	
}
