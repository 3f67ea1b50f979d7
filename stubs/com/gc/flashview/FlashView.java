// Stand-in for the FlashView banner widget (outside code); the home page declares one but shows
// its banners with ImageCycleView.
package com.gc.flashview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FlashView extends FrameLayout {

	public FlashView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
