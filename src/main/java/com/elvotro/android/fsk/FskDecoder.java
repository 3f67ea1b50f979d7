/*
 * Turns blocks of 16-bit audio samples into FSK frames. loadSamples fills the SampleBuffer, and
 * processBuffer places the new block after the last 80 samples of the previous one, then passes
 * every new sample to decodeSample. decodeSample runs an energy-gated state machine and returns
 * the spacing between edges, adding 128 to mark a half wave. processBuffer merges these spacings
 * into bitBuffer, and scanBits first looks for a header and then turns spacings into 0/1 entries
 * in catchBuffer. When the signal ends, unpackFrame packs those bits into frameBuffer, verifyFrame
 * checks the XOR byte, and a DecodeResult is queued for pollResult. configure must run first
 * because it allocates the buffers and sets the timing limits.
 */
package com.elvotro.android.fsk;

import com.elvotro.android.config.ByteUtils;
import com.elvotro.android.config.Logger2;
import com.elvotro.android.data.FskCodeParams;
import com.elvotro.android.parameters.ShortAudioSettings;

import java.util.ArrayList;

/**
 * FSK 解码器
 */
public class FskDecoder {

    // Sample buffer
    public static int bufferLength = 0;

    /**
     * 接收缓冲区：上一段保留的80个样点 + 本段样点
     */
    private short[] sampleWindow;
    /**
     * Number of new samples the previous processBuffer call copied in. The 80 carried-over samples
     * therefore start at this index of sampleWindow.
     */
    private int windowOffset;
    /**
     * Holds the latest block from loadSamples and is created in configure.
     */
    SampleBuffer sampleBuffer;

    /**
     * Bounds, in samples, on the length of one bit period, set in configure. scanBits compares
     * sums of spacings against them.
     */
    private static int minPeriod;
    private static int maxPeriod;

    // 解码状态定义
    static final int STATE_IDLE = 0;        // 空闲
    /**
     * decodeSample moves state from IDLE to START (carrier recheck), then END (threshold
     * calibration), then DATA (edge timing). It returns to IDLE when the energy drops.
     */
    static final int STATE_START = 1;        // 开始
    static final int STATE_CARRIER = 1;
    static final int STATE_DATA = 2;    // 数据
    static final int STATE_END = 3;
    static final int STATE_ERROR = 4;
    static final int STATE_DONE = 5;

    // 帧接收状态
    static final int FLAG_NONE = 0;
    /**
     * frameStatus becomes FLAG_SET when decodeSample enters DATA and FLAG_HOLD when the signal
     * ends. processBuffer gathers spacings while it is SET, finishes the frame on HOLD, and then
     * sets it back to FLAG_NONE.
     */
    static final int FLAG_SET = 1;            // 正在接收
    static final int FLAG_HOLD = 2;            // 接收结束

    private static final int RUN_LIMIT = 10;
    private static final int HEADER_SKIP = 3;

    /**
     * threshold is reset to this value after each signal, and calibration never lowers threshold
     * below 500 either.
     */
    static final double INITIAL_THRESHOLD = 500; // 判断信号的阀值，默认为500

    // 解码结果
    public static final int RESULT_EMPTY = 0;        // nil
    /**
     * processBuffer sets RESULT_OK while spacings are being gathered. It sets RESULT_PARTIAL when
     * verifyFrame passes and RESULT_FAILED when verifyFrame fails.
     */
    public static final int RESULT_OK = 1;            // 正在接收帧
    public static final int RESULT_PARTIAL = 2;        // 帧校验通过
    public static final int RESULT_FAILED = 3;        // 校验和错误

    /**
     * Finished frames wait here in arrival order until pollResult removes them.
     */
    private ArrayList<DecodeResult> resultQueue = new ArrayList<>();
    /**
     * Hex string of the last verified frame, written by verifyFrame and converted back to bytes
     * for the queued DecodeResult.
     */
    public String payload = "";
    public int resultCode = RESULT_EMPTY;

    // Any data
    public Boolean hasSamples = false;

    /**
     * Mean absolute amplitude that counts as signal. It is static, so every decoder instance
     * shares it. It is recalibrated in STATE_END and reset to INITIAL_THRESHOLD when a signal
     * ends.
     */
    static double threshold = 500.0;

