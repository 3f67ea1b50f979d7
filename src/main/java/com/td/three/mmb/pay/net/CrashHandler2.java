/*
 * Handles uncaught exceptions by printing the error, showing a crash toast from a separate thread,
 * waiting briefly and then exiting through AppManager. It saves the default handler in force when
 * it is constructed. That saved handler is used only when the exception is null and the handler
 * exists; otherwise the toast-and-exit branch runs.
 */
package com.td.three.mmb.pay.net;

import android.app.AlarmManager;
import android.content.Context;
import android.util.Log;

import com.td.three.mmb.pay.utils.AppManager;

import java.lang.Thread.UncaughtExceptionHandler;

public class CrashHandler2 implements UncaughtExceptionHandler {
	public static final String TAG = "CatchExcep";
	// 系统默认的异常处理（默认情况下，系统会终止当前的异常程序）
	private UncaughtExceptionHandler defaultHandler;
	AppContext appContext;

	public CrashHandler2(AppContext appContext) {
		this.appContext = appContext;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();// 获取默认的UncaughtException处理器
	}

	// 当程序中有未被捕获的异常，系统将会自动调用#uncaughtException方法
	// thread为出现未捕获异常的线程，ex为未捕获的异常，有了这个ex，我们就可以得到异常信息。
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// 输出到控制台
		System.err.println("===================程序异常退出=====================");
		ex.printStackTrace();
		System.err.println("============================================");

		// 未能显示提示时交给系统默认处理器，否则提示后退出程序
		if (!notifyCrash(ex) && defaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			defaultHandler.uncaughtException(thread, ex);
		} else {
			// 让系统进入短暂等待
			try {
				// Gives the toast thread about half a second to show before the app exits.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.e(TAG, "error : ", e);
			}
			// 退出程序
			AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
			AppManager.getAppManager().AppExit(appContext);
		}
	}

	/**
	 * 在新线程中弹出异常提示，异常为空时返回false
	 */
	private boolean notifyCrash(Throwable ex) {
		if (ex == null) {
			return false;
		} else {
			new CrashToastThread(this).start();
			return true;
		}
	}
}
