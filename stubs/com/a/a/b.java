/*
 * Stand-in for a loaded SVG image (see d): a() gives a drawable of the rendered picture.
 */
package com.a.a;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

public final class b {

    private final Picture picture;

    b(Picture picture) {
        this.picture = picture;
    }

    public PictureDrawable a() {
        return new PictureDrawable(picture);
    }
}
