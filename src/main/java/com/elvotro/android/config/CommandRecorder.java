package com.elvotro.android.config;

/**
 * Remembers the command code of the last reply header read, for diagnosis.
 */
public class CommandRecorder {
    private static byte[] lastCommand;

    public static void record(byte[] commandCode) {
        lastCommand = commandCode;
    }

    public static byte[] getLastCommand() {
        return lastCommand;
    }
}
