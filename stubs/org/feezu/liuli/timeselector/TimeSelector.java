// Stand-in for org.feezu.liuli.timeselector.TimeSelector (the date-time picker library, not served by a registry): a dialog that picks a "yyyy-MM-dd HH:mm" time between two bounds.
package org.feezu.liuli.timeselector;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeSelector {

	public interface ResultHandler {
		void handle(String time);
	}

	private static final String FORMAT = "yyyy-MM-dd HH:mm";
	private final Context context;
	private final ResultHandler handler;
	private final Date start;
	private final Date end;
	private Dialog dialog;
	private DatePicker datePicker;
	private TimePicker timePicker;

	public TimeSelector(Context context, ResultHandler handler, String startTime, String endTime) {
		this.context = context;
		this.handler = handler;
		this.start = parse(startTime);
		this.end = parse(endTime);
	}

	/**
	 * A bound that is not in the expected form throws IllegalArgumentException from the
	 * constructor.
	 */
	private static Date parse(String s) {
		try {
			return new SimpleDateFormat(FORMAT, Locale.CHINA).parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException(s, e);
		}
	}

	/** Opens the picker at the current time (kept within the bounds). */
	public void show() {
		Calendar now = Calendar.getInstance();
		if (now.getTime().before(start)) now.setTime(start);
		if (now.getTime().after(end)) now.setTime(end);
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(context);
		datePicker.setMinDate(start.getTime());
		datePicker.setMaxDate(end.getTime());
		datePicker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		timePicker.setHour(now.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(now.get(Calendar.MINUTE));
		Button ok = new Button(context);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
						timePicker.getHour(), timePicker.getMinute());
			}
		});
		box.addView(datePicker);
		box.addView(timePicker);
		box.addView(ok);
		dialog = new Dialog(context);
		dialog.setTitle("选择时间");
		dialog.setContentView(box);
		dialog.show();
	}

	/** Hands the chosen time to the handler (clamped to the bounds) and closes the picker. */
	public void select(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(year, month, day, hour, minute, 0);
		Date d = c.getTime();
		if (d.before(start)) d = start;
		if (d.after(end)) d = end;
		if (dialog != null) dialog.dismiss();
		handler.handle(new SimpleDateFormat(FORMAT, Locale.CHINA).format(d));
	}
}
