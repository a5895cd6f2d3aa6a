/*
 * Full-screen canvas that reports a fixed 240x320 size and turns key presses and releases into
 * queued events of type 0 and 1. It forwards visibility changes to the MIDlet's pauseApp and
 * startApp. Painting runs under GameEngine.lockObject and draws the current frame through the
 * shared renderer.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {
    public long lastTime;
    public RectPainter renderer;
    public boolean initialized;
    public short viewX;
    public short viewY;
    public short viewWidth;
    public short viewHeight;
    public boolean layoutReady;
    public Command softKeyCommand;
    public int[] softKeyCodes;

    public GameCanvas() {
        this.softKeyCommand = null;
        this.initialized = false;
        this.softKeyCodes = new int[2];
        this.softKeyCodes[0] = -6;
        this.softKeyCodes[1] = -7;
        this.renderer = (RectPainter) GameEngine.screen;
    }

    public final void hideNotify() {
        GameEngine.context.pauseApp();
    }

    public final void showNotify() {
        GameEngine.context.startApp();
    }

    public final int getWidth() {
        return 240;
    }

    public final int getHeight() {
        return 320;
    }

    public final int getGameAction(int keyCode) {
        // Number keys, '#' and '*' (MIDP KEY_NUM0 to KEY_NUM9, KEY_POUND and KEY_STAR) keep their
        // key code, and the two soft-key codes map to fixed negative values.
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode;
        }
        if (keyCode == 35) {
            return keyCode;
        }
        if (keyCode == 42) {
            return keyCode;
        }
        if (keyCode == this.softKeyCodes[0]) {
            return -9996;
        }
        if (keyCode == this.softKeyCodes[1]) {
            return -9997;
        }
        int action = Integer.MAX_VALUE;
        // If getGameAction throws for a code, the action stays Integer.MAX_VALUE. FIRE (8) is
        // mapped like the first soft key, and code -10 is mapped to Integer.MAX_VALUE.
        try {
            action = super.getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (action == 8) {
            return -9996;
        }
        return keyCode == -10 ? Integer.MAX_VALUE : action;
    }

    public final void keyPressed(int keyCode) {
        GameEngine.queueEvent(getGameAction(keyCode), 0, GameEngine.context);
    }

    public final void keyReleased(int keyCode) {
        GameEngine.queueEvent(getGameAction(keyCode), 1, GameEngine.context);
    }

    public final void paint(Graphics graphics) {
        synchronized (GameEngine.lockObject) {
            // The view rectangle is copied from the screen bounds on the first paint only.
            if (!this.layoutReady) {
                short[] bounds = GameEngine.screen.bounds;
                this.viewX = bounds[0];
                this.viewY = bounds[1];
                this.viewWidth = bounds[2];
                this.viewHeight = bounds[3];
                this.layoutReady = true;
            }
            GameEngine.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight, this.renderer);
            this.renderer.graphics = graphics;
            GameEngine.dakarState.frame.paint(GameEngine.screen);
            GameEngine.dakarState.frame.dirty = false;
        }
        // Cleared outside the lock; Dakar.run repaints again only after its next update sets this
        // flag.
        GameEngine.updatedSincePaint = false;
    }
}
