/*
 * Draws a synthetic head-and-shoulders scene pixel by pixel and hands it to CameraFeed.frame as an
 * NV21 preview frame. frame computes the green level and chest offset for time t once, then colour
 * maps each screen position to wall, shirt, face skin, nose shading, eyes or mouth. The Random
 * seeded with 1 is shared by every pixel of every frame, so a run of frames repeats exactly only
 * when the frames are asked for in the same order.
 */
package com.solnofen.facion.gui;

import java.util.Random;

/**
 * Test helper in the user's place before the front camera: a face-like picture (skin oval, eyes,
 * nose, mouth) above a striped chest, as NV21 preview frames. The skin's green pulses at a heart
 * rate and the chest moves up and down at a breath rate; the frames carry a little sensor noise.
 */
final class FacePicture {
    private final Random noise = new Random(1);
    private final double beatsPerMinute;
    private final double breathsPerMinute;

    FacePicture(double beatsPerMinute, double breathsPerMinute) {
        this.beatsPerMinute = beatsPerMinute;
        this.breathsPerMinute = breathsPerMinute;
    }

    /**
     * The frame at t seconds. The camera is mounted at 90 degrees (CameraFeed.addCamera), so the
     * screen's column u is the frame's row from the bottom and the screen's row v its column.
     */
    byte[] frame(MainView view, double t) {
        // Green swings between 146 and 154 once per beat; at 72 bpm one period is 60/72 ≈ 0.83 s.
        double green = 150 + 4 * Math.sin(2 * Math.PI * beatsPerMinute / 60 * t);
        // The chest shifts by at most 0.01 of the screen; with 0 breaths per minute the sine is
        // always 0 and the chest stays still.
        double chest = 0.01 * Math.sin(2 * Math.PI * breathsPerMinute / 60 * t);
        int width = view.previewWidth;
        int height = view.previewHeight;
        // Frame row y becomes u = (height − y)/height, so row 0 gives u = 1 and the last row u =
        // 1/height; column x gives v = x/width.
        return CameraFeed.frame(view, (x, y) -> colour((height - y) / (double) height,
                x / (double) width, green, chest));
    }

    /** The colour at screen position u (across) and v (down), both 0..1. */
    private int colour(double u, double v, double green, double chest) {
        // One Gaussian draw per pixel, standard deviation 2, added to all three channels.
        double n = 2 * noise.nextGaussian();
        // Face oval centred at u 0.5, v 0.53, with half-axes 0.2 across and 0.22 down; inside when
        // fu² + fv² < 1.
        double fu = (u - 0.5) / 0.2;
        double fv = (v - 0.53) / 0.22;
        if (fu * fu + fv * fv < 1) {
            // Two eye ellipses, centred at u 0.42 and 0.58 on the line v 0.5.
            double eu = (Math.abs(u - 0.5) - 0.08) / 0.04;
            double ev = (v - 0.5) / 0.015;
            if (eu * eu + ev * ev < 1) {
                return rgb(40 + n, 30 + n, 30 + n); // eyes, their midpoint at the centre
            }
            if (Math.abs(v - 0.66) < 0.012 && Math.abs(u - 0.5) < 0.06) {
                return rgb(150 + n, 60 + n, 60 + n); // mouth
            }
            // Shading is 20 at the oval's centre line and falls to 0 at its sides; a strip 0.015
            // either side of the centre, between v 0.5 and 0.62, is darkened by 25 to form the
            // nose.
            double shade = 20 * (1 - fu * fu) - (Math.abs(u - 0.5) < 0.015 && v > 0.5 && v < 0.62 ? 25 : 0);
            return rgb(190 + shade + n, green + shade + n, 110 + shade + n); // skin, nose
        }
        double cv = v - chest;
        if (cv > 0.78) {
            // Cells measure 1/80 down by 1/60 across; cell stays far below the int limit, and the
            // long product below stays positive, so patch is always 0, 10, 20, 30 or 40.
            int cell = (int) (cv * 80) * 7919 + (int) (u * 60) * 104729;
            double patch = (cell ^ (cell >>> 7)) * 2654435761L % 5 * 10;
            return rgb(60 + patch + n, 80 + patch + n, 140 + patch + n); // chest, patched shirt
        }
        return rgb(200 + n, 200 + n, 190 + n); // wall
    }

    private static int rgb(double r, double g, double b) {
        // The doubles are cut to ints and packed as opaque ARGB, with alpha 0xff.
        return 0xff000000 | ((int) r << 16) | ((int) g << 8) | (int) b;
    }
}
