/*
 * Maps BluetoothCommEnum.SWIPECARDTYPE ordinals to switch case numbers: USERCACEL is 1, MAGCARD 2,
 * ICCARD 3 and RFID 4, and every other type stays 0.
 */
package com.td.three.mmb.pay.swing;

import com.renlario.minipos.pub.BluetoothCommEnum;

class SwingLDCardActivity$46 {
    static final int[] $SwitchMap$com$xino$minipos$pub$BluetoothCommEnum$SWIPECARDTYPE = new int[BluetoothCommEnum.SWIPECARDTYPE.values().length];

    static {
        // Each entry is set in its own try, so a constant missing from the library at run time
        // leaves its slot at 0 instead of failing class initialisation.
        try {
            $SwitchMap$com$xino$minipos$pub$BluetoothCommEnum$SWIPECARDTYPE[BluetoothCommEnum.SWIPECARDTYPE.USERCACEL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$xino$minipos$pub$BluetoothCommEnum$SWIPECARDTYPE[BluetoothCommEnum.SWIPECARDTYPE.MAGCARD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$xino$minipos$pub$BluetoothCommEnum$SWIPECARDTYPE[BluetoothCommEnum.SWIPECARDTYPE.ICCARD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$xino$minipos$pub$BluetoothCommEnum$SWIPECARDTYPE[BluetoothCommEnum.SWIPECARDTYPE.RFID.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
