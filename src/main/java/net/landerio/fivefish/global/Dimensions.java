/*
 * An immutable pair of integer width and height, set once in the constructor and read through two
 * getters.
 */
package net.landerio.fivefish.global;

public final class Dimensions {

    // Fields
    private final int mWidth;
    private final int mHeight;

    // Constructors
    public Dimensions(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    // Methods
    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
