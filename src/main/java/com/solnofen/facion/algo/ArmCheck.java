/*
 * Exposes one native int method from the armcheck library, which is loaded when the class
 * initializes.
 */
package com.solnofen.facion.algo;

public class ArmCheck {

    static {
        System.loadLibrary("armcheck");
    }

    public static native int getNumberOfProcessor();
}
