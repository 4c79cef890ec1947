// Stands in for pdfium's float size (pdfium-android, not on the class path): the real PDF viewer
// makes it with SizeF(float, float) and reads getWidth()/getHeight().
package com.shockwave.pdfium.util;

public class SizeF {
    private final float width, height;

    public SizeF(float width, float height) { this.width = width; this.height = height; }

    public float getWidth() { return width; }

    public float getHeight() { return height; }
}
