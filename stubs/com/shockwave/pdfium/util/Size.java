package com.shockwave.pdfium.util;

/** Stand-in for the PDF renderer's page size in points (see PdfiumCore). */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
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
