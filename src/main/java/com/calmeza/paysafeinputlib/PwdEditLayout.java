/*
 * A compound view that collects a six-digit password through a hidden EditText. Typed characters
 * reach PwdTextWatcher, which appends them to passwordBuilder, shows one dot image per digit and
 * empties the EditText again. deleteLast removes one digit and hides its dot. The password field
 * is a copy of passwordBuilder taken after each change, and completeListener is called once the
 * length reaches six.
 */
package com.calmeza.paysafeinputlib;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PwdEditLayout extends LinearLayout {

    String password;// 密码
    private LayoutInflater inflater;
    private View rootView;// 密码输入视图

    private EditText editText;
    private Context context;
    /**
     * The digits entered so far. The watcher appends to it only while it is shorter than six, and
     * its length indexes dotImages.
     */
    StringBuilder passwordBuilder;
    private ImageView dotOneImg;
    private ImageView dotTwoImg;
    private ImageView dotThreeImg;
    private ImageView dotFourImg;
    private ImageView dotFiveImg;
    private ImageView dotSixImg;


    public PwdCompleteListener completeListener;
    TextWatcher textWatcher = new PwdTextWatcher(this);

    ImageView[] dotImages;


    public PwdEditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = LayoutInflater.from(context);
        passwordBuilder = new StringBuilder();
        // The inner layout and its views are found by resource name, so the host app must provide
        // these layout and id names.
        rootView = inflater.inflate(ResourceIds.getLayoutId(this.context, "sdk_simple_pwd_widget"), null);
        editText = (EditText) rootView.findViewById(ResourceIds.getIdId(this.context, "sdk_pwd_edit_simple"));
        dotOneImg = (ImageView) rootView.findViewById(ResourceIds.getIdId(this.context, "sdk_pwd_one_img"));
        dotTwoImg = (ImageView)rootView.findViewById(ResourceIds.getIdId(this.context, "sdk_pwd_two_img"));
        dotThreeImg = (ImageView)rootView.findViewById(ResourceIds.getIdId(this.context, "sdk_pwd_three_img"));
        dotFourImg = (ImageView)rootView.findViewById(ResourceIds.getIdId(this.context, "sdk_pwd_four_img"));
        dotFiveImg = (ImageView)rootView.findViewById(ResourceIds.getIdId(this.context, "sdk_pwd_five_img"));
        dotSixImg = (ImageView)rootView.findViewById(ResourceIds.getIdId(this.context, "sdk_pwd_six_img"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //添加输入监听
        editText.addTextChangedListener(textWatcher);

        // Dot images in display order, so index i stands for the digit at position i + 1.
        dotImages = new ImageView[]{dotOneImg,dotTwoImg,dotThreeImg,dotFourImg,dotFiveImg,dotSixImg};
        addView(rootView,params);

    }

    public final int getPasswordLength(){
        return passwordBuilder.length();
    }


    public final EditText getEditText(){
        return editText;
    }

    public final void setCompleteListener(PwdCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    /**
     * 移除最后一个字符
     */
    final public void deleteLast() {
        String realString = this.passwordBuilder.toString();
        int realLength = realString.length();
        // 字符串为空
        if (realLength == 0) {
            return;
        }

        // The condition guards only the delete. The dot hiding and password update below run for
        // any non-empty builder.
        if (realLength >0 && realLength <= 6)
        this.passwordBuilder.delete(realLength - 1, realLength);
        // For example, with "123" the builder becomes "12" and dotImages[2], the third dot, is
        // hidden.
        dotImages[realLength - 1].setVisibility(View.INVISIBLE);

        this.password = this.passwordBuilder.toString();
    }



    public final String getPassword(){
        return password;
    }


}
