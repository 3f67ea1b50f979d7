/*
 * Drives an audio-jack card reader through the CSwiperAudioLink singleton. It builds command
 * frames, exchanges them over the audio link, parses the byte replies into CardSwipeData,
 * TerminalInfo or CommandResponse objects, and reports progress both to a CSwiperCallback and by
 * broadcasting a reused Intent with an integer "state" extra. Nearly every public operation
 * follows one order: reject when the link is busy, connect with the phone's audio settings, derive
 * a timeout from the stored head length, pause the transceiver when lastReading is "0", send and
 * receive, resume the transceiver, then parse. The shared fields `state`, `interrupted` and
 * `needExit` link the swipe loops to stop and closeInputStream: swipe entry points run only from
 * STATE_IDLE, and a stop sets `interrupted` so those loops end. phoneParams is loaded from the
 * phone-parameter database or from defaults, and the adaptation check can rewrite it.
 */
package com.elvotro.cswiper4;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.elvotro.android.fsk.ByteUtil;
import com.elvotro.android.data.VersionUtil;
import com.elvotro.android.parameters.AudioSettings;
import com.elvotro.android.parameters.ParameterSet;
import com.elvotro.android.parameters.PhoneDbHelper;
import com.elvotro.android.parameters.ShortAudioSettings;
import com.elvotro.android.exception.DeviceException2;
import com.elvotro.android.exception.DeviceTimeoutException;
import com.elvotro.android.util.ByteUtils;
import com.elvotro.android.config.ConfigStore;
import com.elvotro.android.config.Logger2;
import com.elvotro.protol.android.CommandResponse;
import com.elvotro.protol.android.Customer;
import com.elvotro.protol.android.CryptoUtil;
import com.elvotro.protol.android.FrameParser;
import com.elvotro.protol.android.IcCardParams;
import com.elvotro.protol.android.ProtocolType;
import com.elvotro.protol.android.TerminalInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller for the audio-jack card swiper.
 */
public class CSwiperController
{

	private static final int stateOne = 1;

	/**
	 * stateTwo to stateFive are passed to setErrorResult as the "errresult" extra. stateTwo is
	 * used when no frame arrives, stateThree when the status bytes are unexpected, stateFour when
	 * a card record is too short or a magnetic read fails, and stateFive when the reader reports
	 * an 0xfa status during an IC swipe.
	 */
	private static final int stateTwo = 2;

	private static final int stateThree = 3;

	private static final int stateFour = 4;

	private static final int stateFive = 5;

	private static final byte zeroByte = 0;

	private static final int	defaultTimeoutMs	= 3000;

	private static final int	retryLimit			= 5;

	public static final String emvPrefixHex = "309F0605A0000003339F220102DF050420211231DF060101DF070101DF028190A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD907373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CAB2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26DC2F9F7D7AE74BD7D00FD05EE430032663D27A57DF040103DF031403BB335A8549A03B87AB089D006F60852E4B8060";

	private static final String emvConfigHex     = "309f0605A0000003339F220103DF050420241231DF060101DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26";

	/**  The instance. */
	private static CSwiperController instance;

	/**  The public key parameters sent by initPublicKey. */
	private static byte[] configBytes = ByteUtil.hexToBytes("309f0605A0000003339F220103DF050420241231DF060101DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26");

	/**  The result none. */
	private static int resultNone = 2;

	/**  The result card ready. */
	private static int resultCardReady = 1;

	/**  The result error. */
	private static int resultError = 3;

	/**  The result timeout. */
	private static int resultTimeout = 4;

	/**  The code one. */
	private static int codeOne  = 1;

	/**  The code two. */
	private static int codeTwo = 2;

	/**  The code three. */
	private static int codeThree = 3;

	/**  The service receiver. */
	private CSwiperReceiver serviceReceiver;

	/**  The listener. */
	private HeadsetPlugReceiver listener;

	/**
	 * Assigned by applyAudioSettings in the constructor. restoreAudioSettings uses it, so
	 * restoring only works on an instance that was built through the constructor.
	 */
	private AudioManager audioManager;

	/**  The log. */
	Logger2 log = Logger2.getLogger(CSwiperController.class);

	/**  The device. */
	private CSwiperAudioLink device = CSwiperAudioLink.getInstance();

	boolean unusedFlag = false;

	/**  The builder. */
	private CommandBuilder commandBuilder = new CommandBuilder();

	/**  The needexit. */
	private boolean needExit = false;

	/**  The unencrypted. */
	private boolean unencrypted = false;

	/**  The stopping. */
	private boolean stopping = false;

	/**  The interrupted. */
	private boolean interrupted = false;

	/**  The enc length. */
	private int encLength = 0;

	/**  The force clear. */
	public boolean forceClear = false;

	/**  The key data. */
	public byte[] keyData = null;

	/**  The state. */
	CSwiperControllerState state = CSwiperControllerState.STATE_IDLE;

	/**  The context. */
	private Context context;

	/**  The ui callback. */
	CSwiperCallback uiCallback;

	/**  The config. */
	ConfigStore config;

	/**  The database. */
	PhoneDbHelper database;

	/**  The intent. */
	Intent intent;

	/**
	 * The stored database row for this phone model, or null when none matched. It supplies the
	 * volume and flags in applyAudioSettings, and queryKsn and adjustVersionParams use it to pick
	 * between the current and the "old" sample rates and send speed when the reader version
	 * changes.
	 */
	private AudioSettings phoneRecord;

	/**  The phone params. */
	private ShortAudioSettings phoneParams;

	/**
	 * Instantiates a new c swiper controller.
	 *
	 * @param context
	 *            the context
	 * @param callback
	 *            the callback
	 */
	private CSwiperController(Context context, CSwiperCallback callback)
	{
		this.context = context;
		this.uiCallback = callback;
		this.config = new ConfigStore(this.context);
		this.database = PhoneDbHelper.getInstance(this.context);

		// This one Intent is reused for every broadcast until a card-data broadcast replaces it.
		// Extras such as errcode and errormsg therefore stay on it and go out again with later
		// state broadcasts.
		intent = new Intent("com.elvotro.cswiper4.STOP_RECORDING");

		// Registers for the STOP_RECORDING and HEADSET_PLUG actions so the CSwiperReceiver sees
		// the broadcasts this controller sends.
		registerReceiver();

		// Looks up settings by device model. If the parameter table is empty it is rebuilt before
		// the lookup, so a fresh install can still find a matching row.
		phoneRecord = queryPhoneRecord(CSwiperAudioLink.getDeviceName());
		if (null != phoneRecord)
		{
			log.debug("ok");
			// Copies the stored row field by field into the short form that configureAudio and
			// connect take. The decode parameter travels as extraValue.
			phoneParams = new ShortAudioSettings();
			phoneParams.setHeadLength(phoneRecord.getHeadLength());
			phoneParams.setInSampleFreq(phoneRecord.getInSampleFreq());
			phoneParams.setSoundEffect(phoneRecord.getSoundEffect());
			phoneParams.setLastReading(phoneRecord.getLastReading());
			phoneParams.setModelNumber(phoneRecord.getModelNumber());
			phoneParams.setOsName(phoneRecord.getModelNumber());
			phoneParams.setOutSampleFreq(phoneRecord.getOutSampleFreq());
			phoneParams.setPausesType(phoneRecord.getPausesType());
			phoneParams.setSendSpeed(phoneRecord.getSendSpeed());
			phoneParams.setExtraValue(phoneRecord.getDecodeParam());
			phoneParams.setPlayTime(phoneRecord.getPlayTime());
			phoneParams.setStreamVolumeFlags(phoneRecord.getStreamVolumeFlags());
		}
		else
		{
			// No row for this model: falls back to 8000 Hz in and out, send speed 1 and a head
			// length of 500. Each operation's timeout derives from that head length, for example
			// 500 + 3000 = 3500 ms.
			phoneParams = new ShortAudioSettings();
			log.debug("null");
			phoneParams.setHeadLength("500");
			phoneParams.setInSampleFreq("8000");
			phoneParams.setOutSampleFreq("8000");
			phoneParams.setSendSpeed("1");
			phoneParams.setSoundEffect("0");
			phoneParams.setLastReading("0");
			phoneParams.setModelNumber("unknow");
			phoneParams.setOsName("unknow");
			phoneParams.setPausesType("1");
			phoneParams.setExtraValue("1");
			phoneParams.setPlayTime("0");
			phoneParams.setStreamVolumeFlags("4");
		}
		// Must run after phoneRecord is set, because the playback volume percentage and flags come
		// from that row when it exists.
		applyAudioSettings();
	}

	/**
	 * Gets the reader version stored for this phone.
	 *
	 * @return the stored reader version
	 */
	private String getReaderVersion()
	{
		// This is the reader version saved by the last queryKsn under Config/AISHUAVER. queryKsn
		// compares it with the reader's reply to detect that a different reader is plugged in.
		String curversion = config.read("Config", "AISHUAVER");
		log.info("手机记录刷卡器版本:" + curversion);
		return curversion;
	}

	/**
	 * Query ksn.
	 *
	 * @return the card swipe data
	 */
	private CardSwipeData queryKsn()
	{
		CardSwipeData data = null;

		// A busy link broadcasts state 8 and the method returns null without touching the device.
		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;
			byte[] res;
			try
			{
				// Default reply timeout. It is kept when the head length is not numeric.
				int timeout = 2000;
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return data;
				}

				try
				{
					// Timeout is the head length plus 3000 ms, for example "500" gives 3500 ms. A
					// parse failure leaves the 2000 ms default.
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 3000;
				}
				catch (Exception e)
				{
				}
				// When lastReading is "0" the transceiver is paused for the exchange. Every exit
				// below, normal or exceptional, sets it back to unpaused.
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				// Asks the reader for its configuration record, which parseKsnData splits into KSN
				// bytes and a seven-byte version string.
				res = device.sendAndReceive(CommandBuilder.CMD_READ_CONFIG, timeout);
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				// A cancel from the link resumes the transceiver, returns to idle and broadcasts
				// state 6.
				log.info("用户取消操作异常");
				onUserCancel();
				return data;
			}
			catch (DeviceTimeoutException ex)
			{
				// A timeout resumes the transceiver and broadcasts state 7 but leaves `state`
				// unchanged.
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return data;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return data;
			}

			setRecordingPaused(false);

			// parseKsnData returns a non-null object here. Its extraData is set only when the
			// reply had the expected status.
			data = parseKsnData(res);

