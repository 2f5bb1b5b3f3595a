/*
 * Stand-in for com.a.a.e.p, the phone's image, which no registry serves.
 * It hands on to javax.microedition.lcdui.Image.
 */
package com.a.a.e;

import javax.microedition.lcdui.Image;

public class p {

    final Image image;

    p(Image image) {
        this.image = image;
    }

    /** createRGBImage */
    public static p a(int[] argb, int width, int height, boolean alpha) {
        return new p(Image.createRGBImage(argb, width, height, alpha));
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
