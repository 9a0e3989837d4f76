package com.mivorio.dev230101.app308461;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 glideBuilder) {
        // ARGB_8888 keeps alpha and full colour at higher memory cost.
        glideBuilder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
