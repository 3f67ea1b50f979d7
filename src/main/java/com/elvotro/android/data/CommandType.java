package com.elvotro.android.data;

/**
 * Line code of the audio link: F2F (Aiken biphase) or FSK.
 */
public enum CommandType {
    F2FTYPE, FSKTYPE
}
