/*
 * There are only three kinds; CommandResponse.recordAttribute holds one of them, or null when
 * unset.
 */
package com.elvotro.protol.android;

/**
 * Kind of the IC card records read.
 */
public enum IcRecordAttribute {
    DIAN_ZHI_XIAN_JIN, TRADE_RECORD, QUAN_CUN_CORD
}
