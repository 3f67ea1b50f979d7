// Stand-in for the Newland ME3x SDK (outside code): the card swiper module.
package com.newland.mtype.module.common.swiper;

import com.newland.mtype.Module;
import com.newland.mtype.module.common.pin.WorkingKey;

public interface Swiper extends Module {
	SwipResult readEncryptResult(SwiperReadModel[] availableModels, WorkingKey trackCipherWorkingKey,
			String expectLastChars);

	SwipResult readEncryptResult(SwiperReadModel[] availableModels, WorkingKey trackCipherWorkingKey,
			String expectLastChars, byte[] uuid, String panBlockPan);

	SwipResult readEncryptResult(SwiperReadModel[] availableModels, TrackSecurityPaddingType paddingType,
			WorkingKey trackCipherWorkingKey, String expectLastChars, byte[] uuid, String ptPinBlockPan);

	SwipResult readPKIResult(SwiperReadModel[] availableModels, TrackSecurityPaddingType paddingType,
			int rasTrackIndex, byte[] uuid, String ptPinBlockPan);

	SwipResult readPlainResult(SwiperReadModel[] availableModels);

	SwipResult readSimposResult(SwiperReadModel[] availableModels, TrackSecurityPaddingType paddingType,
			WorkingKey trackCipherWorkingKey, String expectLastChars, byte[] uuid, String ptPinBlockPan);
}
