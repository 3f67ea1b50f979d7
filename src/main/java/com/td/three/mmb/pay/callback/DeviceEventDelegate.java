/*
 * Turns device SDK callbacks into messages on the Handler passed to the constructor, posting with
 * obtainMessage(...).sendToTarget() or sendEmptyMessage. The message what is a MacResult code, and
 * the obj varies by code: ERROR and FAILURE carry the error text as a String, while RESULT carries
 * a HashMap whose "msg" key holds the text and, for card reads, whose "data" key holds the card
 * info. Several callbacks have empty bodies and post nothing.
 */
package com.td.three.mmb.pay.callback;

import android.os.Handler;

import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.mpos.api.IDeviceDelegate;

import java.util.HashMap;

public class DeviceEventDelegate implements IDeviceDelegate {
    private Handler handler;

	public DeviceEventDelegate(Handler mhandler) {
        this.handler = mhandler;
    }

    @Override
    public void onReceiveError(String errorCode, int paramInt, String errorMessage) {
        StringBuffer sb = new StringBuffer();
        sb.append(errorMessage);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("msg", sb.toString());

        // Error code "0E" is posted as ERROR; any other code, including a different case such as
        // "0e", goes out as FAILURE.
        if (errorCode.equals("0E")){
            handler.obtainMessage(MacResult.ERROR, sb.toString())
                    .sendToTarget();
        }else {
            handler.obtainMessage(MacResult.FAILURE, sb.toString())
                    .sendToTarget();
        }
    }

    @Override
    public void onDisconnectedDevice(boolean arg0) {
        // Posts what 1 with no payload whatever arg0 is; 1 is not one of the MacResult codes.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onConnectedDevice(boolean isConnected) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("msg", isConnected?"连接设备成功!":"连接设备失败!");

        handler.obtainMessage(MacResult.RESULT, map).sendToTarget();

    }

    @Override
    public void onGetMacWithMKIndex(byte[] arg0) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (arg0 != null) {
            map.put("msg", Utils.bytesToHexString(arg0, arg0.length - 2));

            handler.obtainMessage(MacResult.RESULT, map).sendToTarget();
        }else{
            map.put("msg", "终端加密失败!");
            handler.obtainMessage(MacResult.RESULT, map).sendToTarget();
        }
    }


    @Override
    public void onReadCard(HashMap cardInfo) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (cardInfo != null) {
            map.put("data", cardInfo);
            // Only the exact type strings for IC and contactless cards get the IC success text;
            // every other type, magnetic stripe included, gets the stripe text.
            if (cardInfo.get("cardType").equals("IC卡") || cardInfo.get("cardType").equals("非接卡")) {
                map.put("msg", "获取IC卡信息成功!");
            }else{
                map.put("msg", "获取磁条卡信息成功!");
            }
            handler.obtainMessage(MacResult.RESULT, map).sendToTarget();
        } else {
            map.put("msg", "刷卡指令执行失败！");
            handler.obtainMessage(MacResult.RESULT, map).sendToTarget();
        }
    }

    @Override
    public void onUpdateWorkingKey(boolean[] arg0) {
    }

    @Override
    public void onOperateCancel() {
        handler.obtainMessage(MacResult.ERROR, "")
                .sendToTarget();
    }

	@Override
	public void error(int arg0) {
	}

	@Override
	public void PrintFinished(boolean arg0) {
	}

	@Override
	public void sendTime(boolean arg0) {
	}

	@Override
	public void getQRAmount(String arg0) {
	}

}
