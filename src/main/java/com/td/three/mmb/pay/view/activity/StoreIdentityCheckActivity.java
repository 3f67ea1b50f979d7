/*
 * Collects a merchant's business-licence details and up to three camera photos, then submits them
 * for certification. Text fields are prefilled from shared preferences, or from intent extras when
 * the screen is opened with ACTION_RETRY. Each photo view starts the camera with its own request
 * code, and all three write to one temp file. onActivityResult decodes that file, shows the image
 * and keeps it as a string. The next button validates the input, saves it back to preferences and
 * opens CommonInfoActivity. When that screen returns tag "3", uploadInfo posts everything and, on
 * success, moves on to BusinessActivity.
 */
package com.td.three.mmb.pay.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.app.GlobalData;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.HttpRequests;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.BitmapUtil;
import com.td.three.mmb.pay.utils.Files;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.BusinessActivity;
import com.td.three.mmb.pay.view.CommonInfoActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.T;
import com.xyf.app.ts.pay.R;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class StoreIdentityCheckActivity extends BaseActivity implements
        View.OnClickListener {
    private CommonTitleBar title;
    private Button mBtn_ic_next;
	/**
	 * Image strings produced by getBitmap for request codes 11, 22 and 33; each stays null until
	 * its photo is taken, and uploadInfo sends whatever is present.
	 */
	private String businessPhoto, taxPhoto, realPhoto;
	/**
	 * Trimmed input captured by upload and read again by uploadInfo after the round trip through
	 * CommonInfoActivity, so they must be set before that screen returns.
	 */
	private String mername, blNum, address, taxNum;
	HashMap<String, String> map;

	/**
	 * Compared with the launching intent's action in bindViews; only ACTION_RETRY changes
	 * behaviour there.
	 */
	public static final String ACTION_NORMAL = "1"; // 正常流程进入
	public static final String ACTION_RETRY = "2"; // 失败，手动切换到本页面
	/**
	 * Every capture overwrites this single file, so each photo must be decoded in onActivityResult
	 * before the next capture replaces it.
	 */
	private String localTempImgFileName = "pic.jpg";

    private EditText mIc_blno;
	private EditText mIc_bl_address;
	private EditText mIc_tax_no;
    private ImageView mIv_tax;
    private ImageView mIv_store;
    private ImageView mIv_bl;
	/**
	 * Set in onActivityResult after a successful capture; of the three, only hasBusinessPhoto is
	 * checked before submitting.
	 */
	private boolean hasBusinessPhoto = false;// 营业执照是否已上传
	private boolean hasTaxPhoto = false;// 税务执照是否已上传
	private boolean hasStorePhoto = false;// 实体照片是否已上传
	private EditText e_mername;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.identity_check_layout);
		bindViews();
	}

	private void bindViews() {
		e_mername = (EditText) findViewById(R.id.ic_bussname);
		// The preference key is the field tag plus the stored username, so each user gets their
		// own saved draft; upload writes back under the same keys.
		final String member_name_flag = "e_mername"+AppContext.sharedPref.getSharePrefString("username");
		String midStr = AppContext.sharedPref.getSharePrefString(member_name_flag);
		if (!TextUtils.isEmpty(midStr)) {
			e_mername.setText(midStr);
		}
        title = (CommonTitleBar) findViewById(R.id.titlebar_identity_check);
        title.setCanClickDestory(this, true);

		// 商户认证信息保存
		mIc_blno = (EditText) findViewById(R.id.ic_blno);
		mIc_blno = (EditText) findViewById(R.id.ic_blno);
		final String blNO_str = "mIc_blno"+AppContext.sharedPref.getSharePrefString("username");
		String tmp = AppContext.sharedPref.getSharePrefString(blNO_str);
		if (!TextUtils.isEmpty(tmp)) {
			mIc_blno.setText(tmp);
		}

		mIc_bl_address = (EditText) findViewById(R.id.ic_bl_address);
		final String address_str = "mIc_bl_address"+AppContext.sharedPref.getSharePrefString("username");
		String tmp2 = AppContext.sharedPref.getSharePrefString(address_str);
		if (!TextUtils.isEmpty(tmp2)) {
			mIc_bl_address.setText(tmp2);
		}

		mIc_tax_no = (EditText) findViewById(R.id.ic_tax_no);
		final String tax_no_str = "mIc_tax_no"+AppContext.sharedPref.getSharePrefString("username");
		String tmp3 = AppContext.sharedPref.getSharePrefString(tax_no_str);
		if (!TextUtils.isEmpty(tmp3)) {
			mIc_tax_no.setText(tmp3);
		}

        findViewById(R.id.iv_bl).setOnClickListener(this);
        findViewById(R.id.iv_tax).setOnClickListener(this);
        findViewById(R.id.iv_store).setOnClickListener(this);
        findViewById(R.id.btn_ic_next).setOnClickListener(this);

        mIv_tax = (ImageView) findViewById(R.id.iv_tax);
        mIv_store = (ImageView) findViewById(R.id.iv_store);
        mIv_bl = (ImageView) findViewById(R.id.iv_bl);

		// 如果是手动切换到本页面,从intent中映射值
		if (getIntent().getAction().equals(ACTION_RETRY)) {
			mIc_bl_address.setText(StringUtils.toString(getIntent().getStringExtra("bussinesAdd")));
			mIc_blno.setText(StringUtils.toString(getIntent().getStringExtra("bussinesNo")));
			mIc_tax_no.setText(StringUtils.toString(getIntent().getStringExtra("taxno")));
			e_mername.setText(StringUtils.toString(getIntent().getStringExtra("mername"), ""));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_bl:
			// Request codes 11, 22 and 33 tie each capture to its image view, flag and photo field
			// in onActivityResult and getBitmap.
			takePicture(11);
			break;
		case R.id.iv_tax:
			takePicture(22);
			break;
		case R.id.iv_store:
			takePicture(33);
			break;
		case R.id.btn_ic_next:
			upload();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the name, address, licence number and business photo in that order; the first failure
	 * calls T.ss and returns before anything is saved. The tax number and the tax and store photos
	 * are optional.
	 */
	private void upload() {
		mername = e_mername.getText().toString().trim();
		address = mIc_bl_address.getText().toString().trim();
		blNum = mIc_blno.getText().toString().trim();
		taxNum = mIc_tax_no.getText().toString().trim();

		if (TextUtils.isEmpty(mername)) {
			T.ss("请输入商户名称");
			return;
		}
		if (address.length() == 0) {
			T.ss("请输入营业执照注册地址");
			return;
		}

		if (blNum.length() == 0) {
			T.ss("请输入营业执照注册号");
			return;
		}

		if (address.length() < 6) {

		}

		if (!hasBusinessPhoto) {
			T.ss("请选择营业执照照片");
			return;
		}
		// Preferences are written only once validation passes, so the next bindViews restores
		// these values for the same username.
		AppContext.sharedPref.putSharePrefString("e_mername"+AppContext.sharedPref.getSharePrefString("username"), mername);
		// 保存商户信息
		AppContext.sharedPref.putSharePrefString("mIc_bl_address" + AppContext.sharedPref.getSharePrefString("username"), address);
		AppContext.sharedPref.putSharePrefString("mIc_blno" + AppContext.sharedPref.getSharePrefString("username"), blNum);
		AppContext.sharedPref.putSharePrefString("mIc_tax_no" + AppContext.sharedPref.getSharePrefString("username"), taxNum);

        // CommonInfoActivity gets tag "3" and request code 2; its result is what triggers
        // uploadInfo in onActivityResult.
        Intent intent = new Intent(this, CommonInfoActivity.class);
        intent.putExtra("tag", "3");
        Bundle bundle = new Bundle();
        bundle.putString("MER_NAME", mername);
        bundle.putString("BUSINESS_ADDR", address);
        bundle.putString("BUSINESS_NO", blNum);
        intent.putExtra("info", bundle);
        startActivityForResult(intent, 2);
	}

    /**
     * 提交信息
     */
    private void uploadInfo(){
        // Sends the values captured by upload plus the three photo strings; a missing photo goes
        // as null.
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("USRMP", AppContext.sharedPref.getSharePrefString("username"));
        params.put("BUSINESS_ADDR", address);
        params.put("BUSINESS_NO", blNum);
        params.put("TAX_NO", taxNum);
        params.put("BUSINESS_PHOTO", businessPhoto);
        params.put("TAX_PHOTO", taxPhoto);
        params.put("REAL_PHOTO", realPhoto);
        params.put("MER_NAME", mername);
        HttpRequests.post(StoreIdentityCheckActivity.this,"https://pay.example/RMobPay/seniorCertification.xml",params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

                String responseString = new String(arg2);
                Document document;
                try {
                    document = DocumentHelper.parseText(responseString);
                    Map<String, Object> map = XmlResponseParser.parse(document);
                    // Only response code "000000" counts as success: it sets
                    // GlobalData.merchantCertState to 1, opens BusinessActivity and closes this
                    // screen. Any other code shows RSPMSG.
                    if ("000000".equals(map.get("RSPCOD"))) {
                        T.showCustomeOk(StoreIdentityCheckActivity.this,"您的证件已提交成功，\n工作人员会尽快审核", 5000);
                        GlobalData.merchantCertState = 1;
                        Intent intent = new Intent(StoreIdentityCheckActivity.this, BusinessActivity.class);
                        startActivity(intent);
                        finish();

                    } else {
                        showMessage(map.get("RSPMSG"), false);
                    }
                } catch (DocumentException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                  Throwable arg3) {
                netWorkError(arg0, arg3);
            }

            @Override
            public void onStart() {
                // onStart and onFinish bracket the request, so the loading dialog covers the whole
                // upload.
                super.onStart();
                showLoadingDialog("正在上传，请稍候...");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissLoadingDialog();
            }

        });
    }


	private void gernateParams() {
    }

    /**
     * EXTRA_OUTPUT tells the camera app to write the full image to the shared temp file, which
     * getBitmap reads back afterwards.
     */
    private void takePicture(int mRequestCode) {
        File mTempDir = Files.mkdir(this);

        Intent intent1 = new Intent("android.media.action.IMAGE_CAPTURE");

        File file = new File(mTempDir, localTempImgFileName);

        // write the
        // produced
        // image
        // to the
        // temporary file

        Uri imageUri = Uri.fromFile(file);

        intent1.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent1.putExtra("orientation", 0);
        startActivityForResult(intent1, mRequestCode);
    }

    /**
     * 展示图片
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so a photo flag stays false until a capture succeeds.
        if (resultCode == RESULT_OK) {
            if (requestCode == 11 && resultCode == RESULT_OK) {
                mIv_bl.setBackgroundDrawable(getBitmap(11));
                hasBusinessPhoto = true;
            } else if (requestCode == 22 && resultCode == RESULT_OK) {
                mIv_tax.setBackgroundDrawable(getBitmap(22));
                hasTaxPhoto = true;
            } else if (requestCode == 33 && resultCode == RESULT_OK) {
                mIv_store.setBackgroundDrawable(getBitmap(33));
                hasStorePhoto = true;
            } else {
                // Any other successful result, here request code 2 from CommonInfoActivity, is
                // checked for tag "3" before anything is uploaded.
                String tag = data.getStringExtra("tag");
                if(tag.equals("3")){
                    uploadInfo();
                }
            }
        }

    }

    /**
     * 展示图片
     *
     */
    private Drawable getBitmap(int mRequestCode) {
        File mTempDir;
        mTempDir = Files.mkdir(this);
        File file = new File(mTempDir.getAbsoluteFile(),
                localTempImgFileName);
        Bitmap bitmap = null;

        Options options = new Options();

        int times = 7;

        // A sample size of 7 shrinks each dimension, and the decoder may round it down to a power
        // of two. A photo 3264 pixels wide therefore decodes to between about 466 and 816 pixels.
        options.inSampleSize = times;

        options.outHeight = 500;
        options.outHeight = 500;

        // False so the decoder returns real pixels rather than bounds only.
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        Drawable dImage = new BitmapDrawable(bitmap);

        // The same decoded bitmap is both shown and converted by BitmapUtil.Bitmap2String, so the
        // uploaded image matches the preview.
        if (mRequestCode == 11) {
            businessPhoto = BitmapUtil.Bitmap2String(bitmap, 35);
        } else if (mRequestCode == 22) {
            taxPhoto = BitmapUtil.Bitmap2String(bitmap, 35);
        } else if (mRequestCode == 33) {
            realPhoto = BitmapUtil.Bitmap2String(bitmap, 35);
        }
        return dImage;
    }
}
