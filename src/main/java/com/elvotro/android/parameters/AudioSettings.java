/*
 * Holds audio configuration values as sixteen public String fields, each reachable directly or
 * through a matching getter and setter pair, and renders all of them as one text line in toString.
 * No value is parsed, checked or converted, so any text, including null, is stored as given. The
 * nine-argument constructor fills the base fields and leaves the rest for setters or direct
 * assignment.
 */
package com.elvotro.android.parameters;

public class AudioSettings {

    /**
     * Fields are public, so callers may bypass the setters; a write through either route is seen
     * by the other, since both reach the same field.
     */
    public String modelNumber;
    public String osName;
    public String sendSpeed;
    public String soundEffect;
    public String inSampleFreq;
    public String outSampleFreq;
    public String headLength;
    public String pausesType;
    public String lastReading;
    /**
     * The three old fields and the four that follow are never set by a constructor, so they stay
     * null until a setter or direct assignment fills them.
     */
    public String oldInSampleFreq;
    public String oldOutSampleFreq;
    public String oldSendSpeed;
    public String streamVolume;
    public String decodeParam;
    public String playTime;
    public String streamVolumeFlags;

    /**
     * Default constructor - set all values to null;
     */
    public AudioSettings() {

    }

    /**
     * Constructor with the basic properties set
     * @param modelNumber
     * @param osName
     * @param sendSpeed
     * @param isSoundEffect
     * @param inSampleFreq
     * @param outSampleFreq
     * @param headLength
     * @param pausesType
     * @param lastReading
     */
    public AudioSettings(String modelNumber, String osName, String sendSpeed, String isSoundEffect,
            String inSampleFreq, String outSampleFreq, String headLength, String pausesType,
            String lastReading) {
        // Arguments go to the fields in declaration order, with isSoundEffect landing in
        // soundEffect; a null argument simply leaves that field null.
        this.modelNumber = modelNumber;
        this.osName = osName;
        this.sendSpeed = sendSpeed;
        this.soundEffect = isSoundEffect;
        this.inSampleFreq = inSampleFreq;
        this.outSampleFreq = outSampleFreq;
        this.headLength = headLength;
        this.pausesType = pausesType;
        this.lastReading = lastReading;

    }

    public String getStreamVolumeFlags() {
        return streamVolumeFlags;
    }
    /**
     * Stores the reference unchanged with no check, as every setter in this class does, so an
     * empty or null string is accepted.
     */
    public void setStreamVolumeFlags(String streamVolumeflags) {
        this.streamVolumeFlags = streamVolumeflags;
    }
    public String getPlayTime() {
        return playTime;
    }
    public void setPlayTime(String playstime) {
        this.playTime = playstime;
    }
    public String getDecodeParam(){
        return decodeParam;
    }
    public void setDecodeParam(String decoderparam) {
        this.decodeParam = decoderparam;
    }
    public String getStreamVolume() {
        return streamVolume;
    }
    public void setStreamVolume(String streamvol) {
        this.streamVolume = streamvol;
    }
    public String getOldInSampleFreq() {
        return oldInSampleFreq;
    }
    public void setOldInSampleFreq(String Oldinfreq) {
        this.oldInSampleFreq = Oldinfreq;
    }
    public String getOldOutSampleFreq() {
        return oldOutSampleFreq;
    }
    public void setOldOutSampleFreq(String Oldoutfreq) {
        this.oldOutSampleFreq = Oldoutfreq;
    }
    public String getOldSendSpeed() {
        return oldSendSpeed;
    }
    public void setOldSendSpeed(String oldspeed) {
        this.oldSendSpeed = oldspeed;
    }
    public String getPausesType() {
        return pausesType;
    }
    public void setPausesType(String pausestype) {
        this.pausesType = pausestype;
    }
    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getSendSpeed() {
        return sendSpeed;
    }

    public void setSendSpeed(String sendSpeed) {
        this.sendSpeed = sendSpeed;
    }

    public String getSoundEffect() {
        return soundEffect;
    }

    public void setSoundEffect(String isSoundEffect) {
        this.soundEffect = isSoundEffect;
    }

    public String getInSampleFreq() {
        return inSampleFreq;
    }

    public void setInSampleFreq(String inSampleFreq) {
        this.inSampleFreq = inSampleFreq;
    }

    public String getOutSampleFreq() {
        return outSampleFreq;
    }

    public void setOutSampleFreq(String outSampleFreq) {
        this.outSampleFreq = outSampleFreq;
    }

    public String getHeadLength() {
        return headLength;
    }

    public void setHeadLength(String headLength) {
        this.headLength = headLength;
    }

    public String getLastReading() {
        return lastReading;
    }

    public void setLastReading(String lastReading) {
        this.lastReading = lastReading;
    }

    /**
     * Declared final, so a subclass keeps this exact text layout; all sixteen fields appear in
     * their declaration order.
     */
    @Override
    final public String toString() {
        // StringBuffer is synchronized, but this buffer is a local variable, so only the calling
        // thread ever touches it.
        final StringBuffer sB = new StringBuffer();
        // Entries are joined with no separator, and string concatenation writes a null field as
        // the text null; with modelNumber "X1", osName "A" and all else null, the output starts
        // modelnumber:X1OSname:Asendspeed:null.
        sB.append("modelnumber:" + modelNumber);
        sB.append("OSname:" + osName);
        sB.append("sendspeed:" + sendSpeed);
        sB.append("isSoundeffect:" + soundEffect);
        sB.append("inSampleF:" + inSampleFreq);
        sB.append("outSampleF" + outSampleFreq);
        sB.append("headlength :" + headLength);
        sB.append("pausestype :" + pausesType);
        sB.append("lastreading :" + lastReading);
        sB.append("oldInSampleF:" + oldInSampleFreq);
        sB.append("oldOutSampleF :" + oldOutSampleFreq);
        sB.append("oldSendspeed :" + oldSendSpeed);
        sB.append("streamVolume :" + streamVolume);
        sB.append("decodeprm:" + decodeParam);
        sB.append("playtime: " + playTime);
        sB.append("streamVolumeflags:"+streamVolumeFlags);


        // The result is built fresh on each call, so it reflects the field values at that moment.
        return sB.toString();
    }
}