    /**
     * Timing values that configure overwrites from FskCodeParams.
     */
    private static int boundRate = 1000;
    private static int frequency = 8000;
    private static int criticalPoint = 3;
    /**
     * Edge spacing in samples below which mode-zero decoding tests an interval as a possible half
     * wave.
     */
    private static int halfWaveHighFreq = 2;
    /**
     * Once catching, any spacing at or above this value is emitted as a 1 bit by itself. It is
     * also the cutoff for padding the last spacing when a frame ends.
     */
    private static int catchThreshold = 50;

    private static int MIN_FRAME_GAP = 2;
    private static int MAX_SYNC_BITS = 4;
    private static int SYNC_BITS = 3;
    private static int BIT_ONE = 1;
    private static int SYNC_RUN = 3;

    private ShortAudioSettings config;
    /**
     * True when the settings' extra value equals "0". It selects the squelching edge detector in
     * decodeSample, which marks half waves. getExtraValue must not return null here, or equals
     * throws.
     */
    private Boolean isModeZero;

    /**
     * Edge spacings of the open frame, stored as Byte values. Bit 7 set marks a half wave that the
     * next spacing may still be merged into.
     */
    private ArrayList bitBuffer = new ArrayList<>();
    /**
     * One Byte 0 or 1 per decoded bit, appended by scanBits while catching and packed into bytes
     * by unpackFrame.
     */
    private ArrayList catchBuffer = new ArrayList<>();
    /**
     * Bytes rebuilt by unpackFrame. frameLength counts the valid ones, up to the array's 1024
     * entries.
     */
    public byte[] frameBuffer = new byte[1024];
    public int frameLength = 0;

    //util
    Logger2 log = Logger2.getLogger(FskDecoder.class);
    public static String logPrefix = "";

    /**
     * configure must still be called before loadSamples, since configure allocates sampleBuffer
     * and sampleWindow.
     */
    public FskDecoder(ShortAudioSettings config) {
        this.config = config;
        isModeZero = config.getExtraValue().equals("0");
    }

    /**
     * 验证数据帧
     *
     * @param frame
     * @return
     */
    private Boolean verifyFrame(byte[] frame) {
        // 长度标识(第1、2字节)
        int dataLength = (ByteUtil.toUnsignedInt(frame[1]) << 8) + (ByteUtil.toUnsignedInt(frame[2]));

        // 帧数据足够时才校验
        if (frameLength >= dataLength + 4) {
            // 校验帧数据
            byte crcData = 0;
            // Frame layout: byte 0 is a marker, bytes 1–2 are a big-endian data length, then come
            // the data bytes and one check byte. The check byte equals the XOR of all earlier
            // bytes. For example, length 5 XORs bytes 0..7 and compares the result with byte 8, so
            // frameLength must be at least 9.
            int i;
            for (i = 0; i < dataLength + 3; i++) {
                crcData ^= frame[i];
            }

            // i now equals dataLength + 3, the index of the check byte.
            if (crcData == frame[i])    //校验帧; 校验和正确。
            {
                // payload keeps the whole frame, including the marker, length and check byte.
                payload = ByteUtil.toHexString(frame, 0, i + 1);
                return true;
            } else {
                return false;
            }
        }

        // A frame shorter than its declared length is reported as not verified.
        return false;
    }

