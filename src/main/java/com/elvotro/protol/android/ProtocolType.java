/*
 * There are only two constants, so code choosing between them has exactly these cases.
 */
package com.elvotro.protol.android;

/**
 * Card-read protocol generation: 32 appends the random to the track data, 36 does not.
 */
public enum ProtocolType {
    PROTOCOL_32, PROTOCOL_36
}
