/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves:
 * a plain MIDP Canvas that shows itself in full-screen mode. Nothing more of
 * the Nokia UI API is used by the game.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
