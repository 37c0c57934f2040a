/*
 * Wraps a row-major array holding one luminance byte per pixel as a ZXing LuminanceSource, so
 * binarizers copy rows straight out of it and a rotation builds a new transposed array.
 */
package com.jalberix.wiatag.util.barcode;

import com.google.zxing.LuminanceSource;

/**
 * This class builds LuminanceSources using grayscale packed byte arrays
 */
public class GrayscaleSource extends LuminanceSource {

    private byte pixels[];
    private int width, height;

    public GrayscaleSource(byte[] pixels, int width, int height) {
        super(width, height);
        this.pixels = pixels;
        this.width  = width;
        this.height = height;
    }

    @Override
    public byte[] getMatrix() {
        return pixels;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y < 0 || y >= height) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
        int width = this.width;
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        System.arraycopy(pixels, y * this.width, row, 0, width);
        return row;
    }

    @Override
    public LuminanceSource rotateCounterClockwise() {
        byte[] rotatedData = new byte[width * height];
        for (int y = 0; y < height; y++) {
            // Pixel (x, y) moves to row width-1-x, column y of an image that is height pixels
            // wide; e.g. in a 3x2 image pixel (0,0) lands at index (3-0-1)*2+0 = 4.
            for (int x = 0; x < width; x++)
                rotatedData[(width - x - 1) * height + y] = pixels[y * width + x];
        }
        return new GrayscaleSource(rotatedData, height, width);
    }

    @Override
    public boolean isRotateSupported() {
        return true;
    }


}
