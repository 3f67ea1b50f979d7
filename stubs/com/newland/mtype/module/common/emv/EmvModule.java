// Stand-in for the Newland ME3x SDK (outside code): the EMV kernel module.
package com.newland.mtype.module.common.emv;

import com.newland.mtype.Module;

public interface EmvModule extends Module {
	EmvTransController getEmvTransController(EmvControllerListener listener);
}
