/*
 * Response handler for a server check whose XML reply is parsed into a map that picks the next
 * step. On success with PASS "1" it goes on either to a credit card check task or to the signature
 * screen. On success without PASS "1" it posts message 14, so the $42 handler starts cardholder
 * authentication with the reply map. Any other RSPCOD shows USRMP in an error dialog. A non-200
 * status, an empty body or a parse error does nothing.
 */
package com.td.three.mmb.pay.swing;

import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.widget.dialog.SweetAlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

class SwintCardForCreditcardActivity$40 extends AsyncHttpResponseHandler
{
  final SwintCardForCreditcardActivity activity;

  SwintCardForCreditcardActivity$40(SwintCardForCreditcardActivity activity)
  {
    this.activity = activity;
  }

  public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
  {
  }

  public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
  {
    Message message;
    Map<String, Object> responseMap = new HashMap<String, Object>();
    if (statusCode == 200)
      try
      {
        if (responseBody.length != 0)
        {
          Document document = DocumentHelper.parseText(new String(responseBody));
          responseMap = XmlResponseParser.parseToMap(document);
          Object responseCode = responseMap.get("RSPCOD");
          if ("000000".equals(responseCode))
          {
        	  if ("1".equals(responseMap.get("PASS")))
        	  {
        		  // The payCardTag extra defaults to 0 when it is absent. Only the value 1 routes
        		  // to CheckIsCreditcardAsyncTask instead of signatureActivity.
        		  if (this.activity.getIntent().getIntExtra("payCardTag", 0) == 1)
        		  {
        			  this.activity.new CheckIsCreditcardAsyncTask().execute(new String[0]);
        			  return;
        		  }
        		  this.activity.signatureActivity();
        		  return;
        	  }
        	  // Message 14 carries the whole reply map. The $42 handler casts obj back to a Map
        	  // and passes it to bank_CardAuthen.
        	  message = new Message();
        	  message.what = 14;
        	  message.obj = responseMap;
        	  this.activity.mHandler.sendMessage(message);
        	  return;
          }
          // A non-success RSPCOD shows USRMP in a dialog; confirming it ends the trade ($40$1).
          new SweetAlertDialog(this.activity, SweetAlertDialog.ERROR_TYPE).setTitleText("提示").
          setContentText((String)(responseMap.get("USRMP"))).
          setConfirmClickListener(new SwintCardForCreditcardActivity$40$1(this)).
          setConfirmText("确定").
          show();
        }
      }
      catch (DocumentException e)
      {
        e.printStackTrace();
      }
  }
}
