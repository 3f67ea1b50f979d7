/*
 * Builds a configuration string from whichever card-type radio button is checked, saves it through
 * the owning IDCardCfg, and reports the outcome in a short toast. The buttons are tested in a
 * fixed order, and only the first checked one adds its code. The saved string is that code
 * followed by "==##END", for example "2==##END" or "1003==##END". If no button is checked, the
 * string is just "==##END".
 */
package dalbelia.idcard.android;

import android.view.View;
import android.widget.Toast;

import java.io.IOException;

class SaveClickListener implements View.OnClickListener {
	final IDCardCfg owner;
	
	SaveClickListener(IDCardCfg cfg) {
		owner = cfg;
	}
	public void onClick(View view)
    {
		//拼接字符串，用来保存之前设置的内容
        String cp = "";
        // The order matters only if several buttons are checked at once: an earlier button in this
        // chain wins over a later one.
        if(owner.typeRadio1.isChecked()){ 
        	cp += "1";
        }else if(owner.typeRadio2.isChecked() ){
        	cp += "2";
        }else if(owner.typeRadio3.isChecked() ){
        	cp += "3";
        }else if(owner.typeRadio4.isChecked()){
        	cp += "4";
        }else if(owner.typeRadio5.isChecked()){
        	cp += "5";
        }else if(owner.typeRadio6.isChecked()){
        	cp += "6";
        }else if(owner.typeRadio7.isChecked()){
        	cp += "7";
        }else if(owner.typeRadio8.isChecked()){
        	cp += "8";
        }
        else if(owner.typeRadio9.isChecked()){
        	cp += "9";
        }
        else if(owner.typeRadio10.isChecked()){
        	cp += "10";
        }
        else if(owner.typeRadio11.isChecked()){
        	cp += "11";
        }
        else if(owner.typeRadio12.isChecked()){
        	cp += "12";
        }
        else if(owner.typeRadio13.isChecked()){
        	cp += "13";
        }
        else if(owner.typeRadio14.isChecked()){
        	cp += "14";
        }
        else if(owner.typeRadio15.isChecked()){
        	cp += "15";
        }
        else if(owner.typeRadio16.isChecked()){
        	cp += "16";
        }
        else if(owner.typeRadio1100.isChecked()){
        	cp += "1100";
        }
        else if(owner.typeRadio1000.isChecked()){
        	cp += "1000";
        }
        else if(owner.typeRadio1003.isChecked()){
        	cp += "1003";
        }
        else if(owner.typeRadio1004.isChecked()){
        	cp += "1004";
        }
        // The terminator is always appended, so the saved value always ends with "==##END"
        // whatever type was chosen.
        cp += "==##";
        cp += "END";
       
        //是否设置成功
        boolean isOk = false;
        // A false return and an IOException both show the same failure toast, so the user sees no
        // difference between the two cases.
        try {
        	//保存设置
			isOk = owner.saveConfig(cp);
			if(isOk){
				Toast.makeText(owner.getApplicationContext(), "设置成功", Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(owner.getApplicationContext(), "设置失败", Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e) {
			Toast.makeText(owner.getApplicationContext(), "设置失败", Toast.LENGTH_SHORT).show();
		}
    }
}
