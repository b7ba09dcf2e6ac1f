/*
 * Stand-in for an SVG loader: a(Resources, int) reads an SVG raw resource and renders it to a
 * Picture, handing the parsing and drawing on to androidsvg (com.caverock:androidsvg).
 */
package com.a.a;

import android.content.res.Resources;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public final class d {

    /**
     * @throws IllegalArgumentException when the resource is not a readable SVG
     */
    public static b a(Resources resources, int resId) {
        try {
            return new b(SVG.getFromResource(resources, resId).renderToPicture());
        } catch (SVGParseException e) {
            throw new IllegalArgumentException("Cannot parse SVG resource " + resId, e);
        }
    }
}
