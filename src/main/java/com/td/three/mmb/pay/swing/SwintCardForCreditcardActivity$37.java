/*
 * Response handler for a network query that returns XML. It parses the body into a map, and when
 * RSPCOD is "000000" it reports through ALLPAGENUM whether any data came back. The limitMessage
 * map given at construction is passed back unchanged to whichever activity callback runs. A
 * non-200 status, an empty body, any other code or a parse error ends with no callback at all.
 */
package com.td.three.mmb.pay.swing;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.td.three.mmb.pay.net.XmlResponseParser;

import java.util.Map;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

class SwintCardForCreditcardActivity$37 extends AsyncHttpResponseHandler
{
  final SwintCardForCreditcardActivity activity;
  final Map limitMessage;

  SwintCardForCreditcardActivity$37(SwintCardForCreditcardActivity activity, Map limitMessage)
  {
    this.activity = activity;
    this.limitMessage = limitMessage;
  }

  public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
  {
  }

  public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
  {
    Document document;
    if (statusCode == 200)
      try
      {
        if (responseBody.length != 0)
        {
          document = DocumentHelper.parseText(new String(responseBody));
          Map<String, Object> responseMap = XmlResponseParser.parseToMap(document);
          Object responseCode = responseMap.get("RSPCOD");
          if ("000000".equals(responseCode))
          {
            Object pageCount = responseMap.get("ALLPAGENUM");
            // ALLPAGENUM "0" means no result pages, so dataHaveNo runs. Any other value, including
            // a missing key (null), goes to dataHave with the parsed map.
            if ("0".equals(pageCount))
            {
              this.activity.dataHaveNo(this.limitMessage);
              return;
            }
            this.activity.dataHave(this.limitMessage, responseMap);
            return;
          }
        }
      }
      catch (DocumentException e)
      {
        e.printStackTrace();
      }
  }
}
