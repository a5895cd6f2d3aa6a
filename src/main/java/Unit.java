/**
 * Base for a screen built from a cached layout page. A -118 event marks the world as loading,
 * calls acquire to request page pageIndex, and schedules the unit. onAction then waits for
 * layout.ready, finishes the transition, and calls bind and reset; after that it forwards each
 * action to onTick. handleEvent also restyles LoadableNode items as their state changes and turns
 * their events into commands or key handling. The unit's own -123 event with strength 0 calls
 * finish, which unschedules the unit and releases its pages. Subclasses extend bind, reset and
 * finish and fill in the onCode, onTick and onKey hooks.
 */
public class Unit extends TreeNode {
    public Sprite cursorSprite;
    public LoadableNode leftArrow;
    public LoadableNode rightArrow;
    /**
     * Set to 0 when a kind-6 item is pressed, 1 for a kind-7 item, and -1 on release; kind 8 turns
     * it into command 40 or 41 on a -127 event with strength 1.
     */
    public int pressedArrow;
    /**
     * Set by acquire and cleared by release; onAction reads layout.ready while content is null, so
     * acquire must run before the unit is first scheduled.
     */
    public ParseState layout;
    public Font normalFont;
    public Font highlightFont;
    public Container content;
    public int kind;
    public GameWorld world;
    /**
     * In release, active being true frees pages 46, 42 and 49 and clears active; otherwise dirty
     * being true frees page 50. Neither is set true in this class.
     */
    public boolean active;
    public boolean dirty;
    public boolean hasCursor;
    public Element menu;
    /**
     * The page requested by acquire and freed by release.
     */
    public int pageIndex;
    public int mode;
    public boolean leaving;
    public boolean paused;

    /**
     * The first block restyles an LoadableNode when its focus, enabled or checked state changes. The
     * switch below decides whether the event is consumed. Type -123 with strength 0 is left out of
     * the first block and handled only as the finish signal.
     */
    public boolean handleEvent(Element source, int type, int strength) {
        boolean consumed = false;

        // break items skips the shared visibility and font step below, so only item kinds 5 and 3
        // reach it.
        items:
        if ((type == -123 || type == -127 || type == -126 || type == -128 || type == -125)
                && !(type == -123 && strength == 0)) {
            if (source instanceof LoadableNode) {
                LoadableNode item = (LoadableNode) source;
                boolean selected = item.selected;
                boolean enabled = item.enabled;
                boolean pressed = item.pressed;
                byte itemKind = item.itemKind;
                switch (itemKind) {
                    case 5: {
                        if (enabled) {
                            // A kind-5 item shows its inner list's two children and highlights
                            // both option labels only while the item is selected; a disabled item
                            // is left unchanged.
                            ItemList list = (ItemList) GameEngine.getChild(1, item);
                            GameEngine.setVisible(selected, (LoadableNode) GameEngine.getChild(0, list));
                            GameEngine.setVisible(selected, (LoadableNode) GameEngine.getChild(1, list));
                            Layer label = (Layer) GameEngine.getChild(0, GameEngine.getItem(0, list));
                            GameEngine.setFont(selected ? highlightFont : normalFont, label);
                            label = (Layer) GameEngine.getChild(0, GameEngine.getItem(1, list));
                            GameEngine.setFont(selected ? highlightFont : normalFont, label);
                        }
                        break;
                    }
                    case 3:
                        break;
                    case 4: {
                        if (selected) {
                            Panel panel = (Panel) GameEngine.getChild(0, item);
                            GameEngine.layoutRow(panel);
                        }
                        break items;
                    }
                    case 6:
                    case 7: {
                        Element child = GameEngine.getChild(0, item);
                        GameEngine.fitLabels(child, enabled, pressed, this);
                        if (enabled) {
                            if (pressed) {
                                pressedArrow = (itemKind == 6) ? 0 : 1;
                            } else {
                                pressedArrow = -1;
                            }
                        }
                        break items;
                    }
                    case 2: {
                        Element child = GameEngine.getChild(0, item);
                        GameEngine.fitLabels(child, enabled, pressed, this);
                        break items;
                    }
                    default:
                        break items;
                }

                // Hides disabled items of kinds 5 and 3, and restyles the enabled ones.
                GameEngine.setVisible(enabled, item);

                if (enabled) {
                    Layer label = (Layer) GameEngine.getChild(0, item);
                    GameEngine.setFont(selected ? highlightFont : normalFont, label);
                    // The cursor only exists when a subclass set hasCursor and cursorSprite in bind. It
                    // lands 24 px left of the first child's screen x and 2 px above the item's
                    // screen y.
                    if (hasCursor && selected) {
                        Sprite cursor = cursorSprite;
                        Element first = GameEngine.getChild(0, item);
                        GameEngine.setPosition((short) (GameEngine.point(
                                GameEngine.absoluteX(first),
                                GameEngine.getScreenY(first))[0] - 24),
                              (short) (GameEngine.point(
                                GameEngine.absoluteX(item),
                                GameEngine.getScreenY(item))[1] - 2),
                              cursor);
                    }
                }
            }
        }

        switch (type) {
            case -127: {
                // Only kind 8 turns an arrow event into a command: pressedArrow 0 sends 40 and
                // pressedArrow 1 sends 41.
                if (strength == 1 && kind == 8) {
                    if (pressedArrow == 0) {
                        consumed = GameEngine.handleCommand(40, this);
                    } else if (pressedArrow == 1) {
                        consumed = GameEngine.handleCommand(41, this);
                    }
                }
                break;
            }
            case -126:
                consumed = false;
                break;
            case -125: {
                LoadableNode item = (LoadableNode) source;
                // The source is cast to LoadableNode without a check. Kinds 6 and 7 act through phase
                // instead of their own action.
                if (strength == 0 && item.itemKind != 6 && item.itemKind != 7) {
                    consumed = GameEngine.handleCommand((int) item.command, this);
                }
                break;
            }
            case -123: {
                // Every -123 event is consumed, but only the unit's own event with strength 0 ends
                // it.
                if (source == this && strength == 0) {
                    finish();
                }
                consumed = true;
                break;
            }
            case -122:
                // The strength carries the key code; -122 passes true and -121 passes false to
                // handleKey.
                consumed = GameEngine.handleKey((byte) strength, true, this);
                break;
            case -121:
                consumed = GameEngine.handleKey((byte) strength, false, this);
                break;
            case -120:
                // -120 is consumed with no action.
                consumed = true;
                break;
            case -118: {
                // Binding is deferred: acquire starts the load, and tick binds once layout.ready is
                // true.
                GameEngine.setLoading(true, world);
                acquire();
                GameEngine.schedule(this);
                consumed = true;
                break;
            }
            default:
                break;
        }

        return consumed;
    }

