// Stand-in for the Newland ME3x reader at the far end of the link: answers the commands the SDK
// modules send (swipe), and holds the key store, PIN pad and EMV kernel of the simulated reader.
package com.newland.me;

import com.newland.me.command.swiper.SwipeCommand;
import com.newland.me.command.swiper.SwipeRequest;
import com.newland.me.module.swiper.SwiperModule;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.AccountInfo;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtypex.DeviceConnection;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.CommandInvoker;
import com.newland.mtypex.command.Response;
import com.newland.mtypex.command.ResultStatus;
import com.newland.mtypex.event.ResponseEvent;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import readersim.SimulatedReader;

public class ME3xDevice implements DeviceConnection, CommandInvoker {
	private boolean alive = true;
	// The key store's slots (index -> key type) stay in the reader from one connection to the next.
	private static final Map<SimulatedReader, Map<Integer, WorkingKeyType>> SLOTS = new java.util.WeakHashMap<SimulatedReader, Map<Integer, WorkingKeyType>>();
	private final Map<Integer, WorkingKeyType> keyTypes;

	public ME3xDevice() {
		synchronized (SLOTS) {
			if (!SLOTS.containsKey(reader())) SLOTS.put(reader(), java.util.Collections.synchronizedMap(new HashMap<Integer, WorkingKeyType>()));
			keyTypes = SLOTS.get(reader());
		}
	}

	private SimulatedReader reader() {
		return SimulatedReader.get();
	}

	void close() {
		alive = false;
		reader().disconnect();
	}

	public boolean isAlive() {
		return alive && reader().isConnected();
	}

	public CommandInvoker getCommandInvoker() {
		return this;
	}

	public DeviceInfo getDeviceInfo() {
		return new DeviceInfo(reader().serialNumber(), reader().serialNumber());
	}

	public Module getStandardModule(ModuleType type) {
		switch (type) {
		case COMMON_SWIPER:
			return new SwiperModule(this);
		case COMMON_PININPUT:
			return pinInput;
		case COMMON_EMV:
			return emv;
		case COMMON_CARDREADER:
			return cardReader;
		default:
			return null;
		}
	}

	// ---- commands ----

	public Response invoke(Command command) {
		if (!isAlive()) return new Response(ResultStatus.FAILED, new com.newland.mtype.DeviceOutofLineException("link closed"));
		if (command instanceof SwipeRequest) return swipe((SwipeRequest) command);
		return new Response(ResultStatus.FAILED, new com.newland.mtype.DeviceException(-1, "unknown command"));
	}

	/**
	 * The timeout and unit are ignored in this stub, so the call never gives up for lack of time,
	 * unlike the SDK's timed invoke, which bounds its wait by them.
	 */
	public Response invoke(Command command, long timeout, TimeUnit unit) {
		return invoke(command);
	}

	public void invoke(final Command command, long timeout, TimeUnit unit, final DeviceEventListener<ResponseEvent> listener) {
		invoke(command, listener);
	}

	public void invoke(final Command command, final DeviceEventListener<ResponseEvent> listener) {
		new Thread(new Runnable() {
			public void run() {
				listener.onEvent(new ResponseEvent(invoke(command)), listener.getUIHandler());
			}
		}, "ME3x").start();
	}

	private Response swipe(SwipeRequest request) {
		SimulatedReader.Card card = reader().card();
		byte[] second = card.track2.getBytes();
		byte[] third = card.track3.length() == 0 ? null : card.track3.getBytes();
		if (request instanceof SwipeCommand && ((SwipeCommand) request).getTrackKey() != null && reader().trackKey() != null) {
			second = encryptTrack(second);
			if (third != null) third = encryptTrack(third);
		}
		byte[] ksn = reader().serialNumber().getBytes();
		if (request instanceof SwipeCommand) {
			return new SwipeCommand.SwipeCommandResult(SwipResultType.SUCCESS, request.getReadModels(), null, second,
					third, ksn, new AccountInfo(card.pan, null), card.expiry, card.serviceCode(), null);
		}
		return new SwipeRequest.SwipeRequestResult(SwipResultType.SUCCESS, request.getReadModels(), null, second, third, ksn);
	}

	private byte[] encryptTrack(byte[] track) {
		byte[] padded = java.util.Arrays.copyOf(track, (track.length + 7) / 8 * 8);
		return SimulatedReader.des(reader().trackKey(), padded, true);
	}

	// ---- key store and PIN pad ----

	private byte[] keyFor(WorkingKey key) {
		WorkingKeyType t = keyTypes.get(key.getIndex());
		if (t == null) return null;
		switch (t) {
		case PININPUT:
			return reader().pinKey();
		case MAC:
			return reader().macKey();
		default:
			return reader().trackKey();
		}
	}

	private abstract class DeviceModule implements Module {
		public String getDescription() { return getStandardModuleType().toString(); }
		public Device getOwner() { return ME3xDevice.this; }
		public String getExModuleType() { return null; }
		public boolean isStandardModule() { return true; }
	}

	private final PinInput pinInput = new PinInputModule();

