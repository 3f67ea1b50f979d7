/*
 * Static mappings from raw reply values to the SDK's enums; each method covers every input, so an
 * unknown value falls into a default result instead of failing.
 */
package com.renlario.minipos.pub;

/**
 * Turns the bytes of a reply into the result values of BluetoothCommEnum.
 */
public class ResultCodes {

    /** 0 is a completed exchange; every SDK or reader error code is OTHERERR. */
    public static BluetoothCommEnum.BLUETOOTHCOMMRET toCommResult(int result) {
        return result == 0 ? BluetoothCommEnum.BLUETOOTHCOMMRET.NOERROR : BluetoothCommEnum.BLUETOOTHCOMMRET.OTHERERR;
    }

    /** Transaction type (EMV tag 9C): a sale of goods or services is 00. */
    public static byte toTransTypeCode(BluetoothCommEnum.TRANSTYPE transType) {
        // Every type maps to 00, because default shares the sale branch.
        switch (transType) {
            case FUNC_SALE:
            default:
                return 0x00;
        }
    }

    /**
     * exec_result of command 23, coded like the 2auth_result of command 24: 1 go online,
     * 4 rejected, 0xFE fall back to the magnetic stripe, anything else failed.
     */
    public static BluetoothCommEnum.STARTEMVRESULT toEmvResult(byte exec) {
        if (exec == 1) {
            return BluetoothCommEnum.STARTEMVRESULT.ONLINE;
        } else if (exec == 4) {
            return BluetoothCommEnum.STARTEMVRESULT.REJECT;
        } else if (exec == (byte) 0xFE) {
            return BluetoothCommEnum.STARTEMVRESULT.FALLBACK;
        }
        return BluetoothCommEnum.STARTEMVRESULT.FAIL;
    }

    public static BluetoothCommEnum.POSSTATUS toInitStatus(byte status) {
        // Only 0 means uninitialized; any other status byte, for example 2, counts as initialized.
        return status == 0 ? BluetoothCommEnum.POSSTATUS.UNINITIALIZED : BluetoothCommEnum.POSSTATUS.INITIALIZED;
    }
}
