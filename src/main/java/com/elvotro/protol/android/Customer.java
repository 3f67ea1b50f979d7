/*
 * Reordering or inserting constants shifts the ordinals, and with them the key each build selects.
 */
package com.elvotro.protol.android;

/**
 * Customer build of the reader; its ordinal selects the MAC key.
 */
public enum Customer {
    ELVOTRO, XING_YI_FU, HAN_YIN, HAN_XIN
}
