/*
 * Builds the hex TLV body of a card-read command from an ordered list of items, plus two code
 * fields. Items are written out in list order by getDataHex. add appends even when the tag is
 * already present, while set replaces the first item with that tag. The two codes come from
 * ByteUtil defaults and have no setters, so they keep the values they were created with.
 * getHexData, getLength, getFirstData and getSecondData are aliases of the other getters.
 */
package com.elvotro.protol.android;

import com.elvotro.android.fsk.ByteUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Terminal data sent with a card-read command: TLV items (date, time, currency, type) and the
 * two code fields of the frame.
 */
public class IcCardParams {

    /** One TLV item: a tag and a hex value. */
    public static class Item {
        private final String tag;
        /**
         * The value is empty until set, so an unset item still produces its tag followed by a zero
         * length.
         */
        private String value = "";

        protected Item(String tag) {
            this.tag = tag;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** Tag, length and value as hex. */
        public String toHex() {
            // The length is the count of hex digits divided by two, so the value must have an even
            // number of hex digits; an odd count rounds down. Example: tag 9C with value "00"
            // gives "9C", then ByteUtil's hex for 1, then "00".
            return tag + ByteUtil.intToHex(value.length() / 2) + value;
        }
    }

    /** A fixed-width code field of the frame. */
    public static class Code {
        private final String hex;

        Code(String hex) {
            this.hex = hex;
        }

        public String toHex() {
            return hex;
        }

        public String getHex() {
            return hex;
        }
    }

    private final List<Item> items = new ArrayList<>();
    private Code firstCode = new Code(ByteUtil.firstDefaultCode());
    private Code secondCode = new Code(ByteUtil.secondDefaultCode());

    public void add(Item item) {
        items.add(item);
    }

    /** Puts the item in place of one with the same tag, or adds it. */
    protected void set(Item item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).tag.equals(item.tag)) {
                items.set(i, item);
                return;
            }
        }
        items.add(item);
    }

    public String getDataHex() {
        StringBuilder sb = new StringBuilder();
        for (Item item : items) {
            sb.append(item.toHex());
        }
        return sb.toString();
    }

    public String getHexData() {
        return getDataHex();
    }

    public int getDataLength() {
        // Returns the byte count, recomputed from the full hex string on every call.
        return getDataHex().length() / 2;
    }

    public int getLength() {
        return getDataLength();
    }

    public Code getFirstCode() {
        return firstCode;
    }

    public Code getSecondCode() {
        return secondCode;
    }

    public Code getFirstData() {
        return firstCode;
    }

    public Code getSecondData() {
        return secondCode;
    }
}
