// Stand-in for the phone maker's full-screen canvas, which no served package holds: a plain
// javax.microedition.lcdui.Canvas that asks the host for the whole screen, with only what GameCanvas uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