    public void release() {
        // Detaches content from this unit before the references are cleared; finish unschedules
        // the unit before calling this.
        GameEngine.setParent((Container) null, content);
        GameEngine.releaseCacheEntry(pageIndex, world);

        if (active) {
            active = false;
            GameEngine.releaseCacheEntry(46, world);
            GameEngine.releaseCacheEntry(42, world);
            GameEngine.releaseCacheEntry(49, world);
        } else if (dirty) {
            dirty = false;
            GameEngine.releaseCacheEntry(50, world);
        }

        content = null;
        layout = null;
        leftArrow = null;
        rightArrow = null;
    }

    public void acquire() {
        // The page may still be loading when this returns, which is why onAction polls
        // layout.ready.
        layout = GameEngine.getOrLoadPage(pageIndex, true, world);
    }

    /**
     * ParseState parts 0 to 2 are link and the two sides. Link must be assigned before attach.
     */
    public void bind() {
        content = (Container) GameEngine.getObject(0, layout);
        leftArrow = (LoadableNode) GameEngine.getObject(1, layout);
        rightArrow = (LoadableNode) GameEngine.getObject(2, layout);
        GameEngine.setParent(this, content);
    }

    public void finish() {
        // Unscheduling before release stops onAction from running against the cleared content and
        // layout.
        GameEngine.unschedule(this, GameEngine.dakarState.frame.scheduler);
        release();
    }

    public void reset() {
        // Clears the loading flag that the -118 event set.
        GameEngine.setLoading(false, world);
    }

    public void onAction(int time, int delta) {
        if (content != null) {
            onTick(time, delta);
        } else if (layout.ready) {
            GameEngine.finishTransition(this);
            bind();
            reset();
        }
    }

    public void onCode(byte code) {
    }

    public void onTick(int time, int delta) {
    }

    public void onKey(byte code) {
    }

    /**
     * Bounds are taken from the owner's rectangle. Kind 0 unloads resource 46 at construction.
     */
    public Unit(GameWorld world, int kind, int index) {
        this.pageIndex = index;
        this.kind = kind;
        this.world = world;

        // The unit takes the world's rectangle as its own bounds.
        short[] coords = GameEngine.rect(world.left, world.top, world.width, world.height);
        GameEngine.setBounds(coords[0], coords[1], coords[2], coords[3], this);

        if (this.kind == 0) {
            GameEngine.releaseCacheEntry(46, this.world);
        }
    }
}
