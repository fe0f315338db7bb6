/*
 * Picks a smaller decode size from the image header, then passes the decoder to
 * PromptCompat.useSoftwareAllocator.
 */
package com.tordavo.photos;

import android.graphics.ImageDecoder;

/** A decode listener that downscales during decoding when the source is larger than the target size. */
public final class ScaledDecodeListener implements ImageDecoder.OnHeaderDecodedListener {
	public final int maxWidth;
	public final int maxHeight;

	public ScaledDecodeListener(int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	@Override public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
		int maxWidth = this.maxWidth;
		int maxHeight = this.maxHeight;
		int width = info.getSize().getWidth();
		int height = info.getSize().getHeight();
		// Each limit is divided by the longer side and the larger ratio is used, capped at 1 so
		// nothing is enlarged: 4000x3000 with limits 1000x800 gives 0.25, decoding at 1000x750.
		float scale = Math.min(1.0f, Math.max((float) maxWidth / Math.max(width, height), (float) maxHeight / Math.max(width, height)));
		if (scale < 1.0f) decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
		PromptCompat.useSoftwareAllocator(decoder);
	}
}
