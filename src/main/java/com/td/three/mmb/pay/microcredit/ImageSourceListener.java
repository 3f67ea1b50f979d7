/*
 * Handles the choice made in the image-source dialog. Item 0 starts the camera with request code
 * 1, and any other item starts the picker with request code 0. The launch intent is stored on the
 * activity so that its onActivityResult can later pass it to ImageUtil.retrievePath.
 */
package com.td.three.mmb.pay.microcredit;

import android.content.DialogInterface;

import com.td.three.mmb.pay.utils.ImageUtil;

class ImageSourceListener implements DialogInterface.OnClickListener {
	final MicrocreditWebViewActivity activity;

	ImageSourceListener(MicrocreditWebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			activity.pictureIntent = ImageUtil.takeBigPicture();
			activity.startActivityForResult(activity.pictureIntent, 1);
		} else {
			activity.pictureIntent = ImageUtil.choosePicture();
			activity.startActivityForResult(activity.pictureIntent, 0);
		}
	}
}
