/*
 * Stand-in for the handset's Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry
 * serves: a plain MIDP Canvas that asks for the whole screen, so the host hands the soft keys to
 * keyPressed as -6 (left) and -7 (right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
