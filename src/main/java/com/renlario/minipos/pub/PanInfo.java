/*
 * Card data result: enabled flag, PAN and its mask mode, expiry date, holder name, track 2 data,
 * sequence number, status, and a 16-byte buffer.
 */
package com.renlario.minipos.pub;

public class PanInfo extends BaseMessage {
        public boolean enabled;
        public BluetoothCommEnum.PANMASK panMask;
        public String pan;
        public String expiry;
        public String holderName;
        public String track2;
        public int sequence;
        public int status;
        public byte[] buffer = new byte[16];

}
