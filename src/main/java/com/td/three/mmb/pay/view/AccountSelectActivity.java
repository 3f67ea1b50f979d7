/*
 * Shows the user's bound bank cards in a list and lets them pick one to withdraw to, unbind one
 * with a long press, or open the add-card screen. Every onResume starts BankCardQueryTask, which
 * posts the stored username and refills the shared list that the SimpleAdapter wraps, so returning
 * from the add-card screen reloads the cards. Taps read BANKCARDNO from the row's map. Unbinding
 * goes through HttpChannel behind a ProgressDialog and removes the row locally on success. The
 * prdOrdType extra decides whether a tap leads anywhere.
 */
package com.td.three.mmb.pay.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.td.three.mmb.pay.net.ApiClient;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.tool.HttpChannel;
import com.td.three.mmb.pay.tool.HttpRequest;
import com.td.three.mmb.pay.tool.ResponseCallback;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提现银行卡选择
 */
public class AccountSelectActivity extends BaseActivity {
    private ProgressDialog dialog;
    private HttpChannel channel;
    private ListView listView;
    SimpleAdapter adapter;
    /**
     * Backing store the adapter holds by reference: it is only changed in place (clear, addAll,
     * remove) and then followed by notifyDataSetChanged, so the adapter and this field always
     * point at the same instance. Each entry is one card map keyed by reply field names such as
     * CANO, BANKNAME and BANKCARDNO.
     */
    ArrayList<Map<String, Object>> list;
    private String userName;
    /**
     * Set by the long-click handler and read later by the dialog's confirm button, so an unbind
     * always targets the row that was long-pressed most recently.
     */
    int pos = 0;
    String prdOrdType;
    private static final String PRDORDTYPE_WITHDRAW = "3"; // 提现
    private static final String PRDORDTYPE_RECHARGE = "1"; // 充值

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_select);
        Intent intent = getIntent();
        // The launching intent must carry extras, because getExtras() returns null without them
        // and this line would then throw.
        prdOrdType = intent.getExtras().getString("prdOrdType");
        userName = AppContext.sharedPref
                .getSharePrefString("username");

        channel = new HttpChannel(3);
        dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.lv_account_select_card);
        list = new ArrayList<Map<String, Object>>();
        // Only CANO and BANKNAME are shown in each row; BANKCARDNO stays hidden in the map and is
        // what clicks and unbinds send.
        adapter = new SimpleAdapter(this, list,
                R.layout.account_select_item, new String[] { "CANO",
                        "BANKNAME" }, new int[] {
                        R.id.tv_account_select_item_bank_no,
                        R.id.tv_account_select_item_bank_name });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index,
                    long arg3) {
                String rid = (String) list.get(index).get("BANKCARDNO");
                Log.d("BankCardSelect-click", rid);

                // 只有提现类型才跳转提现界面
                if (!PRDORDTYPE_RECHARGE.equals(prdOrdType) && PRDORDTYPE_WITHDRAW.equals(prdOrdType)) {
                    gotoWithdraw(rid);
                }

            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                AlertDialog.Builder builder;
                // Records the row before the dialog opens, because the confirm callback runs later
                // and has no position argument of its own.
                pos = position;
                builder = new AlertDialog.Builder(AccountSelectActivity.this);
                builder.setTitle("提示信息").setMessage("是否确定解绑此银行卡？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.cancel();
                                String rid = (String) list.get(pos).get("BANKCARDNO");
                                unbundBankCard(pos, rid);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog al = builder.create();
                al.setCanceledOnTouchOutside(false);
                al.show();

                // Returning true consumes the long press, so it does not also fire the item click
                // that would start a withdrawal.
                return true;
            }
        });
        findViewById(R.id.btn_account_select_add_card).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addCard();
                    }
                });
    }

    /**
     * 初始化添加银行卡
     */
    final void addCard() {
        startActivity(new Intent(this, MyBankCardAddActivity.class));
    }

    @Override
    protected void onResume() {
        // Runs on first display and again after every return to this screen, so a card added on
        // MyBankCardAddActivity shows up without further steps.
        new BankCardQueryTask().execute(userName);
        super.onResume();
    }

    /**
     * 提现
     * 
     * @param rid
     */
    final void gotoWithdraw(String rid) {
        Intent intent = new Intent(this, AccountWithdrawActivity.class);
        intent.putExtra("BANKCARDNO", rid);
        startActivity(intent);
    }

    /**
     * 重新设置银行卡列表的适配器
     */
    private void showCardList() {
        adapter = new SimpleAdapter(this, list,
                R.layout.account_select_item, new String[] { "CANO",
                        "BANKNAME" }, new int[] {
                        R.id.tv_account_select_item_bank_no,
                        R.id.tv_account_select_item_bank_name });
        listView.setAdapter(adapter);
    }

    /**
     * Posts the user's phone field and the card number through channel; position is the row to
     * drop locally once the server accepts.
     */
    final void unbundBankCard(final int position, String rid) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("USRMP", userName);
        params.put("BANKCARDNO", rid);
        HttpRequest request = new HttpRequest(
                "https://pay.example/RMobPay/800024.xml", params,
                new ResponseCallback() {

                    @Override
                    public void onSuccess(Map<String, Object> map, int id) {
                        if ("000000".equals(map.get("RSPCOD"))) {
                            Toast.makeText(AccountSelectActivity.this,
                                    map.get("RSPMSG").toString(),
                                    Toast.LENGTH_SHORT).show();
                            // Removing from the same list the adapter wraps and notifying it
                            // updates the screen without running a new query.
                            list.remove(position);
                            adapter.notifyDataSetChanged();
                        } else if ("099990".equals(map.get("RSPCOD"))) {
                            // On "099990" the row is kept and checkLogin takes over; any other
                            // code just closes the dialog with no message.
                            checkLogin();
                        }
                        cancelDialog();
                    }

                    @Override
                    public void onFailure(int id) {
                        Toast.makeText(AccountSelectActivity.this, "网络异常",
                                Toast.LENGTH_SHORT).show();
                        cancelDialog();
                    }
                });
        // The dialog is shown before the request is queued, and every callback path ends in
        // cancelDialog, so it never stays open after a reply or a failure.
        showDialog();
        channel.request(request);
    }

    private void showDialog() {
        if (!dialog.isShowing())
            dialog.show();
    }

    final void cancelDialog() {
        if (dialog.isShowing())
            dialog.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling after release keeps release from being called twice.
        if (channel != null) {
            channel.release();
            channel = null;
        }
    }

    /**
     * 银行卡查询线程
     */
    class BankCardQueryTask extends AsyncTask<String, Integer, Map<String, Object>> {
        /**
         * A separate ShowDialog for the query, distinct from the activity's ProgressDialog that
         * covers unbinding.
         */
        private ShowDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ShowDialog(AccountSelectActivity.this);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", AppContext.sharedPref
                    .getSharePrefString("username"));

            return ApiClient.postForXmlMap(
                    "https://pay.example/RMobPay/800025.xml", map);
        }

        @SuppressWarnings({ "unchecked" })
        @Override
        protected void onPostExecute(Map<String, Object> map) {
            dialog.cancel();
            if (map != null) {
                if ("000000".equals(map.get("RSPCOD"))) {
                    Object obj = map.get("GRP");
                    // The list is cleared only on a success reply, so any error leaves the rows
                    // from the previous load on screen.
                    list.clear();

                    // GRP can hold either a List of card maps or one Map, and both shapes end up
                    // as entries in list.
                    if (obj instanceof List<?>) {
                        ArrayList<Map<String, Object>> bankcard = (ArrayList<Map<String, Object>>) obj;
                        list.addAll(bankcard);
                    } else {
                        Map<String, Object> item = (Map<String, Object>) obj;
                        list.add(item);
                    }
                    adapter.notifyDataSetChanged();
                } else if ("099990".equals(map.get("RSPCOD"))) {
                    checkLogin();
                } else if ("02008".equals(map.get("RSPCOD"))) {
                    // 如果没有银行卡，关闭该页面
                    Toast.makeText(AccountSelectActivity.this, map.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(AccountSelectActivity.this,
                            map.get("RSPMSG").toString(),
                            Toast.LENGTH_SHORT).show();
                }

            } else {
                // A null reply from postForXmlMap is reported as a network error and leaves the
                // list as it was.
                Toast.makeText(AccountSelectActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(map);
        }
    }
}
