package com.mivorio.dev27966.app197686;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {

	@Override
	public final void a(GlideBuilder builder) {
		// ARGB_8888 uses four bytes per pixel, so a 1000x1000 bitmap takes about 4 MB.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
