/*
 * Tracks open activities in one static stack that screens add themselves to and remove themselves
 * from; AppExit finishes them all and empties the stack. The singleton holds no state of its own,
 * because the stack is static.
 */
package com.td.three.mmb.pay.utils;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Keeps the open activities so that the app can close them all on exit.
 */
public class AppManager {
	private static final Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;

	public static AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/** Finishes every open activity. */
	public void AppExit(Context context) {
		// Loops over a copy, so that a removeActivity call made meanwhile cannot break the
		// iteration.
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityStack.clear();
	}
}
