package com.elvotro.cswiper4;

/**
 * Why a swipe could not be decoded.
 */
public enum DecodeResult {
    DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_UNKNOWN_ERROR
}
