// Stand-in for the ImageCycleView banner widget (outside code): a banner that shows one image at a
// time from a list and moves to the next every few seconds; the listener loads each image and
// receives the taps.
package com.minking.imagecycleview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageCycleView extends FrameLayout {

	/** Loads the images and receives the taps. */
	public interface c {
		void a(int position, View imageView);

		void a(String imageURL, ImageView imageView);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<ImageView> images = new ArrayList<ImageView>();
	private long intervalMillis = 5000;
	private int current;
	private boolean cycling;
	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			if (cycling && !images.isEmpty()) {
				show((current + 1) % images.size());
				handler.postDelayed(this, intervalMillis);
			}
		}
	};

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** One image per entry with an IMAGE_PATH; the entry is the image's tag. */
	public void setImageResources(List<HashMap<String, String>> entries, long intervalMillis, final c listener) {
		removeAllViews();
		images.clear();
		this.intervalMillis = intervalMillis;
		for (final HashMap<String, String> entry : entries) {
			final ImageView image = new ImageView(getContext());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setTag(entry);
			final int position = images.size();
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.a(position, image);
				}
			});
			listener.a(entry.get("IMAGE_PATH"), image);
			images.add(image);
			addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		show(0);
	}

	private void show(int index) {
		current = index;
		for (int i = 0; i < images.size(); i++) {
			images.get(i).setVisibility(i == index ? VISIBLE : GONE);
		}
	}

	/** Starts moving through the images. */
	public void a() {
		cycling = true;
		handler.removeCallbacks(next);
		handler.postDelayed(next, intervalMillis);
	}

	/** Stops moving through the images. */
	public void b() {
		cycling = false;
		handler.removeCallbacks(next);
	}
}
