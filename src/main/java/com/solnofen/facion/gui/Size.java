/*
 * Immutable width and height pair built only through of(), with value equality so equal sizes
 * match as map keys or in sets; equals and hashCode both read just the two fields.
 */
package com.solnofen.facion.gui;

/**
 * A pair of integers.
 */
public class Size
{
    /** The first element of this pair of integers. */
    public final int width;

    /** The second element of this pair of integers. */
    public final int height;

    /**
     * Instances come only from of().
     */
    private Size(int w, int h) {
        this.width = w;
        this.height = h;
    }

    /**
     * Factory method for creating a pair of integers.
     *
     * @param width
     *            the first element.
     * @param height
     *            the second element.
     * @return the new instance of a pair of integers.
     */
    public static Size of(int width, int height) {
        return new Size(width, height);
    }

    @Override
    public boolean equals(Object other) {
        // Starts true so the same-reference case falls straight through to the return.
        boolean result = true;

        // The same reference is equal. Null fails instanceof and gives false.
        if (this != other) {
            if (!(other instanceof Size)) {
                result = false;
            } else {
                Size pair = (Size) other;
                // Both fields must match, so (640, 480) and (480, 640) are unequal.
                if(pair.width != this.width || pair.height != this.height)
                    result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Equal sizes give equal hashes. For example (640, 480) gives (17*31 + 640)*31 + 480 =
        // 36,657.
        int result = 17;
        // Large dimensions make this arithmetic wrap around the int range, which still gives equal
        // hashes for equal sizes.
        result = 31 * result + this.width;
        result = 31 * result + this.height;
        return result;
    }
}
