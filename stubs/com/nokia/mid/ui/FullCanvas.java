// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is a plain
// MIDP 2.0 Canvas switched to full-screen mode, so the whole display is the game's and the soft
// keys reach keyPressed as their raw key codes (-6 left, -7 right).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
