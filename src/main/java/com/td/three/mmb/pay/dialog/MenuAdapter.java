/*
 * Feeds the rows of the bottom menu dialog to a ListView: the option strings, plus an optional
 * leading title, a trailing extra entry and a trailing cancel entry. The constructor builds the
 * items list and a parallel types array recording each row's kind; getView reads both by position,
 * and isEnabled uses hasTitle to make the title row unclickable.
 */
package com.td.three.mmb.pay.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tencent.mm.sdk.platformtools.Util;
import com.xyf.app.ts.pay.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Used internally as the adapter between the menu strings and the actual View
 * which is shown in the dialog.
 */
class MenuAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        return items.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // not needed
        return 0;
    }

    private List<String> items;
    private int[] types;

    private Context context;
    /**
     * Item types
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_TITLE = 1;
    public static final int TYPE_EXTRA = 2;
    public static final int TYPE_CANCEL = 3;

    /**
     * Construct a menu adapter using the given strings
     */
    public MenuAdapter(Context context, String title, String[] strs, String extra, String cancel) {

        if (strs == null || strs.length == 0){
            items = new ArrayList<String>();
        }else {
            items = Util.stringsToList(strs);
        }

        // Three spare slots cover the title, extra and cancel rows; unset slots stay 0, which is
        // TYPE_DEFAULT, so option rows need no marking. With two options plus all three extras,
        // items ends at five and types is [1,0,0,2,3].
        types = new int[items.size() + 3];

        this.context = context;

        if (title != null && !title.equals("")) {
            types[0] = TYPE_TITLE;
            hasTitle = true;
            items.add(0, title);
        }
        // The extra and cancel indexes come from the current items size, so they must be added
        // after the title and in this order; a null or empty string adds no row.
        if (extra != null && !extra.equals("")) {
            types[items.size()] = TYPE_EXTRA;
            items.add(extra);
        }
        if (cancel != null && !cancel.equals("")) {
            types[items.size()] =  TYPE_CANCEL;
            items.add(cancel);
        }
    }
    private boolean hasTitle = false;
    @Override
    public boolean isEnabled(int position) {
        // Keeps the title row from being clicked; every other row uses the default.
        if (position == 0 && hasTitle) {
            return false;
        }
        return super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = (String) getItem(position);
        // types has three more slots than the option strings, so it covers every position in
        // items.
        int type = types[position];
        ViewHolder holder = null;

        // If the view we're given is null or a different type than the view
        // we're supposed to return is, then create a new view.
        // Otherwise, use the one given.
        if (  convertView == null
                || ((ViewHolder) convertView.getTag()).type != type) {
            holder = new ViewHolder();

            // Every row type inflates the same layout, so the type check decides only reuse, not
            // the look.
            if (type == TYPE_CANCEL) {
                convertView = View.inflate(context, R.layout.alert_dialog, null);
            }else if (type == TYPE_DEFAULT) {
                convertView = View.inflate(context, R.layout.alert_dialog, null);
            }else if (type == TYPE_TITLE) {
                convertView = View.inflate(context, R.layout.alert_dialog, null);
            }else if (type == TYPE_EXTRA) {
                convertView = View.inflate(context, R.layout.alert_dialog, null);
            }

            holder.text = (TextView) convertView.findViewById(R.id.popup_text);
            holder.type = type;

            convertView.setTag(holder);
        }
        else {
            holder =(ViewHolder) convertView.getTag();
        }

        holder.text.setText(item);
        return convertView;
    }

    static class ViewHolder {
        TextView text;
        int type;
    }


}
