/*
 * Sends commands through a connection's command invoker and turns the replies into results or
 * exceptions. Every entry point first checks that the connection is alive and throws
 * DeviceOutofLineException if not. Synchronous execute picks a timed or untimed invoke and routes
 * the reply through checkResponse, which maps a cancel to null and a failure to DeviceRTException.
 * The asynchronous variants wrap the caller's listener and build its event type from each Response
 * through an EventFactory. The timed variant also stores send and reply times in shared fields to
 * decide whether to resend.
 */
package com.newland.mtypex;

import android.os.Handler;

import com.newland.mtype.event.AbstractProcessDeviceEvent;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.Response;
import com.newland.mtypex.command.ResultStatus;
import com.newland.mtypex.event.ResponseEvent;

import java.util.concurrent.TimeUnit;

/**
 * <pre>
 * 说明：处理类，会检测模块的状态
 * </pre>
 */

public abstract class AbstractProcessModule {
	/**
	 * Only reInvoke writes this; it holds the event from the latest resend.
	 */
	private AbstractProcessDeviceEvent lastEvent;

	private void checkAlive(DeviceConnection device) {
		if (!device.isAlive()) {
			throw new com.newland.mtype.DeviceOutofLineException(
					"device is not alive!try to reconnect!");
		}
	}

	/**
	 * Send time of the latest timed executeAsync. It is instance-wide, so overlapping timed calls
	 * on one module overwrite it.
	 */
	long firstTimeMillis;
	long secondTimeMillis;
	DeviceLogger logger = DeviceLoggerFactory
			.getLogger(AbstractProcessModule.class);

	final <T extends AbstractProcessDeviceEvent> AbstractProcessDeviceEvent reInvoke(
			final DeviceConnection device, final Command command,
			final long timeout, final TimeUnit unit,
			final DeviceEventListener<T> listener,
			final EventFactory<T> factory) {
		logger.debug("==reInvoke==");
		// Blocks on a timed invoke with no alive check and no checkResponse, and hands the raw
		// Response to the factory.
		lastEvent = factory.create(device.getCommandInvoker().invoke(command,
						timeout, unit));
		return lastEvent;
	}

	protected Response execute(DeviceConnection device, Command command) {
		// A timeout of -1 with a null unit selects the untimed invoke.
		return execute(device, command, -1L, null);
	}

	protected Response execute(DeviceConnection device, Command command,
			long timeout, TimeUnit unit) {
		checkAlive(device);
		Response rsp = null;
		// A zero or negative timeout uses the untimed invoke, and unit is then ignored.
		if (timeout > 0) {
			rsp = device.getCommandInvoker().invoke(command, timeout, unit);
		} else {
			rsp = device.getCommandInvoker().invoke(command);
		}
		return checkResponse(device, rsp);
	}

	protected Response checkResponse(DeviceConnection device, Response response) {
		// A user cancel is not an error; the caller receives null and must handle it.
		if (ResultStatus.USER_CANCELED == response.getResultStatus()) {
			response = null;
		} else if (ResultStatus.FAILED == response.getResultStatus()) {
			if (response.getException() == null) {
				// Every failure surfaces as an unchecked DeviceRTException. Code -100 is used
				// unless a DeviceException supplies its own code, and the original exception is
				// kept as the cause.
				throw new com.newland.mtype.DeviceRTException(-100,
						"unknown exception!");
			}
			if (response.getException() instanceof com.newland.mtype.DeviceRTException) {
				com.newland.mtype.DeviceRTException exception = (com.newland.mtype.DeviceRTException) response
						.getException();
				throw new com.newland.mtype.DeviceRTException(-100,
						exception.getMessage(), exception);
			} else if (response.getException() instanceof com.newland.mtype.DeviceException) {
				com.newland.mtype.DeviceException exception = (com.newland.mtype.DeviceException) response
						.getException();
				throw new com.newland.mtype.DeviceRTException(
						exception.getCode(), exception.getMessage(), exception);
			} else {
				Throwable t = response.getException();
				throw new com.newland.mtype.DeviceRTException(-100,
						t.getMessage(), t);
			}
		}

		return response;
	}


	protected <T extends AbstractProcessDeviceEvent> void executeAsync(
			final DeviceConnection device, final Command command,
			final long timeout, final TimeUnit unit,
			final DeviceEventListener<T> listener, final EventFactory<T> factory) {
		firstTimeMillis = System.currentTimeMillis();
		logger.debug("invoke=firstTimeMillis=" + firstTimeMillis);
		checkAlive(device);
		device.getCommandInvoker().invoke(
				command,
				timeout,
				unit,
				new DeviceEventListener<ResponseEvent>() {
					@Override
					public Handler getUIHandler() {
						return listener.getUIHandler();
					}

					@Override
					public void onEvent(ResponseEvent event, Handler handler) {
						handleEvent(event, handler);
					}

					private void handleEvent(ResponseEvent responseEvent,
											 Handler handler) {
						Response response = responseEvent.getResponse();
						T newEvent = factory.create(response);
						AbstractProcessModule.this.secondTimeMillis = System
								.currentTimeMillis();
						logger.debug("invoke=secondTimeMillis="
								+ AbstractProcessModule.this.secondTimeMillis);
						// A response arriving within a second of the request is discarded and the command is sent again
						if (AbstractProcessModule.this.secondTimeMillis
								- AbstractProcessModule.this.firstTimeMillis < 1000) {

							// The event built from the first reply is dropped. For example, if the
							// command is sent at t=0 and the reply arrives at 400 ms, 400 < 1000,
							// so the listener gets the event from a blocking resend instead.
							T new1Event = (T) reInvoke(device,
									command, timeout, unit, listener, factory);
							listener.onEvent(new1Event, handler);
						} else {
							listener.onEvent(newEvent, handler);
						}
					}
				});
	}

	protected <T extends AbstractProcessDeviceEvent> void executeAsync(
			final DeviceConnection device, final Command command,
			final DeviceEventListener<T> listener, final EventFactory<T> factory) {
		checkAlive(device);
		device.getCommandInvoker().invoke(command,
				new DeviceEventListener<ResponseEvent>() {
					@Override
					public Handler getUIHandler() {
						return listener.getUIHandler();
					}

					@Override
					public void onEvent(ResponseEvent event, Handler handler) {
						handleEvent(event, handler);
					}

					private void handleEvent(ResponseEvent responseEvent,
											 Handler handler) {
						Response response = responseEvent.getResponse();
						// This variant has no timing check, so every reply goes straight to the
						// caller's listener.
						T newEvent = factory.create(response);
						listener.onEvent(newEvent, handler);
					}
				});
	}

	/**
	 * Called once per async reply, and once more per resend in the timed path.
	 */
	public interface EventFactory<T extends DeviceEvent> {
		public T create(Response response);
	}
}
