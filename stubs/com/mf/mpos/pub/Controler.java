// Stand-in for the MF mPOS SDK (outside code): the static reader API, driving the simulated reader.
package com.mf.mpos.pub;

import android.content.Context;

import com.mf.mpos.pub.result.CalPinResult;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.LoadKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;

import java.util.Arrays;

import readersim.SimulatedReader;

public class Controler {
	private static CommEnum.CONNECTMODE mode = CommEnum.CONNECTMODE.BLUETOOTH;
	private static boolean connected;
	private static SimulatedReader.Card card;
	private static String amount;

	private static SimulatedReader reader() {
		return SimulatedReader.get();
	}

	public static void Init(Context context, CommEnum.CONNECTMODE connectMode, int retry) {
		mode = connectMode;
	}

	public static CommEnum.CONNECTMODE GetMode() {
		return mode;
	}

	public static boolean FindDevice() {
		return reader().matches(null);
	}

	public static ConnectPosResult ConnectPos() {
		return connectPos(null);
	}

	public static ConnectPosResult connectPos(String address) {
		ConnectPosResult r = new ConnectPosResult();
		connected = reader().connect(address);
		r.bConnected = connected;
		r.commResult = connected ? CommEnum.COMMRET.NOERROR : CommEnum.COMMRET.NOTCONNECTED;
		r.driverVersion = "SIM-1.0";
		return r;
	}

	public static void SetSystemTime() {
	}

	public static void ResetPos() {
		card = null;
	}

	public static void EndEmv() {
		card = null;
	}

	private static CommEnum.COMMRET state() {
		return connected && reader().isConnected() ? CommEnum.COMMRET.NOERROR : CommEnum.COMMRET.NOTCONNECTED;
	}

	public static ReadPosInfoResult ReadPosInfo() {
		ReadPosInfoResult r = new ReadPosInfoResult();
		r.commResult = state();
		if (r.commResult == CommEnum.COMMRET.NOERROR) r.sn = reader().serialNumber();
		return r;
	}

	/** The main key in two halves; its check value must match. */
	public static LoadKeyResult LoadMainKey(CommEnum.MAINKEYENCRYPT encrypt, CommEnum.KEYINDEX index,
			CommEnum.MAINKEYTYPE type, byte[] half1, byte[] half2, byte[] checkValue) {
		LoadKeyResult r = new LoadKeyResult();
		if (state() != CommEnum.COMMRET.NOERROR) return r;
		byte[] key = new byte[half1.length + half2.length];
		System.arraycopy(half1, 0, key, 0, half1.length);
		System.arraycopy(half2, 0, key, half1.length, half2.length);
		byte[] kcv = SimulatedReader.des(key, new byte[8], true);
		for (int i = 0; checkValue != null && i < Math.min(4, checkValue.length); i++) {
			if (kcv[i] != checkValue[i]) return r;
		}
		reader().loadMasterKey(key);
		r.loadResult = true;
		return r;
	}

	/** PIN, MAC and track keys one after the other, each the key under the main key (+ 4-byte check value). */
	public static LoadKeyResult LoadWorkKey(CommEnum.KEYINDEX index, CommEnum.WORKKEYTYPE type, byte[] data, int length) {
		LoadKeyResult r = new LoadKeyResult();
		if (state() != CommEnum.COMMRET.NOERROR) return r;
		int part = length / 3;
		int keyLen = part >= 16 ? 16 : 8;
		boolean ok = true;
		for (int i = 0; i < 3; i++) {
			byte[] key = Arrays.copyOfRange(data, i * part, i * part + keyLen);
			byte[] kcv = part > keyLen ? Arrays.copyOfRange(data, i * part + keyLen, (i + 1) * part) : null;
			ok &= i == 0 ? reader().loadPinKey(key, kcv) : i == 1 ? reader().loadMacKey(key, kcv) : reader().loadTrackKey(key, kcv);
		}
		r.loadResult = ok;
		return r;
	}

