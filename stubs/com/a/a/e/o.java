/*
 * Stand-in for com.a.a.e.o, the phone's graphics context, which no registry serves.
 * It hands on to javax.microedition.lcdui.Graphics.
 */
package com.a.a.e;

import javax.microedition.lcdui.Graphics;

public class o {

    final Graphics g;

    public o(Graphics g) {
        this.g = g;
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    /** setColor */
    public void j(int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** drawLine */
    public void h(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /** drawRegion */
    public void a(p image, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
        g.drawRegion(image.image, sx, sy, sw, sh, transform, x, y, anchor);
    }

    public void drawString(String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }
}
