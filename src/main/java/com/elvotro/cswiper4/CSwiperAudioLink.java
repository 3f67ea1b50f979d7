/*
 * Drives an audio-jack link to a card reader through one shared object. connect builds a receiver
 * and a sender from one of two parameter pairs. sendData and sendAndReceive write bytes out, and
 * receiveData and sendAndReceive read back length-prefixed frames into a growing buffer.
 * configureAudio and configureFsk rewrite the parameter objects and push them to any live sender
 * and receiver, so they work before or after connect. The connected flag gates every transfer and
 * is cleared by disconnect, while busy marks a call in progress and is exposed through isBusy.
 */
package com.elvotro.cswiper4;

import android.os.Build;
import android.os.Environment;

import com.elvotro.android.audio.BeepResult;
import com.elvotro.android.audio.ConnectResult;
import com.elvotro.android.audio.DeviceException2;
import com.elvotro.android.audio.PosTransport;
import com.elvotro.android.audio.ReceiveResult;
import com.elvotro.android.config.ByteUtils;
import com.elvotro.android.config.Logger2;
import com.elvotro.android.data.CommandType;
import com.elvotro.android.data.FskCodeParams;
import com.elvotro.android.fsk.ByteUtil;
import com.elvotro.android.parameters.ShortAudioSettings;
import com.elvotro.mackey.ConstantMacKey;
import com.elvotro.protol.android.Customer;
import com.elvotro.protol.android.CryptoUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class CSwiperAudioLink
{
  public static Logger2 log = Logger2.getLogger(CSwiperAudioLink.class);

  /**
   * Eager singleton. The private constructor leaves getInstance as the only way in, so all callers
   * share the buffers and connection state below.
   */
  private static CSwiperAudioLink instance = new CSwiperAudioLink();

  /**
   * Pair used when connect gets isAudio true. configureAudio rewrites their sample rates, tone
   * frequencies and baud rate.
   */
  FskCodeParams inConfig = new FskCodeParams(4000, 2000, 8000, 2, 2000, CommandType.F2FTYPE);
  FskCodeParams outConfig = new FskCodeParams(4000, 2000, 16000, 2, 2000, CommandType.F2FTYPE);

  /**
   * Pair used when isAudio is false. configureFsk rewrites the sample rates and resets these
   * tones. Only the outgoing one is built with FSKTYPE.
   */
  FskCodeParams fskInConfig = new FskCodeParams(2000, 1000, 8000, 2, 1000, CommandType.F2FTYPE);
  FskCodeParams fskOutConfig = new FskCodeParams(2200, 1200, 16000, 2, 1200, CommandType.FSKTYPE);

  /**
   * Built by connect, which takes the receiver and sender from it. disconnect closes it and sets
   * it to null.
   */
  private ReceiveResult factory = null;
  public BeepResult transceiver = null;
  public PosTransport sender = null;

  private boolean busy = false;

  /**
   * Key for CryptoUtil.appendRandomMac in sendAndReceive. While it is non-null, outgoing data goes
   * through that call instead of being written as given.
   */
  private byte[] macKey = ByteUtil.toBytes(ConstantMacKey.getMacKey(Customer.ELVOTRO.ordinal()));

  private boolean frameDone = false;
  /**
   * Collects received frame bytes from offset 0. Each ByteUtils.append result is stored back into
   * this field.
   */
  private byte[] receiveBuffer = new byte[2048];

  /**
   * Holds one frame: two length bytes at 0 and 1, then the payload. Its size caps an accepted
   * length at 1024 - 2 = 1022.
   */
  private byte[] readBuffer = new byte[1024];

  /**
   * Count of valid bytes in receiveBuffer, including the two-byte length prefix.
   */
  private int receivedLength = 0;

  private boolean connected = false;

  private byte headerSize = 5;
  private byte[] header = new byte[this.headerSize];
  /**
   * Last values chosen by configureAudio or configureFsk.
   */
  int inFrequency;
  int outFrequency;
  int level;
  int timeout = 0;

  private CSwiperAudioLink()
  {
  }

  public static CSwiperAudioLink getInstance() {
    return instance;
  }

  /**
   * Avoids repeating the maker when the model already starts with it, for example maker "Abc" and
   * model "Abc 10" give "ABC 10", while maker "Abc" and model "Z5" give "ABC Z5". startsWith is
   * case-sensitive, so "abc 10" would keep both.
   */
  public static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (model.startsWith(manufacturer))
      return model.toUpperCase();
    return manufacturer.toUpperCase() + " " + model.toUpperCase();
  }

  public static String getAndroidVersion() {
    return Build.VERSION.RELEASE.toUpperCase();
  }

  /**
   * Null settings fall back to level 1 and 44100 Hz both ways. The level scales tones and baud on
   * both configs: level 2 gives zero 4000, one 2000, baud 2000. The sender is updated only when
   * settings are non-null, because its head length comes from them. The receiver is updated
   * whenever it exists.
   */
  public void configureAudio(ShortAudioSettings audioSettings)
  {
    if (audioSettings == null) {
      this.level = 1;
      this.inFrequency = 44100;
      this.outFrequency = 44100;
    } else {
      this.level = Integer.valueOf(audioSettings.getSendSpeed()).intValue();
      this.inFrequency = Integer.valueOf(audioSettings.inSampleFreq).intValue();
      this.outFrequency = Integer.valueOf(audioSettings.outSampleFreq).intValue();
    }

    this.inConfig.setSampleRate(this.inFrequency);
    this.outConfig.setSampleRate(this.outFrequency);
    this.inConfig.setZeroFrequency(this.level * 2000);
    this.inConfig.setOneFrequency(this.level * 1000);
    this.inConfig.setBaudRate(this.level * 1000);

    this.outConfig.setBaudRate(this.level * 1000);
    this.outConfig.setZeroFrequency(this.level * 2000);
    this.outConfig.setOneFrequency(this.level * 1000);
    log.info("out frequency=" + this.outConfig.getSampleRate() + " 0 =" + this.outConfig.getZeroFrequency() + " 1 =" + this.outConfig.getOneFrequency() + "  in frequency =" + this.inConfig.getSampleRate() + " 0 =" + this.inConfig.getZeroFrequency() + " 1 =" + this.inConfig.getOneFrequency() + " rate=" + this.inConfig.getRate());
    if (this.sender != null && audioSettings != null)
    {
      this.sender.setCodeParams(this.outConfig, Integer.valueOf(audioSettings.getHeadLength()).intValue());
    }

    if (this.transceiver != null)
      this.transceiver.setCodeParams(this.inConfig);
  }

  /**
   * Acts only on the receiving side, which connect creates.
   */
  public void setAudioEnabled(boolean enabled)
  {
    this.transceiver.setEnabled(enabled);
  }

  /**
   * Writes the bytes as given, with no MAC, unlike sendAndReceive, and reads nothing back. When
   * not connected it returns without writing. Write or flush failures are printed and not
   * rethrown.
   */
  public synchronized void sendData(byte[] data)
  {
    this.busy = true;
    try {
      if (this.connected)
      {
        log.info("发送到服务器数据:" + ByteUtils.toHexString(data));
        try {
          this.sender.write(data);
          this.sender.flush();
          this.busy = false;
        } catch (Exception e) {
          this.busy = false;
          e.printStackTrace();
        }
      }
      return;
    }
    catch (Exception e)
    {
      this.busy = false;
      e.printStackTrace();
    }
  }

  /**
   * Returns true at once if already connected. Otherwise isAudio picks the inConfig/outConfig pair
   * or the FSK pair, and soundEffect 1 asks the factory for effect-enabled endpoints.
   * audioSettings is read directly here, so it must be non-null. On IOException it clears state,
   * calls disconnect and rethrows.
   */
  public synchronized boolean connect(int timeout, boolean isAudio, ShortAudioSettings audioSettings)
    throws IOException
  {
    this.busy = true;
    try {
      if (!this.connected)
      {
        if (isAudio)
          this.factory = new ReceiveResult(true, this.inConfig, this.outConfig, audioSettings);
        else {
          this.factory = new ReceiveResult(true, this.fskInConfig, this.fskOutConfig, audioSettings);
        }

        boolean isMono = false;
        if (Integer.valueOf(audioSettings.getPausesType()).intValue() == 1)
          isMono = true;
        if (Integer.valueOf(audioSettings.soundEffect).intValue() == 1)
        {
          Boolean.valueOf(isMono);
          this.transceiver = this.factory.createReceiver(Boolean.valueOf(true));
          this.sender = this.factory.createSender(Boolean.valueOf(true), Integer.valueOf(audioSettings.getHeadLength()).intValue());
        } else {
          log.info("not need audioeffect");
          Boolean.valueOf(isMono);
          this.transceiver = this.factory.createReceiver(Boolean.valueOf(false));
          this.sender = this.factory.createSender(Boolean.valueOf(false), Integer.valueOf(audioSettings.getHeadLength()).intValue());
        }
        // Sets the chosen pair on the new endpoints explicitly, with the head length for the
        // sender.
        if (isAudio) {
          this.transceiver.setCodeParams(this.inConfig);
          this.sender.setCodeParams(this.outConfig, Integer.valueOf(audioSettings.getHeadLength()).intValue());
        }
        else {
          this.sender.setCodeParams(this.fskOutConfig, Integer.valueOf(audioSettings.getHeadLength()).intValue());
          this.transceiver.setCodeParams(this.fskInConfig);
        }
        // At any log level other than 4 (a diagnostic build), both directions are recorded as wav
        // files under "elvotro" on external storage. The files are named by timestamp.
        if (log.getLevel() != 4)
        {
          this.transceiver.setRecordFile(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "elvotro" + File.separator, "in_" + new Date().getTime() + ".wav");
          this.transceiver.setRecording(true);
          this.sender.setRecordFile(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "elvotro" + File.separator, "out_" + new Date().getTime() + ".wav");

          this.sender.setRecording(true);
        }
        // receiveData and sendAndReceive overwrite this receive timeout on each call.
        this.transceiver.setTimeout(timeout);

        this.connected = true;
        this.frameDone = false;
        log.info("连接完成");
      }
    } catch (IOException e) {
      this.busy = false;
      this.connected = false;
      // Closes and drops the half-built factory so a later connect starts from scratch.
      disconnect();
      throw e;
    }
    this.busy = false;
    return this.connected;
  }

  /**
   * Returns null when not connected, when the receiver state code is 2, when fewer than two length
   * bytes arrive, or when the length falls outside 0..1022. Otherwise it returns the collected
   * bytes, including the two-byte prefix. sneakyThrow rethrows the caught exceptions unchanged.
   */
  public synchronized byte[] receiveData(int timeout) throws IOException {
    this.busy = true;
    if (!this.connected)
    {
      this.busy = false;
      return null;
    }
    // Reset so this call fills receiveBuffer from offset 0.
    this.receivedLength = 0;
    this.frameDone = false;
    this.transceiver.setTimeout(timeout);
    try {
      // Each frame starts with a two-byte length followed by the payload
      while ((this.transceiver != null) && (!this.frameDone))
      {
        int bytesRead = this.transceiver.read(this.readBuffer, 0, 2);
        if (this.transceiver.getState().getCode() == 2) {
          log.info("接收到的数据错误");
          this.frameDone = true;
          this.busy = false;
          return null;
        }
        if (bytesRead < 2) {
          this.busy = false;
          return null;
        }
        // A length of 10 reads 10 payload bytes at offset 2, so 12 bytes are appended.
        short dataLen = ByteUtils.readShort(this.readBuffer, 0);
        // Rejects negative lengths and any length that would run past readBuffer's 1022 payload
        // bytes.
        if (dataLen < 0 || dataLen > this.readBuffer.length - 2) {
          log.info("接收到的数据错误");
          this.frameDone = true;
          this.busy = false;
          return null;
        }
        bytesRead = 2;
        try {
          // If fewer than dataLen bytes arrive, the loop goes round again and reads the next two
          // bytes as a new length.
          bytesRead += this.transceiver.read(this.readBuffer, 2, dataLen);
        } catch (ArrayIndexOutOfBoundsException e) {
          e.printStackTrace();
        }
        this.receiveBuffer = ByteUtils.append(this.receiveBuffer, this.receivedLength, this.readBuffer, 0, bytesRead, 512);
        this.receivedLength += bytesRead;
        // Ends the loop only when the total so far minus the two prefix bytes equals the latest
        // length: length 10 with 10 bytes read gives 12 - 2 = 10.
        if (dataLen == this.receivedLength - 2) {
          this.frameDone = true;
        }
      }
      // Reached once the loop ends. Any collected bytes are copied out at their exact size.
      if (this.receivedLength > 0) {
        byte[] receiveData = new byte[this.receivedLength];
        System.arraycopy(this.receiveBuffer, 0, receiveData, 0, this.receivedLength);
        this.busy = false;

        return receiveData;
      }
      log.info("接收到服务器下发数据为空");
    }
    catch (DeviceException2 e) {
      log.info("接收数据到服务器异常：" + e.getMessage());
      this.busy = false;
      throw CSwiperAudioLink.<RuntimeException>sneakyThrow(e);
    }
    catch (ConnectResult e) {
      log.info("接收数据到服务器异常：" + e.getMessage());
      this.busy = false;
      throw CSwiperAudioLink.<RuntimeException>sneakyThrow(e);
    }
    catch (IOException e) {
      log.info("接收数据到服务器异常：" + e.getMessage());
      this.busy = false;
      throw CSwiperAudioLink.<RuntimeException>sneakyThrow(e);
    }
    this.busy = false;

    return null;
  }

  /**
   * Writes the data, run through CryptoUtil.appendRandomMac when macKey is set, then reads one
   * frame the same way receiveData does. Send errors are printed and ignored, so the read still
   * runs. Read errors are rethrown as they are after busy is cleared. The timeout is applied
   * before the connected check, whenever a receiver exists.
   */
  public synchronized byte[] sendAndReceive(byte[] data, int timeout)
    throws IOException
  {
    this.busy = true;
    this.receivedLength = 0;
    this.frameDone = false;
    if (this.transceiver != null) {
      this.transceiver.setTimeout(timeout);
    }
    if (!this.connected)
    {
      this.busy = false;
      return null;
    }
    log.info("发送到服务器数据:" + ByteUtils.toHexString(data));
    if ((this.transceiver != null) && (this.sender != null)) {
      try
      {
        byte[] sendData;
        if (this.macKey != null) {
          sendData = CryptoUtil.appendRandomMac(data, this.macKey);
          this.sender.write(sendData);
        } else {
          this.sender.write(data);
        }
        this.sender.flush();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    this.timeout = 5000;
    try {
      // Each frame starts with a two-byte length followed by the payload
      while ((this.transceiver != null) && (!this.frameDone))
      {
        int bytesRead = this.transceiver.read(this.readBuffer, 0, 2);
        if (this.transceiver.getState().getCode() == 2) {
          log.info("接收到的数据错误");
          this.frameDone = true;
          this.busy = false;
          return null;
        }
        if (bytesRead < 2) {
          this.busy = false;
          return null;
        }
        short dataLen = ByteUtils.readShort(this.readBuffer, 0);
        if (dataLen < 0 || dataLen > this.readBuffer.length - 2) {
          log.info("接收到的数据错误");
          this.frameDone = true;
          this.busy = false;
          return null;
        }
        bytesRead = 2;
        try {
          bytesRead += this.transceiver.read(this.readBuffer, 2, dataLen);
        } catch (ArrayIndexOutOfBoundsException e) {
          e.printStackTrace();
        }
        this.receiveBuffer = ByteUtils.append(this.receiveBuffer, this.receivedLength, this.readBuffer, 0, bytesRead, 512);
        this.receivedLength += bytesRead;
        if (dataLen == this.receivedLength - 2) {
          this.frameDone = true;
        }
      }
      if (this.transceiver != null) {
        this.transceiver.getState();
        if (this.receivedLength > 0) {
          byte[] receiveData = new byte[this.receivedLength];
          System.arraycopy(this.receiveBuffer, 0, receiveData, 0, this.receivedLength);
          this.busy = false;

          return receiveData;
        }
        log.info("接收到服务器下发数据为空");
      }
    }
    catch (DeviceException2 e) {
      log.info("接收数据到服务器异常：" + e.getMessage());
      this.busy = false;
      throw e;
    }
    catch (ConnectResult e) {
      log.info("接收数据到服务器异常：" + e.getMessage());
      this.busy = false;
      throw e;
    }
    catch (IOException e) {
      log.info("接收数据到服务器异常：" + e.getMessage());
      this.busy = false;
      throw e;
    }
    this.busy = false;
    return null;
  }

  /**
   * Unlike configureAudio, the level is always 1. Incoming tones are 2000 and 1000 at 1000 baud,
   * and outgoing tones are fixed at 2200 and 1200 at 1200 baud. Only the sample rates come from
   * the settings, or 44100 when they are null.
   */
  public void configureFsk(ShortAudioSettings audioSettings)
  {
    if (audioSettings == null) {
      this.level = 1;
      this.inFrequency = 44100;
      this.outFrequency = 44100;
    } else {
      this.level = 1;
      this.inFrequency = Integer.valueOf(audioSettings.inSampleFreq).intValue();
      this.outFrequency = Integer.valueOf(audioSettings.outSampleFreq).intValue();
    }

    this.fskInConfig.setSampleRate(this.inFrequency);
    this.fskOutConfig.setSampleRate(this.outFrequency);
    this.fskInConfig.setZeroFrequency(this.level * 2000);
    this.fskInConfig.setOneFrequency(this.level * 1000);
    this.fskInConfig.setBaudRate(this.level * 1000);

    this.fskOutConfig.setBaudRate(1200);
    this.fskOutConfig.setZeroFrequency(2200);
    this.fskOutConfig.setOneFrequency(1200);
    log.info("fsk out frequency=" + this.fskOutConfig.getSampleRate() + " 0 =" + this.fskOutConfig.getZeroFrequency() + " 1 =" + this.fskOutConfig.getOneFrequency() + "  in frequency =" + this.fskInConfig.getSampleRate() + " 0 =" + this.fskInConfig.getZeroFrequency() + " 1 =" + this.fskInConfig.getOneFrequency());
    if (this.sender != null && audioSettings != null)
    {
      log.info(" HEAD " + audioSettings.getHeadLength() + "   SPEED " + audioSettings.getSendSpeed());
      this.sender.setCodeParams(this.fskOutConfig, Integer.valueOf(audioSettings.getHeadLength()).intValue());
    }

    if (this.transceiver != null)
      this.transceiver.setCodeParams(this.fskInConfig);
  }

  public boolean isConnected()
  {
    return this.connected;
  }

  /**
   * Closes the factory and logs a failure instead of throwing, then clears connected and busy and
   * marks frameDone. The outer catch resets the same flags. The sender and receiver fields keep
   * their last objects.
   */
  public void disconnect() throws IOException
  {
    try {
      try {
        if (this.factory != null)
          this.factory.close();
      } catch (Exception e) {
        log.error("未能关闭连接");
      }
      this.factory = null;
      this.busy = false;
      this.connected = false;
      this.frameDone = true;
    } catch (Exception e) {
      this.connected = false;
      this.frameDone = true;
      this.busy = false;
    }
    log.info("关闭连接");
  }

  public boolean isBusy() {
    return this.busy;
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Type erasure makes the cast to T unchecked, so the original exception object is thrown as it
    // is. The RuntimeException return type only lets callers write throw before the call.
    throw (T) thrown;
  }
}
