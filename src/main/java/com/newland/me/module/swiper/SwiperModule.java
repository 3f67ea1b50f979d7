/*
 * Drives a card swiper over one device connection. Each read builds a swipe command, sends it
 * synchronously through the inherited execute with a 15-second limit, and maps the reply to a
 * SwipResult. All three encrypted read overloads funnel into readSimposResult and differ only in
 * padding type, uuid and PAN string; plain reads use a separate request type. A null reply, which
 * the base class returns on user cancel, becomes a SWIP_FAILED result.
 */
package com.newland.me.module.swiper;

import com.newland.me.command.swiper.SwipeCommand;
import com.newland.me.command.swiper.SwipeRequest;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.common.swiper.TrackSecurityPaddingType;
import com.newland.mtypex.BaseModule;
import com.newland.mtypex.DeviceConnection;

import java.util.concurrent.TimeUnit;

public class SwiperModule extends BaseModule implements Swiper {

	/**
	 * 超时时间
	 */
	private static final int timeout = 15;

	public SwiperModule(DeviceConnection device) {
		super(device);
	}

	@Override
	public String getExModuleType() {
		// getDescription only calls this when isStandardModule is false, which never happens here,
		// so the null is never read by it.
		return null;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_SWIPER;
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public SwipResult readEncryptResult(SwiperReadModel[] availableModels,
			WorkingKey trackCipherWorkingKey, String expectLastChars) {
		// Uses NONE padding and passes null for both uuid and the PAN string.
		return readSimposResult(availableModels,
				TrackSecurityPaddingType.NONE, trackCipherWorkingKey,
				expectLastChars, null, null);
	}

	@Override
	public SwipResult readEncryptResult(SwiperReadModel[] availableModels,
			WorkingKey trackCipherWorkingKey, String expectLastChars,
			byte[] uuid, String panBlockPan) {
		// Takes the same path as above but forces STANDARD_MODEL padding.
		return readSimposResult(availableModels,
				TrackSecurityPaddingType.STANDARD_MODEL,
				trackCipherWorkingKey, expectLastChars, uuid, panBlockPan);
	}

	@Override
	public SwipResult readEncryptResult(SwiperReadModel[] availableModels,
			TrackSecurityPaddingType trackSecurityPaddingType,
			WorkingKey trackCipherWorkingKey, String expectLastChars,
			byte[] uuid, String ptPinBlockPan) {
		return readSimposResult(availableModels, trackSecurityPaddingType,
				trackCipherWorkingKey, expectLastChars, uuid, ptPinBlockPan);
	}

	@Override
	public SwipResult readPKIResult(SwiperReadModel[] availableModels,
			TrackSecurityPaddingType trackSecurityPaddingType,
			int rasTrackIndex, byte[] uuid, String ptPinBlockPan) {
		throw new UnsupportedOperationException("not support this method yet!");
	}

	@Override
	public SwipResult readPlainResult(SwiperReadModel[] availableModels) {
		SwipeRequest cm = new SwipeRequest(availableModels);
		SwipeRequest.SwipeRequestResult response = (SwipeRequest.SwipeRequestResult) execute(
				cm, timeout, TimeUnit.SECONDS);
		// There are three outcomes. A null reply (cancel) gives SWIP_FAILED, and a non-success
		// reply keeps only its type. A success copies the read models, three tracks and KSN, and
		// leaves the last five constructor arguments null.
		return response != null ? response.getResultType() == SwipResultType.SUCCESS ? new SwipResult(
				response.getReadModels(), response.getFirstTrackData(), response.getSecondTrackData(),
				response.getThirdTrackData(), response.getKsn(), null, null, null, null, null) : new SwipResult(
				response.getResultType()) : new SwipResult(SwipResultType.SWIP_FAILED);
	}

	@Override
	public SwipResult readSimposResult(SwiperReadModel[] availableModels,
			TrackSecurityPaddingType trackSecurityPaddingType,
			WorkingKey trackCipherWorkingKey, String expectLastChars,
			byte[] uuid, String ptPinBlockPan) {
		SwipeCommand cm = new SwipeCommand(availableModels,
				trackSecurityPaddingType, trackCipherWorkingKey, uuid,
				ptPinBlockPan, expectLastChars);
		SwipeCommand.SwipeCommandResult response = (SwipeCommand.SwipeCommandResult) execute(
				cm, timeout, TimeUnit.SECONDS);
		// Uses the same mapping as readPlainResult, but a success also fills account, valid date,
		// service code and cardholder name, while the sixth argument stays null.
		return response != null ? response.getResultType() == SwipResultType.SUCCESS ? new SwipResult(
				response.getReadModels(), response.getFirstTrackData(), response.getSecondTrackData(),
				response.getThirdTrackData(), response.getKsn(), null, response.getAccount(),
				response.getValidDate(), response.getServiceCode(),
				response.getCardholderName())
				: new SwipResult(response.getResultType())
				: new SwipResult(SwipResultType.SWIP_FAILED);
	}
}
