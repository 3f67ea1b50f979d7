/*
 * Carries a smaller audio configuration of twelve public String fields with getters and setters,
 * and joins eleven of them into one text line in toString. It has the same nine base fields and
 * constructor as AudioSettings, but neither class extends the other, so values pass between them
 * only field by field. Nothing is parsed or validated.
 */
package com.elvotro.android.parameters;

public class ShortAudioSettings {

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
     * playTime, streamVolumeFlags and extraValue are not set by any constructor and start as null.
     */
    public String playTime;
    public String streamVolumeFlags;
    /**
     * extraValue has accessors but is left out of toString, so it never shows in that text.
     */
    public String extraValue;

    /**
     * Default constructor - set all values to null;
     */
    public ShortAudioSettings() {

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
    public ShortAudioSettings(String modelNumber, String osName, String sendSpeed, String isSoundEffect,
            String inSampleFreq, String outSampleFreq, String headLength, String pausesType,
            String lastReading) {
        // Same argument-to-field mapping as the AudioSettings constructor; each value is stored as
        // given, null included.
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
     * Assigns the reference directly with no check, as every setter here does.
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
   
    public String getPausesType() {
        return pausesType;
    }
    public void setPausesType(String pausestype) {
        this.pausesType = pausestype;
    }
    public String getExtraValue() {
        return extraValue;
    }

    public void setExtraValue(String extraValue) {
        this.extraValue = extraValue;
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
     * Final, so subclasses keep this layout; fields are appended in declaration order, skipping
     * extraValue.
     */
    @Override
    final public String toString() {
        final StringBuffer sB = new StringBuffer();
        // No separators are added and null fields print as null; with pausesType "2" and
        // lastReading null the text holds pausestype :2lastreading :null.
        sB.append("modelnumber:" + modelNumber);
        sB.append("OSname:" + osName);
        sB.append("sendspeed:" + sendSpeed);
        sB.append("isSoundeffect:" + soundEffect);
        sB.append("inSampleF:" + inSampleFreq);
        sB.append("outSampleF" + outSampleFreq);
        sB.append("headlength :" + headLength);
        sB.append("pausestype :" + pausesType);
        sB.append("lastreading :" + lastReading);
        sB.append("playtime:" + playTime);
        sB.append("streamVolumeflags:"+streamVolumeFlags);


        return sB.toString();
    }
}
