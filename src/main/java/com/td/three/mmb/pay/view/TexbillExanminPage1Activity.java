/*
 * First step of submitting the requested materials: it collects the cardholder's name, ID number
 * and photos of both sides of the ID card, then forwards them to TexbillExanminPage2Activity.
 * initView takes the card number from the "cardno" extra and writes it into the explanation text.
 * Tapping either photo view starts CameraActivity for a result with request code 101 or 102.
 * onActivityResult decodes the returned image file, shows it as that view's background and stores
 * an encoded string in idFront or idSide. The next button checks the inputs in order and stops at
 * the first failure, so page 2 opens only when every check has passed.
 */
package com.td.three.mmb.pay.view;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.td.three.mmb.pay.utils.BitmapUtil;
import com.td.three.mmb.pay.utils.Checkingroutine;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.td.three.mmb.pay.view.common.EditTextWithClear;
import com.td.three.mmb.pay.view.common.T;
import com.dalbelia.idcard.camera.CameraActivity;
import com.xyf.app.ts.pay.R;

/**
 * 调单材料 第1步
 */
public class TexbillExanminPage1Activity extends BaseActivity implements View.OnClickListener{
    private Button btn_texbill_exm_page1;//下一步
    private EditTextWithClear et_texbill_user_name, et_texbill_idno;//持卡人姓名  持卡人身份证号码
    private TextView tv_texbill_exanmin_wt;//调单原因
    private ImageView btnIdFront, btnIdSide;//身份证正面照片 反面照片
    
