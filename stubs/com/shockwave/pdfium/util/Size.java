// Stands in for pdfium's integer size (pdfium-android, not on the class path): the real PDF viewer
// makes it with Size(int, int) and reads getWidth()/getHeight().
package com.shockwave.pdfium.util;

public class Size {
    private final int width, height;

    public Size(int width, int height) { this.width = width; this.height = height; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
