/*
 * Immutable pair of two ints; it can only be built through of(), since the constructor is private.
 */
package com.solnofen.facion.gui;

public final class IntPair
{
    public static IntPair of(int first, int second)
    {
        return new IntPair(first, second);
    }

    private IntPair(int first, int second)
    {
        super();
        this.first = first;
        this.second = second;
    }

    public final int first;

    public final int second;
}
