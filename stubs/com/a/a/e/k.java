/*
 * Stand-in for com.a.a.e.k, the phone's full-screen game canvas, which no registry serves.
 * It holds a javax.microedition.lcdui.Canvas instead of extending it, so that a subclass may
 * declare a static keyPressed(int) of its own; painting and keys are handed on to the subclass.
 */
package com.a.a.e;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class k {

    final Canvas canvas = new Canvas() {
        protected void paint(Graphics g) {
            k.this.a(new o(g));
        }

        protected void keyPressed(int keyCode) {
            k.this.a(keyCode, getGameAction(keyCode), true);
        }

        protected void keyReleased(int keyCode) {
            k.this.a(keyCode, getGameAction(keyCode), false);
        }
    };

    protected k() {
        canvas.setFullScreenMode(true);
    }

    /** Paints the screen. */
    protected abstract void a(o g);

    /** A key was pressed (down true) or released; action is its Canvas game action or 0. */
    protected abstract void a(int keyCode, int action, boolean down);

    public final void repaint() {
        canvas.repaint();
    }

    public final void serviceRepaints() {
        canvas.serviceRepaints();
    }
}
