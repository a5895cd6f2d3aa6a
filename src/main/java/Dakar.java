import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that runs the game on one worker thread. The UI thread only queues key and lifecycle
 * events, and the worker applies them under GameEngine.lockObject.
 */
public class Dakar extends MIDlet implements Runnable, CommandListener {
    public long startTime;
    public volatile boolean stopped;
    public boolean audioEnabled;
    public long pausedAt;
    public boolean pausePending;
    public boolean ready;
    public boolean resumePending;
    public Thread thread;
    public int counter = 0;
    public boolean paused;
    public boolean started;
    /**
     * Up to 8 packed events, oldest in slot 0. The high 32 bits hold the type (0 press, 1 release,
     * 2 pause, 4 resume) and the low 32 bits hold the key.
     */
    public long[] eventQueue = new long[8];
    public int queueSize;
    public volatile boolean running = true;
    public int lastKey = -1;

    public Dakar() {
        this.ready = true;
        GameEngine.game = this;
        GameEngine.context = this;
    }

    public final void startApp() {
        launch();
    }

    public final void launch() {
        // Only the first call creates the thread. Later calls, such as from showNotify, just post
        // a resume event once the game has started or paused.
        if (this.thread == null && this.ready) {
            startTime = System.currentTimeMillis();
            thread = new Thread(this);
            GameEngine.dakarState = new SceneState();
            GameEngine.dakarState.midlet = this;
            // Screen config: 240 by 320, which matches GameCanvas.getWidth/getHeight, plus a third
            // value passed to the renderer.
            int[] iArr = new int[3];
            iArr[0] = 240;
            iArr[1] = 320;
            iArr[2] = 24;
            GameEngine.screen = null;
            GameEngine.screen = new RectPainter(iArr);
            if (GameEngine.screen != null) {
            }
            GameEngine.pageCache = new GameWorld();
            this.thread.start();
        } else if (this.started || this.paused) {
            GameEngine.queueEvent(-1, 4, this);
        }
    }

    public final void pauseApp() {
        // Nothing is posted before run() clears ready, or while already paused or stopped.
        if (!this.paused && !this.ready && !stopped) {
            this.pausePending = true;
            GameEngine.queueEvent(-1, 2, this);
        }
    }

    public final void destroyApp(boolean z) {
        if (!this.stopped) {
            this.stopped = true;
            GameEngine.pageCache.close();
        }
    }