			if (data != null && data.getExtraData() != null)
			{
				// The version is seven ASCII bytes, and characters 3 to 6 are read as a number:
				// "vHH1.04" gives "1.04", that is 1.04. A short or non-numeric string leaves 0.0,
				// which counts as a low version below.
				String strCurrentVer = ByteUtil.asciiToString(data.getExtraData());
				double version = 0.0;
				try
				{
					version = Double.valueOf(strCurrentVer.substring(3, 7));
				}
				catch (Exception e)
				{
				}

				log.info("Version:" + strCurrentVer);
				// the reader version changed: store it and reset the communication rate
				if (!strCurrentVer.equals(getReaderVersion()))
				{
					log.info("版本不一致,更新参数和通信速率");
					// Records the new reader version so the next queryKsn with the same reader
					// skips this block.
					config.write("Config", "AISHUAVER", strCurrentVer);
					try
					{
						// Disconnecting makes the next connectDevice call reconfigure and
						// reconnect with the rates chosen below. A connected link is reused as is.
						device.disconnect();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					if (null != phoneRecord)
					{
						// Low versions (under 3.0 and not high per VersionUtil) get the stored
						// "old" rates and speed, and others get the current ones. Without a stored
						// row nothing changes.
						if (!VersionUtil.isHighVersion(strCurrentVer) && !(version >= 3.0))
						{
							log.info("低版本重设通讯速率");
							phoneParams.setInSampleFreq(phoneRecord.getOldInSampleFreq());
							phoneParams.setOutSampleFreq(phoneRecord.getOldOutSampleFreq());
							phoneParams.setSendSpeed(phoneRecord.getOldSendSpeed());
						}
						else
						{
							log.info("高版本重设参数");
							phoneParams.setInSampleFreq(phoneRecord.getInSampleFreq());
							phoneParams.setOutSampleFreq(phoneRecord.getOutSampleFreq());
							phoneParams.setSendSpeed(phoneRecord.getSendSpeed());
						}
					}
				}
			}
		}
		return data;
	}

	/**
	 * Notify device busy.
	 */
	private void notifyDeviceBusy()
	{
		// Sets the error extras on the shared Intent before the state 8 broadcast carries them.
		intent.putExtra("errcode", 1);
		intent.putExtra("errormsg", "通信线路使用中");
		broadcastState(8);
	}

	/**
	 * Notify ready to swipe.
	 */
	final void notifyReadyToSwipe()
	{
		// The notify methods only forward to the callback. Those that call reset first return the
		// controller to idle before the UI hears of it.
		uiCallback.onRecordingStarted();
	}

	/**
	 * Notify card ready.
	 */
	final void notifyCardReady()
	{
		uiCallback.onCardInserted();
	}

	/**
	 * Notify card removed.
	 */
	final void notifyCardRemoved()
	{
		uiCallback.onCardRemoved();
	}

	/**
	 * Notify done.
	 */
	private void resetAndNotifyDone()
	{
		reset();
		uiCallback.onRecordingStopped();
	}

	/**
	 * Returns to idle, then reports through onReaderError.
	 */
	final void notifyEmvStart()
	{
		reset();
		uiCallback.onReaderError();
	}

	/**
	 * Returns to idle, then reports through onConnected.
	 */
	final void notifyEmvEnd()
	{
		reset();
		uiCallback.onConnected();
	}

	/**
	 * Sets the decoding.
	 */
	/** Headset state last broadcast. */
	boolean headsetPlugged;

	/** Whether the last card operation finished; cleared by EMV steps and errors. */
	boolean complete;

	/**
	 * Plain setter for the completion flag.
	 */
	final void setComplete(boolean complete)
	{
		this.complete = complete;
	}

	/**
	 * Sets STATE_DECODING before calling onReaderReady, so the callback sees the new state.
	 */
	final void setDecoding()
	{
		state = CSwiperControllerState.STATE_DECODING;
		uiCallback.onReaderReady();
	}

	/**
	 * Notify IC card inserted.
	 */
	private void notifyIcCardInserted()
	{
		// Reports an inserted IC card through onDisconnected.
		uiCallback.onDisconnected();
	}

	/**
	 * On timeout.
	 */
	private void onTimeout()
	{
		// Clears needExit so a later stop does not send the stop command for an exchange that has
		// already ended. Unlike onUserCancel, this does not return `state` to idle.
		needExit = false;
		log.info("interrupt by TIMEOUT");

		setRecordingPaused(false);

		broadcastState(7);
	}

	/**
	 * On user cancel.
	 */
	private void onUserCancel()
	{
		// Resumes the transceiver, returns to idle and clears `interrupted` so the next loop can
		// run, then broadcasts state 6.
		log.info("interrupt by user");

		setRecordingPaused(false);

		reset();

		interrupted = false;
		broadcastState(6);
	}

	/**
	 * Gets the single instance of CSwiperController.
	 *
	 * @param context
	 *            the context
	 * @param callback
	 *            the callback
	 * @return single instance of CSwiperController
	 */
	public static CSwiperController getInstance(Context context,
			CSwiperCallback callback)
	{
		// Creates the instance lazily. Later calls ignore their arguments and return the same
		// controller until destroy clears it.
		if (instance == null)
		{
			instance = new CSwiperController(context, callback);
		}
		return instance;
	}

	/**
	 * Parses the response.
	 *
	 * @param cardmode
	 *            the cardmode
	 * @param res
	 *            the res
	 * @return the card swipe data
	 */
	private CardSwipeData parseResponse(int cardmode, byte[] res)
	{
		// A reply is a two-byte length followed by that many body bytes, copied from offset 2.
		// Body bytes 1 to 3 are the status triple tested below.
		CardSwipeData data = null;
		if (res != null)
		{
			CardSwipeData emptyData = new CardSwipeData();
			byte[] d = new byte[ByteUtils.readShort(res, 0)];
			System.arraycopy(res, 2, d, 0, d.length);

			// Status 02 03 83 means the card data comes in a second frame. That frame is awaited
			// for up to 20 seconds and parsed with the same command flag.
			if (d[1] == 0x02 && d[2] == 0x03 && d[3] == (byte) 0x83)
			{
				try
				{
					byte[] res2 = device.receiveData(20000);
					if (res2 != null)
					{
						needExit = false;
						data = parseCardData(cardmode, res2);
					}
					else
					{
						// No second frame: errresult 2 is broadcast and null is returned.
						setErrorResult(stateTwo);
					}
				}
				catch (DeviceException2 e)
				{
					log.info("用户取消操作");
					onUserCancel();
				}
				catch (DeviceTimeoutException e)
				{
					log.info("刷卡超时错误");
					onTimeout();
				}
				catch (IOException e)
				{
					onUserCancel();
					log.info("系统异常");
				}
			}
			else if (d[1] == 0x02 && d[2] == 0x03 && d[3] == 0x01)
			{
				log.info("刷卡器放回刷卡超时");
				onTimeout();
			}
			else if (d[1] == 0x02 && d[2] == 0x03 && d[3] == 0x00)
			{
				needExit = false;
				data = parseCardData(cardmode, res);
			}
			else
			{
				// Any other status broadcasts errresult 3 and returns an empty, non-null object.
				setErrorResult(stateThree);
				data = emptyData;
			}
		}
		return data;
	}

	/**
	 * Searches the fastest communication speed this phone supports and stores it.
	 *
	 * @param newparam
	 *            the newparam
	 * @return the card swipe data
	 */
	private CardSwipeData checkPhoneAdaptation(ShortAudioSettings newparam)
	{
		// i is the send speed to try first. It starts at 1 and is raised to the maximum for the
		// capture sample rate.
		int i = 1;
		CardSwipeData data = new CardSwipeData();

		log.info("进行手机适配性检查");
		// The sample rate picks the highest speed: 44100 or 32000 Hz allow 4, 24000 allows 3,
		// 16000 allows 2, and any other rate allows 1. For example, 24000 first yields 1 from the
		// expression, then 3.
		int maxSpeed = !newparam.getInSampleFreq().equals("44100")
				&& !newparam.getInSampleFreq().equals("32000") ? 1 : 4;
		if (newparam.getInSampleFreq().equals("24000"))
		{
			maxSpeed = 3;
		}
		if (newparam.getInSampleFreq().equals("16000"))
		{
			maxSpeed = 2;
		}
		// Only at 8000 Hz is the starting speed left at 1, even though maxSpeed is 1 there anyway.
		if (!newparam.getInSampleFreq().equals("8000"))
		{
			i = maxSpeed;
		}
		newparam.setSendSpeed(String.valueOf(i));
		try
		{
			// Connects with an 8000 ms wait and leaves the transceiver paused. checkPhoneParams
			// calls stop afterwards, which resumes it.
			device.configureAudio(newparam);
			device.connect(8000, true, newparam);
			setRecordingPaused(true);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		int matchedSpeed = 0;
		// Without a connection the loop below is skipped and nothing is stored.
		if (!device.isConnected())
		{
			i = 0;
		}

		// lower the speed until the device answers
		while (i > 0 && matchedSpeed == 0)
		{
			// Each pass reconfigures the audio at speed i and sends the configuration read with a
			// 4000 ms timeout. A reply fixes matchedSpeed, while no reply, a timeout or an I/O
			// error steps down one speed. Starting at 4, a silent 4 and an answering 3 give
			// matchedSpeed 3.
			log.info("CURRENT FREQ IS " + i);
			try
			{
				newparam.setSendSpeed(String.valueOf(i));
				device.configureAudio(newparam);
				byte[] res = device.sendAndReceive(CommandBuilder.CMD_READ_CONFIG, 4000);
				if (res != null)
				{
					data = parseKsnData(res);
					matchedSpeed = i;
					// Continue ends the loop, because matchedSpeed is now non-zero.
					continue;
				}
				i--;
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				// A cancel from the link ends the search with no speed found.
				i = 0;
			}
			catch (DeviceTimeoutException e)
			{
				if (matchedSpeed == 0)
				{
					i--;
				}
			}
			catch (IOException e)
			{
				if (matchedSpeed == 0)
				{
					i--;
				}
			}
		}

		if (matchedSpeed != 0)
		{
			// Any existing row for this model is deleted first, so the insert below leaves one row
			// per model.
			database = PhoneDbHelper.getInstance(context);
			Map<String, String> conditions = new HashMap<String, String>();
			conditions.put("modelnumber=", CSwiperAudioLink.getDeviceName());
			database.delete("TB_PHONE_PARAMETER", conditions);

			log.info("这款手机的适配频率为: "
					+ matchedSpeed
					+ "K 手机品牌:"
					+ CSwiperAudioLink.getDeviceName()
					+ " 手机系统 :"
					+ CSwiperAudioLink.getAndroidVersion()
					+ " 采用频率:"
					+ device.inConfig.getSampleRate()
					+ " 前导码长度:" + device.sender.getPreambleLength() / matchedSpeed);

			// The stored head length is the sender's preamble length divided by the matched speed.
			// A preamble length of 600 at speed 3 stores "200".
			phoneParams.setHeadLength(String.valueOf(device.sender.getPreambleLength() / matchedSpeed));
			phoneParams.setModelNumber(CSwiperAudioLink.getDeviceName());
			phoneParams.setOsName(CSwiperAudioLink.getAndroidVersion());
			phoneParams.setSoundEffect("0");
			phoneParams.setInSampleFreq(String.valueOf(device.inConfig.getSampleRate()));
			phoneParams.setOutSampleFreq(String.valueOf(device.outConfig.getSampleRate()));
			phoneParams.setSendSpeed(String.valueOf(matchedSpeed));
			phoneParams.setPausesType("0");
			phoneParams.setLastReading("0");
			phoneParams.setExtraValue("0");

			// The database row records the found rates as both current and "old" values, with an
			// old speed of "1", volume "85", decode parameter "1" and volume flags "0".
			AudioSettings tmpparam = new AudioSettings();
			tmpparam.setHeadLength(phoneParams.getHeadLength());
			tmpparam.setInSampleFreq(phoneParams.getInSampleFreq());
			tmpparam.setSoundEffect("0");
			tmpparam.setLastReading("0");
			tmpparam.setModelNumber(phoneParams.getModelNumber());
			tmpparam.setOldInSampleFreq(phoneParams.getInSampleFreq());
			tmpparam.setOldOutSampleFreq(phoneParams.getOutSampleFreq());
			tmpparam.setOldSendSpeed("1");
			tmpparam.setOsName(phoneParams.getOsName());
			tmpparam.setOutSampleFreq(phoneParams.getOutSampleFreq());
			tmpparam.setPausesType("0");
			tmpparam.setStreamVolume("85");
			tmpparam.setDecodeParam("1");
			tmpparam.setPlayTime("0");
			tmpparam.setStreamVolumeFlags("0");
			tmpparam.setSendSpeed(phoneParams.getSendSpeed());
			database.insert("TB_PHONE_PARAMETER", tmpparam);

			// A reader reporting "vHH1.04" is switched at once to the old send speed "1", while
			// the database keeps the matched speed.
			if (ByteUtil.asciiToString(data.getExtraData()).equals("vHH1.04"))
			{
				phoneParams.setSendSpeed(tmpparam.getOldSendSpeed());
				device.configureAudio(phoneParams);
			}
		}
		else
		{
			// No speed answered, so phoneParams and the database stay as they were.
			log.info("自动搜索适配频率失败");
		}
		return data;
	}

	/**
	 * Runs an IC / magnetic stripe card transaction.
	 *
	 * @param commandFlag
	 *            the command flag
	 * @param track
	 *            the track
	 * @param amount
	 *            the amount
	 * @param terminalTime
	 *            the terminal time
	 * @param icConfig
	 *            the ic config
	 * @param recvTimeout
	 *            the recv timeout
	 * @param electronicSign
	 *            the electronic sign
	 * @param customer
	 *            the customer
	 * @param newEmv
	 *            the protocol type
	 * @return the terminal info
	 */
	private TerminalInfo statEmvSwiper(byte commandFlag, byte[] track,
			byte[] amount, String terminalTime, byte[] icConfig,
			int recvTimeout, IcCardParams electronicSign, Customer customer, ProtocolType newEmv)
	{
		log.info("statEmvSwiper");
		// Registers the broadcast receiver before the swipe, so the state broadcasts sent during
		// it are received.
		registerReceiver();
		TerminalInfo terminalInfo = new TerminalInfo();

		if (connectDevice(true))
		{
			// Expands the first track flag byte into eight booleans. message[7 - i] takes
			// character i of the binary string, so message[k] is bit k when the string lists bits
			// from high to low.
			char[] result = ByteUtil.toBinaryString(track[0]).toCharArray();
			boolean[] message = new boolean[8];
			for (int i = 7; i >= 0; i--)
			{
				if (result[i] == '1')
				{
					message[7 - i] = true;
				}
				else
				{
					message[7 - i] = false;
				}
			}
			// bit 0 of the track flags: the amount is sent
			byte[] newAmount;
			// encLength is the byte count of the random number split off the track data later for
			// protocol 3.2: 8 when no amount is sent and 4 when one is. The amount is forwarded
			// only when the flag bit is set.
			if (!message[0])
			{
				newAmount = null;
				encLength = 8;
			}
			else
			{
				encLength = 4;
				newAmount = amount;
			}

			byte[] responseData = commandBuilder.buildSecureCommandForCustomer(recvTimeout, commandFlag, track,
					newAmount, terminalTime, icConfig, electronicSign, customer);

			// Set before sending so that a stop during the wait knows it must send the stop
			// command to the reader.
			needExit = true;

			// Up to three sends, retried only on timeout, with pauses of 200 ms and then 400 ms.
			// After three timeouts the error extras are set and state 8 is broadcast.
			int sResult = sendAndCheck(responseData);
			if (sResult == resultTimeout)
			{
				log.debug("第二次发送刷卡命令");
				try
				{
					Thread.sleep(200L);
				}
				catch (Exception e)
				{
				}
				sResult = sendAndCheck(responseData);
				if (sResult == resultTimeout)
				{
					log.debug("第三次发送刷卡命令");
					try
					{
						Thread.sleep(400L);
					}
					catch (Exception e)
					{
					}
					sResult = sendAndCheck(responseData);
					if (sResult == resultTimeout)
					{
						needExit = false;
						intent.putExtra("errcode", 1);
						intent.putExtra("errormsg", "设备异常");
						setRecordingPaused(false);
						broadcastState(8);
						return terminalInfo;
					}
				}
			}

			// A cancel or link error during the send returns to idle through onUserCancel.
			if (sResult == resultError)
			{
				onUserCancel();
				return terminalInfo;
			}

			// State 3 is broadcast once the command has been answered, before the card is awaited.
			broadcastState(3);

			if (sResult == resultCardReady)
			{
				// Waits for card frames until a stop sets `interrupted`. Frames use the same
				// offsets as the body in parseResponse plus the two-byte prefix, so res[3] to
				// res[5] are the status triple.
				while (!interrupted)
				{
					try
					{
						state = CSwiperControllerState.STATE_RECORDING;
						// recvTimeout is in seconds, so 60 waits up to 60000 ms for each frame.
						byte[] res = device.receiveData(recvTimeout * 1000);

						if (res != null)
						{
							// Status 02 a0 81 sends errresult 1 and keeps waiting for another
							// swipe.
							if (res[3] == 2 && res[4] == (byte) 0xa0 && res[5] == (byte) 0x81)
							{
								setErrorResult(codeOne);
								continue;
							}
							// Status 02 a0 84 tells the callback an IC card went in, then waits
							// for the card data.
							if (res[3] == 2 && res[4] == (byte) 0xa0 && res[5] == (byte) 0x84)
							{
								log.info("IC卡插入");
								notifyIcCardInserted();
								continue;
							}
							if (res[3] == 2 && res[4] == (byte) 0xa0 && res[5] == (byte) 0x86)
							{
								log.info("读IC卡错误,请重新插卡");
								setErrorResult(codeOne);
								continue;
							}
							// Status 02 a0 01 ends the swipe as a timeout.
							if (res[3] == 2 && res[4] == (byte) 0xa0 && res[5] == 1)
							{
								log.info("用户刷卡超时");
								onTimeout();
								return terminalInfo;
							}
							// Status 02 a0 fa resumes the transceiver, sends errresult 5 and ends
							// the swipe.
							if (res[3] == 2 && res[4] == (byte) 0xa0 && res[5] == (byte) 0xfa)
							{
								log.info("FA加密失败");
								setRecordingPaused(false);
								setErrorResult(stateFive);
								return terminalInfo;
							}
							// Any other non-zero 02 a0 status is ignored and the loop waits again.
							if (res[3] == 2 && res[4] == (byte) 0xa0 && res[5] != 0x00)
							{
								continue;
							}
							// A 09 09 frame resumes the transceiver, sends errresult 2, and the
							// loop then waits for another frame.
							if (res[3] == 9 && res[4] == 9)
							{
								setRecordingPaused(false);
								setErrorResult(stateTwo);
								continue;
							}
							// Every remaining frame is treated as the card result and parsed with
							// the caller's protocol type.
							log.info("get card no");
							state = CSwiperControllerState.STATE_DECODING;
							terminalInfo = parseSwipeResult(res, recvTimeout, newEmv);
							setRecordingPaused(false);
							return terminalInfo;
						}
						// No frame arrived: state 9 is broadcast, then setErrorResult broadcasts
						// state 9 again with errresult 2, and null is returned.
						broadcastState(9);
						setErrorResult(stateTwo);
						setRecordingPaused(false);
						return null;
					}
					catch (DeviceException2 e)
					{
						log.info("用户取消操作");
						onUserCancel();
						return null;
					}
					catch (DeviceTimeoutException e)
					{
						log.info("刷卡超时错误");
						onTimeout();
						return null;
					}
					catch (IOException e)
					{
						log.info("系统异常");
						onUserCancel();
						return null;
					}
				}
				// Reached only after a stop set `interrupted`. The swipe is wound up as a user
				// cancel.
				onUserCancel();
				return terminalInfo;
			}
			// The reader answered but neither accepted nor refused the command, so state 8 is
			// broadcast with the error extras.
			intent.putExtra("errcode", 1);
			intent.putExtra("errormsg", "设备异常");
			broadcastState(8);
			return terminalInfo;
		}
		// Connecting failed. connectDevice may already have reported the cancel once.
		log.info("系统异常");
		onUserCancel();
		return null;
	}

	/**
	 * Parses the IC card result and passes the card data to the callback.
	 *
	 * @param receiveData
	 *            the received data
	 * @param statTime
	 *            the stat time
	 * @return the terminal info
	 */
	private TerminalInfo parseIcResult(byte[] receiveData, int statTime)
	{
		// Byte 5 of the frame is the acknowledgement. Only 0x00 leads to field parsing through
		// parseEmvThird, and the rest of the method turns whatever fields were set into strings
		// for the callback.
		TerminalInfo terminalInfo = new TerminalInfo();
		terminalInfo.setRawData(receiveData);

		byte ackResult = receiveData[5];
		terminalInfo.setAckResult(ackResult);

		if (ackResult == 0x00)
		{
			terminalInfo = parseEmvThird(receiveData);

			// parseEmvThird has already reported non-zero acknowledgements through notifyError.
			// This repeats it with the code and stops before any card data is sent.
			if (terminalInfo.getAckResult() != 0)
			{
				notifyError(1, "ic卡操作失败,ackResult:" + (int) terminalInfo.getAckResult());
				return terminalInfo;
			}
		}
		else if (ackResult == 0x00)
		{
			log.info("已刷卡，返回刷卡数据");

			byte[] ksn = new byte[] { receiveData[8], receiveData[9], receiveData[10], receiveData[11] };
			terminalInfo.setControlFlags(ksn);
			terminalInfo.setCardType(receiveData[12]);

			byte cardTrackLength = receiveData[13];
			terminalInfo.setTrackDataLength(cardTrackLength);
			byte[] cardTrackData = new byte[cardTrackLength];
			System.arraycopy(receiveData, 14, cardTrackData, 0, cardTrackData.length);
			terminalInfo.setTrackData(cardTrackData);
			char[] result = ByteUtil.toBinaryString(ksn[0]).toCharArray();
			boolean[] message = new boolean[8];
			for (int i = 7; i >= 0; i--)
			{
				if (result[i] == '1')
				{
					message[7 - i] = true;
				}
				else
				{
					message[7 - i] = false;
				}
			}

			int startIndex = cardTrackLength + 14;

			if (message[7])
			{
				log.info("终端上送磁道密文长度");
				byte[] cardTrackEncypedLength = new byte[3];
				System.arraycopy(receiveData, startIndex, cardTrackEncypedLength, 0,
						cardTrackEncypedLength.length);
				terminalInfo.setEncTrackLengths(cardTrackEncypedLength);
				startIndex += 3;
			}
			else
			{
				log.info("终端不上送磁道密文长度");
			}

			if (message[3])
			{
				log.info("终端上送磁道的原始长度");
				byte[] cardTrackLengthFore = new byte[3];
				System.arraycopy(receiveData, startIndex, cardTrackLengthFore, 0,
						cardTrackLengthFore.length);
				terminalInfo.setTrackLengths(cardTrackLengthFore);
				startIndex += 3;
			}

			byte[] validDate = new byte[4];
			System.arraycopy(receiveData, startIndex, validDate, 0, validDate.length);
			terminalInfo.setValidDate(validDate);
			startIndex += 4;

			byte cardNoLength = receiveData[startIndex];
			terminalInfo.setCardNoLength(cardNoLength);
			startIndex++;
			byte[] cardNoData = new byte[cardNoLength];
			System.arraycopy(receiveData, startIndex, cardNoData, 0, cardNoData.length);
			terminalInfo.setCardNo(cardNoData);
			startIndex += cardNoLength;

			if (!message[5])
			{
				log.info("上送pan码");
				byte[] panData = new byte[8];
				System.arraycopy(receiveData, startIndex, panData, 0, panData.length);
				terminalInfo.setPanData(panData);
				startIndex += panData.length;
			}
			else
			{
				log.info("不上送pan码");
			}

			byte ksnLength = receiveData[startIndex];
			terminalInfo.setKsnLength(ksnLength);
			startIndex++;
			byte[] ksnData = new byte[ksnLength];
			System.arraycopy(receiveData, startIndex, ksnData, 0, ksnData.length);
			terminalInfo.setKsnData(ksnData);
			if (message[1])
			{
				byte[] bInputMac = new byte[8];
				System.arraycopy(receiveData, startIndex + ksnLength, bInputMac, 0, bInputMac.length);
				terminalInfo.setMac(bInputMac);
			}
		}
		// Each byte field is converted to hex or text only when present. Absent fields become
		// empty strings, so the callback never receives null for them.
		byte[] ksnData = terminalInfo.getKsn();
		String ksn = "";
		if (ksnData != null)
		{
			ksn = ByteUtil.bytesToHex(ksnData, 0, ksnData.length);
		}

		String cardNoEncypedTrackData = "";
		byte[] encyped = terminalInfo.getEncTrackData();
		if (encyped != null)
		{
			cardNoEncypedTrackData = ByteUtil.bytesToHex(encyped, 0, encyped.length);
		}

		byte[] bTrackLength = terminalInfo.getTrackLengths();
		byte iFirstTrackLength = 0;
		byte iSecondTrackLength = 0;
		byte iThirdTrackLength = 0;
		// The three track lengths come from the plain lengths. The encrypted lengths, when
		// present, replace them.
		if (bTrackLength != null && bTrackLength.length >= 3)
		{
			iFirstTrackLength = bTrackLength[0];
			iSecondTrackLength = bTrackLength[1];
			iThirdTrackLength = bTrackLength[2];
		}
		byte[] bEncTrackLength = terminalInfo.getEncTrackLengths();
		if (bEncTrackLength != null && bEncTrackLength.length >= 3)
		{
			iFirstTrackLength = bEncTrackLength[0];
			iSecondTrackLength = bEncTrackLength[1];
			iThirdTrackLength = bEncTrackLength[2];
		}

		byte[] bRandomNumber = terminalInfo.getRandomNumber();
		if (bRandomNumber != null)
		{
			ByteUtil.bytesToHex(bRandomNumber, 0, bRandomNumber.length);
		}

		byte[] maskedPanData = terminalInfo.getMaskedPan();
		String maskedPan = maskedPanData != null ? new String(maskedPanData) : "";

		byte[] panData = terminalInfo.getPan();
		String pan = panData != null ? ByteUtil.bytesToHex(panData, 0, panData.length) : "";

		byte[] expiryData = terminalInfo.getExpiryDate();
		String expiryDate = expiryData != null ? new String(expiryData) : "";

		byte[] macData = terminalInfo.getMac();
		String mac = macData != null ? ByteUtil.bytesToHex(macData, 0, macData.length) : "";

		byte cardType = terminalInfo.getCardType();
		byte[] cardSerialNo = terminalInfo.getCardSerialNo();
		byte[] ic55Data = terminalInfo.getIc55Data();

		log.info("磁道原始数据:" + cardNoEncypedTrackData);
		// the last 8 hex characters of the track data are the random number
		String randomNumber = cardNoEncypedTrackData.substring(cardNoEncypedTrackData.length() - 8);
		log.info("随机数:" + randomNumber);
		// What remains after the last eight hex characters are removed is passed on as the track
		// data.
		String authorizeTrack = cardNoEncypedTrackData.substring(0, cardNoEncypedTrackData.length() - 8);
		log.info("磁道实际数据:" + authorizeTrack);

		// notifyCardData returns to idle before it calls onCardDataReceived.
		notifyCardData(null, ksn, authorizeTrack,
				iFirstTrackLength, iSecondTrackLength, iThirdTrackLength,
				randomNumber, maskedPan, pan, expiryDate, null, mac, cardType,
				cardSerialNo, ic55Data);

		return terminalInfo;
	}

	/**
	 * Parses the swipe result and broadcasts the card data.
	 *
	 * @param receiveData
	 *            the received data
	 * @param swipeTime
	 *            the swipe time
	 * @param newEmv
	 *            the protocol type
	 * @return the terminal info
	 */
	private TerminalInfo parseSwipeResult(byte[] receiveData, int swipeTime,
			ProtocolType newEmv)
	{
		// Works like parseIcResult, but uses parseIcData for the 0x00 layout and broadcasts the
		// result instead of calling the card-data callback.
		TerminalInfo terminalInfo = new TerminalInfo();
		terminalInfo.setRawData(receiveData);

		byte ackResult = receiveData[5];

		terminalInfo.setAckResult(ackResult);

		if (ackResult == 0x00)
		{
			terminalInfo = parseIcData(receiveData);
			log.info("刷卡数据解析完成，正返回显示到界面");

			// parseIcData has already reported a failure. This repeats it with the code and
			// returns before broadcasting.
			if (terminalInfo.getAckResult() != 0)
			{
				notifyError(1, "ic卡操作失败,ackResult:" + (int) terminalInfo.getAckResult());
				return terminalInfo;
			}
		}
		else if (ackResult == 0x00)
		{
			log.info("已刷卡，返回刷卡数据");

			byte[] ksn = new byte[] { receiveData[8], receiveData[9], receiveData[10], receiveData[11] };
			terminalInfo.setControlFlags(ksn);
			terminalInfo.setCardType(receiveData[12]);

			byte cardTrackLength = receiveData[13];
			terminalInfo.setTrackDataLength(cardTrackLength);
			byte[] cardTrackData = new byte[cardTrackLength];
			System.arraycopy(receiveData, 14, cardTrackData, 0, cardTrackData.length);
			terminalInfo.setTrackData(cardTrackData);

			boolean[] message = new boolean[8];
			char[] cByte = ByteUtil.toBinaryString(ksn[0]).toCharArray();
			for (int i = 7; i >= 0; i--)
			{
				if (cByte[i] == '1')
				{
					message[7 - i] = true;
				}
				else
				{
					message[7 - i] = false;
				}
			}

			int startIndex = cardTrackLength + 14;

			if (message[7])
			{
				log.info("终端上送磁道密文长度");
				byte[] cardTrackEncypedLength = new byte[3];
				System.arraycopy(receiveData, startIndex, cardTrackEncypedLength, 0,
						cardTrackEncypedLength.length);
				terminalInfo.setEncTrackLengths(cardTrackEncypedLength);
				startIndex += 3;
			}
			else
			{
				log.info("终端不上送磁道密文长度");
			}

			if ((ksn[3] & 2) == 2)
			{
				log.info("示例客户版本");
			}

			if (message[3])
			{
				log.info("终端上送磁道的原始长度");
				byte[] cardTrackLengthFore = new byte[3];
				System.arraycopy(receiveData, startIndex, cardTrackLengthFore, 0,
						cardTrackLengthFore.length);
				terminalInfo.setTrackLengths(cardTrackLengthFore);
				startIndex += 3;
			}
			else
			{
				log.info("终端不上送磁道的原始长度");
			}

			byte[] validDate = new byte[4];
			System.arraycopy(receiveData, startIndex, validDate, 0, validDate.length);
			terminalInfo.setValidDate(validDate);
			startIndex += 4;

			byte cardNoLength = receiveData[startIndex];
			terminalInfo.setCardNoLength(cardNoLength);
			startIndex++;
			byte[] cardNoData = new byte[cardNoLength];
			System.arraycopy(receiveData, startIndex, cardNoData, 0, cardNoData.length);
			terminalInfo.setCardNo(cardNoData);
			startIndex += cardNoLength;

			if (!message[5])
			{
				byte[] panData = new byte[8];
				System.arraycopy(receiveData, startIndex, panData, 0, panData.length);
				terminalInfo.setPanData(panData);
				startIndex += panData.length;
			}

			byte ksnLength = receiveData[startIndex];
			terminalInfo.setKsnLength(ksnLength);
			startIndex++;
			byte[] ksnData = new byte[ksnLength];
			System.arraycopy(receiveData, startIndex, ksnData, 0, ksnData.length);
			terminalInfo.setKsnData(ksnData);
			if (message[1])
			{
				byte[] bInputMac = new byte[8];
				System.arraycopy(receiveData, startIndex + ksnLength, bInputMac, 0,
						bInputMac.length);
				terminalInfo.setMac(bInputMac);
			}
		}
		// Each present field is rendered as hex or text. Absent fields stay as empty strings, so
		// the extras below are never null.
		byte[] ksnData = terminalInfo.getKsn();
		String ksn = "";
		if (ksnData != null)
		{
			ksn = ByteUtil.bytesToHex(ksnData, 0, ksnData.length);
		}

		String cardNoEncypedTrackData = "";
		byte[] encyped = terminalInfo.getEncTrackData();
		if (encyped != null)
		{
			cardNoEncypedTrackData = ByteUtil.bytesToHex(encyped, 0, encyped.length);
		}

		byte[] bTrackLength = terminalInfo.getTrackLengths();
		byte iFirstTrackLength = 0;
		byte iSecondTrackLength = 0;
		byte iThirdTrackLength = 0;
		// Encrypted track lengths override the plain ones when both are present, as in
		// parseIcResult.
		if (bTrackLength != null && bTrackLength.length >= 3)
		{
			iFirstTrackLength = bTrackLength[0];
			iSecondTrackLength = bTrackLength[1];
			iThirdTrackLength = bTrackLength[2];
		}
		byte[] bEncTrackLength = terminalInfo.getEncTrackLengths();
		if (bEncTrackLength != null && bEncTrackLength.length >= 3)
		{
			iFirstTrackLength = bEncTrackLength[0];
			iSecondTrackLength = bEncTrackLength[1];
			iThirdTrackLength = bEncTrackLength[2];
		}

		String randomNumber = "";
		byte[] bRandomNumber = terminalInfo.getRandomNumber();
		if (bRandomNumber != null)
		{
			randomNumber = ByteUtil.bytesToHex(bRandomNumber, 0, bRandomNumber.length);
		}

		String maskedPan = "";
		byte[] maskedPanData = terminalInfo.getMaskedPan();
		if (maskedPanData != null)
		{
			maskedPan = new String(maskedPanData);
		}

		String pan = "";
		byte[] panData = terminalInfo.getPan();
		if (panData != null)
		{
			pan = ByteUtil.bytesToHex(panData, 0, panData.length);
		}

		String cardValidDate = "";
		byte[] cardValidDateData = terminalInfo.getExpiryDate();
		if (cardValidDateData != null)
		{
			cardValidDate = new String(cardValidDateData);
		}

		String mac = "";
		byte[] macData = terminalInfo.getMac();
		if (macData != null)
		{
			mac = ByteUtil.bytesToHex(macData, 0, macData.length);
		}

		byte cardType = terminalInfo.getCardType();
		byte[] cardSerialNo = terminalInfo.getCardSerialNo();
		byte[] ic55Data = terminalInfo.getIc55Data();

		if (!unencrypted)
		{
			// The random number is split off only for encrypted tracks whose control flags clear
			// bit 1 of the fourth byte.
			if ((terminalInfo.getControlFlags()[3] & 2) != 2)
			{
				log.info("磁道原始数据:" + cardNoEncypedTrackData);
				// protocol 3.2 appends the random number to the encrypted track
				if (newEmv != null && newEmv == ProtocolType.PROTOCOL_32)
				{
					// encLength << 1 is the hex width of the random number: encLength 4 takes the
					// last 8 hex characters and encLength 8 the last 16.
					randomNumber = cardNoEncypedTrackData.substring(cardNoEncypedTrackData.length() - (encLength << 1));
					cardNoEncypedTrackData = cardNoEncypedTrackData.substring(0,
							cardNoEncypedTrackData.length() - (encLength << 1));
				}
			}
		}
		else
		{
			log.info("磁道明文");
		}

		log.info("ksn:" + ksn);
		log.info("磁道:" + cardNoEncypedTrackData);
		log.info("1磁道长度:" + iFirstTrackLength);
		log.info("2磁道长度:" + iSecondTrackLength);
		log.info("3磁道长度:" + iThirdTrackLength);
		log.info("随机数:" + randomNumber);
		log.info("卡号:" + maskedPan);
		if (pan != null)
		{
			log.info("PAN:" + pan);
		}
		log.info("卡有效期:" + cardValidDate);
		if (mac != null)
		{
			log.info("MAC:" + mac);
		}
		log.info("卡类型:" + cardType);
		if (cardSerialNo != null)
		{
			log.info("卡序列号:" + ByteUtil.bytesToHex(cardSerialNo, 0, cardSerialNo.length));
		}
		if (ic55Data != null)
		{
			log.info("IC卡55域数据:" + ByteUtil.bytesToHex(ic55Data, 0, ic55Data.length));
		}

		// A new Intent is used here, so error extras left on the shared one are not sent with the
		// card data.
		intent = new Intent("com.elvotro.cswiper4.STOP_RECORDING");
		intent.putExtra("formatID", "");
		intent.putExtra("ksn", ksn);
		intent.putExtra("encTracks", cardNoEncypedTrackData);
		intent.putExtra("track1Length", (int) iFirstTrackLength);
		intent.putExtra("track2Length", (int) iSecondTrackLength);
		intent.putExtra("track3Length", (int) iThirdTrackLength);
		intent.putExtra("randomNumber", randomNumber);
		intent.putExtra("maskedPAN", maskedPan);
		intent.putExtra("expiryDate", cardValidDate);
		// cardType is put twice. The later put of the parsed card type replaces this -1 in the
		// extras.
		intent.putExtra("cardType", -1);
		intent.putExtra("cardHolderName", "");
		if (mac != null)
		{
			intent.putExtra("mac", mac);
		}
		else
		{
			intent.putExtra("mac", "");
		}
		if (pan != null)
		{
			intent.putExtra("pan", pan);
		}
		intent.putExtra("expiryDate", cardValidDate);
		intent.putExtra("cardType", (int) cardType);
		if (cardSerialNo != null)
		{
			intent.putExtra("cardSeriNo", cardSerialNo);
		}
		if (ic55Data != null)
		{
			intent.putExtra("ic55Data", ic55Data);
		}
		// State 11 is the broadcast that carries IC or magnetic swipe results. startSwipe uses 10
		// for its own result.
		broadcastState(11);
		return terminalInfo;
	}

	/**
	 * Notify error.
	 *
	 * @param ackResult
	 *            the ack result
	 * @param errorMessage
	 *            the error message
	 */
	void notifyError(int ackResult, String errorMessage)
	{
		// Forwards the code and text to the callback without changing state.
		uiCallback.onErrorMessage(ackResult, errorMessage);
	}

	/**
	 * Notify decode result.
	 *
	 * @param result
	 *            the result
	 */
	void notifyDecodeResult(DecodeResult result)
	{
		// Forwards the decode result to onDecodeError.
		uiCallback.onDecodeError(result);
	}

	/**
	 * Sets the communication parameters for the given reader version.
	 *
	 * @param version
	 *            the reader version
	 */
	private void adjustVersionParams(String version)
	{
		// Applies to readers other than "vHH1.04". If the stored current rates equal the old
		// rates, only the send speed changes, applied to the live link. Otherwise the link is
		// dropped so the next connect uses the stored rates.
		if (!version.equals("vHH1.04"))
		{
			if (phoneRecord.inSampleFreq.equals(phoneRecord.oldInSampleFreq)
					&& phoneRecord.outSampleFreq.equals(phoneRecord.oldOutSampleFreq))
			{
				log.info("高版本重设通讯速率");
				phoneParams.setSendSpeed(phoneRecord.getSendSpeed());
				device.configureAudio(phoneParams);
			}
			else
			{
				try
				{
					// Disconnecting is needed because connectDevice reconfigures the audio only
					// when no link is open.
					device.disconnect();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				log.info("高版本重设参数");
				phoneParams.setInSampleFreq(phoneRecord.getInSampleFreq());
				phoneParams.setOutSampleFreq(phoneRecord.getOutSampleFreq());
				phoneParams.setSendSpeed(phoneRecord.getSendSpeed());
			}

			// For "vHH1.05" and "vHH1.06", a stored speed of 4 is lowered to 3 and applied
			// straight away.
			if ((version.equals("vHH1.05") || version.equals("vHH1.06"))
					&& phoneRecord.getSendSpeed().equals("4"))
			{
				log.info("vHH1.05 or vHH1.06 使用3k");
				phoneParams.setSendSpeed("3");
				device.configureAudio(phoneParams);
			}
		}
	}

	/**
	 * Notify card data.
	 */
	final void notifyCardData(String formatID, String maskedPAN,
			String encTracks, int track1Length, int track2Length,
			int track3Length, String trackKSN, String cardHolderName,
			String serviceCode, String pan, String mac, String randomNumber,
			int cardType, byte[] cardSerialNo, byte[] ic55Data)
	{
		// Returns to idle first, so a new swipe can start from within the callback.
		reset();

		uiCallback.onCardDataReceived(formatID, maskedPAN, encTracks, track1Length, track2Length, track3Length,
				trackKSN, cardHolderName, serviceCode, pan, mac, randomNumber, cardType, cardSerialNo, ic55Data);
	}

	/**
	 * Splits a payload into its first byte, kept as dataFlag, and the rest as dataBody. A 5-byte
	 * payload gives a flag and a 4-byte body.
	 */
	private void fillResultFromData(byte[] res, CommandResponse r)
	{
		log.info("data" + ByteUtil.bytesToHex(res, 0, res.length));

		r.dataFlag = res[0];
		r.dataBody = new byte[res.length - 1];
		System.arraycopy(res, 1, r.dataBody, 0, res.length - 1);
	}

	/**
	 * Parses the card data.
	 *
	 * @param commandFlag
	 *            the command flag
	 * @param receivedData
	 *            the received data
	 * @return the card swipe data
	 */
	private CardSwipeData parseCardData(int commandFlag, byte[] receivedData)
	{
		// Body bytes 1 to 3 hold the status, bytes 4 and 5 the record length, bytes 6 to 8 the
		// three track lengths, and bytes 9 to 11 the lengths of the three following fields.
		short dataLength = ByteUtils.readShort(receivedData, 0);
		CardSwipeData cardData = new CardSwipeData();
		byte[] d = new byte[dataLength];
		System.arraycopy(receivedData, 2, d, 0, d.length);

		if (d[1] == 0x02 && d[2] == 0x03 && d[3] == zeroByte)
		{
			short recordLength = ByteUtils.readShort(d, 4);

			// A record of 6 bytes or less, or a body of 10 bytes or less, is too short to hold the
			// length header and is rejected below.
			if (recordLength > 6 && dataLength > 10)
			{
				cardData.setTrack1Length(d[6]);
				cardData.setTrack2Length(d[7]);
				cardData.setTrack3Length(d[8]);
				int trackLen = d[6] + d[7] + d[8];
				byte afLen = d[9];
				byte ksnLen = d[10];
				byte macLen = d[11];
				int theOffset;

				// With command flag bit 0x08, the body carries a second set of track lengths at
				// bytes 12 to 14 that replaces the first, and the data begins at 15 instead of 12.
				if ((byte) (commandFlag & 0x08) != 0)
				{
					cardData.setTrack1Length(d[12]);
					cardData.setTrack2Length(d[13]);
					cardData.setTrack3Length(d[14]);
					theOffset = 15;
				}
				else
				{
					theOffset = 12;
				}
				// The record must hold the tracks, a 6-byte header, the three variable fields, 3
				// more bytes for flag 0x08, and 12 bytes for flag 0x02 or 4 otherwise. Tracks 24,
				// 40 and 0 with field lengths 8, 10 and 19 under flag 0x02 alone need 64 + 6 + 8 +
				// 10 + 19 + 12 = 119.
				int requiredLength = trackLen + 6 + afLen + ksnLen + macLen;
				if ((byte) (commandFlag & 0x08) != 0)
				{
					requiredLength += 3;
				}
				if ((byte) (commandFlag & 0x02) != 0)
				{
					requiredLength += 12;
				}
				else
				{
					requiredLength += 4;
				}

				// A record shorter than required, or with fewer than 6 bytes after it in the body,
				// returns the object with no fields set rather than null.
				if (recordLength >= requiredLength && dataLength - recordLength >= 6)
				{
					// The fields follow one another from the data offset: track bytes, the field
					// sized by afLen, the field sized by ksnLen, the field sized by macLen, 4 more
					// bytes, and with flag 0x02 an 8-byte value after those.
					if (trackLen != 0)
					{
						byte[] trackData = new byte[trackLen];
						System.arraycopy(d, theOffset, trackData, 0, trackLen);
						cardData.setCardSerialNo(trackData);
						cardData.setEncTracks(ByteUtils.toHexRange(d, theOffset, trackLen));
					}
					if (afLen != 0)
					{
						byte[] afData = new byte[afLen];
						System.arraycopy(d, theOffset + trackLen, afData, 0, afLen);
						cardData.setIc55Data(afData);
					}
					if (ksnLen != 0)
					{
						byte[] ksnData = new byte[ksnLen];
						System.arraycopy(d, theOffset + trackLen + afLen, ksnData, 0, ksnLen);
						cardData.setApduData(ksnData);
						cardData.setKsn(ByteUtil.bytesToHex(ksnData, 0, ksnData.length));
					}
					if ((byte) (commandFlag & 0x02) != 0)
					{
						byte[] macData = new byte[8];
						// The 8 bytes start right after the 4-byte field, that is, at the data
						// offset plus all three variable lengths plus 4.
						System.arraycopy(d, theOffset + trackLen + afLen + ksnLen + macLen + 4, macData, 0, 8);
						cardData.setResponseData(macData);
					}
					int panIndex = theOffset + trackLen + afLen + ksnLen;
					try
					{
						cardData.setMaskedPan(ByteUtils.toAsciiString(d, panIndex, macLen));
						cardData.setPan(ByteUtils.toAsciiString(d, theOffset + trackLen + afLen + ksnLen + macLen, 4));
						cardData.setRandomNumber(ByteUtils.toHexRange(d, theOffset + trackLen, afLen));
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				// A record too short for its header broadcasts errresult 4 and returns null.
				setErrorResult(stateFour);
				cardData = null;
			}
		}
		else if (d[1] == 0x02 && d[2] == 0x03 && d[3] == 0x01)
		{
			// Status 02 03 01 is a reader-side timeout and returns null after the state 7
			// broadcast.
			onTimeout();
			cardData = null;
		}
		else
		{
			setErrorResult(stateThree);
			cardData = null;
		}

		return cardData;
	}

	/**
	 * Sends an EMV command once with a fixed 3000 ms reply timeout. parseFirstEmvResponse then
	 * waits recvTimeout seconds for the card frame itself.
	 */
	private TerminalInfo sendEmvCommand(byte commandFlag, byte[] track,
			byte[] dataArea, String formatIndicator, byte[] ksn,
			int recvTimeout, IcCardParams customizeIcr, Customer customer)
	{
		log.info("statEmvSwiper");
		registerReceiver();

		TerminalInfo terminalInfo = new TerminalInfo();

		// A busy link broadcasts state 8 and returns an empty TerminalInfo.
		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			try
			{
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return terminalInfo;
				}

				try
				{
					phoneParams.getHeadLength();
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				log.info("statEmvSwiperRe send data start");
				byte[] sendData = commandBuilder.buildSecureCommandForCustomer(recvTimeout, commandFlag, track,
						dataArea, formatIndicator, ksn, customizeIcr, customer);
				byte[] res = device.sendAndReceive(sendData, 3000);
				log.info("statEmvSwiperRe send data end");
				if (res != null)
				{
					log.info("receiveData: " + ByteUtil.bytesToHex(res, 0, res.length));
					log.info("parseStatEmvSwiperFirst start");

					// Also parses the card frame that follows the acknowledgement, so this call
					// blocks until the card is read or the wait ends.
					terminalInfo = parseFirstEmvResponse(res, recvTimeout);

					log.info("parseStatEmvSwiperFirst end");
				}
				else
				{
					log.info("获取数据异常");
				}
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				e.printStackTrace();
				log.info("用户取消操作异常");
				onUserCancel();
				return terminalInfo;
			}
			catch (DeviceTimeoutException ex)
			{
				ex.printStackTrace();
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return terminalInfo;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				log.info("系统异常");
				onUserCancel();
				return terminalInfo;
			}

			// Reached after a reply or after a null reply. Either way the transceiver is resumed.
			setRecordingPaused(false);
		}
		return terminalInfo;
	}

	/**
	 * Sends the terminal parameter update command.
	 *
	 * @param commandFlag
	 *            the command flag
	 * @param recvTimeout
	 *            the recv timeout
	 * @param dataSegment
	 *            the data segment
	 * @return the terminal info
	 */
	private TerminalInfo updateTerminalParameters(int commandFlag,
			int recvTimeout, byte[] dataSegment)
	{
		// Sends one parameter-update frame with a fixed 3000 ms timeout. The reply's byte 5
		// becomes the acknowledgement and byte 8 the script output.
		log.info("updateTerminalParameters");

		TerminalInfo terminalInfo = new TerminalInfo();

		// A busy link broadcasts state 8 and returns a TerminalInfo with nothing set.
		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			try
			{
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return terminalInfo;
				}

				try
				{
					phoneParams.getHeadLength();
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				byte[] res = device.sendAndReceive(
						commandBuilder.buildRequestFrame(commandFlag, recvTimeout, dataSegment), 3000);
				if (res != null)
				{
					log.info("receiveData: " + ByteUtil.bytesToHex(res, 0, res.length));

					terminalInfo = parseIcReadResponse(res);
				}
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return terminalInfo;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return terminalInfo;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return terminalInfo;
			}

			setRecordingPaused(false);
		}
		return terminalInfo;
	}

	/**
	 * Sends the second issuance (write back) command after an online transaction.
	 *
	 * @param systemTime
	 *            the system time
	 * @param icResponseData
	 *            the ic response data
	 * @return the terminal info
	 */
	private TerminalInfo secondIssuance(String systemTime, byte[] icResponseData)
	{
		// Sends the write-back frame built from the time string and the IC response data, then
		// parses the result and script output from the reply.
		log.info("secondIssuance");

		TerminalInfo terminalInfo = new TerminalInfo();
		// Fails only when connecting fails. That path returns null, and writeBackIcCard then
		// returns an empty response.
		if (!connectDevice(true))
		{
			log.info("系统异常");
			onUserCancel();
			terminalInfo = null;
		}
		else if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			try
			{
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return terminalInfo;
				}

				try
				{
					phoneParams.getHeadLength();
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}
				byte[] res = device.sendAndReceive(
						commandBuilder.buildStringFrame(systemTime, icResponseData), 3000);

				if (res != null)
				{
					// parseWriteBackResponse passes the write-back result to the callback as well
					// as returning it.
					terminalInfo = parseWriteBackResponse(res);
				}
				else
				{
					log.info("获取数据异常");
				}

				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return terminalInfo;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return terminalInfo;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return terminalInfo;
			}

			setRecordingPaused(false);
		}
		return terminalInfo;
	}

	/**
	 * Parses the first emv response.
	 *
	 * @param receiveData
	 *            the received data
	 * @param decodeFirstTime
	 *            the receive timeout in seconds
	 * @return the terminal info
	 */
	private TerminalInfo parseFirstEmvResponse(byte[] receiveData,
			int decodeFirstTime)
	{
		// Byte 5 of the first reply is the acknowledgement. 0x80 means the command was accepted
		// and the card frame follows.
		TerminalInfo terminalInfo = new TerminalInfo();
		terminalInfo.setRawData(receiveData);

		byte ackResult = receiveData[5];
		byte result = receiveData[5];
		terminalInfo.setAckResult(ackResult);

		log.info("result: " + (int) result);
		log.info("sResult: 128");
		log.info("parseStatEmvSwiperFirst receiveData: " + ByteUtil.bytesToHex(receiveData, 0, receiveData.length));
		log.info("parseStatEmvSwiperFirst ackResult: " + (int) ackResult);
		log.info("(byte)(0x80): " + (byte) (0x80));
		if (ackResult == (byte) 0x80)
		{
			log.info("命令收到，请刷卡或插入IC卡");
			notifyCardReady();

			try
			{
				// decodeFirstTime is in seconds, so 30 waits up to 30000 ms. The frame is then
				// handed to parseIcResult, which reports the card data to the callback.
				terminalInfo = parseIcResult(device.receiveData(decodeFirstTime * 1000), decodeFirstTime);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			log.info("命令码错误");
			// Any acknowledgement other than 0x80 goes to the callback as the error code.
			notifyError(ackResult, "命令吗错误");
		}
		return terminalInfo;
	}

	/**
	 * Connects to the device if it is not connected yet.
	 *
	 * @param waitSync
	 *            whether to wait for synchronization
	 * @return true, if connected
	 */
	private Boolean connectDevice(boolean waitSync)
	{
		// An open link is reused without reapplying phoneParams. Otherwise the audio is configured
		// and a connect is attempted with a 5000 ms wait. An I/O failure reports a user cancel and
		// returns false.
		Boolean connected;
		if (device != null)
		{
			if (!device.isConnected())
			{
				try
				{
					device.configureAudio(phoneParams);
					device.connect(5000, waitSync, phoneParams);
					connected = true;
				}
				catch (IOException e)
				{
					log.info("通讯连接，系统异常");
					e.printStackTrace();
					onUserCancel();
					connected = false;
				}
			}
			else
			{
				connected = true;
			}
		}
		else
		{
			connected = false;
		}
		return connected;
	}

	/**
	 * Broadcasts the given state with the current intent.
	 *
	 * @param state
	 *            the state
	 */
	private void broadcastState(int state)
	{
		// Adds the state to whatever extras the shared Intent already holds. setPackage limits
		// delivery to receivers in this application.
		intent.putExtra("state", state);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * Replaces the whole parameter set and applies it to the audio link. It is refused when no set
	 * exists yet.
	 */
	private void setPhoneParams(ShortAudioSettings params)
	{
		if (phoneParams != null)
		{
			phoneParams = params;
			device.configureAudio(phoneParams);
		}
		else
		{
			notifyError(1, "目前没有可设置参数");
		}
	}

	/**
	 * Changes only the stored capture rate. The rate reaches the link at the next configureAudio,
	 * which connectDevice performs only when no link is open.
	 */
	private void setSampleFreq(String sampleFreq)
	{
		if (phoneParams != null)
		{
			phoneParams.setInSampleFreq(sampleFreq);
		}
		else
		{
			notifyError(1, "目前没有可设置参数");
		}
	}

	/**
	 * Parses the device result and verifies its MAC.
	 *
	 * @param res
	 *            the res
	 * @param r
	 *            the response to fill
	 */
	private void parseDeviceResult(byte[] res, CommandResponse r)
	{
		// The frame is read by fixed offsets: byte 2 is the command code, bytes 3 and 4 the
		// command bytes, byte 5 the result, bytes 6 and 7 the payload length, the payload from
		// byte 8, and the MAC from the offset parseMacBytes computes.
		r.frameFlag = parseCommandCode(res);
		r.commandBytes = parseSecureBytes(res);
		r.resultCode = parseStatusResponseCode(res);
		r.payload = parsePayload(res);
		r.macBytes = parseMacBytes(res);

		String sOffset = ByteUtils.toHex(r.commandBytes);

		// A failed MAC check sets the result to -2, except when the command bytes read "0200".
		// With no keyData the check always passes.
		if (!verifyMac(res, keyData) && !sOffset.equals("0200"))
		{
			log.info("校验不对返回 FE");
			r.resultCode = -2;
		}
	}

	/**
	 * Starts a swipe and broadcasts the card data.
	 *
	 * @param commandFlag
	 *            the command flag
	 * @param cashList
	 *            the cash list
	 * @param boundary
	 *            the boundary
	 * @param timeout
	 *            the timeout
	 * @return true, if card data was broadcast
	 */
	private boolean startSwipe(int commandFlag, byte[] cashList,
			byte[] boundary, int timeout)
	{
		// Runs only from idle. It moves to waiting, broadcasts state 2 and reads one swipe, and
		// returns true only when card data was broadcast.
		boolean started = false;
		log.info("启动刷卡");
		// A busy link takes precedence over the idle check and broadcasts state 8.
		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else if (state == CSwiperControllerState.STATE_IDLE)
		{
			state = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
			broadcastState(2);

			interrupted = false;

			CardSwipeData result = readSwipeCard(commandFlag, cashList, boundary, timeout);

			if (result != null)
			{
				// Starts from a new Intent, so error extras left on the shared one are not sent
				// with the card data.
				intent = new Intent("com.elvotro.cswiper4.STOP_RECORDING");
				intent.putExtra("formatID", result.formatId);
				intent.putExtra("ksn", result.ksn);
				intent.putExtra("encTracks", result.encTracks);
				intent.putExtra("track1Length", result.track1Length);
				intent.putExtra("track2Length", result.track2Length);
				intent.putExtra("track3Length", result.track3Length);
				intent.putExtra("randomNumber", result.randomNumber);
				intent.putExtra("maskedPAN", result.maskedPan);
				intent.putExtra("expiryDate", result.expiryDate);
				intent.putExtra("cardType", -1);
				intent.putExtra("cardHolderName", result.cardHolderName);
				// The MAC extra is the hex of the 8 bytes parseCardData reads when command flag
				// 0x02 is set, or an empty string.
				if (result.getResponseData() != null)
				{
					log.info("MAC:" + ByteUtil.bytesToHex(result.getResponseData(), 0, result.getResponseData().length));
					intent.putExtra("mac", ByteUtil.bytesToHex(result.getResponseData(), 0, result.getResponseData().length));
				}
				else
				{
					intent.putExtra("mac", "");
				}

				// State 10 carries magnetic swipe results from this path.
				broadcastState(10);
				started = true;
			}
		}
		return started;
	}

	/**
	 * Checks the device response to a command.
	 *
	 * @param data
	 *            the response
	 * @param required
	 *            the command sent
	 * @return the result code
	 */
	private int matchResponse(byte[] data, byte[] required)
	{
		// Reads the body after the two-byte length. The command is accepted (resultCardReady) when
		// body bytes 1 and 2 echo bytes 1 and 2 of the sent frame and byte 3 is 0x80. The status
		// 09 07 00 counts as resultError. Anything else, including no reply, is resultNone.
		int result;
		if (data != null)
		{
			byte[] r = new byte[ByteUtils.readShort(data, 0)];
			System.arraycopy(data, 2, r, 0, r.length);

			if (r[1] == required[1] && r[2] == required[2] && r[3] == (byte) 0x80)
			{
				result = resultCardReady;
			}
			else if (r[1] == 0x09 && r[2] == 0x07 && r[3] == 0x00)
			{
				result = resultError;
			}
			else
			{
				result = resultNone;
			}
		}
		else
		{
			result = resultNone;
		}
		return result;
	}

	/**
	 * Read swipe card.
	 *
	 * @param commandFlag
	 *            the command flag
	 * @param cashList
	 *            the cash list
	 * @param boundary
	 *            the boundary
	 * @param timeout
	 *            the timeout
	 * @return the card swipe data, null on error
	 */
	private CardSwipeData readSwipeCard(int commandFlag, byte[] cashList,
			byte[] boundary, int timeout)
	{
		// Returns null on every failure. Each failure is also reported by a broadcast: state 6, 7,
		// 8 or 9.
		CardSwipeData cardData;

		if (!connectDevice(true))
		{
			log.info("系统异常");
			onUserCancel();
			cardData = null;
		}
		else
		{
			byte[] ack = commandBuilder.buildTlvFrame(commandFlag, cashList, boundary, timeout);

			// Set before sending so that a stop while waiting for the card sends the stop command
			// to the reader.
			needExit = true;

			int sResult = sendAndCheck(ack);
			// Only a reply that is neither acceptance nor refusal is retried, and only once. A
			// timeout is not retried on this path.
			if (sResult == resultNone)
			{
				sResult = sendAndCheck(ack);
			}

			if (sResult == resultTimeout)
			{
				needExit = false;
				intent.putExtra("errcode", 1);
				intent.putExtra("errormsg", "设备异常");
				setRecordingPaused(false);
				broadcastState(8);
				cardData = null;
			}
			else if (sResult == resultError)
			{
				onUserCancel();
				cardData = null;
			}
			else
			{
				if (sResult == resultCardReady)
				{
					// Loops until a stop sets `interrupted`. Each pass sets STATE_RECORDING,
					// broadcasts state 3 and waits `timeout` seconds for a frame.
					while (!interrupted)
					{
						try
						{
							state = CSwiperControllerState.STATE_RECORDING;
							broadcastState(3);

							byte[] res = device.receiveData(timeout * 1000);
							if (res != null)
							{
								// Status 02 03 81 sends errresult 1 and waits for another swipe.
								if (res[3] == 2 && res[4] == 0x03 && res[5] == (byte) 0x81)
								{
									setErrorResult(codeOne);
									continue;
								}
								// Status 02 03 01 ends the swipe as a timeout.
								if (res[3] == 2 && res[4] == 0x03 && res[5] == 1)
								{
									log.info("用户刷卡超时");
									onTimeout();
									return null;
								}
								// Other non-zero 02 03 statuses are skipped.
								if (res[3] == 2 && res[4] == 0x03 && res[5] != 0)
								{
									continue;
								}

								// A usable frame broadcasts state 4, then moves to decoding and
								// broadcasts state 5 before parsing.
								broadcastState(4);
								log.info("get card no");
								state = CSwiperControllerState.STATE_DECODING;
								broadcastState(5);
								cardData = parseResponse(commandFlag, res);
								setRecordingPaused(false);
								return cardData;
							}
							// No frame arrived, so errresult 2 is broadcast and the transceiver
							// resumed.
							setErrorResult(stateTwo);
							setRecordingPaused(false);
							return null;
						}
						catch (DeviceException2 e)
						{
							log.info("用户取消操作");
							onUserCancel();
							return null;
						}
						catch (DeviceTimeoutException e)
						{
							log.info("刷卡超时错误");
							onTimeout();
							return null;
						}
						catch (IOException e)
						{
							log.info("系统异常");
							onUserCancel();
							return null;
						}
					}
					// The loop ends only when `interrupted` is set, so this reports the stop as a
					// user cancel.
					onUserCancel();
					return null;
				}
				// The reader answered but did not accept the command, so state 8 is broadcast with
				// the error extras.
				intent.putExtra("errcode", 1);
				intent.putExtra("errormsg", "设备异常");
				broadcastState(8);
				cardData = null;
			}
		}
		return cardData;
	}

	private void setErrorResult(int errResult)
	{
		// Clears needExit first, because after an error no stop command needs to be sent to the
		// reader.
		needExit = false;
		intent.putExtra("errresult", errResult);
		broadcastState(9);
	}

	/**
	 * Passes an APDU response to the callback.
	 *
	 * @param errorCode
	 *            the error code
	 * @param resultData
	 *            the result data
	 * @param macData
	 *            the mac data
	 */
	private void notifyCard(int errorCode, byte[] resultData, byte[] macData)
	{
		// Forwards the write-back result, script result and script output to onApduResponse.
		uiCallback.onApduResponse(errorCode, resultData, macData);
	}

	/**
	 * Sets the send speed.
	 *
	 * @param decodeParam
	 *            the new send speed
	 */
	private void setDecodeParam(String decodeParam)
	{
		// Despite its name, this sets the send speed and applies it to the link straight away. It
		// is refused when no parameter set exists.
		if (phoneParams != null)
		{
			phoneParams.setSendSpeed(decodeParam);
			device.configureAudio(phoneParams);
		}
		else
		{
			notifyError(1, "目前没有可设置参数");
		}
	}

	/**
	 * Sets the recording paused.
	 *
	 * @param paused
	 *            the new recording paused
	 */
	private void setRecordingPaused(boolean paused)
	{
		log.info("设置录音数据暂停:" + paused);
		// Guarded against a missing device or transceiver. The direct setPaused calls elsewhere
		// have no such guard.
		if (device != null && device.transceiver != null)
		{
			device.transceiver.setPaused(paused);
		}
	}

	/**
	 * Sets the head length.
	 *
	 * @param headLength
	 *            the new head length
	 */
	private void setHeadLength(String headLength)
	{
		// Stores the head length and reapplies the settings. The new value also raises the
		// timeouts derived from it.
		if (phoneParams != null)
		{
			phoneParams.setHeadLength(headLength);
			device.configureAudio(phoneParams);
		}
		else
		{
			notifyError(1, "目前没有可设置参数");
		}
	}

	/**
	 * Verifies the MAC at the end of a response.
	 *
	 * @param res
	 *            the res
	 * @param key
	 *            the key
	 * @return true, if valid or no key is set
	 */
	private boolean verifyMac(byte[] res, byte[] key)
	{
		// Without a key every frame passes. With a key the last 4 bytes are compared with the MAC
		// computed over the bytes between the two-byte length and the last four. A 20-byte frame
		// checks bytes 2 to 15 against bytes 16 to 19.
		boolean result = false;
		if (key == null)
		{
			result = true;
		}
		else
		{
			byte[] targetMac = new byte[4];
			System.arraycopy(res, res.length - 4, targetMac, 0, 4);
			byte[] dataToBeVerify = new byte[res.length - 6];
			System.arraycopy(res, 2, dataToBeVerify, 0, res.length - 6);
			try
			{
				result = Arrays.equals(targetMac, CryptoUtil.computeMac(dataToBeVerify, key));
			}
			catch (Exception e)
			{
				// A failure while computing the MAC leaves the result false, so the frame is
				// treated as failing verification.
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns the first stored row whose model number matches, or null. An empty table is rebuilt
	 * first so the lookup runs on the rebuilt data.
	 */
	private AudioSettings queryPhoneRecord(String s)
	{
		AudioSettings param = null;
		Map<String, String> conditions = new HashMap<String, String>();
		conditions.put("modelnumber=", s);
		log.info("手机型号:" + s);
		database = PhoneDbHelper.getInstance(context);

		List list = database.queryParameters((Map) null);
		log.info("数据库总记录数" + list.size());
		if (list.size() == 0)
		{
			database.rebuild();
		}
		List records = database.queryParameters(conditions);
		return records != null && records.size() > 0 ? (AudioSettings) records.get(0) : param;
	}

	/**
	 * Looks the model up in the version table and returns the number in the row's second column. A
	 * missing row or a non-numeric value gives 0.
	 */
	private int queryAisVersion(String s)
	{
		database = PhoneDbHelper.getInstance(context);
		Map<String, String> conditions = new HashMap<String, String>();
		conditions.put("modelnumber=", s);

		List list = database.queryTable("TB_AISHUAVERSION", conditions);
		int version;
		if (list != null && list.size() > 0)
		{
			log.info("适配列表中存在手机型号");
			ParameterSet param = (ParameterSet) list.get(0);
			version = 0;
			try
			{
				version = Integer.valueOf(param.getSecond());
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			log.info("未在刷卡器版本列表中,刷卡器版本:" + s);
			version = 0;
		}
		return version;
	}

	/**
	 * Bytes 8 to 11 are copied out. The first gives the terminal type and the third is a flag byte
	 * saying which length-prefixed fields follow from byte 12, always in the order tested below.
	 */
	private TerminalInfo parseTerminalType(byte[] receiveData)
	{
		int startIndex = 12;
		TerminalInfo terminalInfo = new TerminalInfo();
		terminalInfo.setRawData(receiveData);
		byte[] cltData = new byte[4];
		terminalInfo.setAckResult(receiveData[5]);

		if (receiveData[5] == 0x00 && receiveData.length >= 12)
		{
			System.arraycopy(receiveData, 8, cltData, 0, 4);
			log.debug("cltdata:" + ByteUtil.bytesToHex(cltData, 0, cltData.length));
			terminalInfo.setTerminalType((int) cltData[0]);
			log.info("TerminalType:" + (int) cltData[0]);

			// cltData[2] flags which optional fields follow
			if ((cltData[2] & 1) == 1)
			{
				// Flag bit 0x01: byte 12 is the terminal number length and the number follows.
				// When this bit is clear the next field's length is read at byte 12.
				byte infoLength = receiveData[12];
				log.info("len " + (int) infoLength);
				startIndex = 13;
				if (infoLength > 0)
				{
					byte[] temNo = new byte[infoLength];
					System.arraycopy(receiveData, 13, temNo, 0, infoLength);
					log.info("temno: " + ByteUtil.bytesToHex(temNo, 0, infoLength));
					terminalInfo.setTerminalNo(temNo);
					startIndex = infoLength + 13;
				}
			}
			if ((cltData[2] & 2) == 2)
			{
				// Flag bit 0x02: a length byte and the firmware version.
				byte infoLength = receiveData[startIndex];
				log.info("len " + (int) infoLength);
				startIndex++;
				if (infoLength > 0)
				{
					byte[] aisVer = new byte[infoLength];
					System.arraycopy(receiveData, startIndex, aisVer, 0, infoLength);
					log.info("ver: " + ByteUtil.bytesToHex(aisVer, 0, infoLength));
					terminalInfo.setFirmwareVersion(aisVer);
					startIndex += infoLength;
				}
			}
			if ((cltData[2] & 0x20) == 32)
			{
				// Flag bit 0x20: a length byte and the firmware date.
				byte infoLength = receiveData[startIndex];
				log.info("len " + (int) infoLength);
				startIndex++;
				if (infoLength > 0)
				{
					byte[] aisVerDate = new byte[infoLength];
					System.arraycopy(receiveData, startIndex, aisVerDate, 0, infoLength);
					log.info("verdate: " + ByteUtil.bytesToHex(aisVerDate, 0, infoLength));
					terminalInfo.setFirmwareDate(aisVerDate);
					startIndex += infoLength;
				}
			}
			if ((cltData[2] & 0x80) == 128)
			{
				// Flag bit 0x80 skips one byte.
				startIndex++;
			}
			if ((cltData[2] & 0x40) == 64)
			{
				// Flag bit 0x40: the stored length minus 2 is the PSAM length, and the data starts
				// 3 bytes on. A length byte of 10 reads 8 bytes, while 5 or less stores nothing.
				int infoLength = receiveData[startIndex] - 2;
				log.info("len " + infoLength);
				startIndex += 3;
				if (infoLength > 3)
				{
					byte[] psam = new byte[infoLength];
					System.arraycopy(receiveData, startIndex, psam, 0, infoLength);
					log.info("psam: " + ByteUtil.bytesToHex(psam, 0, infoLength));
					terminalInfo.setPsamNo(psam);
				}
			}
		}
		return terminalInfo;
	}

	private CommandResponse parseStatusResponse(byte[] receiveData)
	{
		CommandResponse response = new CommandResponse();
		// Only the result byte at offset 5 is kept. Callers treat 0 as success.
		response.resultCode = receiveData[5];
		return response;
	}

	private TerminalInfo parseIcReadResponse(byte[] receiveData)
	{
		TerminalInfo terminalInfo = new TerminalInfo();
		terminalInfo.setRawData(receiveData);
		terminalInfo.setAckResult(receiveData[5]);

		byte[] resultData = new byte[1];
		try
		{
			// Keeps the single byte at offset 8 as script output. A frame too short for it leaves
			// that byte 0.
			System.arraycopy(receiveData, 8, resultData, 0, resultData.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		terminalInfo.setScriptOutput(resultData);
		return terminalInfo;
	}

	private TerminalInfo parseWriteBackResponse(byte[] receiveData)
	{
		TerminalInfo terminalInfo = new TerminalInfo();
		terminalInfo.setRawData(receiveData);
		terminalInfo.setAckResult(receiveData[5]);

		// Bytes 6 and 7 give the payload length. A zero length is reported to the callback as a
		// failed write-back.
		if (((receiveData[6] & 0xFF) << 8) + (receiveData[7] & 0xFF) > 0)
		{
			log.info("有回写结果");
			terminalInfo.setWriteBackResult(receiveData[8]);

			// Byte 8 is the write-back result and byte 9 the script result length. A positive
			// length means the script result starts at byte 10.
			if (receiveData[9] > 0)
			{
				log.info("有脚本结果");
				int scriptResultLength = receiveData[9];

				if (scriptResultLength < 0)
				{
					scriptResultLength = scriptResultLength + 256;
					scriptResultLength = (byte) scriptResultLength;
				}
				terminalInfo.setScriptResultLength((byte) scriptResultLength);

				if (scriptResultLength != 0)
				{
					byte[] scriptResult = new byte[scriptResultLength];
					System.arraycopy(receiveData, 10, scriptResult, 0, scriptResult.length);

					// script result prefixed with its length
					byte[] arrEnd = new byte[scriptResult.length + 1];
					System.arraycopy(new byte[] { (byte) scriptResultLength }, 0, arrEnd, 0, 1);
					System.arraycopy(scriptResult, 0, arrEnd, 1, scriptResult.length);

					terminalInfo.setScriptResult(scriptResult);
					terminalInfo.setScriptResultWithLength(arrEnd);
					// Moves the index to the first byte after the script result. A 30-byte frame
					// with a 5-byte script keeps bytes 15 to 28 as output and drops the last byte.
					scriptResultLength += 10;
					if (receiveData.length > scriptResultLength)
					{
						byte[] scriptOutputResult = new byte[receiveData.length - scriptResultLength - 1];
						System.arraycopy(receiveData, scriptResultLength,
								scriptOutputResult, 0, scriptOutputResult.length);
						terminalInfo.setScriptOutput(scriptOutputResult);
					}
				}
				notifyCard(terminalInfo.getWriteBackResult(),
						terminalInfo.getScriptResultData(), terminalInfo.getScriptOutput());
			}
			else
			{
				log.info("没有脚本执行");
				if (receiveData.length > 9)
				{
					// Without a script, the output is every byte from offset 10 to the end: a
					// 20-byte frame yields bytes 10 to 19.
					byte[] scriptOutputResult = new byte[receiveData.length - 9 - 1];
					System.arraycopy(receiveData, 10, scriptOutputResult, 0, scriptOutputResult.length);
					terminalInfo.setScriptOutput(scriptOutputResult);
				}
				notifyCard(terminalInfo.getWriteBackResult(),
						terminalInfo.getScriptResultData(), terminalInfo.getScriptOutput());
			}
		}
		else
		{
			notifyError(1, "回写数据失败");
		}
		return terminalInfo;
	}

	private TerminalInfo parseIcData(byte[] receiveData)
	{
		TerminalInfo terminalInfo = new TerminalInfo();
		terminalInfo.setRawData(receiveData);

		byte ackResult = receiveData[5];
		terminalInfo.setAckResult(ackResult);

		// Byte 12 is both the card type and the layout selector. Only 0x01 carries the valid-data,
		// finish and IC field 55 sections.
		byte fallBack = receiveData[12];

		if (ackResult == 0x00)
		{
			if (fallBack == 0x01)
			{
				// Bytes 8 to 11 are control flags. The first byte's bits choose the optional
				// fields below, and the fourth byte's bit 1 adds a random number right after the
				// track data.
				byte[] ksn = new byte[] { receiveData[8], receiveData[9], receiveData[10], receiveData[11] };
				terminalInfo.setControlFlags(ksn);
				terminalInfo.setCardType(receiveData[12]);

				byte cardTrackLength = receiveData[13];
				terminalInfo.setTrackDataLength(cardTrackLength);
				byte[] cardTrackData = new byte[cardTrackLength];
				System.arraycopy(receiveData, 14, cardTrackData, 0, cardTrackData.length);
				terminalInfo.setTrackData(cardTrackData);
				char[] result = ByteUtil.toBinaryString(ksn[0]).toCharArray();
				boolean[] message = new boolean[8];
				for (int i = 7; i >= 0; i--)
				{
					if (result[i] == '1')
					{
						message[7 - i] = true;
					}
					else
					{
						message[7 - i] = false;
					}
				}

				// Fields follow the track data in a fixed order: random number, encrypted track
				// lengths (bit 7), plain track lengths (bit 3), a 4-byte valid date, a
				// length-prefixed card number, an 8-byte PAN unless bit 5 is set, valid data, 3
				// finish bytes, field 55, the KSN, and an 8-byte MAC when bit 1 is set.
				int startIndex = cardTrackLength + 14;

				if ((ksn[3] & 2) == 2)
				{
					log.info("示例客户版本");
					byte randomNumLength = receiveData[startIndex];
					terminalInfo.setRandomLength(receiveData[startIndex]);
					startIndex++;

					byte[] randomNumData = new byte[randomNumLength];
					System.arraycopy(receiveData, startIndex, randomNumData, 0, randomNumLength);
					terminalInfo.setRandomData(randomNumData);
					log.info("示例客户随机数:" + ByteUtil.bytesToHex(randomNumData, 0, randomNumData.length));
					startIndex += randomNumLength;
				}
				if (message[7])
				{
					byte[] cardTrackEncypedLength = new byte[3];
					System.arraycopy(receiveData, startIndex, cardTrackEncypedLength, 0,
							cardTrackEncypedLength.length);
					terminalInfo.setEncTrackLengths(cardTrackEncypedLength);
					startIndex += 3;
				}

				if (message[3])
				{
					byte[] cardTrackLengthFore = new byte[3];
					System.arraycopy(receiveData, startIndex, cardTrackLengthFore, 0,
							cardTrackLengthFore.length);
					terminalInfo.setTrackLengths(cardTrackLengthFore);
					startIndex += 3;
				}
				else
				{
					log.info("终端不上送磁道的原始长度");
				}

				byte[] validDate = new byte[4];
				System.arraycopy(receiveData, startIndex, validDate, 0, validDate.length);
				terminalInfo.setValidDate(validDate);
				startIndex += 4;

				byte cardNoLength = receiveData[startIndex];
				terminalInfo.setCardNoLength(cardNoLength);
				startIndex++;
				byte[] cardNoData = new byte[cardNoLength];
				System.arraycopy(receiveData, startIndex, cardNoData, 0, cardNoData.length);
				terminalInfo.setCardNo(cardNoData);
				startIndex += cardNoLength;

				if (!message[5])
				{
					byte[] panData = new byte[8];
					System.arraycopy(receiveData, startIndex, panData, 0, panData.length);
					terminalInfo.setPanData(panData);
					startIndex += panData.length;
				}

				byte validDataLength = receiveData[startIndex];
				terminalInfo.setValidDataLength(validDataLength);
				startIndex++;
				byte[] bValidData = new byte[validDataLength];
				System.arraycopy(receiveData, startIndex, bValidData, 0, bValidData.length);
				terminalInfo.setValidData(bValidData);
				startIndex += validDataLength;

				byte[] bFinishData = new byte[3];
				System.arraycopy(receiveData, startIndex, bFinishData, 0, bFinishData.length);
				terminalInfo.setFinishData(bFinishData);
				startIndex += 3;

				// two byte length of the IC card field 55 data, low byte unsigned
				int ic55High = receiveData[startIndex] << 8;
				startIndex++;
				int ic55Low = receiveData[startIndex];
				// A negative low byte is brought back to 0 to 255 before the high byte is added:
				// 0x01 then 0x2C gives 256 + 44 = 300, and 0x01 then 0xC8 gives 256 + 200 = 456.
				int ic55Length = (ic55Low < 0 ? ic55Low + 256 : ic55Low) + ic55High;
				terminalInfo.setIc55Length(ic55Length);
				startIndex++;
				byte[] ic55Data = new byte[ic55Length];
				System.arraycopy(receiveData, startIndex, ic55Data, 0, ic55Data.length);
				terminalInfo.setIc55Data(ic55Data);
				startIndex = ic55Length + startIndex;

				byte ksnLength = receiveData[startIndex];
				terminalInfo.setKsnLength(ksnLength);
				startIndex++;
				byte[] ksnData = new byte[ksnLength];
				System.arraycopy(receiveData, startIndex, ksnData, 0, ksnData.length);
				terminalInfo.setKsnData(ksnData);

				if (message[1])
				{
					byte[] bInputMac = new byte[8];
					System.arraycopy(receiveData, startIndex + ksnLength, bInputMac, 0, bInputMac.length);
					terminalInfo.setMac(bInputMac);
				}
			}
			else
			{
				// Other card types use the same layout without the valid-data, finish and field 55
				// sections, so the KSN length follows the PAN directly.
				byte[] ksn = new byte[] { receiveData[8], receiveData[9], receiveData[10], receiveData[11] };
				terminalInfo.setControlFlags(ksn);
				terminalInfo.setCardType(receiveData[12]);

				byte cardTrackLength = receiveData[13];
				terminalInfo.setTrackDataLength(cardTrackLength);
				byte[] cardTrackData = new byte[cardTrackLength];
				System.arraycopy(receiveData, 14, cardTrackData, 0, cardTrackData.length);
				terminalInfo.setTrackData(cardTrackData);
				char[] result = ByteUtil.toBinaryString(ksn[0]).toCharArray();
				boolean[] message = new boolean[8];
				for (int i = 7; i >= 0; i--)
				{
					if (result[i] == '1')
					{
						message[7 - i] = true;
					}
					else
					{
						message[7 - i] = false;
					}
				}

				int startIndex = cardTrackLength + 14;

				if ((ksn[3] & 2) == 2)
				{
					log.info("示例客户版本");
					byte randomNumLength = receiveData[startIndex];
					terminalInfo.setRandomLength(receiveData[startIndex]);
					startIndex++;

					byte[] randomNumData = new byte[randomNumLength];
					System.arraycopy(receiveData, startIndex, randomNumData, 0, randomNumLength);
					terminalInfo.setRandomData(randomNumData);
					log.info("示例客户随机数:" + ByteUtil.bytesToHex(randomNumData, 0, randomNumData.length));
					startIndex += randomNumLength;
				}
				if (message[7])
				{
					byte[] cardTrackEncypedLength = new byte[3];
					System.arraycopy(receiveData, startIndex, cardTrackEncypedLength, 0,
							cardTrackEncypedLength.length);
					terminalInfo.setEncTrackLengths(cardTrackEncypedLength);
					startIndex += 3;
				}

				if (message[3])
				{
					byte[] cardTrackLengthFore = new byte[3];
					System.arraycopy(receiveData, startIndex, cardTrackLengthFore, 0,
							cardTrackLengthFore.length);
					terminalInfo.setTrackLengths(cardTrackLengthFore);
					startIndex += 3;
				}

				byte[] validDate = new byte[4];
				System.arraycopy(receiveData, startIndex, validDate, 0, validDate.length);
				terminalInfo.setValidDate(validDate);
				startIndex += 4;

				byte cardNoLength = receiveData[startIndex];
				terminalInfo.setCardNoLength(cardNoLength);
				startIndex++;
				byte[] cardNoData = new byte[cardNoLength];
				System.arraycopy(receiveData, startIndex, cardNoData, 0, cardNoData.length);
				terminalInfo.setCardNo(cardNoData);
				startIndex += cardNoLength;

				if (!message[5])
				{
					byte[] panData = new byte[8];
					System.arraycopy(receiveData, startIndex, panData, 0, panData.length);
					terminalInfo.setPanData(panData);
					startIndex += panData.length;
				}

				byte ksnLength = receiveData[startIndex];
				terminalInfo.setKsnLength(ksnLength);
				startIndex++;
				byte[] ksnData = new byte[ksnLength];
				System.arraycopy(receiveData, startIndex, ksnData, 0, ksnData.length);
				terminalInfo.setKsnData(ksnData);

				if (message[1])
				{
					byte[] bInputMac = new byte[8];
					System.arraycopy(receiveData, startIndex + ksnLength, bInputMac, 0, bInputMac.length);
					terminalInfo.setMac(bInputMac);
				}
			}
			log.info("ic卡返回数据解析完成");
		}
		else if (ackResult == (byte) 0x86)
		{
			log.info("ic卡操作失败,ackResult:" + (int) ackResult);
			notifyError(1, "ic卡操作失败,ackResult:" + (int) ackResult);
		}
		else
		{
			log.info("ic卡操作失败,ackResult:" + (int) ackResult);
			notifyError(1, "ic卡操作失败,ackResult:" + (int) ackResult);
		}

		return terminalInfo;
	}

	/**
	 * Parses the same fixed-order layout as the 0x01 case of parseIcData, without the
	 * random-number field, but reads the field 55 length as one byte.
	 */
	private TerminalInfo parseEmvThird(byte[] receiveData)
	{
		TerminalInfo terminalInfo = new TerminalInfo();
		terminalInfo.setRawData(receiveData);
		log.info("parseStatEmvSwiperThird receiveData: "
				+ ByteUtil.bytesToHex(receiveData, 0, receiveData.length));
		byte ackResult = receiveData[5];
		terminalInfo.setAckResult(ackResult);

		log.info("parseStatEmvSwiperThird ackResult: " + (int) ackResult);

		if (ackResult == 0x00)
		{
			log.info("ic卡返回数据解析开始 ");
			byte[] ksn = new byte[] { receiveData[8], receiveData[9], receiveData[10], receiveData[11] };
			terminalInfo.setControlFlags(ksn);
			terminalInfo.setCardType(receiveData[12]);

			byte cardTrackLength = receiveData[13];
			terminalInfo.setTrackDataLength(cardTrackLength);
			byte[] cardTrackData = new byte[cardTrackLength];
			System.arraycopy(receiveData, 14, cardTrackData, 0, cardTrackData.length);
			terminalInfo.setTrackData(cardTrackData);
			char[] result = ByteUtil.toBinaryString(ksn[0]).toCharArray();
			boolean[] message = new boolean[8];
			for (int i = 7; i >= 0; i--)
			{
				if (result[i] == '1')
				{
					message[7 - i] = true;
				}
				else
				{
					message[7 - i] = false;
				}
			}

			// The optional fields start right after the track data, at 14 plus the track length.
			int startIndex = cardTrackLength + 14;
			if (message[7])
			{
				log.info("终端上送磁道密文长度");
				byte[] cardTrackEncypedLength = new byte[3];
				System.arraycopy(receiveData, startIndex, cardTrackEncypedLength, 0,
						cardTrackEncypedLength.length);
				terminalInfo.setEncTrackLengths(cardTrackEncypedLength);
				startIndex += 3;
				log.info("cardTrackEncypedLength: "
						+ ByteUtil.bytesToHex(cardTrackEncypedLength, 0, cardTrackEncypedLength.length));
			}
			else
			{
				log.info("终端不上送磁道密文长度");
			}

			if (message[3])
			{
				log.info("终端上送磁道的原始长度");
				byte[] cardTrackLengthFore = new byte[3];
				System.arraycopy(receiveData, startIndex, cardTrackLengthFore, 0,
						cardTrackLengthFore.length);
				terminalInfo.setTrackLengths(cardTrackLengthFore);
				startIndex += 3;
				log.info("cardTrackLength: "
						+ ByteUtil.bytesToHex(cardTrackLengthFore, 0, cardTrackLengthFore.length));
			}
			else
			{
				log.info("终端不上送磁道的原始长度");
			}

			log.info("cardValidDate start startIndex: " + startIndex);

			byte[] validDate = new byte[4];
			System.arraycopy(receiveData, startIndex, validDate, 0, validDate.length);
			terminalInfo.setValidDate(validDate);
			startIndex += 4;
			log.info("cardValidDate end startIndex: " + startIndex);

			log.info("cardNoLength start startIndex: " + startIndex);

			byte cardNoLength = receiveData[startIndex];
			terminalInfo.setCardNoLength(cardNoLength);
			log.info("cardNoLength: " + (int) cardNoLength);

			startIndex++;
			log.info("cardNoLength end startIndex: " + startIndex);

			byte[] cardNoData = new byte[cardNoLength];
			System.arraycopy(receiveData, startIndex, cardNoData, 0, cardNoData.length);
			terminalInfo.setCardNo(cardNoData);
			log.info("cardNoData: " + new String(cardNoData));

			startIndex += cardNoLength;
			log.info("cardNoData end startIndex: " + startIndex);

			if (!message[5])
			{
				log.info("上送pan码");
				byte[] panData = new byte[8];
				System.arraycopy(receiveData, startIndex, panData, 0, panData.length);
				terminalInfo.setPanData(panData);
				startIndex += panData.length;
			}
			else
			{
				log.info("不上送pan码");
			}

			byte validDataLength = receiveData[startIndex];
			terminalInfo.setValidDataLength(validDataLength);
			startIndex++;
			byte[] bValidData = new byte[validDataLength];
			System.arraycopy(receiveData, startIndex, bValidData, 0, bValidData.length);
			terminalInfo.setValidData(bValidData);
			startIndex += validDataLength;

			byte[] bFinishData = new byte[3];
			System.arraycopy(receiveData, startIndex, bFinishData, 0, bFinishData.length);
			terminalInfo.setFinishData(bFinishData);
			startIndex += 3;

			// one byte, unsigned length of the IC card field 55 data
			int ic55Length = receiveData[startIndex];
			// The length byte is unsigned: a stored byte of 0xC8 reads as -56 and becomes 200.
			if (ic55Length < 0)
			{
				ic55Length += 256;
			}
			log.info("ic55Length: " + ic55Length);
			terminalInfo.setIc55Length(ic55Length);
			startIndex++;
			byte[] ic55Data = new byte[ic55Length];
			System.arraycopy(receiveData, startIndex, ic55Data, 0, ic55Data.length);
			terminalInfo.setIc55Data(ic55Data);
			startIndex = ic55Length + startIndex;

			byte ksnLength = receiveData[startIndex];
			terminalInfo.setKsnLength(ksnLength);
			startIndex++;
			log.info("startIndex: " + startIndex);
			log.info("ksnLength: " + (int) ksnLength);
			log.info("receiveData[startIndex]: " + (int) receiveData[startIndex]);
			byte[] ksnData = new byte[ksnLength];
			System.arraycopy(receiveData, startIndex, ksnData, 0, ksnData.length);
			terminalInfo.setKsnData(ksnData);

			if (message[1])
			{
				log.info("上送mac");
				// The MAC starts right after the KSN bytes.
				int macIndex = startIndex + ksnLength;
				log.trace("startIndex: " + macIndex);
				log.trace("receiveData length: " + receiveData.length);
				byte[] bInputMac = new byte[8];
				System.arraycopy(receiveData, macIndex, bInputMac, 0, bInputMac.length);
				terminalInfo.setMac(bInputMac);
			}
			else
			{
				log.info("不上送mac");
			}

			log.info("ic卡返回数据解析正确");
			return terminalInfo;
		}
		// Failures are reported to the callback, and the returned TerminalInfo holds only the raw
		// frame and the acknowledgement.
		if (ackResult == (byte) 0x86)
		{
			log.info("ic卡操作失败,ackResult:" + (int) ackResult);
			notifyError(1, "ic卡操作失败,ackResult:" + (int) ackResult);
		}
		else
		{
			log.info("ic卡操作失败,ackResult:" + (int) ackResult);
			notifyError(1, "ic卡操作失败,ackResult:" + (int) ackResult);
		}

		return terminalInfo;
	}

	/**
	 * Sends a command and checks the acknowledgement.
	 *
	 * @param data
	 *            the data
	 * @return the result code
	 */
	private int sendAndCheck(byte[] data)
	{
		// Sends with a 3000 ms timeout and maps the outcome to a result code: a link cancel or I/O
		// error gives resultError, a timeout gives resultTimeout, and any reply goes through
		// matchResponse. The transceiver is left paused, and callers resume it.
		int sResult;
		try
		{
			if (phoneParams.getLastReading().equals("0"))
			{
				setRecordingPaused(true);
			}

			sResult = matchResponse(device.sendAndReceive(data, 3000), data);
		}
		catch (DeviceException2 e)
		{
			log.info("用户取消操作异常");
			sResult = resultError;
		}
		catch (DeviceTimeoutException ee)
		{
			log.info("超时");
			sResult = resultTimeout;
		}
		catch (IOException e)
		{
			log.info("系统异常");
			sResult = resultError;
		}
		return sResult;
	}

	/**
	 * Checks if is ok.
	 *
	 * @param res
	 *            the res
	 * @return true, if is ok
	 */
	private boolean isAckOk(byte[] res)
	{
		// A reply counts as acknowledged only when its body bytes 1 to 3 are 03 01 80. No reply
		// gives false.
		boolean result = false;
		if (res != null)
		{
			byte[] r = new byte[ByteUtils.readShort(res, 0)];
			System.arraycopy(res, 2, r, 0, r.length);
			if (r[1] == 3 && r[2] == 1 && r[3] == (byte) 0x80)
			{
				result = true;
			}
		}
		return result;
	}

	private byte parseCommandCode(byte[] res)
	{
		// Byte 2 of the frame is read as the command code.
		return res[2];
	}

	private byte[] parseSecureBytes(byte[] res)
	{
		// Bytes 3 and 4 of the frame are copied as the command bytes.
		byte[] tdpu = new byte[2];
		System.arraycopy(res, 3, tdpu, 0, 2);
		return tdpu;
	}

	private byte parseStatusResponseCode(byte[] res)
	{
		// Byte 5 of the frame is the result code.
		return res[5];
	}

	/**
	 * Parses the mac bytes.
	 *
	 * @param res
	 *            the res
	 * @return the mac, null when no key is set
	 */
	private byte[] parseMacBytes(byte[] res)
	{
		// Only read when keyData is set. Bytes 0 and 1 form the big-endian frame length, and the 4
		// MAC bytes start 2 before it: a length of 20 reads bytes 18 to 21.
		byte[] mac;
		if (keyData != null)
		{
			mac = new byte[4];
			System.arraycopy(res, (ByteUtil.toUnsignedInt(res[0]) << 8) + ByteUtil.toUnsignedInt(res[1]) - 2, mac, 0, 4);
		}
		else
		{
			mac = null;
		}
		return mac;
	}

	/**
	 * Parses the payload.
	 *
	 * @param res
	 *            the res
	 * @return the payload, null when empty
	 */
	private byte[] parsePayload(byte[] res)
	{
		// Bytes 6 and 7 form the big-endian payload length, and the payload starts at byte 8. A
		// zero length gives null, not an empty array.
		int high = ByteUtil.toUnsignedInt(res[6]) << 8;
		int length = ByteUtil.toUnsignedInt(res[7]) + high;
		byte[] payload;
		if (length != 0)
		{
			payload = new byte[length];
			System.arraycopy(res, 8, payload, 0, length);
		}
		else
		{
			payload = null;
		}
		return payload;
	}

	/**
	 * On result 0 the payload is split into an 8-byte KSN at offset 8 and the rest from offset 16:
	 * a payload length of 20 leaves 12 bytes for ksnPayload.
	 */
	private CommandResponse parseKsnResponse(byte[] res)
	{
		CommandResponse r = new CommandResponse();
		r.resultCode = res[5];

		if (r.resultCode == 0x00)
		{
			int high = ((res[6] & 0xFF) << 8) + (res[7] & 0xFF);
			r.ksnData = new byte[8];
			System.arraycopy(res, 8, r.ksnData, 0, 8);

			r.ksnPayload = new byte[high - 8];
			System.arraycopy(res, 16, r.ksnPayload, 0, r.ksnPayload.length);
		}
		return r;
	}

	private CommandResponse parseSerialResponse(byte[] res)
	{
		CommandResponse r = new CommandResponse();
		r.resultCode = res[5];
		// The 7 bytes from offset 8 are copied whatever the result code.
		r.serialNo = new byte[7];
		System.arraycopy(res, 8, r.serialNo, 0, 7);
		return r;
	}

	/**
	 * Saves the current audio settings and sets the playback volume.
	 */
	private void applyAudioSettings()
	{
		// Saves the ringer mode and music volume under Config so restoreAudioSettings can put them
		// back, then sets ringer mode 2, the normal mode.
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		ConfigStore tmpConfig = new ConfigStore(context);
		tmpConfig.write("Config", "AudioMode", "" + audioManager.getRingerMode());

		audioManager.setRingerMode(2);

		tmpConfig.write("Config", "AudioVolume",
				"" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		int iMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The volume is a percentage of the stream maximum. It is 85 unless the stored row gives a
		// numeric value.
		int iDefaultVolume = 85;

		if (phoneRecord != null)
		{
			try
			{
				iDefaultVolume = Integer.valueOf(phoneRecord.getStreamVolume());
			}
			catch (Exception e)
			{
			}
		}

		int iDefaultFlag = 0;
		if (phoneRecord != null)
		{
			try
			{
				iDefaultFlag = Integer.valueOf(phoneRecord.getStreamVolumeFlags());
			}
			catch (Exception e)
			{
			}
		}

		// Integer arithmetic rounds down: 85 percent of a maximum of 15 is 85 * 15 / 100 = 12.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iDefaultVolume * iMaxVolume / 100, iDefaultFlag);
		log.info("AudioManager.STREAM_MUSIC:"
				+ audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				+ "flags: " + iDefaultFlag);
	}

	private CommandResponse parseDataResponse(byte[] res)
	{
		CommandResponse r = new CommandResponse();
		r.resultCode = res[5];

		// The payload is copied only when the result is 0. Otherwise data stays unset.
		if (r.resultCode == 0x00)
		{
			int high = ((res[6] & 0xFF) << 8) + (res[7] & 0xFF);
			r.data = new byte[high];
			System.arraycopy(res, 8, r.data, 0, high);
		}
		return r;
	}

	/**
	 * Restores the saved audio settings.
	 */
	private void restoreAudioSettings()
	{
		// Reads back the values applyAudioSettings saved and applies them with no volume flags.
		ConfigStore store = new ConfigStore(context);
		int iAudioMode = Integer.valueOf(store.read("Config", "AudioMode"));
		audioManager.setRingerMode(iAudioMode);

		int iAudioVolume = Integer.valueOf(store.read("Config", "AudioVolume"));
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iAudioVolume, 0);
	}

	private CommandResponse parseCpuResponse(byte[] res)
	{
		CommandResponse r = new CommandResponse();
		r.resultCode = res[5];

		// The payload is copied whatever the result code, using the big-endian length in bytes 6
		// and 7.
		int high = ((res[6] & 0xFF) << 8) + (res[7] & 0xFF);
		r.cpuData = new byte[high];
		System.arraycopy(res, 8, r.cpuData, 0, high);
		return r;
	}

	/**
	 * Close connection.
	 */
	private void closeConnection()
	{
		// Disconnects only an open link, ignores I/O errors on the way, and always ends back in
		// idle.
		log.info("ss关闭连接 " + needExit);
		try
		{
			if (device.isConnected())
			{
				device.disconnect();
			}
		}
		catch (IOException e)
		{
		}

		reset();
	}

	/**
	 * Parses the ksn data.
	 *
	 * @param res
	 *            the res
	 * @return the card swipe data
	 */
	private CardSwipeData parseKsnData(byte[] res)
	{
		// Expects body status 02 00 00. The record length is in body bytes 4 and 5, and the record
		// starts at body byte 6.
		CardSwipeData data = new CardSwipeData();
		if (res != null)
		{
			byte[] df = new byte[ByteUtils.readShort(res, 0)];
			System.arraycopy(res, 2, df, 0, df.length);

			if (df[1] == 2 && df[2] == 0 && df[3] == 0x00)
			{
				int dataLen = ByteUtils.readShort(df, 4);
				// The record is the KSN followed by 7 version bytes, so the KSN is the length
				// minus 7. With a record length of 27, bytes 6 to 25 hold the KSN and 26 to 32 the
				// version.
				byte[] addressData = new byte[dataLen - 7];
				System.arraycopy(df, 6, addressData, 0, dataLen - 7);
				data.setApduData(addressData);
				try
				{
					data.setKsn(ByteUtils.toAsciiString(addressData, 0, addressData.length));
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				// the last 7 bytes hold the reader version
				byte[] tempExtra = new byte[7];
				// Adding 6 turns the record length into the end offset of the record in the body.
				// The version is the last 7 bytes before that end.
				dataLen += 6;
				System.arraycopy(df, dataLen - 7, tempExtra, 0, 7);
				data.setExtraData(tempExtra);
			}
			else
			{
				// A wrong status reports errcode 3 with state 8, and returns the object with no
				// fields set.
				intent.putExtra("errcode", 3);
				intent.putExtra("errormsg", "读取KSN命令错误");
				broadcastState(8);
			}
		}
		else
		{
			// No reply sends errresult 2. The empty object is still returned, not null.
			setErrorResult(stateTwo);
		}
		return data;
	}

	/**
	 * Stops the running transaction on the device.
	 */
	private void closeInputStream()
	{
		// Acts only on an open link while an operation is running. It sets `interrupted` so the
		// receive loops end on their next pass, stops recording, and sends the stop command if an
		// exchange still expects one.
		try
		{
			if (device.isConnected())
			{
				log.info("开始关闭inputstream");

				if (state != CSwiperControllerState.STATE_IDLE)
				{
					interrupted = true;

					device.transceiver.stopRecording();
					if (needExit)
					{
						// needExit is cleared after sending so a second stop does not send the
						// command again.
						sendStop();
						needExit = false;
					}
				}
				log.info("发送取消指令完成");
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Applies the phone parameters and connects.
	 */
	private void syncPhoneParams()
	{
		// Always reapplies the settings and reconnects, unlike connectDevice, then pauses the
		// transceiver when lastReading is "0". I/O errors are only printed.
		try
		{
			log.info("phoneParameter is" + phoneParams);
			device.configureAudio(phoneParams);
			device.connect(5000, true, phoneParams);
			if (phoneParams.getLastReading().equals("0"))
			{
				device.transceiver.setPaused(true);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the terminal type and firmware information.
	 *
	 * @return the terminal info
	 */
	private TerminalInfo getTerminalType()
	{
		// Sends the read-record command and parses the reply with parseTerminalType. The timeout
		// is the head length plus 3000 ms, or 3000 when the head length is not numeric.
		log.info("getTerminalTypeRe");

		TerminalInfo terminalInfo = new TerminalInfo();

		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			try
			{
				int timeout = 3000;
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return terminalInfo;
				}

				try
				{
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 3000;
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				byte[] res = device.sendAndReceive(CommandBuilder.CMD_READ_RECORD, timeout);

				if (res != null)
				{
					log.info("receiveData: " + ByteUtil.bytesToHex(res, 0, res.length));
					terminalInfo = parseTerminalType(res);
				}
				else
				{
					log.info("获取数据异常");
				}
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return terminalInfo;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return terminalInfo;
			}
			catch (Exception e)
			{
				log.info("系统异常");
				onUserCancel();
				return terminalInfo;
			}

			setRecordingPaused(false);
		}
		return terminalInfo;
	}

	/**
	 * Checks that the device is ready.
	 *
	 * @return 0 when ready, -1 otherwise
	 */
	public int checkReady()
	{
		// Returns 0 once a link is open and -1 otherwise. A busy link only triggers the state 8
		// broadcast, and the connection attempt still follows.
		int result = -1;
		if (device.isBusy())
		{
			notifyDeviceBusy();
		}

		interrupted = false;
		try
		{
			if (!connectDevice(true))
			{
				log.info("创建链接异常");
				onUserCancel();
				return result;
			}
		}
		catch (Exception e)
		{
			return result;
		}

		// On success the transceiver is left paused when lastReading is "0". setAudioEnabled(true)
		// resumes it.
		if (phoneParams.getLastReading().equals("0"))
		{
			setRecordingPaused(true);
		}
		return 0;
	}

	/**
	 * IC / magnetic stripe card transaction.
	 *
	 * @param commandFlag
	 *            the command flag
	 * @param track
	 *            the track
	 * @param amount
	 *            the amount
	 * @param terminalTime
	 *            the terminal time
	 * @param icConfig
	 *            the ic config
	 * @param recvTimeout
	 *            the recv timeout
	 * @param electronicSign
	 *            the electronic sign
	 * @return the command response
	 */
	public CommandResponse emvSwipe(byte commandFlag, byte[] track,
			byte[] amount, String terminalTime, byte[] icConfig,
			int recvTimeout, IcCardParams electronicSign)
	{
		// Runs only from idle, and returns null otherwise. It returns an empty response when the
		// swipe produced no TerminalInfo.
		log.info("IC磁条刷卡交易命令");
		CommandResponse result = null;
		if (state == CSwiperControllerState.STATE_IDLE)
		{
			state = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;

			// Bit 0x10 of the first track flag byte asks for clear track data. forceClear forces
			// clear data whatever the flag.
			if ((byte) (track[0] & 0x10) == 16)
			{
				log.info("----磁道数据不加密");
				unencrypted = true;
			}
			else
			{
				log.info("----磁道数据加密");
				unencrypted = false;
			}

			if (forceClear)
			{
				unencrypted = true;
			}

			// Protocol 3.2 makes parseSwipeResult split the random number off the track data.
			TerminalInfo terminalInfo = statEmvSwiper(commandFlag,
					track, amount, terminalTime, icConfig, recvTimeout,
					electronicSign, null, ProtocolType.PROTOCOL_32);

			result = new CommandResponse();
			if (terminalInfo != null)
			{
				// cardNo and maskedPan both take the masked PAN, and trackData and encTracks both
				// take the encrypted track data.
				result.resultCode = terminalInfo.getAckResult();
				result.scriptOutput = terminalInfo.getScriptOutput();
				result.ksn = terminalInfo.getKsn();
				result.trackData = terminalInfo.getEncTrackData();
				result.encTracks = terminalInfo.getEncTrackData();
				result.trackLengths = terminalInfo.getTrackLengths();
				result.encTrackLengths = terminalInfo.getEncTrackLengths();
				result.randomNumber = terminalInfo.getRandomNumber();
				result.maskedPan = terminalInfo.getMaskedPan();
				result.cardNo = terminalInfo.getMaskedPan();
				result.pan = terminalInfo.getPan();
				result.expiryDate = terminalInfo.getExpiryDate();
				result.mac = terminalInfo.getMac();
				result.cardType = terminalInfo.getCardType();
				result.randomNumber = terminalInfo.getRandomNumber();
				result.cardSerialNo = terminalInfo.getCardSerialNo();
				result.ic55Data = terminalInfo.getIc55Data();
			}
		}
		else
		{
			log.debug("this.state" + state);
		}

		return result;
	}

	/**
	 * IC / magnetic stripe card transaction with customer data.
	 *
	 * @param commandFlag
	 *            the command flag
	 * @param track
	 *            the track
	 * @param amount
	 *            the amount
	 * @param terminalTime
	 *            the terminal time
	 * @param icConfig
	 *            the ic config
	 * @param recvTimeout
	 *            the recv timeout
	 * @param electronicSign
	 *            the electronic sign
	 * @param customer
	 *            the customer
	 * @return the command response
	 */
	public CommandResponse emvSwipeCustomer(byte commandFlag, byte[] track,
			byte[] amount, String terminalTime, byte[] icConfig,
			int recvTimeout, IcCardParams electronicSign, Customer customer)
	{
		log.info("IC磁条刷卡交易命令");
		CommandResponse result = null;
		if (state == CSwiperControllerState.STATE_IDLE)
		{
			state = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;

			if ((byte) (track[0] & 0x10) == 16)
			{
				log.info("----磁道数据不加密");
				unencrypted = true;
			}
			else
			{
				log.info("----磁道数据加密");
				unencrypted = false;
			}

			if (forceClear)
			{
				unencrypted = true;
			}

			// With a null protocol type, parseSwipeResult never splits a random number off the
			// track data. This variant also leaves encTrackLengths unset.
			TerminalInfo terminalInfo = statEmvSwiper(commandFlag,
					track, amount, terminalTime, icConfig, recvTimeout,
					electronicSign, customer, null);

			result = new CommandResponse();
			if (terminalInfo != null)
			{
				result.resultCode = terminalInfo.getAckResult();
				result.scriptOutput = terminalInfo.getScriptOutput();
				result.ksn = terminalInfo.getKsn();
				result.trackData = terminalInfo.getEncTrackData();
				result.encTracks = terminalInfo.getEncTrackData();
				result.trackLengths = terminalInfo.getTrackLengths();
				result.randomNumber = terminalInfo.getRandomNumber();
				result.maskedPan = terminalInfo.getMaskedPan();
				result.cardNo = terminalInfo.getMaskedPan();
				result.pan = terminalInfo.getPan();
				result.expiryDate = terminalInfo.getExpiryDate();
				result.mac = terminalInfo.getMac();
				result.cardType = terminalInfo.getCardType();
				result.randomNumber = terminalInfo.getRandomNumber();
				result.cardSerialNo = terminalInfo.getCardSerialNo();
				result.ic55Data = terminalInfo.getIc55Data();
			}
		}
		else
		{
			log.debug("this.state" + state);
		}

		return result;
	}

	/**
	 * IC / magnetic stripe card transaction for the given protocol.
	 *
	 * @param commandFlag
	 *            the command flag
	 * @param track
	 *            the track
	 * @param amount
	 *            the amount
	 * @param terminalTime
	 *            the terminal time
	 * @param icConfig
	 *            the ic config
	 * @param recvTimeout
	 *            the recv timeout
	 * @param electronicSign
	 *            the electronic sign
	 * @param protocolType
	 *            the protocol type
	 * @return the command response
	 */
	public CommandResponse emvSwipeProtocol(byte commandFlag, byte[] track,
			byte[] amount, String terminalTime, byte[] icConfig,
			int recvTimeout, IcCardParams electronicSign, ProtocolType protocolType)
	{
		log.info("IC磁条刷卡交易命令");
		CommandResponse result = null;
		if (state == CSwiperControllerState.STATE_IDLE)
		{
			state = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;

			if ((byte) (track[0] & 0x10) == 16)
			{
				log.info("----磁道数据不加密");
				unencrypted = true;
			}
			else
			{
				log.info("----磁道数据加密");
				unencrypted = false;
			}

			if (forceClear)
			{
				unencrypted = true;
			}

			// Same as emvSwipe, except that the caller's protocol type decides whether the random
			// number is split off.
			TerminalInfo terminalInfo = statEmvSwiper(commandFlag,
					track, amount, terminalTime, icConfig, recvTimeout,
					electronicSign, null, protocolType);

			result = new CommandResponse();
			if (terminalInfo != null)
			{
				result.resultCode = terminalInfo.getAckResult();
				result.scriptOutput = terminalInfo.getScriptOutput();
				result.ksn = terminalInfo.getKsn();
				result.trackData = terminalInfo.getEncTrackData();
				result.encTracks = terminalInfo.getEncTrackData();
				result.trackLengths = terminalInfo.getTrackLengths();
				result.encTrackLengths = terminalInfo.getEncTrackLengths();
				result.randomNumber = terminalInfo.getRandomNumber();
				result.maskedPan = terminalInfo.getMaskedPan();
				result.cardNo = terminalInfo.getMaskedPan();
				result.pan = terminalInfo.getPan();
				result.expiryDate = terminalInfo.getExpiryDate();
				result.mac = terminalInfo.getMac();
				result.cardType = terminalInfo.getCardType();
				result.randomNumber = terminalInfo.getRandomNumber();
				result.cardSerialNo = terminalInfo.getCardSerialNo();
				result.ic55Data = terminalInfo.getIc55Data();
			}
		}
		else
		{
			log.debug("this.state" + state);
		}

		return result;
	}

	/**
	 * Sends a MAC or PIN command built by the protocol CommandBuilder. It uses a longer timeout,
	 * the head length plus 10000 ms or 10000 when the head length is not numeric, and returns the
	 * parsed frame or null.
	 */
	public CommandResponse calculateMac(int commandVer, int commandFlag,
			int nPasswordType, byte[] cardNo, byte[] password, byte[] macBody)
	{
		CommandResponse response;
		if (device.isBusy())
		{
			notifyDeviceBusy();
			response = null;
		}
		else
		{
			interrupted = false;

			byte[] res;
			try
			{
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return null;
				}

				int timeout;
				try
				{
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 10000;
				}
				catch (Exception e)
				{
					timeout = 10000;
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				res = device.sendAndReceive(new com.elvotro.protol.android.CommandBuilder().buildModeFrame(commandVer,
						commandFlag, nPasswordType, cardNo, password, macBody), timeout);
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return null;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return null;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return null;
			}

			setRecordingPaused(false);

			if (res != null)
			{
				FrameParser p = new FrameParser(null);
				response = p.parseFrame(res);
				log.info("返回结果：" + (int) response.resultCode);
				// Only a successful frame with a payload goes through applyReturnedMac. Result -6
				// with a payload is logged and returned unchanged.
				if (response.payload != null && response.resultCode == 0)
				{
					response = p.applyReturnedMac(response);
					log.info("计算mac成功");
				}
				else if (response.payload != null && response.resultCode == -6)
				{
					log.info("计算mac失败,FA加密失败");
				}
			}
			else
			{
				log.info("计算mac失败");
				response = null;
			}
		}
		return response;
	}

	/**
	 * Read data.
	 *
	 * @param commandVer the command ver
	 * @param commandFlag the command flag
	 * @param code the code
	 * @param addr the addr
	 * @return the command response
	 */
	public CommandResponse readData(int commandVer, int commandFlag,
			byte[] code, int addr)
	{
		// Always returns a response object. It is filled only when a reply arrives.
		CommandResponse response = new CommandResponse();

		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			byte[] res;
			try
			{
				int timeout = 2000;
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return response;
				}

				try
				{
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 3000;
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				byte[] responseData = commandBuilder.buildRawFrame(commandVer, commandFlag, code, addr);

				res = device.sendAndReceive(responseData, timeout);
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return response;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return response;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return response;
			}

			setRecordingPaused(false);

			if (res != null)
			{
				parseDeviceResult(res, response);
				log.info("返回结果：" + (int) response.resultCode);
				// Result 0 and the MAC-mismatch code -2 both have their payload split by
				// fillResultFromData. Any other code leaves the fields from parseDeviceResult.
				if (response.resultCode != 0 && response.resultCode != -2)
				{
					log.info("返回错误");
				}
				else
				{
					fillResultFromData(response.payload, response);
				}
			}
			else
			{
				log.info("计算mac失败");
			}
		}
		return response;
	}

	/**
	 * Sends a command.
	 *
	 * @param commandVer
	 *            the command ver
	 * @param headLength
	 *            the head length
	 * @param data
	 *            the data
	 * @param input
	 *            the input
	 * @return the command response
	 */
	public CommandResponse sendCommand(int commandVer, int headLength,
			byte[] data, byte[] input)
	{
		// Returns null when busy, on any link failure and when there is no reply. Otherwise it
		// returns the parsed frame.
		CommandResponse response = null;

		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			byte[] res;
			try
			{
				int timeout = 2000;
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return response;
				}

				try
				{
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 3000;
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				// The frame is built from the command version, header length, data and input by
				// the protocol CommandBuilder.
				res = device.sendAndReceive(com.elvotro.protol.android.CommandBuilder.buildCommandFrame(commandVer, headLength, data, input), timeout);
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return response;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return response;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return response;
			}

			setRecordingPaused(false);

			if (res != null)
			{
				FrameParser p = new FrameParser(null);
				response = p.parseFrame(res);
				log.info("返回结果：" + (int) response.resultCode);
				if (response.payload != null && response.resultCode == 0)
				{
					response = p.applyReturnedMac(response);
					log.info("计算mac成功");
				}
			}
			else
			{
				log.info("计算mac失败");
			}
		}
		return response;
	}

	/**
	 * Send command with mac.
	 *
	 * @param commandFlag
	 *            the command flag
	 * @param nPasswordType
	 *            the password type
	 * @param cardNo
	 *            the card number
	 * @param password
	 *            the password
	 * @param macBody
	 *            the mac body
	 * @return the command response
	 */
	public CommandResponse sendCommandWithMac(int commandFlag, int nPasswordType,
			byte[] cardNo, byte[] password, byte[] macBody)
	{
		// Same as calculateMac with command version 0.
		return calculateMac(0, commandFlag, nPasswordType, cardNo, password, macBody);
	}

	/**
	 * IC card write back after an online transaction.
	 *
	 * @param systemTime
	 *            the system time
	 * @param icResponseData
	 *            the ic response data
	 * @return the command response
	 */
	public CommandResponse writeBackIcCard(String systemTime,
			byte[] icResponseData)
	{
		log.info("IC卡回写命令");
		CommandResponse response = new CommandResponse();
		// A failed connection gives null, and the empty response is returned unchanged.
		TerminalInfo terminalInfo = secondIssuance(systemTime, icResponseData);
		if (terminalInfo == null)
		{
			return response;
		}

		byte result = terminalInfo.getAckResult();
		log.info("ackResult: " + ByteUtil.byteToHex(result));

		// On acknowledgement 0 the stored response data is parsed as a frame, and its script data
		// is added only when that frame's result is 0.
		if (result == 0x00)
		{
			byte[] resultData = terminalInfo.getResponseData();
			FrameParser p = new FrameParser(null);
			log.info("成功：" + ByteUtil.bytesToHex(resultData, 0, resultData.length));

			response = p.parseFrame(resultData);
			if (response.resultCode == 0)
			{
				log.info("解析返回数据");
				response = p.parseScriptData(resultData, response);
			}
			log.info("成功：" + ByteUtil.formatByte(result));
		}
		else
		{
			log.info("失败：" + ByteUtil.formatByte(result));
			// A failure goes to the callback with the acknowledgement code and an empty message.
			notifyError(result, "");
		}
		return response;
	}

	/**
	 * Sets the device time.
	 *
	 * @param time
	 *            the time
	 * @return the command response
	 */
	public CommandResponse setDeviceTime(Date time)
	{
		CommandResponse response = null;

		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			byte[] res;
			try
			{
				int timeout = 2000;
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return response;
				}

				try
				{
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 3000;
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}
				// The frame is the fixed command prefix plus 7 bytes. The 14-digit time packs into
				// 7 BCD bytes, two digits per byte.
				byte[] frame = new byte[com.elvotro.protol.android.CommandBuilder.cmdQueryPrice.length + 7];
				byte[] hexTime = ByteUtil.stringToBcd(new SimpleDateFormat("yyyyMMddHHmmss").format(time));
				System.arraycopy(com.elvotro.protol.android.CommandBuilder.cmdQueryPrice, 0, frame, 0,
						com.elvotro.protol.android.CommandBuilder.cmdQueryPrice.length);
				System.arraycopy(hexTime, 0, frame,
						com.elvotro.protol.android.CommandBuilder.cmdQueryPrice.length, hexTime.length);

				res = device.sendAndReceive(frame, timeout);
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return response;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return response;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return response;
			}

			setRecordingPaused(false);

			if (res != null)
			{
				// Only the result byte of the reply is returned.
				response = parseStatusResponse(res);
			}
		}
		return response;
	}

	/**
	 * Reads a magnetic card number.
	 *
	 * @param stateTimeout
	 *            the timeout in seconds, 0 for the default of 20
	 * @return the card number
	 */
	public String readMagCard(int stateTimeout)
	{
		// Returns the card number as text on success. It returns null when busy, on connect
		// failure, when the command is refused, when no frame arrives, and on timeout or cancel
		// while waiting. It returns "" after a send timeout or error, or when a stop interrupts
		// the wait.
		String cardNo;
		if (device.isBusy())
		{
			notifyDeviceBusy();
			cardNo = null;
		}
		else
		{
			interrupted = false;

			if (!connectDevice(true))
			{
				log.info("创建链接异常");
				onUserCancel();
				cardNo = null;
			}
			else
			{
				// A timeout of 0 becomes 20 seconds, so the wait for each frame is 20000 ms.
				if (stateTimeout == 0)
				{
					stateTimeout = 20;
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				byte[] responseData = CommandBuilder.buildStatusCommand(stateTimeout);
				int sResult = sendAndCheck(responseData);

				// Only an unclear reply is resent, once, as in readSwipeCard.
				if (sResult == resultNone)
				{
					sResult = sendAndCheck(responseData);
				}

				if (sResult == resultTimeout)
				{
					needExit = false;
					intent.putExtra("errcode", 1);
					intent.putExtra("errormsg", "设备异常");
					setRecordingPaused(false);
					broadcastState(8);
					cardNo = "";
				}
				else if (sResult == resultError)
				{
					onUserCancel();
					cardNo = "";
				}
				else
				{
					if (sResult == resultCardReady)
					{
						while (!interrupted)
						{
							try
							{
								state = CSwiperControllerState.STATE_RECORDING;
								broadcastState(3);

								byte[] res = device.receiveData(stateTimeout * 1000);
								if (res == null)
								{
									setErrorResult(stateTwo);
									setRecordingPaused(false);
									return null;
								}
								// Status 03 00 81 is a failed swipe, and the loop waits for
								// another one without any broadcast.
								if (res[3] == 3 && res[4] == 0x00 && res[5] == (byte) 0x81)
								{
									log.info("刷卡失败,请继续刷卡");
									continue;
								}
								if (res[3] == 3 && res[4] == 0x00 && res[5] == 1)
								{
									log.info("用户刷卡超时");
									onTimeout();
									return null;
								}
								// Other non-zero 03 00 statuses send errresult 4 and keep waiting.
								// Frames with other status bytes match no branch and are skipped.
								if (res[3] == 3 && res[4] == 0x00 && res[5] != 0)
								{
									setErrorResult(stateFour);
									continue;
								}
								if (res[3] == 3 && res[4] == 0x00 && res[5] == 0)
								{
									// Byte 7 is the card number length and the number follows from
									// byte 8. It becomes a String in the platform's default
									// charset.
									byte[] cardNoData = new byte[res[7]];
									System.arraycopy(res, 8, cardNoData, 0, cardNoData.length);
									setRecordingPaused(false);
									return new String(cardNoData);
								}
							}
							catch (DeviceException2 e)
							{
								log.info("用户取消操作");
								onUserCancel();
								return null;
							}
							catch (DeviceTimeoutException e)
							{
								log.info("刷卡超时错误");
								onTimeout();
								return null;
							}
							catch (IOException e)
							{
								log.info("系统异常");
								onUserCancel();
								return null;
							}
						}
						onUserCancel();
						return "";
					}
					intent.putExtra("errcode", 1);
					intent.putExtra("errormsg", "设备异常");
					broadcastState(8);

					log.info("search device is " + null);
					setRecordingPaused(false);
					cardNo = null;
				}
			}
		}
		return cardNo;
	}

	/**
	 * Starts a swipe when the controller is idle.
	 *
	 * @param commandFlag
	 *            the command flag
	 * @param cashList
	 *            the cash list
	 * @param boundary
	 *            the boundary
	 * @param receiveTimeout
	 *            the receive timeout
	 */
	public void startSwiper(int commandFlag, byte[] cashList, byte[] boundary,
			int receiveTimeout)
	{
		// Outside idle the call is only logged. From idle the receiver is registered before the
		// swipe so its broadcasts are received.
		if (state == CSwiperControllerState.STATE_IDLE)
		{
			registerReceiver();
			startSwipe(commandFlag, cashList, boundary, receiveTimeout);
		}
		else
		{
			log.info("this.state" + state);
		}
	}

	/**
	 * Sets the audio enabled.
	 *
	 * @param enabled
	 *            the new audio enabled
	 */
	public void setAudioEnabled(boolean enabled)
	{
		// Enabled means unpaused, so true resumes the transceiver that command exchanges leave
		// paused.
		device.transceiver.setPaused(!enabled);
	}

	/**
	 * Sends raw data to the device.
	 *
	 * @param data
	 *            the data
	 */
	public void sendAudio(byte[] data)
	{
		// Sends the bytes without waiting for any reply.
		if (!connectDevice(true))
		{
			log.info("系统异常");
			onUserCancel();
		}
		else
		{
			log.info("audio send ");

			device.sendData(data);
		}
	}

	/**
	 * Builds the prefixed frame.
	 *
	 * @param prefix
	 *            the prefix
	 * @param body
	 *            the body
	 */
	public void buildPrefixedFrame(byte[] prefix, byte[] body)
	{
		byte[] sendData = new byte[3 + 1 + prefix.length + body.length];
		sendData[0] = (byte) ((sendData.length - 2) / 255);
		sendData[1] = (byte) ((sendData.length - 2) % 255);
		sendData[2] = (byte) (prefix.length);
		System.arraycopy(prefix, 0, sendData, 3, prefix.length);
		sendData[3 + prefix.length] = (byte) body.length;
		System.arraycopy(body, 0, sendData, 3 + 1 + prefix.length, body.length);
	}

	/**
	 * Downloads IC card parameters.
	 *
	 * @param commandFlag
	 *            the command flag
	 * @param recvTimeout
	 *            the recv timeout
	 * @param apduData
	 *            the apdu data
	 * @return true, if successful
	 */
	public boolean downloadIcParameters(int commandFlag, int recvTimeout,
			byte[] apduData)
	{
		// Succeeds only when the reply's acknowledgement byte is 0. Any other value is reported to
		// the callback as an unsupported command.
		log.info("IC卡参数下载命令");
		TerminalInfo terminalInfo = updateTerminalParameters(commandFlag,
				recvTimeout, apduData);

		byte result = terminalInfo.getAckResult();
		log.info("ackResult: " + (int) result);
		boolean downloadResult;
		if (result == 0x00)
		{
			terminalInfo.getScriptOutput();
			log.info("成功：" + (int) result);
			downloadResult = true;
		}
		else
		{
			log.info("失败：" + (int) result);
			notifyError(result, "命令码不支持");
			downloadResult = false;
		}
		return downloadResult;
	}

	/**
	 * Updates the work keys.
	 *
	 * @param mak
	 *            the mak
	 * @param pin
	 *            the pin
	 * @param desKey
	 *            the des key
	 * @return true, if successful
	 */
	public boolean updateWorkKey(byte[] mak, byte[] pin, byte[] desKey)
	{
		// Sends the three keys in one frame built by the protocol CommandBuilder. It returns true
		// only when the reply's result byte is 0, and false when busy, on link failure or with no
		// reply.
		boolean success = true;
		boolean result = false;

		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			byte[] res;
			try
			{
				int timeout = 2000;
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return result;
				}

				try
				{
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 3000;
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				res = device.sendAndReceive(com.elvotro.protol.android.CommandBuilder.buildTlvFrame(0, mak, pin, desKey), timeout);
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return result;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return result;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return result;
			}

			setRecordingPaused(false);

			if (res != null && parseStatusResponse(res).resultCode == 0)
			{
				log.info("更新工作密钥成功");
			}
			else
			{
				log.info("更新工作密钥失败");
				success = false;
			}
			result = success;
		}
		return result;
	}

	/**
	 * Reads data from the terminal.
	 *
	 * @param commandFlag
	 *            the command flag
	 * @param addressFlag
	 *            the address flag
	 * @param addressData
	 *            the address data
	 * @return the data
	 */
	public byte[] readTerminalData(int commandFlag, byte[] addressFlag,
			byte[] addressData)
	{
		// Returns the payload when the reply's status bytes 3 to 5 are 02 04 00, and null
		// otherwise or on any failure.
		byte[] data = null;
		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			int timeout = 2000;
			byte[] readData;
			try
			{
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return data;
				}

				try
				{
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 3000;
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				byte[] res = device.sendAndReceive(
						CommandBuilder.buildFrame04(commandFlag, addressFlag, addressData), timeout);

				log.info("res: " + ByteUtil.bytesToHex(res, 0, res.length));

				if (res[3] == 2 && res[4] == 4 && res[5] == 0)
				{
					// Bytes 6 and 7 give the payload length and the payload starts at 8: 0x00 0x10
					// copies 16 bytes.
					readData = new byte[((res[6] & 0xFF) << 8) + (res[7] & 0xFF)];
					System.arraycopy(res, 8, readData, 0, readData.length);
				}
				else
				{
					readData = null;
				}
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return data;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return data;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return data;
			}

			setRecordingPaused(false);
			data = readData;
		}
		return data;
	}

	/**
	 * Records data from the device.
	 *
	 * @param timeout
	 *            the timeout
	 * @return the data
	 */
	public byte[] recordAudio(long timeout)
	{
		// Waits for one frame without sending anything. On success the transceiver is resumed only
		// when lastReading is "0", and every error path resumes it.
		byte[] result = null;
		if (!connectDevice(true))
		{
			log.info("系统异常");
			onUserCancel();
		}
		else
		{
			try
			{
				log.info("audio send ");

				// The timeout is in milliseconds and is narrowed to int for the link.
				byte[] data = device.receiveData((int) timeout);
				if (data != null)
				{
					log.info("read data " + ByteUtil.bytesToHex(data, 0, data.length));
					if (phoneParams.getLastReading().equals("0"))
					{
						log.info("非5800");
						device.transceiver.setPaused(false);
					}

					return data;
				}
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				device.transceiver.setPaused(false);
				return result;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时");
				ex.printStackTrace();
				device.transceiver.setPaused(false);
				onTimeout();
				return result;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				device.transceiver.setPaused(false);
				e.printStackTrace();
				return result;
			}

			log.info("录音线程执行完毕");
		}
		return result;
	}

	/**
	 * Sends data and returns the response body.
	 *
	 * @param data
	 *            the data
	 * @param timeout
	 *            the timeout
	 * @return the response body
	 */
	public byte[] receiveAudio(byte[] data, long timeout)
	{
		// Sends the bytes and returns the reply body without its two-byte length prefix. It
		// returns null on no reply or any failure, and a timeout also broadcasts state 7.
		byte[] result = null;
		if (!connectDevice(true))
		{
			log.info("系统异常");
			onUserCancel();
		}
		else
		{
			try
			{
				log.info("audio send ");
				byte[] response = device.sendAndReceive(data, (int) timeout);

				if (response != null)
				{
					log.info("read data " + ByteUtil.bytesToHex(response, 0, response.length));

					byte[] d = new byte[ByteUtils.readShort(response, 0)];
					System.arraycopy(response, 2, d, 0, d.length);

					return d;
				}
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				return result;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时");
				ex.printStackTrace();
				onTimeout();
				return result;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				e.printStackTrace();
				return result;
			}

			log.info("录音线程执行完毕");
		}
		return result;
	}

	/**
	 * Sends an APDU with an optional target flag.
	 *
	 * @param targetFlag
	 *            the target flag
	 * @param apduData
	 *            the apdu data
	 * @return the command response
	 */
	public CommandResponse sendRaw(byte[] targetFlag, byte[] apduData)
	{
		// A null target flag counts as length 0, so only the APDU goes into the frame.
		int flagLength;
		if (targetFlag != null)
		{
			flagLength = targetFlag.length;
		}
		else
		{
			flagLength = 0;
		}

		CommandResponse response;
		if (device.isBusy())
		{
			notifyDeviceBusy();
			response = null;
		}
		else
		{
			interrupted = false;

			byte[] res;
			try
			{
				int timeout = 2000;
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return null;
				}

				try
				{
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 3000;
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				// Layout: a big-endian length of everything after the first two bytes, the flag
				// length, the flag bytes, the APDU length, then the APDU. A 2-byte flag with a
				// 5-byte APDU makes 11 bytes with a length field of 0x00 0x09.
				byte[] data = new byte[flagLength + 3 + 1 + apduData.length];
				data[0] = (byte) ((data.length - 2) / 256);
				data[1] = (byte) ((data.length - 2) % 256);

				data[2] = (byte) flagLength;
				if (flagLength > 0)
				{
					System.arraycopy(targetFlag, 0, data, 3, flagLength);
				}
				data[flagLength + 3] = (byte) apduData.length;
				flagLength += 4;
				System.arraycopy(apduData, 0, data, flagLength, apduData.length);

				// The whole block is appended to the fixed write-parameter prefix before sending.
				byte[] responseData = new byte[com.elvotro.protol.android.CommandBuilder.cmdWriteParam.length + data.length];
				System.arraycopy(com.elvotro.protol.android.CommandBuilder.cmdWriteParam, 0, responseData, 0,
						com.elvotro.protol.android.CommandBuilder.cmdWriteParam.length);
				System.arraycopy(data, 0, responseData,
						com.elvotro.protol.android.CommandBuilder.cmdWriteParam.length, data.length);

				res = device.sendAndReceive(responseData, timeout);
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return null;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return null;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return null;
			}

			setRecordingPaused(false);

			response = parseDataResponse(res);
		}
		return response;
	}

	/**
	 * Starts a swipe with the default settings.
	 */
	public void startCSwiper()
	{
		// Default magnetic swipe: command flag 4, no cash list or boundary, 30 seconds per frame.
		// Outside idle it is only logged.
		log.info("startCSwiper");
		if (state == CSwiperControllerState.STATE_IDLE)
		{
			startSwipe(4, null, null, 30);
		}
		else
		{
			log.info("this.state" + state);
		}
	}

	/**
	 * Updates the master key.
	 *
	 * @param masterKey
	 *            the master key
	 * @return true, if successful
	 */
	public boolean updateMasterKey(byte[] masterKey)
	{
		boolean success = true;
		boolean result = false;

		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			byte[] res;
			try
			{
				int timeout = 2000;
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return result;
				}

				try
				{
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 3000;
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				// Layout after the command prefix: a two-byte length equal to the key length plus
				// 3, the bytes 01 and 00, the key length, then the key. A 16-byte key gives a
				// length of 0x00 0x13 and 21 bytes after the prefix.
				byte[] responseData = new byte[CommandBuilder.CMD_GET_DATA.length + masterKey.length + 5];
				System.arraycopy(CommandBuilder.CMD_GET_DATA, 0,
						responseData, 0, CommandBuilder.CMD_GET_DATA.length);
				int position = CommandBuilder.CMD_GET_DATA.length;
				responseData[position] = (byte) ((masterKey.length + 3) / 256);
				responseData[position + 1] = (byte) ((masterKey.length + 3) % 256);
				responseData[position + 2] = 1;
				responseData[position + 3] = 0;
				responseData[position + 4] = (byte) masterKey.length;
				System.arraycopy(masterKey, 0, responseData, position + 5, masterKey.length);

				// only the frame header is logged, never the key itself
				log.info("data： " + ByteUtil.bytesToHex(responseData, 0, position + 5));

				res = device.sendAndReceive(responseData, timeout);
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return result;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return result;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return result;
			}

			setRecordingPaused(false);

			// Success needs a reply with result byte 0. No reply counts as failure.
			if (res != null && parseStatusResponse(res).resultCode == 0)
			{
				log.info("更新主密钥成功");
			}
			else
			{
				log.info("更新主密钥失败");
				success = false;
			}
			result = success;
		}
		return result;
	}

	/**
	 * Reads data from the IC card.
	 *
	 * @param commandFlag
	 *            the command flag
	 * @param addressFlag
	 *            the address flag
	 * @param addressData
	 *            the address data
	 * @return the data
	 */
	public byte[] readIcData(int commandFlag, byte[] addressFlag,
			byte[] addressData)
	{
		// Same as readTerminalData, but uses the frame from buildFrame22, expects status 02 22 00,
		// and uses a default timeout of 3000 ms.
		byte[] data = null;
		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			int timeout = 3000;
			byte[] readData;
			try
			{
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return data;
				}

				try
				{
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 3000;
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				byte[] res = device.sendAndReceive(
						CommandBuilder.buildFrame22(commandFlag, addressFlag, addressData), timeout);

				log.info("res: " + ByteUtil.bytesToHex(res, 0, res.length));

				if (res[3] == 2 && res[4] == 0x22 && res[5] == 0)
				{
					// The payload length is big-endian in bytes 6 and 7, and the payload starts at
					// byte 8.
					readData = new byte[((res[6] & 0xFF) << 8) + (res[7] & 0xFF)];
					System.arraycopy(res, 8, readData, 0, readData.length);
				}
				else
				{
					readData = null;
				}
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return data;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return data;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return data;
			}

			setRecordingPaused(false);
			data = readData;
		}
		return data;
	}

	/**
	 * Gets the state.
	 *
	 * @return the state
	 */
	public CSwiperControllerState getState()
	{
		// Returns the current controller state, which the swipe entry points test for STATE_IDLE.
		return state;
	}

	/**
	 * Saves the parameters the IC card needs.
	 *
	 * @param data
	 *            the data
	 * @return true, if successful
	 */
	public boolean saveParams(byte[] data)
	{
		// Appends the caller's bytes to the save-parameters prefix unchanged. It returns true only
		// when the reply's result byte is 0.
		boolean success = true;
		boolean result = false;

		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			byte[] res;
			try
			{
				int timeout = 2000;
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return result;
				}

				try
				{
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 3000;
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				byte[] responseData = new byte[com.elvotro.protol.android.CommandBuilder.cmdSaveParams.length + data.length];
				System.arraycopy(com.elvotro.protol.android.CommandBuilder.cmdSaveParams, 0,
						responseData, 0, com.elvotro.protol.android.CommandBuilder.cmdSaveParams.length);
				System.arraycopy(data, 0, responseData,
						com.elvotro.protol.android.CommandBuilder.cmdSaveParams.length, data.length);

				res = device.sendAndReceive(responseData, timeout);
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return result;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return result;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return result;
			}

			setRecordingPaused(false);

			if (res != null && parseStatusResponse(res).resultCode == 0)
			{
				log.info("保存参数成功");
			}
			else
			{
				log.info("保存参数失败");
				success = false;
			}
			result = success;
		}
		return result;
	}

	/**
	 * Sends a query command.
	 *
	 * @param apduData the apdu data
	 * @return the command response
	 */
	public CommandResponse queryModel(byte[] apduData)
	{
		// Appends the APDU to the query prefix and returns only the reply's result byte. It
		// returns null when busy, on failure or with no reply.
		CommandResponse result = null;

		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			byte[] res;
			try
			{
				int timeout = 2000;
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return result;
				}

				try
				{
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 3000;
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				byte[] responseData = new byte[com.elvotro.protol.android.CommandBuilder.cmdQueryStatus.length + apduData.length];
				System.arraycopy(com.elvotro.protol.android.CommandBuilder.cmdQueryStatus, 0, responseData,
						0, com.elvotro.protol.android.CommandBuilder.cmdQueryStatus.length);
				System.arraycopy(apduData, 0, responseData,
						com.elvotro.protol.android.CommandBuilder.cmdQueryStatus.length, apduData.length);

				res = device.sendAndReceive(responseData, timeout);
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return result;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return result;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return result;
			}

			setRecordingPaused(false);

			if (res != null)
			{
				result = parseStatusResponse(res);
			}
		}
		return result;
	}

	public boolean isHeadsetPresent()
	{
		boolean isPresent = false;
		log.info("isDevicePresent");

		// Registering a null receiver returns the last sticky HEADSET_PLUG broadcast without
		// subscribing. When there is none yet, the result stays false.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.HEADSET_PLUG");
		Intent intent = context.registerReceiver(null, intentFilter);

		if (intent != null)
		{
			int state = intent.getExtras().getInt("state");
			int microphone = intent.getExtras().getInt("microphone");

			// Counts as present only when the last plug event reports a plugged-in headset with a
			// microphone, both values 1.
			if (state == 1 && microphone == 1)
			{
				isPresent = true;
			}
		}

		return isPresent;
	}

	/**
	 * Reads the terminal firmware information.
	 *
	 * @return the command response
	 */
	public CommandResponse getTerminalInfo()
	{
		log.info("isDevicePresent");
		CommandResponse response = new CommandResponse();

		// getTerminalType does the exchange, and this only copies the parsed fields.
		TerminalInfo terminalInfo = getTerminalType();

		byte result = terminalInfo.getAckResult();
		response.resultCode = result;
		log.info("ackResult: " + (int) result);
		if (result == 0x00)
		{
			response.terminalNo = terminalInfo.getTerminalNo();
			response.firmwareVersion = terminalInfo.getFirmwareVersion();
			response.firmwareDate = terminalInfo.getFirmwareDate();
			// The PSAM number is returned in the ksn field.
			response.ksn = terminalInfo.getPsamNo();
			response.terminalType = terminalInfo.getTerminalType();
		}
		else
		{
			log.info("应答结果:" + (int) result);
			// A non-zero acknowledgement is reported to the callback as an unsupported command.
			notifyError(result, "命令码不支持");
		}
		return response;
	}

	/**
	 * Sends a query command and parses the KSN response.
	 *
	 * @param apduData
	 *            the apdu data
	 * @return the command response
	 */
	public CommandResponse sendTrackBlock(byte[] apduData)
	{
		// Sends the same query prefix as queryModel, but splits the reply into KSN bytes and
		// trailing payload with parseKsnResponse.
		CommandResponse result = null;

		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			byte[] res;
			try
			{
				int timeout = 2000;
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return result;
				}

				try
				{
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 3000;
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				byte[] responseData = new byte[com.elvotro.protol.android.CommandBuilder.cmdQueryStatus.length + apduData.length];
				System.arraycopy(com.elvotro.protol.android.CommandBuilder.cmdQueryStatus, 0, responseData,
						0, com.elvotro.protol.android.CommandBuilder.cmdQueryStatus.length);
				System.arraycopy(apduData, 0, responseData,
						com.elvotro.protol.android.CommandBuilder.cmdQueryStatus.length, apduData.length);

				res = device.sendAndReceive(responseData, timeout);
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return result;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return result;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return result;
			}

			setRecordingPaused(false);

			if (res != null)
			{
				result = parseKsnResponse(res);
			}
		}
		return result;
	}

	/**
	 * Loads the public key parameters into readers with a version below 15.
	 *
	 * @return 0 on success, 1 when not needed, -1 on failure
	 */
	public int initPublicKey()
	{
		// Returns 0 when the parameters were loaded, 1 when the reader's version is too new to
		// need them, and -1 when the version could not be read or the download failed.
		int temp = -1;
		int result = 0;
		log.info("初始化公钥");
		String ksnVersion = getKsnVersion();
		boolean bSupport;
		try
		{
			if (ksnVersion.equals(""))
			{
				return -1;
			}
			// The last two characters of the version string are read as a number: "vHH1.04" gives
			// 4, which is below 15, so the parameters are downloaded.
			int verNum = Integer.valueOf(ksnVersion.substring(ksnVersion.length() - 2));
			log.info("ver: " + verNum);

			if (verNum < 15)
			{
				bSupport = downloadIcParameters(0, 0, configBytes);
			}
			else
			{
				temp = 1;
				bSupport = false;
			}
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			bSupport = false;
		}

		if (!bSupport)
		{
			result = temp;
		}
		return result;
	}

	/**
	 * Update params.
	 *
	 * @param param
	 *            the param
	 * @return the command response
	 */
	public CommandResponse updateParams(byte[] param)
	{
		// Appends the bytes to the write-parameter prefix and returns the payload whatever the
		// result code. It returns null when busy or on link failure.
		CommandResponse response = null;

		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			byte[] res;
			try
			{
				int timeout = 2000;
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return response;
				}

				try
				{
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 3000;
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				byte[] responseData = new byte[com.elvotro.protol.android.CommandBuilder.cmdWriteParam.length + param.length];
				System.arraycopy(com.elvotro.protol.android.CommandBuilder.cmdWriteParam, 0, responseData,
						0, com.elvotro.protol.android.CommandBuilder.cmdWriteParam.length);
				System.arraycopy(param, 0, responseData,
						com.elvotro.protol.android.CommandBuilder.cmdWriteParam.length, param.length);

				res = device.sendAndReceive(responseData, timeout);
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return response;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return response;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return response;
			}

			setRecordingPaused(false);

			response = parseCpuResponse(res);
		}
		return response;
	}

	/**
	 * Gets the ksn version.
	 *
	 * @return the ksn version
	 */
	public String getKsnVersion()
	{
		// Returns the seven-character version reported with the KSN, or "" when no KSN could be
		// read.
		log.info("获取KSN");
		CardSwipeData pKsn = queryKsn();
		String returnstr = "";
		if (pKsn != null && pKsn.getApduData() != null)
		{
			log.info(ByteUtil.bytesToHex(pKsn.getApduData(), 0, pKsn.getApduData().length) + "版本:"
					+ ByteUtil.asciiToString(pKsn.getExtraData()));
			returnstr = ByteUtil.asciiToString(pKsn.getExtraData());
		}

		return returnstr;
	}

	/**
	 * Gets the ksn.
	 *
	 * @return the ksn
	 */
	public String getKsn()
	{
		// Returns the KSN bytes as hex, or "" when the read failed.
		log.info("获取KSN");
		CardSwipeData pKsn = queryKsn();

		String returnstr = "";
		if (pKsn != null && pKsn.getApduData() != null)
		{
			log.info(ByteUtil.bytesToHex(pKsn.getApduData(), 0, pKsn.getApduData().length) + "版本:"
					+ ByteUtil.asciiToString(pKsn.getExtraData()));
			returnstr = ByteUtil.bytesToHex(pKsn.getApduData(), 0, pKsn.getApduData().length);
		}
		return returnstr;
	}

	/**
	 * Gets the ksn with newline.
	 *
	 * @return the ksn with newline
	 */
	public String getKsnWithNewline()
	{
		// Returns the hex KSN, the version text and a newline, or "" when the read failed.
		log.info("获取KSN");
		CardSwipeData pKsn = queryKsn();

		String returnstr = "";
		if (pKsn != null && pKsn.getApduData() != null)
		{
			log.info(ByteUtil.bytesToHex(pKsn.getApduData(), 0, pKsn.getApduData().length) + "版本:"
					+ ByteUtil.asciiToString(pKsn.getExtraData()));
			returnstr = ByteUtil.bytesToHex(pKsn.getApduData(), 0, pKsn.getApduData().length)
					+ "版本:" + ByteUtil.asciiToString(pKsn.getExtraData())
					+ "\n";
		}
		return returnstr;
	}

	/**
	 * Checks which communication parameters this phone supports.
	 *
	 * @return the ksn of the reader
	 */
	protected String checkPhoneParams()
	{
		// Searches for the fastest working send speed, then stops to resume the transceiver and
		// return to idle. It returns the reader's KSN as hex, "" when none was read, or null when
		// busy.
		log.info("适配性检查");
		String result;
		if (device.isBusy())
		{
			notifyDeviceBusy();
			result = null;
		}
		else
		{
			interrupted = false;

			log.debug("PHONE PARAMETER IS " + phoneParams);

			// Without parameters the search starts at 44100 Hz, which allows speeds from 4 down to
			// 1.
			if (phoneParams == null)
			{
				phoneParams = new ShortAudioSettings();
				phoneParams.setInSampleFreq("44100");
				phoneParams.setOutSampleFreq("44100");
				phoneParams.setHeadLength("150");
				phoneParams.setSoundEffect("0");
				phoneParams.setPausesType("0");
				phoneParams.setLastReading("0");
				phoneParams.setExtraValue("1");
				phoneParams.setStreamVolumeFlags("0");
			}

			CardSwipeData data = checkPhoneAdaptation(phoneParams);
			// checkPhoneAdaptation leaves the transceiver paused. stop resumes it and resets the
			// state.
			stop();
			result = data != null && data.getApduData() != null
					? ByteUtil.bytesToHex(data.getApduData(), 0, data.getApduData().length) : "";
		}
		return result;
	}

	/**
	 * Sends the stop command.
	 */
	public void sendStop()
	{
		// Sends the stop command without waiting for a reply, and only on an open link.
		if (device.isConnected())
		{
			device.sendData(CommandBuilder.CMD_SET_TERMINAL);
		}
	}

	/**
	 * Releases the controller.
	 */
	public void destroy()
	{
		// Releases everything in order: link, idle state, broadcast receiver, saved audio
		// settings. Clearing the singleton makes the next getInstance build a new controller,
		// which reloads settings and saves the audio state again.
		log.info("deleteCSwiper");
		closeConnection();
		reset();
		unregisterReceiver();
		restoreAudioSettings();
		instance = null;
	}

	/**
	 * Stops the running operation.
	 */
	public void stop()
	{
		// Cancels the running operation only when it is not idle and still expects a stop command.
		// Either way it resumes the transceiver and returns to idle.
		log.debug("stopCSwiper(), needexit=" + needExit + "  current state is " + state);
		if (!stopping)
		{
			stopping = true;

			// closeInputStream sets `interrupted`, which ends the receive loop of the running
			// swipe.
			if (state != CSwiperControllerState.STATE_IDLE && needExit)
			{
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				closeInputStream();
			}

			log.debug("停止线程中....");
			setRecordingPaused(false);

			reset();

			stopping = false;
		}

		while (stopping)
		{
		}

		reset();
		log.debug("停止完成.....");
	}

	/**
	 * Resets the controller to the idle state.
	 */
	public void reset()
	{
		log.info("resetCSwiper()");
		// Only the state is reset. The `interrupted` and needExit flags keep their values until an
		// operation sets them.
		state = CSwiperControllerState.STATE_IDLE;
	}

	/**
	 * Reads the device information.
	 *
	 * @return the response as hex string
	 */
	public String readDeviceInfo()
	{
		// Sends the configuration read and returns the whole reply, length prefix included, as
		// hex. It returns "" when busy, on failure or with no reply.
		String result = "";
		if (device.isBusy())
		{
			notifyDeviceBusy();
			result = "";
		}
		else
		{
			interrupted = false;

			try
			{
				int timeout = 10000;
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return result;
				}

				try
				{
					// Uses a longer wait, the head length plus 10000 ms, with 10000 kept when the
					// head length is not numeric.
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 10000;
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				byte[] res = device.sendAndReceive(CommandBuilder.CMD_READ_CONFIG, timeout);
				if (res != null)
				{
					log.info("receiveData: " + ByteUtil.bytesToHex(res, 0, res.length));
					result = ByteUtil.bytesToHex(res, 0, res.length);
				}
				else
				{
					log.info("获取数据异常");
				}
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return result;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return result;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return result;
			}

			setRecordingPaused(false);
		}
		return result;
	}

	/**
	 * Reads the serial number.
	 *
	 * @return the command response
	 */
	public CommandResponse readSerialNumber()
	{
		// Sends the fixed serial-number query and returns the 7 bytes at offset 8 with the result
		// code, or null when busy, on failure or with no reply.
		CommandResponse result = null;
		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			byte[] res;
			try
			{
				int timeout = 2000;
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return result;
				}

				try
				{
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 3000;
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				res = device.sendAndReceive(com.elvotro.protol.android.CommandBuilder.cmdQueryInfoC, timeout);
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return result;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return result;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return result;
			}

			setRecordingPaused(false);

			if (res != null)
			{
				result = parseSerialResponse(res);
			}
		}
		return result;
	}

	/**
	 * Sends the query command with an empty body.
	 *
	 * @return the command response
	 */
	public CommandResponse queryStatus()
	{
		// Returns only the result byte of the reply, or null when busy, on failure or with no
		// reply.
		CommandResponse result = null;
		if (device.isBusy())
		{
			notifyDeviceBusy();
		}
		else
		{
			interrupted = false;

			byte[] res;
			try
			{
				int timeout = 2000;
				if (!connectDevice(true))
				{
					log.info("创建链接异常");
					onUserCancel();
					return result;
				}

				try
				{
					timeout = Integer.valueOf(phoneParams.getHeadLength()).intValue() + 3000;
				}
				catch (Exception e)
				{
				}
				if (phoneParams.getLastReading().equals("0"))
				{
					setRecordingPaused(true);
				}

				// query prefix, length 3, three zero bytes
				byte[] request = new byte[com.elvotro.protol.android.CommandBuilder.cmdQueryStatus.length + 2 + 1 + 2];
				System.arraycopy(com.elvotro.protol.android.CommandBuilder.cmdQueryStatus, 0, request, 0,
						com.elvotro.protol.android.CommandBuilder.cmdQueryStatus.length);
				int position = com.elvotro.protol.android.CommandBuilder.cmdQueryStatus.length;
				// The request body is a two-byte length of 3 (00 03) followed by three bytes, all
				// zero.
				request[position] = 0;
				request[position + 1] = 3;
				position += 2;
				request[position] = 0;
				request[position + 1] = 0;
				request[position + 2] = 0;
				res = device.sendAndReceive(request, timeout);
				log.info("search device is " + res);
			}
			catch (DeviceException2 e)
			{
				log.info("用户取消操作异常");
				onUserCancel();
				return result;
			}
			catch (DeviceTimeoutException ex)
			{
				log.info("超时操作异常");
				setRecordingPaused(false);
				broadcastState(7);
				return result;
			}
			catch (IOException e)
			{
				log.info("系统异常");
				onUserCancel();
				return result;
			}

			setRecordingPaused(false);

			if (res != null)
			{
				result = parseStatusResponse(res);
			}
		}
		return result;
	}

	/**
	 * Registers the service receiver.
	 */
	public void registerReceiver()
	{
		// The receiver object is created once and then reused. Every call, including the first,
		// registers it again with the STOP_RECORDING and HEADSET_PLUG actions.
		if (serviceReceiver == null)
		{
			log.info("serviceReceiver create");
			serviceReceiver = new CSwiperReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.elvotro.cswiper4.STOP_RECORDING");
			filter.addAction("android.intent.action.HEADSET_PLUG");
			context.registerReceiver(serviceReceiver, filter);
			log.info("register ServiceReceiver");
		}
		else
		{
			log.info("serviceReceivera");
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.elvotro.cswiper4.STOP_RECORDING");
			filter.addAction("android.intent.action.HEADSET_PLUG");
			context.registerReceiver(serviceReceiver, filter);
			log.info("register ServiceReceiver");
		}
	}

	/**
	 * Unregisters the service receiver.
	 */
	public void unregisterReceiver()
	{
		// Clearing the field makes the next registerReceiver create a new receiver.
		if (serviceReceiver != null)
		{
			context.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
			log.info("unregister ServiceReceiver");
		}
		else
		{
			log.info("serviceReceiver 为空");
		}
	}

	public int getPausesType()
	{
		// Parses the stored pause type. It returns 0 when no parameter set exists.
		return phoneParams != null ? Integer.valueOf(phoneParams.pausesType).intValue() : 0;
	}
}
