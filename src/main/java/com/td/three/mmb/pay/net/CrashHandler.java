/*
 * Singleton that, once init has run, is the process-wide default handler for uncaught exceptions.
 * It appends the stack trace to crash.log in the app's files directory, then calls the handler
 * that was the default before init, so the usual crash behaviour still follows.
 */
package com.td.three.mmb.pay.net;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Writes an uncaught exception's stack trace to crash.log in the app's files, then hands it on.
 */
public class CrashHandler implements UncaughtExceptionHandler {
	private static final CrashHandler instance = new CrashHandler();
	private Context context;
	private UncaughtExceptionHandler defaultHandler;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// Opened in append mode, so traces from earlier crashes are kept; a write failure is
			// only printed and does not stop the hand-off below.
			PrintStream out = new PrintStream(new FileOutputStream(context.getFileStreamPath("crash.log"), true));
			ex.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
