/*
 * Stand-in for com.a.a.e.j, the phone's display manager, which no registry serves.
 * It hands on to javax.microedition.lcdui.Display.
 */
package com.a.a.e;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class j {

    final Display display;

    j(Display display) {
        this.display = display;
    }

    /** The MIDlet's display. */
    public static j a(MIDlet midlet) {
        return new j(Display.getDisplay(midlet));
    }

    /** Shows the canvas. */
    public void a(k canvas) {
        display.setCurrent(canvas.canvas);
    }
}
