package com.jalberix.wiatag.util.barcode;

/**
 * Allows passing dimensions as a result of some calculation.
 */
public class Dimensions {

    private int width = 0;
    private int height = 0;

    /**
     * Values are stored exactly as passed; zero or negative sizes are not rejected.
     */
    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns {@link #width}.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns {@link #height}.
     */
    public int getHeight() {
        return height;
    }
}