    public final void run() {
        GameEngine.animator = new GameCanvas();
        GameEngine.running = true;
        Display.getDisplay(this).setCurrent(GameEngine.animator);
        // Cleared only after the canvas is current, so pauseApp calls before this point are
        // ignored.
        this.ready = false;
        while (!this.stopped) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
            synchronized (GameEngine.lockObject) {
                while (this.queueSize > 0) {
                    // When GameEngine.board is set, the remaining events wait for the next loop pass;
                    // the flag is then cleared below.
                    if (GameEngine.board) {
                        break;
                    }
                    int i;
                    int eventType;
                    long[] jArr = this.eventQueue;
                    synchronized (jArr) {
                        // low word holds the key, high word the event type
                        long j = jArr[0];
                        // Example: 0x0000000100000031 decodes to type 1 with key 49.
                        i = (int) (4294967295L & j);
                        eventType = (int) (j >> 32);
                        // Always shifts all 7 slots down. The last slot keeps a copy, which
                        // queueSize excludes from use.
                        if (this.queueSize > 1) {
                            for (int i2 = 0; i2 < 7; i2++) {
                                jArr[i2] = jArr[i2 + 1];
                            }
                        }
                        this.queueSize--;
                    }
                    byte keyToCode;
                    switch (eventType) {
                        case 0:
                            keyToCode = GameEngine.mapKeyCode(i, GameEngine.animator);
                            // Unmapped keys (code 0) are dropped, and so is a repeat press of the
                            // key already held.
                            if (keyToCode == (byte) 0 || GameEngine.pageCache.heldKey == keyToCode) {
                                break;
                            } else {
                                GameEngine.handleKey(keyToCode, false, GameEngine.pageCache);
                                break;
                            }
                        case 1:
                            keyToCode = GameEngine.mapKeyCode(i, GameEngine.animator);
                            if (keyToCode == (byte) 0) {
                                break;
                            } else {
                                GameEngine.handleKey(keyToCode, true, GameEngine.pageCache);
                                break;
                            }
                        case 2:
                            this.started = false;
                            this.paused = true;
                            this.running = false;
                            // A second pause event keeps the first pause time.
                            if (this.pausedAt == 0) {
                                this.pausedAt = System.currentTimeMillis();
                            }
                            GameEngine.dakarState.frame.pause();
                            this.pausePending = true;
                            break;
                        case 4:
                            this.resumePending = false;
                            if (this.paused) {
                                if (this.pausedAt != 0) {
                                    // Moves the clock start forward by the pause length. Paused at
                                    // 10000 and resumed at 13000, startTime grows by 3000, so game
                                    // time skips the pause.
                                    this.startTime += System.currentTimeMillis() - this.pausedAt;
                                    this.pausedAt = 0;
                                } else {
                                    // With no pause time recorded, the game clock restarts at
                                    // zero.
                                    this.startTime = System.currentTimeMillis();
                                }
                                GameEngine.invalidate(GameEngine.dakarState.frame);
                                Game frame = GameEngine.dakarState.frame;
                                GameEngine.invalidate(frame);
                                GameEngine.setPaused(false, frame);
                                frame.cursorIndex = 0;
                                AudioPlayerListener currentCourse = GameEngine.getAudioManager();
                                // The course's muted flag gets back the value saved by the pause
                                // event, and audio is resumed only when it was not muted.
                                currentCourse.muted = this.audioEnabled;
                                if (!currentCourse.muted) {
                                    GameEngine.resumeAudio(currentCourse);
                                }
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e2) {
                                }
                                this.paused = false;
                                this.running = true;
                                break;
                            } else {
                                break;
                            }
                        default:
                            break;
                    }
                }
                GameEngine.board = false;
            }
            if (this.running) {
                synchronized (GameEngine.lockObject) {
                    GameCanvas gameCanvas = GameEngine.animator;
                    // While a pause time is set, elapsed time stays frozen at the moment of the
                    // pause.
                    long currentTimeMillis = this.pausedAt != 0 ? this.pausedAt - this.startTime : System.currentTimeMillis() - this.startTime;
                    long elapsed = currentTimeMillis;
                    Game frame = GameEngine.dakarState.frame;
                    int i3 = (int) currentTimeMillis;
                    int i4 = (int) (currentTimeMillis - gameCanvas.lastTime);
                    byte b = frame.heldKey;
                    int i5 = frame.repeatTime;
                    // repeat the held key every 150 ms after an initial delay
                    if (b != (byte) 0) {
                        // Integer.MAX_VALUE marks a newly held key. Starting from -350, the first
                        // repeat comes after more than 500 ms and later ones after more than 150
                        // ms.
                        if (i5 == Integer.MAX_VALUE) {
                            i5 = -350;
                        } else {
                            i5 += i4;
                            if (i5 > 150) {
                                // Sends the repeat as command -120, using the keyMap translation
                                // when it is non-zero.
                                GameEngine.dispatchEvent(frame.focused, -120, frame.keyMap[b] != (byte) 0 ? frame.keyMap[b] : b, frame.focused);
                                i5 = 0;
                            }
                        }
                    }
                    frame.repeatTime = i5;
                    frame.store.onAction(i3, i4);
                    gameCanvas.lastTime = elapsed;
                    GameEngine.running = true;
                }
                // A stop during the update skips the repaint and the loading below.
                if (this.stopped) {
                    return;
                }
                // serviceRepaints blocks until paint runs, and paint clears GameEngine.running. A
                // frame is drawn only after a fresh update and only when marked dirty.
                if (GameEngine.running && GameEngine.dakarState.frame.dirty) {
                    GameEngine.animator.repaint();
                    GameEngine.animator.serviceRepaints();
                }
                synchronized (GameEngine.lockObject) {
                    Vector vector = GameEngine.dakarState.entries;
                    // Entries load in order; the pack's reader is opened once, on first use. An
                    // entry that is not yet loaded stays at the head and is retried on the next
                    // pass.
                    while (!vector.isEmpty()) {
                        ParseState parseState = (ParseState) vector.elementAt(0);
                        ColorTable pack = parseState.table;
                        if (pack.reader == null) {
                            pack.reader = new ArchiveReader(pack.source);
                        }
                        int offset = pack.offsets[parseState.tag];
                        ArchiveReader reader = pack.reader;
                        GameEngine.seekTo(offset, reader);
                        GameEngine.load(reader, parseState);
                        if (!parseState.ready) {
                            break;
                        }
                        parseState.done = false;
                        vector.removeElement(parseState);
                    }
                }
            }
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // The form's first item must be a ChoiceGroup. Its index selects a name from row 0 of
        // stringTable.
        int selectedIndex = ((ChoiceGroup) ((Form) displayable).get(0)).getSelectedIndex();
        GameEngine.appName = GameEngine.stringTable[0][selectedIndex];
        Display.getDisplay(this).setCurrent(GameEngine.animator);
        synchronized (GameEngine.stringTable) {
            // Wakes a thread waiting on stringTable for the choice.
            GameEngine.stringTable.notify();
        }
    }
}
