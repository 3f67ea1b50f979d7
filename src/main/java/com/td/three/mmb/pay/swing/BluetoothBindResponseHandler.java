/*
 * Handles the server's reply to a key request made while binding a Bluetooth card reader, and
 * loads the returned keys into the selected device. onSuccess decodes the body as XML and flattens
 * it with XmlResponseParser into a map. On response code "000000" it stores the PIN key in the
 * static BluetoothBindActivity.pinKey and the main key in activity.mainKey, then starts a worker
 * thread. That thread picks a vendor-specific key-loading sequence from activity.TAG, which
 * DeviceSelectListener sets from the device name, and reports the outcome by sending
 * DEVICE_SUCCESS or DEVICE_FAILED to activity.handler. Any other response code shows RSPMSG to the
 * user.
 */
package com.td.three.mmb.pay.swing;

import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.ByteArrayUtils;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

class BluetoothBindResponseHandler extends AsyncHttpResponseHandler {

    private final BluetoothBindActivity activity;

    BluetoothBindResponseHandler(BluetoothBindActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // A null body is ignored, as is a body that fails XML parsing (caught below), so the
        // activity gets no message in either case.
        if (null != responseBody) {
            // Decoded with the platform default charset.
            String result = new String(responseBody);
            try {
                Document doc = DocumentHelper.parseText(result);
                Map<String, String> bean = XmlResponseParser.toMap(doc);
                // Only the exact code "000000" counts as success; a missing RSPCOD also takes the
                // error branch.
                if ("000000".equals(bean.get("RSPCOD"))) {
                    // Both keys arrive as hex strings. A response without PINKEY or ZMKKEY throws
                    // NullPointerException on toString, which the DocumentException catch does not
                    // handle. pinKey is static and so shared by every BluetoothBindActivity
                    // instance.
                    BluetoothBindActivity.pinKey = ByteArrayUtils.hexString2ByteArray(bean.get("PINKEY").toString());
                    activity.mainKey = ByteArrayUtils.hexString2ByteArray(bean.get("ZMKKEY").toString());
                    // The stored SDK_FLAG is "03" whatever device was chosen, and it is written
                    // before any device call, so it stays set even if key loading fails.
                    AppContext.sharedPref.putSharePrefString("SDK_FLAG", "03");
                    // Writes the received keys into the connected device in the background
                    new Thread() {
                        @Override
                        public void run() {
                            // Each branch posts exactly one DEVICE_SUCCESS or DEVICE_FAILED
                            // message, except when TYDevice has no instance or TAG is outside 1 to
                            // 5, in which case nothing is sent.
                            Message msg;
                            // TAG 1: setSec must return 0 before setWorkingKey is tried; both
                            // calls use activity.deviceSlot, and the PIN key fills every key
                            // argument.
                            if (activity.TAG == 1) {
                                if (TYDevice.getInstance() != null) {
                                    int ret = TYDevice.getInstance().setSec(activity.deviceSlot, 0, activity.pinKey, activity.pinKey, activity.pinKey);
                                    if (ret == 0) {
                                        ret = TYDevice.getInstance().setWorkingKey(activity.deviceSlot, 0, activity.pinKey, activity.pinKey, (byte) 0x00);

                                    } else {
                                        // setSec failed, so report and return, skipping the
                                        // working-key step and the check after it.
                                        msg = Message.obtain();
                                        msg.what = activity.DEVICE_FAILED;
                                        msg.obj = activity.handler;
                                        activity.handler.sendMessage(msg);
                                        return;
                                    }
                                    // Here ret holds the setWorkingKey result.
                                    if (ret == 0) {
                                        msg = Message.obtain();
                                        msg.what = activity.DEVICE_SUCCESS;
                                        msg.obj = activity.handler;
                                        activity.handler.sendMessage(msg);
                                    } else {
                                        msg = Message.obtain();
                                        msg.what = activity.DEVICE_FAILED;
                                        msg.obj = activity.handler;
                                        activity.handler.sendMessage(msg);
                                    }
                                }

                            } else if (activity.TAG == 2) {
                                // TAG 2 runs three calls in order, each with the main key and the
                                // last also with the PIN key; the first nonzero status stops the
                                // chain and reports failure.
                                int state = XYFDevice.getInstance().setSecretInfo(activity.mainKey);
                                if (state == 0) {
                                    int i = XYFDevice.getInstance().setBlueToothKey(activity.mainKey);
                                    if (i == 0) {
                                        state = XYFDevice.getInstance().saveKeySecretInfo(activity.mainKey, activity.pinKey);
                                        if (state == 0) {
                                            msg = Message.obtain();
                                            msg.what = activity.DEVICE_SUCCESS;
                                            msg.obj = activity.handler;
                                            activity.handler.sendMessage(msg);
                                        } else {
                                            msg = Message.obtain();
                                            msg.what = activity.DEVICE_FAILED;
                                            msg.obj = activity.handler;
                                            activity.handler.sendMessage(msg);
                                        }
                                    } else {
                                        msg = Message.obtain();
                                        msg.what = activity.DEVICE_FAILED;
                                        msg.obj = activity.handler;
                                        activity.handler.sendMessage(msg);
                                    }
                                } else {
                                    msg = Message.obtain();
                                    msg.what = activity.DEVICE_FAILED;
                                    msg.obj = activity.handler;
                                    activity.handler.sendMessage(msg);
                                }

                            } else if (activity.TAG == 3) {
                                // The software key is decoded again from the raw ZMKKEY text with
                                // ByteUtils.hexString2ByteArray, which yields null for an
                                // odd-length or non-hex string. Each step has its own expected
                                // status (52, then 32, then 33), and any other value fails.
                                byte state = activity.mfBluetoothDevice.setSoftwareKey(ByteUtils.hexString2ByteArray(bean.get("ZMKKEY")));
                                if (state == 52) {
                                    // This local array of six zero bytes hides the activity's
                                    // pinKey inside this block; activity.pinKey below is still the
                                    // server key.
                                    byte[] pinKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                                    state = activity.mfBluetoothDevice.getMKSKComponent(pinKey);
                                    if (state == 32) {
                                        byte[] initKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                                        state = activity.mfBluetoothDevice.saveKSK(initKey, activity.pinKey);
                                        if (state == 33) {
                                            msg = Message.obtain();
                                            msg.what = activity.DEVICE_SUCCESS;
                                            msg.obj = activity.handler;
                                            activity.handler.sendMessage(msg);
                                        } else {
                                            msg = Message.obtain();
                                            msg.what = activity.DEVICE_FAILED;
                                            msg.obj = activity.handler;
                                            activity.handler.sendMessage(msg);
                                        }
                                    } else {
                                        msg = Message.obtain();
                                        msg.what = activity.DEVICE_FAILED;
                                        msg.obj = activity.handler;
                                        activity.handler.sendMessage(msg);
                                    }
                                } else {
                                    msg = Message.obtain();
                                    msg.what = activity.DEVICE_FAILED;
                                    msg.obj = activity.handler;
                                    activity.handler.sendMessage(msg);
                                }

                            } else if (activity.TAG == 4 || activity.TAG == 5) {
                                // TAG 4 and TAG 5 share one sequence: main key, then PIN key, then
                                // MAC key, with a nonzero result at any step reported as failure.
                                int ret = 0;
                                if (activity.TAG == 4) {
                                    // For TAG 4 the main key goes through mXNDevice; for TAG 5 it
                                    // goes through the NewLandDevice singleton, with the result
                                    // cast to int.
                                    ret = activity.mXNDevice.updateMainKey(activity.mainKey);
                                } else if (activity.TAG == 5) {
                                    ret = (int) NewLandDevice.getInstance().updateMainKey(activity.mainKey);
                                }
                                if (ret == 0) {
                                    // For both tags the PIN key is written through mXNDevice.
                                    ret = activity.mXNDevice.updatePinKey(activity.pinKey);
                                    if (ret == 0) {
                                        // The MAC key is the first 16 bytes of the main key, so
                                        // mainKey must hold at least 16 bytes or arraycopy throws
                                        // IndexOutOfBoundsException. TAG 4 passes two separate
                                        // copies; TAG 5 passes the same array twice through
                                        // mNewLandDevice.
                                        int i = 0;
                                        if (activity.TAG == 4) {
                                            byte[] bmk = new byte[16];
                                            System.arraycopy(activity.mainKey, 0, bmk, 0, bmk.length);
                                            byte[] macKey = new byte[16];
                                            System.arraycopy(activity.mainKey, 0, macKey, 0, macKey.length);
                                            i = activity.mXNDevice.updateMacKey(bmk, macKey);
                                        } else if (activity.TAG == 5) {
                                            byte[] bytes = new byte[16];
                                            System.arraycopy(activity.mainKey, 0, bytes, 0, bytes.length);
                                            i = (int) activity.mNewLandDevice.updateMacKey(bytes, bytes);
                                        }
                                        if (i == 0) {
                                            msg = Message.obtain();
                                            msg.what = activity.DEVICE_SUCCESS;
                                            msg.obj = activity.handler;
                                            activity.handler.sendMessage(msg);
                                        } else {
                                            msg = Message.obtain();
                                            msg.what = activity.DEVICE_FAILED;
                                            msg.obj = activity.handler;
                                            activity.handler.sendMessage(msg);
                                        }
                                    } else {
                                        msg = Message.obtain();
                                        msg.what = activity.DEVICE_FAILED;
                                        msg.obj = activity.handler;
                                        activity.handler.sendMessage(msg);
                                    }
                                } else {
                                    msg = Message.obtain();
                                    msg.what = activity.DEVICE_FAILED;
                                    msg.obj = activity.handler;
                                    activity.handler.sendMessage(msg);
                                }
                            }
                        }

                    }.start();


                } else {
                    // Non-success codes show the server's RSPMSG text and start no device work.
                    activity.showMessage(bean.get("RSPMSG"), false);
                }
            } catch (DocumentException e) {
                // Malformed XML is only logged, and the activity gets no feedback.
                e.printStackTrace();
            }

        }
    }

    /**
     * HTTP or network failures are ignored, so no message or state change reaches the activity.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

    }


}
