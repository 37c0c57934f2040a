/*
 * Holds a pixel width and height, set once in the constructor, for the largest camera picture
 * size.
 */
package com.jalberix.wiatag.util.barcode;

public class Resolution {
    private int width = 0;

    private int height = 0;


    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
