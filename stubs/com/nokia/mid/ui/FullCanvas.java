/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no package registry serves.
 * Only what the game uses: a Canvas that covers the whole screen, so that getWidth()/getHeight()
 * give the full display and the soft keys reach keyPressed as -6 / -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