    /**
     * Used both as the takePicture action and as the request code matched in onActivityResult, so
     * the two codes must stay distinct for each photo to land in the right field.
     */
    private final int ADD_ID_CARD_FRONT = 101;//拍摄身份证正面
    private final int ADD_ID_CARD_SIDE = 102;//拍摄身份证反面
    private String userName;//持卡人姓名
    private String idCardNo;//持卡人身份证号码
    /**
     * Null until a usable front photo comes back; a null value blocks the next step.
     */
    private String idFront = null;//身份证正面照片
    private String idSide = null;//身份证反面照片
    /**
     * Forwarded unchanged to page 2 under the key "cardNo".
     */
    private String cardNo;//卡号
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_texbill_exanmin_page1);
        initView();
    }

 // 初始化view
    private void initView() {
        CommonTitleBar titleBar = (CommonTitleBar) this.findViewById(R.id.titlebar_texbill_exanmin_page1);
        titleBar.setActName("调单审核提交").setCanClickDestory(this, true);
        tv_texbill_exanmin_wt = (TextView) findViewById(R.id.tv_texbill_exanmin_wt);
        et_texbill_user_name = (EditTextWithClear) this.findViewById(R.id.et_texbill_user_name);
        et_texbill_idno = (EditTextWithClear) this.findViewById(R.id.et_texbill_idno);

        btnIdFront = (ImageView) findViewById(R.id.btn_real_name_auth_id_card_front);
        btnIdFront.setOnClickListener(this);
        btnIdSide = (ImageView) findViewById(R.id.btn_real_name_auth_id_card_side);
        btnIdSide.setOnClickListener(this);
        btn_texbill_exm_page1 = (Button) this.findViewById(R.id.btn_texbill_exm_page1);
        btn_texbill_exm_page1.setOnClickListener(this);
        // 从上个列表页面传过来卡号  传到下面的页面中
        cardNo = getIntent().getStringExtra("cardno");
        tv_texbill_exanmin_wt.setText("因我司风控人员对"+cardNo+"卡的交易存在疑问，请提交持卡人以下材料。");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_real_name_auth_id_card_front:
            takePicture(ADD_ID_CARD_FRONT);
            break;
        case R.id.btn_real_name_auth_id_card_side:
            takePicture(ADD_ID_CARD_SIDE);
            break;
        case R.id.btn_texbill_exm_page1:// 下一步
            // The checks run in a fixed order: name, ID number present, ID number format, front
            // photo, back photo. Each failure shows a centered toast and returns.
            userName = et_texbill_user_name.getText().toString();
            if (StringUtils.isEmpty(userName)) {
                T.showInCenterShort(this, "持卡人姓名不能为空");
                return;
            } 
            
            idCardNo = et_texbill_idno.getText().toString();
            if (StringUtils.isEmpty(idCardNo)) {
                T.showInCenterShort(this, "持卡人身份证号码不能为空");
                return;
            } else {
                try {
                    // A non-empty message from IDCardValidate is shown and blocks the step. An
                    // exception is only logged, and the flow continues to the photo checks.
                    String result = Checkingroutine.IDCard.IDCardValidate(idCardNo);
                    if(!StringUtils.isEmpty(result)){
                        T.showInCenterShort(this, result);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (StringUtils.isEmpty(idFront)) {
                T.showInCenterShort(this, "身份证正面照片不能为空");
                return;
            }
            if (StringUtils.isEmpty(idSide)) {
                T.showInCenterShort(this, "身份证背面照片不能为空");
                return;
            }
            // The five extras carry everything page 2 receives; the photos travel as the strings
            // built in onActivityResult.
            Intent intentP2 = new Intent(this,TexbillExanminPage2Activity.class);
            intentP2.putExtra("cardNo", cardNo);
            intentP2.putExtra("userName", userName);
            intentP2.putExtra("idCardNo", idCardNo);
            intentP2.putExtra("idFront", idFront);
            intentP2.putExtra("idSide", idSide);
            startActivity(intentP2);
            break;
        
        default:
            break;
        }    
    }

  //开始照相 对返回的结果进行处理
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so a cancelled capture keeps the previous
        // photo.
        if (requestCode == ADD_ID_CARD_FRONT && resultCode == RESULT_OK) {

            String result = data.getStringExtra("recogResult");
            String filename = data.getStringExtra("fullPagePath");
            String filename1 = data.getStringExtra("fullPagePath1");
            // fullPagePath is used only when recogResult is also non-empty, and a path with an
            // empty recogResult changes nothing. The fallback to fullPagePath1 applies only when
            // fullPagePath is empty, and it skips the recogResult check.
            if (!StringUtils.isEmpty(filename)) {
                if (!StringUtils.isEmpty(result)) {
                    btnIdFront.setBackground(new BitmapDrawable(
                            this.getApplicationContext().getResources(),
                            BitmapFactory.decodeFile(filename)));
                    // The file is decoded a second time to build the string; the preview bitmap
                    // and the stored string come from separate decodes.
                    idFront = BitmapUtil.Bitmap2String(BitmapFactory.decodeFile(filename), 80);
                }
            } else if (!StringUtils.isEmpty(filename1)) {
                btnIdFront.setBackground(new BitmapDrawable(
                        this.getApplicationContext().getResources(),
                        BitmapFactory.decodeFile(filename1)));
                idFront = BitmapUtil.Bitmap2String(BitmapFactory.decodeFile(filename1), 80);
            }
        } else if (requestCode == ADD_ID_CARD_SIDE && resultCode == RESULT_OK) {

            String result = data.getStringExtra("recogResult");
            String filename = data.getStringExtra("fullPagePath");
            String filename1 = data.getStringExtra("fullPagePath1");
            if (!StringUtils.isEmpty(filename)) {               
                if (!StringUtils.isEmpty(result)) {                 
                    btnIdSide.setBackground(new BitmapDrawable(
                            this.getApplicationContext().getResources(),
                            BitmapFactory.decodeFile(filename)));
                    idSide = BitmapUtil.Bitmap2String(BitmapFactory.decodeFile(filename), 80);
                }
            } else if (!StringUtils.isEmpty(filename1)) {
                btnIdSide.setBackground(new BitmapDrawable(
                        this.getApplicationContext().getResources(),
                        BitmapFactory.decodeFile(filename1)));
                idSide = BitmapUtil.Bitmap2String(BitmapFactory.decodeFile(filename1), 80);
            }         
        }

    }

    /** 
     * 说明         :调用证件识别相机进行拍照
     */
    private void takePicture(int action) {
        // The two branches differ only in ocrType, 1 for the front request and 2 for the back. The
        // action doubles as the request code, and any other action starts nothing.
        if (ADD_ID_CARD_FRONT == action) {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("ocrType", 1);
            intent.putExtra("ReturnAciton", "");
            intent.putExtra("ResultAciton", "");
            intent.putExtra("UnRealNameAth", "1");
            startActivityForResult(intent, action);

        } else if (ADD_ID_CARD_SIDE == action) {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("ocrType", 2);
            intent.putExtra("ReturnAciton", "");
            intent.putExtra("ResultAciton", "");
            intent.putExtra("UnRealNameAth", "1");
            startActivityForResult(intent, action);
        }
    }
    
}
