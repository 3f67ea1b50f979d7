/*
 * Groups option enums and result enums. An option enum maps each constant to the byte written into
 * a command frame; a result enum is one callers read back. Valued enums store their byte once and
 * return it from toByte.
 */
package com.renlario.minipos.pub;

/**
 * Option and result values of the reader commands. toByte() gives the value sent in the frame.
 */
public class BluetoothCommEnum {

    /**
     * BaseMessage starts every result at OTHERERR, so a result reads as successful only after
     * something sets NOERROR.
     */
    public enum BLUETOOTHCOMMRET {NOERROR, OTHERERR}

    /** Which readers the open-card command (17) turns on. */
    public enum OPENCARDTYPE {
        COMBINED(0x03);
        private final byte value;
        /**
         * The constructor narrows the int to a byte once and toByte returns it, here 0x03. Every
         * valued enum below repeats this pattern.
         */
        OPENCARDTYPE(int value) { this.value = (byte) value; }
        public byte toByte() { return value; }
    }

    /** How the reader assembles and shows the trade data. */
    public enum TRADEDISMODE {
        TRADEDISTYPE(0x00);
        private final byte value;
        TRADEDISMODE(int value) { this.value = (byte) value; }
        public byte toByte() { return value; }
    }

    /** Card found by command 17: card_resp_rmode 0, 1 and 2 give USERCACEL, MAGCARD, ICCARD. */
    public enum SWIPECARDTYPE {USERCACEL, MAGCARD, ICCARD, RFID}

    public enum KEYINDEX {
        /**
         * INDEX0 is the only key index defined, and it sends 0x00.
         */
        INDEX0(0x00);
        private final byte value;
        KEYINDEX(int value) { this.value = (byte) value; }
        public byte toByte() { return value; }
    }

    /** Work key sets: 24, 40 and 60 bytes (see PosCommands.saveWorkKey). */
    public enum WORKKEYTYPE {SIGNALE, DOUBLE, DOUBLEMAG}

    /** Which tracks command 18 reads. */
    public enum READCARDTRACK {
        /**
         * OPENCARDTYPE.COMBINED and this constant both send 0x03, but they are distinct types, so
         * the compiler stops one from being passed where the other is expected.
         */
        COMBINED(0x03);
        private final byte value;
        READCARDTRACK(int value) { this.value = (byte) value; }
        public byte toByte() { return value; }
    }

    public enum PANMASK {
        /**
         * NOMASK, 0x00, is the only mask option.
         */
        NOMASK(0x00);
        private final byte value;
        PANMASK(int value) { this.value = (byte) value; }
        public byte toByte() { return value; }
    }

    /**
     * Unlike the option enums, this one and the other plain enums define no toByte and no byte
     * value.
     */
    public enum POSKEYTYPE {OK, CANCEL}

    public enum MACALG {
        ;
        public byte toByte() { return (byte) ordinal(); }
    }

    public enum KEKTYPE {
        ;
        public byte toByte() { return (byte) ordinal(); }
    }

    /** The main key comes encrypted under the key-encryption key. */
    public enum MAINKEYENCRYPT {
        KEK(0x01);
        private final byte value;
        MAINKEYENCRYPT(int value) { this.value = (byte) value; }
        public byte toByte() { return value; }
    }

    /** Main key length, sent as mkey_len: DOUBLE is a 16-byte key. */
    public enum MAINKEYTYPE {
        DOUBLE(0x02);
        private final byte value;
        MAINKEYTYPE(int value) { this.value = (byte) value; }
        public byte toByte() { return value; }
    }

    public enum ICPUBLICKEYACTION {
        /**
         * ADD sends 0x01 here and in ICAIDACTION, but the two are separate types.
         */
        ADD(0x01);
        private final byte value;
        ICPUBLICKEYACTION(int value) { this.value = (byte) value; }
        public byte toByte() { return value; }
    }

    public enum ICAIDACTION {
        ADD(0x01);
        private final byte value;
        ICAIDACTION(int value) { this.value = (byte) value; }
        public byte toByte() { return value; }
    }

    public enum STARTEMVRESULT {REJECT, FAIL, FALLBACK, ONLINE}

    public enum TRANSTYPE {FUNC_SALE}

    public enum ECASHPERMIT {
        /**
         * FORBIT, 0x00, is the only setting.
         */
        FORBIT(0x00);
        private final byte value;
        ECASHPERMIT(int value) { this.value = (byte) value; }
        public byte toByte() { return value; }
    }

    public enum EMVEXECTYPE {
        /**
         * FULL and FORCEONLINE.YES below both send 0x01.
         */
        FULL(0x01);
        private final byte value;
        EMVEXECTYPE(int value) { this.value = (byte) value; }
        public byte toByte() { return value; }
    }

    public enum FORCEONLINE {
        YES(0x01);
        private final byte value;
        FORCEONLINE(int value) { this.value = (byte) value; }
        public byte toByte() { return value; }
    }

    public enum EMVDEALONLINERSP {SUCC, REJECT, FAIL}

    public enum POWERACTION {
        ;
        public byte toByte() { return (byte) ordinal(); }
    }

    public enum UPDATEERRORCODE {OTHERERROR, CANCEL, FILENOTFOUND}

    /** init_status of the device info: 0 not initialised, anything else initialised. */
    public enum POSSTATUS {UNINITIALIZED, INITIALIZED}
}