	public static OpenCardReaderResult OpenCardReader(String tips, long amountFen, int timeout,
			CommEnum.OPENCARDTYPE type, String hint) {
		OpenCardReaderResult r = new OpenCardReaderResult();
		r.commResult = state();
		if (r.commResult != CommEnum.COMMRET.NOERROR) return r;
		amount = String.valueOf(amountFen);
		card = reader().card();
		r.cardType = card.isIc() ? CommEnum.SWIPECARDTYPE.ICCARD : CommEnum.SWIPECARDTYPE.MAGCARD;
		return r;
	}

	public static ReadMagcardResult ReadMagcard(CommEnum.READCARDTRACK track, CommEnum.PANMASK mask) {
		ReadMagcardResult r = new ReadMagcardResult();
		r.commResult = card == null ? CommEnum.COMMRET.TIMEOUT : state();
		if (r.commResult != CommEnum.COMMRET.NOERROR) return r;
		r.sPan = card.pan;
		r.sTrack2 = card.track2;
		r.sTrack3 = card.track3;
		r.sExpData = card.expiry;
		return r;
	}

	public static StartEmvResult StartEmv(long amountFen, long otherAmount, CommEnum.TRANSTYPE transType,
			CommEnum.ECASHPERMIT ecash, CommEnum.EMVEXECTYPE exec, CommEnum.FORCEONLINE online) {
		if (card == null) card = reader().card();
		amount = String.valueOf(amountFen);
		StartEmvResult r = new StartEmvResult(card.pan, card.track2, card.track3, card.expiry, card.cardSequence(),
				SimulatedReader.hex(tlv()));
		r.commResult = state();
		r.execResult = r.commResult == CommEnum.COMMRET.NOERROR ? CommEnum.STARTEMVRESULT.ONLINE : CommEnum.STARTEMVRESULT.FAIL;
		r.onlinePinInput = true;
		return r;
	}

	public static GetEmvDataResult GetEmvData(CommEnum.TRANSTYPE transType, boolean all) {
		GetEmvDataResult r = new GetEmvDataResult();
		r.commResult = card == null ? CommEnum.COMMRET.TIMEOUT : state();
		if (r.commResult != CommEnum.COMMRET.NOERROR) return r;
		r.tlvData = tlv();
		r.pan = card.pan;
		r.pansn = card.cardSequence();
		r.track2 = card.track2;
		r.expiredate = card.expiry;
		return r;
	}

	private static byte[] tlv() {
		String t2 = card.track2.replace('=', 'D');
		if (t2.length() % 2 != 0) t2 += "F";
		String pan = card.pan.length() % 2 != 0 ? card.pan + "F" : card.pan;
		String amt = amount == null ? "0" : amount;
		while (amt.length() < 12) amt = "0" + amt;
		String hex = "5A" + String.format("%02X", pan.length() / 2) + pan
				+ "57" + String.format("%02X", t2.length() / 2) + t2
				+ "5F2403" + card.expiry + "31"
				+ "9F0206" + amt;
		return SimulatedReader.hex(hex);
	}

	/** The card holder types the PIN on the reader. */
	public static InputPinResult InputPin(byte maxLength, byte timeout, String pan) {
		InputPinResult r = new InputPinResult();
		r.commResult = state();
		if (r.commResult != CommEnum.COMMRET.NOERROR) return r;
		r.pinBlock = reader().pinBlock(reader().typedPin(), pan);
		if (r.pinBlock == null) r.commResult = CommEnum.COMMRET.KEYERROR;
		return r;
	}

	/** A PIN typed on the phone, encrypted by the reader. */
	public static CalPinResult CalPin(byte[] pin, String pan) {
		CalPinResult r = new CalPinResult();
		r.commResult = state();
		if (r.commResult != CommEnum.COMMRET.NOERROR) return r;
		r.pinBlock = reader().pinBlock(new String(pin), pan);
		if (r.pinBlock == null) r.commResult = CommEnum.COMMRET.KEYERROR;
		return r;
	}
}