	private class PinInputModule extends DeviceModule implements PinInput {
		public ModuleType getStandardModuleType() {
			return ModuleType.COMMON_PININPUT;
		}

		public byte[] loadMainKey(KekUsingType kekUsingType, int index, byte[] key, byte[] checkValue) {
			byte[] kcv = SimulatedReader.des(key, new byte[8], true);
			for (int i = 0; checkValue != null && i < Math.min(4, checkValue.length); i++) {
				if (kcv[i] != checkValue[i]) return null;
			}
			reader().loadMasterKey(key);
			return java.util.Arrays.copyOf(kcv, 4);
		}

		public byte[] loadWorkingKey(WorkingKeyType type, int mainIndex, int index, byte[] key, byte[] checkValue) {
			boolean ok = type == WorkingKeyType.PININPUT ? reader().loadPinKey(key, checkValue)
					: type == WorkingKeyType.MAC ? reader().loadMacKey(key, checkValue)
							: reader().loadTrackKey(key, checkValue);
			if (!ok) return null;
			keyTypes.put(index, type);
			byte[] k = keyFor(new WorkingKey(index));
			return java.util.Arrays.copyOf(SimulatedReader.des(k, new byte[8], true), 4);
		}

		/**
		 * The encrypt type argument is ignored in this stub, unlike the SDK, which applies the
		 * type it is passed.
		 */
		public byte[] encrypt(WorkingKey key, EncryptType type, byte[] data) {
			byte[] k = keyFor(key);
			return k == null ? null : SimulatedReader.des(k, data, true);
		}

		public byte[] decrypt(WorkingKey key, EncryptType type, byte[] data) {
			byte[] k = keyFor(key);
			return k == null ? null : SimulatedReader.des(k, data, false);
		}

		/**
		 * The algorithm and key arguments are ignored in this stub, which always uses the
		 * simulated reader's own MAC, unlike the SDK, which computes with the working key and
		 * algorithm it is passed.
		 */
		public byte[] calcMac(MacAlgorithm algorithm, WorkingKey key, byte[] data) {
			return reader().mac(data);
		}

		/**
		 * This stub returns at once with a PIN block of the reader's preset typed PIN. It ignores
		 * the key, input type, length limit, tips and timeout, unlike the SDK, which waits for the
		 * cardholder to type the PIN on the pad within the timeout.
		 */
		public PinInputEvent startStandardPinInput(WorkingKey key, AccountInputType type, String account, int maxLength,
				String tips, long timeout) {
			return new PinInputEvent(reader().pinBlock(reader().typedPin(), account));
		}
	}

	// ---- EMV kernel ----

	private final EmvModule emv = new EmvKernel();

	private class EmvKernel extends DeviceModule implements EmvModule {
		public ModuleType getStandardModuleType() {
			return ModuleType.COMMON_EMV;
		}

		public EmvTransController getEmvTransController(final EmvControllerListener listener) {
			return new EmvTransController() {
				private boolean cancelled;

				public void startEmv(BigDecimal amount, BigDecimal cashback, boolean forceOnline) {
					SimulatedReader.Card card = reader().card();
					EmvTransInfo info = new EmvTransInfo();
					info.setCardNo(card.pan);
					info.setCardSequenceNumber(card.cardSequence());
					info.setTrack_2_eqv_data(card.track2.replace('=', 'D'));
					info.setCardExpirationDate(card.expiry);
					info.putTag(0x5A, SimulatedReader.hex(card.pan.length() % 2 == 0 ? card.pan : card.pan + "F"));
					info.putTag(0x5F24, SimulatedReader.hex(card.expiry + "31"));
					String amt = amount == null ? "0" : amount.movePointRight(2).toBigInteger().toString();
					while (amt.length() < 12) amt = "0" + amt;
					info.putTag(0x9F02, SimulatedReader.hex(amt));
					try {
						if (cancelled) return;
						listener.onRequestOnline(this, info);
						info.setExecuteRslt(0);
						listener.onEmvFinished(true, info);
					} catch (Exception e) {
						listener.onError(this, e);
					}
				}

				public void cancelEmv() {
					cancelled = true;
				}
			};
		}
	}

	// ---- card reader ----

	private final CardReader cardReader = new CardReaderModule();

	private class CardReaderModule extends DeviceModule implements CardReader {
		public ModuleType getStandardModuleType() {
			return ModuleType.COMMON_CARDREADER;
		}

		/**
		 * The timeout and tips are ignored in this stub: it answers at once, and it throws
		 * straight away when the presented card is not among the types opened, unlike the SDK,
		 * which waits up to the timeout for a card.
		 */
		public OpenCardType openCardReader(String tips, OpenCardType[] types, long timeout, TimeUnit unit) {
			OpenCardType presented = reader().card().isIc() ? OpenCardType.ICCARD : OpenCardType.SWIPER;
			for (OpenCardType t : types) {
				if (t == presented) return presented;
			}
			throw new com.newland.mtype.ProcessTimeoutException("no card of the types opened");
		}
	}
}
