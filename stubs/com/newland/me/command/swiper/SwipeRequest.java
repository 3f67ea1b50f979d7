// Stand-in for the Newland ME3x SDK (outside code): the command "read the tracks in the clear".
package com.newland.me.command.swiper;

import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtypex.command.Command;
import com.newland.mtypex.command.Response;
import com.newland.mtypex.command.ResultStatus;

public class SwipeRequest implements Command {
	private final SwiperReadModel[] readModels;

	public SwipeRequest(SwiperReadModel[] readModels) {
		this.readModels = readModels;
	}

	public SwiperReadModel[] getReadModels() {
		return readModels;
	}

	public byte[] getCode() {
		return new byte[] { 0x1A, 0x01 };
	}

	public byte[] pack() {
		byte[] b = new byte[readModels == null ? 0 : readModels.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) readModels[i].ordinal();
		return b;
	}

	public static class SwipeRequestResult extends Response {
		private final SwipResultType resultType;
		private final SwiperReadModel[] readModels;
		private final byte[] firstTrackData;
		private final byte[] secondTrackData;
		private final byte[] thirdTrackData;
		private final byte[] ksn;

		public SwipeRequestResult(SwipResultType resultType, SwiperReadModel[] readModels, byte[] first,
				byte[] second, byte[] third, byte[] ksn) {
			super(ResultStatus.SUCCESS, null);
			this.resultType = resultType;
			this.readModels = readModels;
			this.firstTrackData = first;
			this.secondTrackData = second;
			this.thirdTrackData = third;
			this.ksn = ksn;
		}

		public SwipResultType getResultType() { return resultType; }
		public SwiperReadModel[] getReadModels() { return readModels; }
		public byte[] getFirstTrackData() { return firstTrackData; }
		public byte[] getSecondTrackData() { return secondTrackData; }
		public byte[] getThirdTrackData() { return thirdTrackData; }
		public byte[] getKsn() { return ksn; }
	}
}
