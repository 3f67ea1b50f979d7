/*
 * Binds the process-module helpers to the single DeviceConnection given at construction, so
 * subclasses can call execute, checkResponse and executeAsync without passing a device. The same
 * connection is exposed as the module's owner.
 */
package com.newland.mtypex;

import com.newland.mtype.Device;
import com.newland.mtype.event.AbstractProcessDeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.Response;

import java.util.concurrent.TimeUnit;

/**
 * <pre>
 * 描述：模块的抽象实现，会检测模块的状态
 * </pre>
 */

public abstract class BaseModule extends AbstractProcessModule implements
		com.newland.mtype.Module {
	private DeviceConnection device;

	public BaseModule(DeviceConnection device) {
		this.device = device;
	}

	protected Response execute(Command command) {
		return super.execute(this.device, command);
	}

	protected Response execute(Command command, long timeout, TimeUnit unit) {
		return super.execute(this.device, command, timeout, unit);
	}

	public Response checkResponse(Response response) {
		return super.checkResponse(this.device, response);
	}

	protected <T extends AbstractProcessDeviceEvent> void executeAsync(
			Command command, long timeout, TimeUnit unit,
			DeviceEventListener<T> listener, EventFactory<T> factory) {
		super.executeAsync(this.device, command, timeout, unit, listener,
				factory);
	}

	protected <T extends AbstractProcessDeviceEvent> void executeAsync(
			Command command, DeviceEventListener<T> listener,
			EventFactory<T> factory) {
		super.executeAsync(this.device, command, listener, factory);
	}

	@Override
	public String getDescription() {
		// A standard module is described by its ModuleType's toString; any other module by
		// getExModuleType.
		return isStandardModule() ? getStandardModuleType().toString()
				: getExModuleType();
	}

	@Override
	public Device getOwner() {
		// The connection itself is returned as the owning Device, which the return type requires
		// DeviceConnection to satisfy.
		return device;
	}
}