    /**
     * 通过找数据的下降沿去找波形，并返回两个下降沿之间的样点数
     *
     * @param samples 	一段有效数据
     * @param offset 	当前样点下标
     * @return 下降沿间隔，最高位置1表示半波
     */
    public byte decodeSample(short[] samples, int offset) {
        // processBuffer calls this once per sample with offset ≥ 80, so the lookbacks of 20
        // samples stay inside the carried-over history. It returns 0 when no edge is reported.
        // Otherwise it returns a spacing in samples, with 128 added for a mode-zero half wave, or
        // the gap length when the signal times out.
        int curEnergy = 0; //当前样点的能量
        long detectCount = 0;
        byte result = 0;


        // 解码器空闲: 检测信号出现
        if (state == STATE_IDLE) {

            // A mean magnitude over three samples is a cheap first gate before the 21-sample
            // average.
            curEnergy = (Math.abs(samples[offset - 2]) + Math.abs(samples[offset - 1]) + Math.abs(samples[offset])) / 3;
            if (curEnergy < threshold)
                return result;
            detectCount = 0;

            if (offset - 20 >= 0) {
                for (int i = offset - 20; i <= offset; i++) {
                    detectCount += Math.abs(samples[i]);
                }

                //总能量小于阈值的情况下返回;
                if ((detectCount /= 21) < threshold)
                    return result;

                // IDLE is left only after 100 loud calls. |a−b| < |a|+|b| holds only when both
                // samples share a sign and neither is zero. So 30 such pairs in a row without a
                // sign change restart the 100-call wait, and any sign change clears risingCount.
                if (sampleCounter < 100) {
                    // 判定一段时间内能量的突变
                    if (Math.abs(samples[offset] - samples[offset - 1]) < (Math.abs(samples[offset - 1]) + Math.abs(samples[offset]))) {
                        risingCount++;
                        if (risingCount >= 30) {
                            sampleCounter = 0;
                        }
                    } else
                        risingCount = 0;

                    sampleCounter++;
                    return result;
                }

                // lastEdgeIndex records where each stage began, so the next stage can wait a fixed
                // number of samples from there.
                state = STATE_START;
                lastEdgeIndex = offset;
            }

        } else if (state == STATE_START) {    //再次检测载波： 10个点

            // Ten samples later the 10-sample mean must still exceed threshold. Otherwise the
            // onset is dropped and the IDLE counters restart.
            if (offset >= lastEdgeIndex + 10) {
                detectCount = 0;
                for (int i = offset - 9; i <= offset; i++) {

                    detectCount += Math.abs(samples[i]);
                }

                if ((detectCount /= 10) < threshold) {
                    state = STATE_IDLE;
                    sampleCounter = 0;
                    risingCount = 0;
                    return result;
                }
                state = STATE_END;
                lastEdgeIndex = offset;
                return result;
            }
        } else if (state == STATE_END) {    //预检测同步： 30个点
            // Exactly 30 samples after entry, the new threshold is computed. On later calls the
            // 10-sample energy is checked against it.
            if (offset >= lastEdgeIndex + 30) {
                if (offset == lastEdgeIndex + 30) {
                    // 由峰峰值计算阈值
                    short max = 0;
                    short min = 0;
                    for (int i = lastEdgeIndex + 2; i <= lastEdgeIndex + 30; i++) {
                        if (max <= samples[i]) {
                            max = samples[i];
                        }

                        if (min > samples[i]) {
                            min = samples[i];
                        }
                    }

                    threshold = Math.abs(max - min) * 0.02;
                    peakLevel = threshold * 2.5;
                    if (threshold < 500) {
                        threshold = 500;
                    }

                    return result;
                }

                detectCount = 0;
                for (int i = offset - 9; i <= offset; i++) {
                    detectCount += (long) Math.abs(samples[i]);
                }

                if ((detectCount /= 10) < threshold) {
                    state = STATE_IDLE;
                    sampleCounter = 0;
                    risingCount = 0;
                    return result;
                }

                // Entering DATA opens a frame. processBuffer begins collecting because frameStatus
                // is FLAG_SET, and lastEdge starts the first interval here.
                state = STATE_DATA;
                frameStatus = FLAG_SET;
                bitCountMark = 0;
                lastEdgeIndex = offset;
                lastEdge = offset;
                return result;
            }
        } else if (state == STATE_DATA) {    // 检测到下降沿
            // 是否已经结束
            if (offset - lastEdge > 60)    //样本数
            {
                // 数据结束
                state = STATE_IDLE;            // 进入空闲状态
                // More than 60 samples without an edge ends the signal. The gap returned is
                // normally exactly 61, so bit 7 is clear. FLAG_HOLD makes processBuffer finish the
                // frame, and this gap never enters bitBuffer.
                this.risingCount = 0;
                this.sampleCounter = 0;
                this.frameStatus = FLAG_HOLD;
                threshold = INITIAL_THRESHOLD;
                return (byte) (offset - lastEdge);
            }

            detectCount = 0;
            // A quiet three-sample mean ends the frame only when the 21-sample mean is also below
            // threshold, so short dips between cycles do not end it.
            curEnergy = (Math.abs(samples[offset - 2]) + Math.abs(samples[offset - 1]) + Math.abs(samples[offset]))/3;
            if (curEnergy < threshold) {
                for (int i = offset - 20; i <= offset; i++) {
                    detectCount += Math.abs(samples[i]);
                }

                if ((detectCount /= 21) < threshold) {
                    // 数据结束
                    state = STATE_IDLE;                    // 进入空闲状态
                    this.sampleCounter = 0;
                    this.risingCount = 0;
                    this.frameStatus = FLAG_HOLD;
                    threshold = INITIAL_THRESHOLD;
                    return result;
                }
            }


            // Mode zero writes 0 over quiet samples in sampleWindow itself, so the edge test and
            // the later interval sums see the zeroed value.
            if (isModeZero) {
                if (Math.abs(samples[offset]) < threshold)
                    samples[offset] = 0;

                // 检测到由高到底的一次跳变
                if (Math.abs(samples[offset] - samples[offset - 1]) != 0) {
                    // |a−b| ≥ |a+b| holds exactly when a·b ≤ 0, so every crossing into, out of or
                    // through zero counts as an edge. The check above excludes equal neighbours.
                    if (Math.abs(samples[offset] - samples[offset - 1]) >= Math.abs(samples[offset] + samples[offset - 1])) {
                        // find an edge, caculate interval
                        int nextEdge = offset;
                        int diff = nextEdge - lastEdge;
                        int lastEdge2 = lastEdge;

                        lastEdge = nextEdge;

                        // An interval shorter than halfWaveHighFreq is marked as a half wave
                        // (128+diff) when its mean magnitude is below twice peakLevel. For
                        // example, 8000 Hz with F0 2000 gives halfWaveHighFreq 2, so only 1-sample
                        // intervals reach this test.
                        if (diff < halfWaveHighFreq)
                        {
                            detectCount = 0;
                            zeroCount = 0;
                            for (int i = lastEdge2; i < nextEdge; i++) {
                                detectCount += Math.abs(samples[i]);
                            }

                            if ((detectCount /= diff) < peakLevel * 2) {
                                return (byte) (128 + diff);
                            } else {
                                return (byte) diff;
                            }
                        } else {
                            // A longer interval is marked as a half wave only if no sample from
                            // the previous edge up to this one reaches peakLevel. One strong
                            // sample makes it a plain spacing.
                            int point1, point2;
                            point1 = lastEdge2;
                            point2 = nextEdge;

                            while (point1 < point2) {
                                if (Math.abs(samples[point1]) < peakLevel) {
                                    point1++;
                                } else {
                                    break;
                                }
                            }

                            if (point1 == point2) {
                                return (byte) (128 + diff);

                            }

                            return (byte) diff;
                        }
                    }
                }
            } else {
                // 检测到由高到底的一次跳变
                if (Math.abs(samples[offset] - samples[offset - 1]) >= Math.abs(samples[offset] + samples[offset - 1])) {
                    // Outside mode zero, an edge also requires the previous sample to be non-zero,
                    // and spacings never carry the half-wave mark.
                    if (samples[offset - 1] != 0) {
                        // find an edge, caculate interval
                        int nextEdge = offset;
                        int diff = nextEdge - lastEdge;

                        lastEdge = nextEdge;

                        result = (byte) diff;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the oldest queued DecodeResult and removes it, or null when the queue is empty.
     */
    public DecodeResult pollResult() {
        DecodeResult ret = null;
        if (resultQueue.size() > 0) {
            ret = (DecodeResult) resultQueue.get(0);
            resultQueue.remove(0);
        }

        return ret;
    }

    /**
     * 配置解码参数
     * @param fskCodeParams
     */
    public void configure(FskCodeParams fskCodeParams)
    {
        frequency = fskCodeParams.getFrequency();
        log.debug("current decode frequency=" + frequency);
        log.debug("fskCodeParams.getF0:" + fskCodeParams.getF0());
        log.debug("fskCodeParams.getF1:" + fskCodeParams.getF1());
        log.debug("fskCodeParams.getBoundRate():" + fskCodeParams.getBoundRate());
        boundRate = fskCodeParams.getBoundRate();
        // At 3000 baud the bit-period bounds are ±15%, and at other rates ±20%. For example, 8000
        // Hz at 1000 baud gives minPeriod (int)6.4 = 6 and maxPeriod (int)(9.6+0.5) = 10.
        if (boundRate == 3000) {
            minPeriod = (int) (0.85 * frequency / (double) boundRate);
            maxPeriod = (int) ((1.15 * frequency) / (double) boundRate + 0.5);
        } else {
            minPeriod = (int) (0.8 * frequency / (double) boundRate);
            maxPeriod = (int) ((1.2 * frequency) / (double) boundRate + 0.5);
        }
        // criticalPoint is about a third of a bit period: rounded up below 3000 baud, rounded to
        // nearest from 3000 up. For example, 8000 Hz at 1000 baud gives (int)2.67+1 = 3.
        if (boundRate < 3000) {
            criticalPoint = (int) ((frequency * 1.0) / (3 * boundRate)) + 1;
        } else {
            criticalPoint = (int) ((frequency * 1.0) / (3 * boundRate) + 0.5);
        }
        log.debug("point is " + minPeriod + "-" + maxPeriod + " critical point is " + criticalPoint);
        // Integer division by boundRate/1000, so 1500 baud counts as 1. 8000 Hz at 1000 baud gives
        // 10. Below 1000 baud the same ratio is taken from the exact rate.
        catchThreshold = (boundRate < 1000) ? (10 * frequency / (8 * boundRate))
                : (10 * frequency / (8000 * (fskCodeParams.getBoundRate() / 1000)));
        // Half the F0 period in samples, truncated twice. For example, 8000 Hz with F0 1200 gives
        // 8000/1200 = 6, then 3. F0 must be non-zero.
        halfWaveHighFreq = frequency / fskCodeParams.getF0() / 2;
        log.debug("high frequency point in half wave is " + halfWaveHighFreq);
        log.debug("critical point is " + criticalPoint);
        // Half the configured byte length, since each sample takes two bytes, plus 100.
        // loadSamples rejects blocks longer than this.
        bufferLength = fskCodeParams.getBufferLength() / 2 + 100;
        sampleBuffer = new SampleBuffer(this);
        sampleBuffer.samples = new short[bufferLength];

        // The 80 extra slots at the front hold samples carried over between blocks. With
        // windowOffset 0, the first block carries over 80 zeros.
        this.sampleWindow = new short[bufferLength + 80];
        this.windowOffset = 0;
        resultCode = RESULT_EMPTY;
    } // end function configure

    /**
     * 逐个样点解码已载入的数据
     *
     * @param hasPayload 一段数据有效
     */
    public void processBuffer(Boolean hasPayload) {
        //保留上一段末尾的80个样点
        int start = windowOffset + 80;
        // The old 80-sample tail must move to the front before the new block overwrites that
        // region.
        System.arraycopy(sampleWindow, (start - 80), sampleWindow, 0, 80);
        System.arraycopy(sampleBuffer.samples, 0, sampleWindow, 80, sampleBuffer.length);
        //将下标换算到新的窗口中
        if (lastEdgeIndex >= start - 80)
            lastEdgeIndex = 80 - (start - lastEdgeIndex);

        // An edge index inside the carried-over tail keeps its position relative to the tail. For
        // example, with windowOffset 500, lastEdge 560 becomes 80−(580−560) = 60. Older indices
        // are left unchanged.
        if (lastEdge >= start - 80)
            lastEdge = 80 - (start - lastEdge);

        // New samples occupy indices 80 to end−1, and windowOffset records this block's length for
        // the next call.
        int end = sampleBuffer.length + 80;
        windowOffset = sampleBuffer.length;
        // Marks the block as consumed, and loadSamples sets the flag again.
        hasSamples = false;

        // 迭代解码每一个数据；
        for (int i = 80; i < end; i++) {
            currentBit = decodeSample(sampleWindow, i);

            if (frameStatus == FLAG_SET) {
                this.resultCode = RESULT_OK;
                if (currentBit != 0) {
                    int count = bitBuffer.size();

                    // The first two spacings are stored with the half-wave mark removed.
                    if (count < 2) {  //少于两个数的时候，逻辑：
                        bitBuffer.add(Byte.valueOf((byte) (currentBit & 0x7F)));
                    } else if ((currentBit & 0x80) == 0x80) {   //先上半波的处理逻辑
                        if ((((Byte) bitBuffer.get(count - 1)).byteValue() & 0x80) == 0x80) {
                            currentBit += (((Byte) bitBuffer.get(count - 1)).byteValue() & 0x7F);
                            bitBuffer.set(count - 1, Byte.valueOf(currentBit));

                        } else {
                            try {
                                bitBuffer.add(Byte.valueOf(currentBit));
                            } catch (Exception e) {
                                log.debug("Decodebit.add(out)异常");
                            }
                        }
                    } else {   //先下半波的处理逻辑

                        // A plain spacing after a half wave splits that half wave between the
                        // entry two back and this one, in proportion to their lengths. With
                        // previous 6, half wave 0x84 and current 2, the share is (int)(0.5+4·6/8)
                        // = 3, so the entries become 9 and 4+2−3 = 3, unmarked.
                        if ((((Byte) bitBuffer.get(count - 1)).byteValue() & 0x80) == 0x80) {
                            byte val = (byte) ((((Byte) bitBuffer.get(count - 1)).byteValue() - 128));
                            // 按比例把半波分配给前后两个间隔
                            byte val_half_ptr = (byte) (int) (0.5 + 1d * val * ((Byte) bitBuffer.get(count - 2)).byteValue() / (((Byte) bitBuffer.get(count - 2)).byteValue() + currentBit));
                            bitBuffer.set(count - 2, (byte) (((Byte) bitBuffer.get(count - 2)).byteValue() + val_half_ptr));
                            val = (byte) (val + currentBit - val_half_ptr);
                            bitBuffer.set(count - 1, Byte.valueOf(val));

                        } else {
                            try {
                                bitBuffer.add(Byte.valueOf(currentBit));
                            } catch (Exception e) {
                                log.debug("Decodebit.add(out)异常");
                            }
                        }
                    } //end of if per parts


                    // 信号同步解码帧部分
                    if (bitBuffer.size() == 6) {
                        // At six entries, halfWaveSum is seeded with the first two spacings. After
                        // that, each growth past bitCountMark that ends in an unmarked entry scans
                        // the entry five back, so the header test can see four entries ahead.
                        byte bt = (Byte) bitBuffer.get(0);
                        halfWaveSum = ((Byte) bitBuffer.get(1)).byteValue() + bt;
                        bitCountMark = 5;
                    } else if (bitBuffer.size() > 6
                            && (((Byte) bitBuffer.get(bitBuffer.size() - 1)).byteValue() & 0x80) != 0x80) {
                        if (bitBuffer.size() > bitCountMark) {
                            scanBits(bitBuffer, bitBuffer.size() - 5);
                            bitCountMark = bitBuffer.size();
                        }
                    }
                }
            }

            // At signal end, a frame of three or fewer spacings is dropped and the per-frame
            // counters reset.
            if (frameStatus == FLAG_HOLD) {

                // 如果这时没有有效数据则重置解码器
                if (bitBuffer.size() <= 3) {
                    frameLength = 0;
                    payload = null;
                    lastTick = 0;
                    headerSum = 0;
                    halfWaveSum = 0;
                    headerSamples = 0;

                    bitBuffer.clear();

                    frameStatus = FLAG_NONE;
                    resultCode = RESULT_EMPTY;
                    threshold = INITIAL_THRESHOLD;
                } else {
                    // Once a header has been found, the remaining unscanned entries are scanned. A
                    // short last spacing is followed by an appended catchThreshold+1 entry, so the
                    // last spacing is scanned and the added entry emits a final 1.
                    if (catching)
                    {
                        scanBits(bitBuffer, bitBuffer.size() - 4);
                        scanBits(bitBuffer, bitBuffer.size() - 3);
                        scanBits(bitBuffer, bitBuffer.size() - 2);

                        if (((Byte) bitBuffer.get(bitBuffer.size() - 1)).byteValue() <= catchThreshold)
                        {
                            bitBuffer.add(Byte.valueOf((byte) (catchThreshold + 1)));
                            scanBits(bitBuffer, bitBuffer.size() - 2);
                            scanBits(bitBuffer, bitBuffer.size() - 1);
                        }

                        // catchBuffer is copied out and emptied before unpacking, so each frame's
                        // bits start fresh.
                        int jsonLen = catchBuffer.size();
                        byte[] jsonByteBuffer = new byte[jsonLen];
                        for (int k = 0; k < jsonLen; k++) {
                            jsonByteBuffer[k] = ((Byte) catchBuffer.get(k)).byteValue();
                        }

                        catchBuffer.clear();

                        this.unpackFrame(jsonByteBuffer);
                    }

                    // 开始解析
                    log.debug("recv fskbuf=" + ByteUtil.toHexString(frameBuffer, 0, frameLength));

                    // 判断串尾
                    {
                        // 数据结束
                        frameStatus = FLAG_NONE;
                        // These resets run for every finished frame, whether or not it passes the
                        // checks below.
                        lastTick = 0;
                        halfWaveSum = 0;
                        catching = false;
                        headerSamples = 0;

                        bitBuffer.clear();

                        // 以 m 标识开头的帧：校验和
                        if (frameLength >= 10 && frameBuffer[0] == 0x6D) {
                            if (verifyFrame(frameBuffer)) {
                                resultCode = RESULT_PARTIAL;

                                this.frameLength = 0;

                                log.debug("recv data=" + payload);

							} else {

                                // 报文校验失败，重新检测下一帧
                                log.error("校验和错误 ");

                                this.frameLength = 0;
                                this.payload = null;

								resultCode = RESULT_FAILED;
							}

							// The queued result carries bytes only when verification passed.
							// resultCode then returns to RESULT_EMPTY for the next frame.
							DecodeResult result = new DecodeResult(this);
							result.status = resultCode;
							if (this.resultCode == RESULT_PARTIAL)
                                result.payload = ByteUtil.hexStringToBytes(this.payload);
							else
                                result.payload = null;
                            try {
                                resultQueue.add(result);
                            } catch (Exception e) {
                                log.debug("DecodeArrayList.add(decodelist)异常");
                            }
                            resultCode = RESULT_EMPTY;
                        }
                        this.frameLength = 0;
                    }

                } //end of not payload
            }//end of frameStatus is FLAG_HOLD;  true
        } //end of iterator
    }//end of fun processBuffer

    private static int SYNC_RUN_POINT = 5;
    /**
     * scanBits sets this when a header is found. It switches scanBits from header search to bit
     * output until processBuffer finishes the frame.
     */
    private Boolean catching = false;
    private int risingCount;
    private int sampleCounter;
    /**
     * Window index of the most recent edge. processBuffer remaps it when the window shifts.
     */
    private int lastEdge = 0;
    /**
     * Window index where the current stage began. It is static like state, frameStatus and
     * peakLevel, so all instances share one state machine.
     */
    static int lastEdgeIndex;
    private long counterA = 0;
    private long counterB = 0;
    private long counterC = 0;
    private int tickA = 0;
    private int tickB = 0;
    private int zeroCount = 0;
    /**
     * Running sum of spacings. During header search it totals the preamble, and once catching it
     * holds the length of the bit being built.
     */
    private int halfWaveSum = 0;
    /**
     * Number of spacings summed into the bit being built.
     */
    private int runCount = 0;
    /**
     * bitBuffer size at the last scan, so that each size is scanned at most once.
     */
    private int bitCountMark = 0;
    private int headerSum = 0;
    private int headerSamples = 0;
    static int frameStatus = 0;
    private byte currentBit;

    static int state = STATE_IDLE;
    /**
     * 2.5 times the calibrated threshold before its 500 floor is applied. It is used for mode-zero
     * half-wave checks.
     */
    static double peakLevel = 0;

    long lastTick = 0;

    /**
     * 载波开始后，把间隔拼成比特
     * @param stack
     * @param curBit
     */
    public void scanBits(ArrayList stack, int curBit)
    {
        // While catching, a spacing of at least catchThreshold is a 1 by itself. Shorter spacings
        // add up until the sum reaches minPeriod: within maxPeriod, 2 spacings give 1 and 4 or
        // more give 0; above maxPeriod, 3 also give 1. For example, with bounds 6–10, spacings
        // 2,2,2 leave the sum growing, and a fourth 2 emits 0.
        if (catching)
        {
            if (((Byte) stack.get(curBit)).byteValue() >= catchThreshold)
            {
                catchBuffer.add(Byte.valueOf((byte)1));
            }
            else
            {
                halfWaveSum += ((Byte) stack.get(curBit)).byteValue();
                runCount++;

                if (halfWaveSum >= minPeriod)
                {
                    if (halfWaveSum <= maxPeriod)
                    {
                        if (runCount == 2)
                        {
                            catchBuffer.add(Byte.valueOf((byte)1));


                            halfWaveSum = 0;
                            runCount = 0;
                        }
                        else if (runCount >= 4)
                        {
                            catchBuffer.add(Byte.valueOf((byte)0));


                            halfWaveSum = 0;
                            runCount = 0;
                        }
                    }
                    else
                    {
                        if (runCount == 2)
                        {
                            catchBuffer.add(Byte.valueOf((byte)1));


                            halfWaveSum = 0;
                            runCount = 0;
                        }
                        else if (runCount == 3)
                        {
                            catchBuffer.add(Byte.valueOf((byte)1));


                            halfWaveSum = 0;
                            runCount = 0;
                        }
                        else if (runCount >= 4)
                        {
                            catchBuffer.add(Byte.valueOf((byte)0));


                            halfWaveSum = 0;
                            runCount = 0;
                        }
                    }
                }
            }
        }
        else
        {
            // In header search, a spacing at or below criticalPoint starts a test. Four spacings
            // summing within the period bounds, followed by one of at least criticalPoint, start
            // catching if the preamble exceeds 20 bit periods. For example, halfWaveSum 168 at
            // 8000 Hz and 1000 baud gives 21.
            if (((Byte) stack.get(curBit)).byteValue() <= criticalPoint)
            {
                headerSum = ((Byte) stack.get(curBit)).byteValue() +
                        ((Byte) stack.get(curBit + 1)).byteValue() +
                        ((Byte) stack.get(curBit + 2)).byteValue();

                headerSum += ((Byte) stack.get(curBit + 3)).byteValue();

                if (minPeriod <= headerSum && headerSum <= maxPeriod)
                {
                    if (((Byte) stack.get(curBit + 4)).byteValue() >= criticalPoint)
                    {
                        headerSamples = (int) ((double) halfWaveSum * boundRate / frequency + 0.5);

                        if (headerSamples > 20)
                        {
                            // Bit collection starts with this spacing as the first of its run.
                            halfWaveSum = ((Byte) stack.get(curBit)).byteValue();
                            runCount = 1;
                            catching = true;
                            log.debug("has catch data head , count="+halfWaveSum);
                            return;
                        }
                    }

                    // A four-spacing match with too short a preamble returns without adding to
                    // halfWaveSum.
                    return;
                }

                // Otherwise two short spacings forming one period keep the preamble count, and
                // anything else resets it to 0.
                headerSum = ((Byte) stack.get(curBit)).byteValue() +
                        ((Byte) stack.get(curBit + 1)).byteValue();

                if (minPeriod <= headerSum && headerSum <= maxPeriod)
                {
                    // do nothing.
                }
                else
                {
                    halfWaveSum = 0;
                    return;
                }
            }

            // Spacings above criticalPoint, and accepted short pairs, extend the preamble total.
            halfWaveSum += ((Byte) stack.get(curBit)).byteValue();
        }
    }

    /**
     * Rejects an odd byte count or more than 2·bufferLength bytes. Each byte pair becomes one
     * sample through ByteUtils.getShort, and length is set to len/2, so len 0 succeeds with an
     * empty block.
     */
    public boolean loadSamples(byte[] buffer, int len)
    {
        if ((len % 2 != 0) || (len > (bufferLength << 1)))
            return false;

        for (int i = 0; i < len; i += 2)
        {
            sampleBuffer.samples[i / 2] = ByteUtils.getShort(buffer, i);
        }

        sampleBuffer.length = len / 2;
        hasSamples = true;

        return true;
    }

    // 封包格式：0x00 起始位，后8个数据为有效位（低位在前）。
    public byte[] unpackFrame(byte[] packed)
    {
        // Each 0 entry is a start bit followed by 8 data bits, lowest first, shifted into baBuff
        // from the top. For example, bits 1,0,1,1,0,0,0,0 give 0x0D.
        int length = packed.length;
        byte baBuff = 0;
        int index = 0;

        int counter = 0;
        int i = 0;

        // frameLength restarts, so only bytes from this call are kept.
        frameLength = 0;

        for (i = 0; i < length; )
        {
            if (packed[i] == 0x00)
            {
                // counter tracks consecutive 1 entries. A run of 20 or more before a start bit
                // discards the bytes gathered so far and starts the frame over.
                if (counter >= 20)
                {
                    // 前导足够长，重新开始一帧
                    frameLength = 0;
                    baBuff = (byte) 0x0;
                }

                i++;
                index = 0;
                counter = 0;

                while (index < 8)
                {
                    // A start bit followed by fewer than 8 entries ends unpacking, and its partial
                    // byte is not stored.
                    if (i >= length)
                    {
                        // Frame not finish
                        return frameBuffer;
                    }

                    // 低位在前，逐位右移拼成一个字节
                    baBuff = (byte)((baBuff >> 1 & 0x7F) | (packed[i] << 7 & 0x80));

                    if (packed[i] == 0x01)
                        counter++;
                    else
                        counter = 0;

                    i++;
                    index++;
                }

                // The entry after the 8 data bits updates the 1-run counter and is then skipped.
                if (i < length)    // offset it
                {
                    if (packed[i] == 0x01)
                        counter++;
                    else
                        counter = 0;
                }    // end of if packed[i] == 0x01

                i++;    // Trim the rising edge.
                // Bytes past frameBuffer's 1024 entries are dropped.
                if (frameLength < frameBuffer.length)
                    frameBuffer[frameLength++] = baBuff;
            }
            else
            {
                counter++;
                i++;
            }    // end of if packed[i] == 0
        }    // end of while

        return frameBuffer;
    }    // end of function unpackFrame
}
