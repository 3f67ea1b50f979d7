// Stand-in for the Newland ME3x SDK (outside code): the command "read the tracks, under the track key".
package com.newland.me.command.swiper;

import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.AccountInfo;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.common.swiper.TrackSecurityPaddingType;

public class SwipeCommand extends SwipeRequest {
	private final TrackSecurityPaddingType paddingType;
	private final WorkingKey trackKey;
	private final byte[] uuid;
	private final String pinBlockPan;
	private final String expectLastChars;

	public SwipeCommand(SwiperReadModel[] readModels, TrackSecurityPaddingType paddingType, WorkingKey trackKey,
			byte[] uuid, String pinBlockPan, String expectLastChars) {
		super(readModels);
		this.paddingType = paddingType;
		this.trackKey = trackKey;
		this.uuid = uuid;
		this.pinBlockPan = pinBlockPan;
		this.expectLastChars = expectLastChars;
	}

	public WorkingKey getTrackKey() {
		return trackKey;
	}

	@Override
	public byte[] getCode() {
		return new byte[] { 0x1A, 0x02 };
	}

	public static class SwipeCommandResult extends SwipeRequestResult {
		private final AccountInfo account;
		private final String validDate;
		private final String serviceCode;
		private final String cardholderName;

		public SwipeCommandResult(SwipResultType resultType, SwiperReadModel[] readModels, byte[] first,
				byte[] second, byte[] third, byte[] ksn, AccountInfo account, String validDate, String serviceCode,
				String cardholderName) {
			super(resultType, readModels, first, second, third, ksn);
			this.account = account;
			this.validDate = validDate;
			this.serviceCode = serviceCode;
			this.cardholderName = cardholderName;
		}

		public AccountInfo getAccount() { return account; }
		public String getValidDate() { return validDate; }
		public String getServiceCode() { return serviceCode; }
		public String getCardholderName() { return cardholderName; }
	}
}
