package com.elvotro.android.data;

/**
 * Tones and rates of one direction of the audio link: the zero and one frequencies, the sample
 * rate, bytes per sample and the baud rate.
 */
public class FskCodeParams {
    private int zeroFrequency;
    private int oneFrequency;
    private int sampleRate;
    private final int sampleBytes;
    private int baudRate;
    private final CommandType type;

    public FskCodeParams(int zeroFrequency, int oneFrequency, int sampleRate, int sampleBytes, int baudRate,
            CommandType type) {
        this.zeroFrequency = zeroFrequency;
        this.oneFrequency = oneFrequency;
        this.sampleRate = sampleRate;
        this.sampleBytes = sampleBytes;
        this.baudRate = baudRate;
        this.type = type;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getZeroFrequency() {
        return zeroFrequency;
    }

    public void setZeroFrequency(int zeroFrequency) {
        this.zeroFrequency = zeroFrequency;
    }

    public int getOneFrequency() {
        return oneFrequency;
    }

    public void setOneFrequency(int oneFrequency) {
        this.oneFrequency = oneFrequency;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public int getRate() {
        return baudRate;
    }

    public int getF0() {
        return zeroFrequency;
    }

    public int getF1() {
        return oneFrequency;
    }

    public int getFrequency() {
        return sampleRate;
    }

    public int getBoundRate() {
        return baudRate;
    }

    /** Bytes of PCM in one read of the receiver: 100 ms of audio. */
    public int getBufferLength() {
        return sampleRate * sampleBytes / 10;
    }

    public CommandType getType() {
        return type;
    }
}
