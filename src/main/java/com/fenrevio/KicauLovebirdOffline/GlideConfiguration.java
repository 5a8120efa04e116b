package com.fenrevio.KicauLovebirdOffline;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public void a(f_2 builder) {
        // PREFER_ARGB_8888 asks for full 32-bit colour over smaller pixel formats.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
