/*
 * Drives the game. Each pass of run sleeps 10 ms and drains the packed event queue under
 * GameEngine.lockObject. While running, it then advances key repeat and the frame's scheduler,
 * repaints a dirty frame after a fresh update, and loads queued pages. Game time is the wall clock
 * minus startTime, and pause and resume move pausedAt and startTime so that clock freezes while
 * paused. launch builds the scene, screen, world and thread only while starting is set; the
 * constructor sets it and run clears it.
 */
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
    public boolean wasMuted;
    public long pausedAt;
    public boolean pausePending;
    public boolean starting;
    public boolean resumePending;
    public Thread thread;
    public int counter = 0;
    public boolean paused;
    public boolean started;
    /**
     * Each entry packs one event; the queue holds at most 8, and queueSize counts the live entries
     * at the front.
     */
    public long[] eventQueue = new long[8];
    public int queueSize;
    public volatile boolean running = true;
    public int lastEventType = -1;

    public Dakar() {
        this.starting = true;
        GameEngine.game = this;
        GameEngine.context = this;
    }

    public final void startApp() {
        launch();
    }

    public final void launch() {
        // The first call builds the scene and starts the thread. Once run has cleared starting,
        // later calls only queue a resume (type 4), and only when the game is started or paused.
        if (this.thread == null && this.starting) {
            startTime = System.currentTimeMillis();
            thread = new Thread(this);
            GameEngine.dakarState = new SceneState();
            GameEngine.dakarState.midlet = this;
            int[] config = new int[3];
            // 240 by 320 matches the fixed size GameCanvas reports.
            config[0] = 240;
            config[1] = 320;
            config[2] = 24;
            GameEngine.screen = null;
            GameEngine.screen = new RectPainter(config);
            if (GameEngine.screen != null) {
            }
            GameEngine.currentWorld = new GameWorld();
            this.thread.start();
        } else if (this.started || this.paused) {
            GameEngine.queueEvent(-1, 4, this);
        }
    }

    public final void pauseApp() {
        // A pause is queued only once the loop is up and the game is neither paused nor stopped;
        // the worker applies it as event type 2.
        if (!this.paused && !this.starting && !stopped) {
            this.pausePending = true;
            GameEngine.queueEvent(-1, 2, this);
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (!this.stopped) {
            this.stopped = true;
            // Runs at most once because stopped is set first; the run loop sees the volatile flag
            // and exits. Closing the world writes record 0.
            GameEngine.currentWorld.close();
        }
    }

    public final void run() {
        GameEngine.displayCanvas = new GameCanvas();
        GameEngine.updatedSincePaint = true;
        Display.getDisplay(this).setCurrent(GameEngine.displayCanvas);
        this.starting = false;
        while (!this.stopped) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
            synchronized (GameEngine.lockObject) {
                while (this.queueSize > 0) {
                    // When GameEngine.deferEvents is set, the remaining events wait for the next loop pass;
                    // the flag is then cleared below.
                    if (GameEngine.deferEvents) {
                        break;
                    }
                    int key;
                    int eventType;
                    long[] queue = this.eventQueue;
                    synchronized (queue) {
                        // low word holds the key, high word the event type
                        long packed = queue[0];
                        key = (int) (4294967295L & packed);
                        // A packed value of (1L << 32) | 53 gives type 1 and key 53; the mask
                        // keeps the key's 32 bits exactly.
                        eventType = (int) (packed >> 32);
                        // Removes the head by shifting slots 1 to 7 down by one. With a single
                        // entry no shift is needed, because queueSize drops to 0.
                        if (this.queueSize > 1) {
                            for (int slot = 0; slot < 7; slot++) {
                                queue[slot] = queue[slot + 1];
                            }
                        }
                        this.queueSize--;
                    }
                    byte code;
                    switch (eventType) {
                        case 0:
                            code = GameEngine.mapKeyCode(key, GameEngine.displayCanvas);
                            // A press of the key already held is dropped, as is a key that maps to
                            // 0. The second handleKey argument is false for presses and true for
                            // releases.
                            if (code == (byte) 0 || GameEngine.currentWorld.heldKey == code) {
                                break;
                            } else {
                                GameEngine.handleKey(code, false, GameEngine.currentWorld);
                                break;
                            }
                        case 1:
                            code = GameEngine.mapKeyCode(key, GameEngine.displayCanvas);
                            if (code == (byte) 0) {
                                break;
                            } else {
                                GameEngine.handleKey(code, true, GameEngine.currentWorld);
                                break;
                            }
                        case 2:
                            this.started = false;
                            this.paused = true;
                            this.running = false;
                            // pausedAt keeps the first pause time, so a second pause before resume
                            // does not move it.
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
                                    // Shifts startTime by the paused span so game time continues
                                    // from where it stopped. For example, startTime 1000, paused
                                    // at 5000 and resumed at 8000 gives startTime 4000, so game
                                    // time at 8000 is 4000, the same as at the pause. Without a
                                    // pause time, startTime becomes now and game time restarts at
                                    // 0.
                                    this.startTime += System.currentTimeMillis() - this.pausedAt;
                                    this.pausedAt = 0;
                                } else {
                                    this.startTime = System.currentTimeMillis();
                                }
                                GameEngine.invalidate(GameEngine.dakarState.frame);
                                Game frame = GameEngine.dakarState.frame;
                                GameEngine.invalidate(frame);
                                GameEngine.setPaused(false, frame);
                                frame.cursorIndex = 0;
                                AudioPlayerListener audio = GameEngine.getAudioManager();
                                // The course's muted flag gets back the value saved by the pause
                                // event, and audio is resumed only when it was not muted.
                                audio.muted = this.wasMuted;
                                if (!audio.muted) {
                                    GameEngine.resumeAudio(audio);
                                }
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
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
                GameEngine.deferEvents = false;
            }
            if (this.running) {
                synchronized (GameEngine.lockObject) {
                    GameCanvas gameCanvas = GameEngine.displayCanvas;
                    // While pausedAt is set, game time stays frozen at the moment of the pause.
                    long gameTime = this.pausedAt != 0 ? this.pausedAt - this.startTime : System.currentTimeMillis() - this.startTime;
                    long elapsed = gameTime;
                    Game frame = GameEngine.dakarState.frame;
                    int time = (int) gameTime;
                    // delta is the game time since the previous pass, measured against the
                    // canvas's lastTime, which is updated at the end of this block.
                    int delta = (int) (gameTime - gameCanvas.lastTime);
                    byte heldKey = frame.heldKey;
                    int repeatTime = frame.repeatTime;
                    // repeat the held key every 150 ms after an initial delay
                    if (heldKey != (byte) 0) {
                        // Integer.MAX_VALUE is treated as a hold not yet timed. Starting at -350
                        // makes the first repeat wait until more than 500 ms of deltas have added
                        // up; after that, each repeat fires once more than 150 ms has passed.
                        if (repeatTime == Integer.MAX_VALUE) {
                            repeatTime = -350;
                        } else {
                            repeatTime += delta;
                            if (repeatTime > 150) {
                                // The repeat is sent as event -120 to the focused element, with
                                // the key translated through keyMap when it has a non-zero entry.
                                GameEngine.dispatchEvent(frame.focused, -120, frame.keyMap[heldKey] != (byte) 0 ? frame.keyMap[heldKey] : heldKey, frame.focused);
                                repeatTime = 0;
                            }
                        }
                    }
                    frame.repeatTime = repeatTime;
                    frame.scheduler.onAction(time, delta);
                    gameCanvas.lastTime = elapsed;
                    GameEngine.updatedSincePaint = true;
                }
                if (this.stopped) {
                    return;
                }
                // serviceRepaints blocks until paint runs, and paint clears GameEngine.running. A
                // frame is drawn only after a fresh update and only when marked dirty.
                if (GameEngine.updatedSincePaint && GameEngine.dakarState.frame.dirty) {
                    GameEngine.displayCanvas.repaint();
                    GameEngine.displayCanvas.serviceRepaints();
                }
                synchronized (GameEngine.lockObject) {
                    Vector entries = GameEngine.dakarState.entries;
                    // Pages are loaded head-first. A state that is not yet ready stays at the
                    // head, and loading resumes from it on the next pass, so later entries wait
                    // behind it.
                    while (!entries.isEmpty()) {
                        ParseState parseState = (ParseState) entries.elementAt(0);
                        ColorTable pack = parseState.pack;
                        // Each pack's ArchiveReader is created on first use and kept for later
                        // pages.
                        if (pack.reader == null) {
                            pack.reader = new ArchiveReader(pack.source);
                        }
                        int offset = pack.pageOffsets[parseState.pageIndex];
                        ArchiveReader reader = pack.reader;
                        GameEngine.seekTo(offset, reader);
                        GameEngine.load(reader, parseState);
                        if (!parseState.ready) {
                            break;
                        }
                        parseState.queued = false;
                        entries.removeElement(parseState);
                    }
                }
            }
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Takes the selected entry of the form's first item, which must be a ChoiceGroup, and
        // stores the matching string from the first row of stringTable as appName. It then
        // restores the game canvas and wakes a thread waiting on stringTable.
        int selectedIndex = ((ChoiceGroup) ((Form) displayable).get(0)).getSelectedIndex();
        GameEngine.appName = GameEngine.stringTable[0][selectedIndex];
        Display.getDisplay(this).setCurrent(GameEngine.displayCanvas);
        synchronized (GameEngine.stringTable) {
            GameEngine.stringTable.notify();
        }
    }
}
