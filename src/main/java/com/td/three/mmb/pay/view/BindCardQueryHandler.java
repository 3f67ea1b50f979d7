/*
 * Parses the XML reply of a card query and, based on the status it carries, either goes on to
 * binding or shows a message. onSuccess reads the body into a dom4j Document and flattens it with
 * XmlResponseParser.parseToMap. On RSPCOD "000000" it branches on ISSUING_NANK_NEW. Status "1"
 * puts the bank name and code into the activity and the intent's "info" bundle, then calls
 * bindingCard. Status "2" records the card length and error text, and any other status clears the
 * bank name. onFinish dismisses the activity's loading dialog after either success or failure.
 */
package com.td.three.mmb.pay.view;

import android.content.Intent;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;
import com.td.three.mmb.pay.utils.StringUtils;
import com.td.three.mmb.pay.view.common.T;

import java.io.StringReader;
import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class BindCardQueryHandler extends AsyncHttpResponseHandler {
  private final MyBankCardAddActivity activity;
  private final Intent intent;

  BindCardQueryHandler(MyBankCardAddActivity activity, Intent intent) {
    this.activity = activity;
    this.intent = intent;
  }

  @Override
  public void onSuccess(int state, Header[] headers, byte[] body) {
    try {
      Document document = null;
      SAXReader reader = new SAXReader();
      // external entities resolve to nothing
      reader.setEntityResolver(new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
          // Returning an empty source makes the parser read every DTD or external entity as empty
          // text rather than fetching it.
          return new InputSource(new StringReader(""));
        }
      });
      // new String(body) decodes with the platform default charset. A body that cannot be parsed
      // throws DocumentException, which goes only to the stack trace, so no message is shown.
      document = reader.read(new StringReader(new String(body)));
      Map<String, Object> params = XmlResponseParser.parseToMap(document);
      if ("000000".equals(params.get("RSPCOD"))) {//成功
        String cardstatus = StringUtils.toString(params.get("ISSUING_NANK_NEW"));
        activity.cardStatus = cardstatus;
        if ("1".equals(cardstatus)) {
          String bankName = StringUtils.toString(params.get("BANKNAME"));
          activity.bankId = StringUtils.toString(params.get("BANKCODE"));
          activity.tvBankName.setText(bankName);
          // The intent must carry an "info" bundle extra. The name is read back from tvBankName
          // and copied into that bundle before bindingCard receives the intent.
          intent.getBundleExtra("info").putString("bankName", activity.tvBankName.getText().toString());
          activity.bindingCard(intent);
        } else if ("2".equals(cardstatus)) {
          String bankName = StringUtils.toString(params.get("BANKNAME"));
          activity.bankId = StringUtils.toString(params.get("BANKCODE"));
          activity.cardlen = StringUtils.toString(params.get("CARDLEN"));
          activity.errormsg = StringUtils.toString(params.get("ERRORMSG"));
          activity.tvBankName.setText(bankName);
          T.ss(activity, activity.errormsg);
        } else {
          activity.errormsg = StringUtils.toString(params.get("ERRORMSG"));
          activity.tvBankName.setText("");
          T.ss(activity, activity.errormsg);
        }
      } else {
        // Any code other than "000000" leaves the activity's fields unchanged and passes RSPMSG to
        // T.ss.
        T.ss(activity, "" + params.get("RSPMSG"));
      }
    } catch (DocumentException e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onFailure(int error, Header[] headers, byte[] body, Throwable throwable) {
    activity.netWorkError(error, throwable);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onFinish() {
    super.onFinish();
    activity.dismissLoadingDialog();
  }
}
