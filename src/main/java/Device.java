public class Device extends Unit {
    public int elapsed;
    public int entered;
    public boolean entering;
    public int digits;
    public boolean unlocked;

    public void reset() {
        entered = 0;
        digits = 0;
        boolean flag = true;

        // ByteString dialog modes. Parts 3 to 7 are shared, and the source, hint and optional edit text
        // indices depend on the mode.
        if (mode == 11 || mode == 10 || mode == 9 || mode == 6 || mode == 7) {
            ByteString editBuf = null;

            Layer bufNode = (Layer) GameEngine.partAt(5, state);
            Layer nameNode = (Layer) GameEngine.partAt(6, state);
            Layer hintNode = (Layer) GameEngine.partAt(7, state);
            Panel panel = (Panel) GameEngine.partAt(4, state);
            ItemList editor = (ItemList) GameEngine.partAt(3, state);

            int srcIdx = 13;
            int dstIdx = 14;

            if (mode == 9) {
                srcIdx = 15;
                dstIdx = 17;
                editBuf = (ByteString) GameEngine.partAt(16, state);
            } else if (mode == 6) {
                srcIdx = 11;
                dstIdx = 12;
            } else if (mode == 11 || mode == 10) {
                srcIdx = 8;
                dstIdx = 10;
                editBuf = (ByteString) GameEngine.partAt(9, state);
            }

            ByteString srcBuf = (ByteString) GameEngine.partAt(srcIdx, state);
            ByteString dstBuf = (ByteString) GameEngine.partAt(dstIdx, state);

            GameEngine.setText(new ByteString(srcBuf), bufNode);
            GameEngine.setText(dstBuf, hintNode);
            // Each text line is 12 px tall. Example: 3 lines give a height of 36.
            GameEngine.setSize(hintNode.width, (short)(hintNode.lineCount * 12), hintNode);

            int lineCount = hintNode.lineCount;

            if (editBuf != null) {
                GameEngine.setText(new ByteString(editBuf), nameNode);
                GameEngine.setSize(nameNode.width, (short)(nameNode.lineCount * 12), nameNode);

                // place the hint below the name
                int top = GameEngine.originY((Element) nameNode) + nameNode.height;
                int bottom = GameEngine.originY((Element) hintNode);
                // The difference of screen origins turns the gap into a local offset, putting the
                // hint 12 px below the bottom of the name.
                int y = top - bottom;
                y = (short) y + hintNode.posY + 12;

                GameEngine.moveTo(hintNode.posX, (short) y, hintNode);
                // The extra 1 counts the gap line between name and hint.
                lineCount += nameNode.lineCount + 1;
            } else {
                GameEngine.setText(new ByteString(), nameNode);
            }

            // With fewer than 8 lines, the editor's first child moves up to 10 px below the hint.
            // Otherwise it keeps its layout position.
            if (lineCount < 8) {
                Element firstChild = (Container) GameEngine.childAt(0, (Container) editor);
                int top = GameEngine.originY((Element) hintNode) + hintNode.height;
                int bottom = GameEngine.originY(firstChild);
                int y = top - bottom;
                y = (short) y + firstChild.posY + 10;

                GameEngine.moveTo(firstChild.posX, (short) y, firstChild);
            }

            GameEngine.setFocus((Element) panel, GameEngine.scene.owner);
            GameEngine.relayout(panel);
        }

        switch (mode) {
            case 4: {
                byte code = owner.selectedOption;
                int id = 0;

                // Maps the stored option to a list row. An option of 1, or one not listed, selects
                // row 0.
                if (code != 1) {
                    switch (code) {
                        case 4: id = 2; break;
                        case 7: id = 4; break;
                        case 5: id = 1; break;
                        case 8: id = 3; break;
                        default: break;
                    }
                }

                ItemList editor = (ItemList) target;
                GameEngine.select(id, true, editor);
                break;
            }

            case 5: {
                // Resource 45 is loaded at most once, guarded by resourceLoaded.
                if (!owner.resourceLoaded) {
                    owner.resourceLoaded = true;
                    GameEngine.load(45, true, owner);
                }
                break;
            }

            case 8:
                GameEngine.launch(this);
                break;

            case 12:
                // Rows 0 to 2 mirror music, effects and vibration. An on setting selects entry 0
                // and off selects entry 1.
                for (int slot = 0; slot < 3; slot++) {
                    ItemList container = (ItemList) GameEngine.childAt(1, GameEngine.entryAt(slot, (ItemList) target));
                    boolean enabled = true;
                    switch (slot) {
                        case 0:
                            enabled = owner.musicOn;
                            break;
                        case 1:
                            enabled = owner.effectsOn;
                            break;
                        case 2:
                            enabled = owner.vibrationOn;
                            break;
                    }

                    GameEngine.select(enabled ? 0 : 1, false, container);
                    GameEngine.updateChild(container, true, false, this);
                }

                // False here is passed to the updateChild call on target after the switch.
                flag = false;
                break;

            case 13:
            case 18:
                GameEngine.execute(this);
                break;

            case 14: {
                Layer bufNode = (Layer) GameEngine.partAt(4, state);
                ByteString text = new ByteString();
                ByteString line = new ByteString(GameEngine.toText("."));
                ByteString merged = new ByteString((byte) 1);

                GameEngine.append(line.data, merged);
                GameEngine.append(new ByteString((byte) 0).data, merged);
                GameEngine.append(line.data, merged);
                GameEngine.append(new ByteString((short) 37).data, merged);

                GameEngine.appendText(merged, text);
                GameEngine.setText(text, bufNode);
                flag = false;
                break;
            }

            case 15:
                GameEngine.play(10, false, owner.sound);
                break;

            case 20: {
                GameState2 node = owner.session;
                ParseState boardState = GameEngine.load(45, true, owner);
                Layer source = (Layer) GameEngine.partAt(6, state);

                ByteString value = (ByteString) GameEngine.partAt(4 + node.mode, boardState);
                GameEngine.setText(new ByteString(value), source);

                source = (Layer) GameEngine.partAt(5, state);
                GameEngine.setText(GameEngine.formatTime(node.time, owner), source);

                ByteString buf = new ByteString(GameEngine.rankOf(node.track.index, node.minTime, node.maxTime, node.time, node));

                if (node.mode > 1) {
                    // A non-negative difference uses text 18. A negative one uses text 19 with the
                    // absolute value.
                    int val = node.previousRank - GameEngine.rankOf(node.track.index, node.minTime, node.maxTime, node.time, node);
                    int id;

                    if (val >= 0) {
                        id = 18;
                    } else {
                        val = -val;
                        id = 19;
                    }

                    ByteString opNode = (ByteString) GameEngine.partAt(16, boardState);
                    ByteString eqNode = (ByteString) GameEngine.partAt(17, boardState);
                    ByteString negNode = (ByteString) GameEngine.partAt(id, boardState);

                    GameEngine.append(GameEngine.toText(" ").data, buf);
                    GameEngine.append(opNode.data, buf);
                    GameEngine.append(negNode.data, buf);
                    GameEngine.append(GameEngine.toText(" ").data, buf);
                    GameEngine.append(new ByteString(val).data, buf);
                    GameEngine.append(eqNode.data, buf);
                }

                GameEngine.setText(buf, (Layer) GameEngine.partAt(4, state));
                break;
            }

            case 21: {
                GameEngine.play(9, false, owner.sound);
                GameState2 node = owner.session;
                Panel panel = (Panel) GameEngine.partAt(3, state);
                int seq = GameEngine.rankOf(node.track.index, node.minTime, node.maxTime, node.time, node);

                GameEngine.partAt(11, state);
                Layer input = (Layer) GameEngine.partAt(10, state);
                ByteString digits = GameEngine.formatTime(node.time, owner);

                int slot = 0;
                for (int i = 0; i < 3; i++) {
                    Layer outNode = (Layer) GameEngine.partAt(7 + i, state);

                    // seq is a 1-based rank. The matching row shows the player's time highlighted,
                    // and the other rows get evenly spaced times in order.
                    if (i == seq - 1) {
                        GameEngine.applyStyle(input.style, outNode);
                        GameEngine.setText(new ByteString(digits), outNode);
                        Layer emptyInput = (Layer) GameEngine.partAt(4 + i, state);
                        GameEngine.applyStyle(input.style, emptyInput);
                    } else {
                        byte[] table = node.config.values;
                        int trackIndex = node.track.index;
                        int place = slot + 1;
                        int low = node.minTime / 1000;
                        // Shift binds after the subtraction, so this is the range in seconds with
                        // 10 fractional bits. switch(9) always takes case 9, so steps is the
                        // signed table byte plus 128, in 0 to 255. Example: 60 to 120 s with steps
                        // 5 puts place 2 at 60 + 20 = 80 s. steps must not be 2.
                        int range = node.maxTime / 1000 - low << 10;
                        int steps = table[trackIndex * 12 + 9];
                        switch (9) {
                            case 9:
                                steps += 128;
                                break;
                            case 10:
                            case 11:
                                steps *= 10;
                                break;
                            default:
                                break;
                        }

                        GameEngine.setText(GameEngine.formatTime((low + (range / (steps - 2) * (place - 1) >> 10)) * 1000, owner), outNode);
                        slot++;
                    }
                }

                ByteString label = (ByteString) GameEngine.partAt(12, state);
                ByteString merged = new ByteString(seq);
                GameEngine.append(label.data, merged);

                GameEngine.setText(merged, (Layer) GameEngine.partAt(11, state));
                GameEngine.setText(digits, (Layer) GameEngine.partAt(10, state));

                GameEngine.relayout(panel);
                flag = false;
                break;
            }

            default:
                break;
        }

        // Mode 8 launched above and does not update target.
        if (mode != 8) {
            GameEngine.updateChild(target, flag, false, this);
        }

        // Same cursor offset as in handleEvent: 24 px left of the first label and 2 px above its
        // box.
        if (mode == 5 || mode == 12 || mode == 15) {
            Element ref = (Layer) GameEngine.childAt(0, (Container) GameEngine.childAt(0,
                    (Container) GameEngine.childAt(0, (Container) (ItemList) GameEngine.partAt(3, state))));
            Sprite statePtr = track;

            short topRight = (short) (GameEngine.toScreen(GameEngine.originX(ref), GameEngine.originY(ref))[0] - 24);
            Container refBox = ref.container;

            GameEngine.moveTo(topRight,
                    (short) (GameEngine.toScreen(GameEngine.originX(refBox), GameEngine.originY(refBox))[1] - 2),
                    statePtr);
        }

        GameEngine.setFocus(target, GameEngine.scene.owner);

        // The base reset runs last and hides the owner.
        super.reset();
    }

    /**
     * Mode-specific work runs before super.finish unschedules and releases the layout. Mode 5
     * loads and schedules the sound bank only once.
     */
    public void finish() {
        switch (mode) {
            case 5: {
                PlayerUnit audio = owner.sound;
                if (audio.soundBank == null) {
                    audio.soundBank = GameEngine.load(49, true, (GameWorld) GameEngine.scene.owner);
                    GameEngine.schedule(audio, GameEngine.scene.owner.store);
                }
                GameEngine.playMusic(owner.sound.music);
                break;
            }
            case 8: {
                owner.nextState = 7;
                break;
            }
            case 12: {
                GameEngine.save(1, owner);
                break;
            }
            case 15: {
                GameEngine.playMusic(owner.sound.music);
                break;
            }
            default:
                break;
        }
        super.finish();
    }

    public void bind() {
        // Styles come from layout 47 and must be set before super.bind. Modes 4, 5, 12 and 15 also
        // need a cursor at part 4.
        ParseState root = GameEngine.load(47, true, owner);
        nodeA = (Font) GameEngine.partAt(0, root);
        nodeB = (Font) GameEngine.partAt(1, root);

        target = (Element) GameEngine.partAt(3, this.state);

        if (mode == 5 || mode == 15 || mode == 12 || mode == 4) {
            flagged = true;
            track = (Sprite) GameEngine.partAt(4, this.state);
        }
        super.bind();
    }

    public Device(GameWorld owner, int mode, int index) {
        super(owner, mode, index);
    }

    public void onCode(byte code) {
        // Only mode 15 starts timing the hold of key 1.
        if (mode == 15 && !unlocked && code == 1) {
            entering = true;
        }
    }

    public void onTick(int delta, int count) {
        // holding key 1 for three seconds opens code entry
        if (mode == 15 && entering && !unlocked) {
            // count is added as milliseconds. elapsed restarts at 0 after unlocking.
            elapsed = elapsed + count;
            if (elapsed >= 3000) {
                PlayerUnit audio = owner.sound;
                GameEngine.play(8, true, audio);
                unlocked = true;
                elapsed = 0;
            }
        }
    }

    public void onKey(byte pattern) {
        if (mode != 15) {
            return;
        }

        if (unlocked) {
            // Pattern 12 cancels entry. Digits are taken only once the triggering key 1 was
            // released or a digit was already entered.
            if (pattern == 12) {
                unlocked = false;
                entered = 0;
                digits = 0;
            } else if (!entering || entered != 0) {
                // Digits fill the number from the most significant place, stride 10^(5 - entered),
                // with digit pattern - 1. Example: pattern 4 as the first key adds 300000.
                int stride = 1;
                for (int i = 1; i < 6 - entered; i++) {
                    stride *= 10;
                }
                digits += stride * (pattern - 1);
                entered++;

                if (entered == 6) {
                    unlocked = false;

                    boolean doFinish = true;
                    GameState2 node = owner.session;

                    // After six digits, entry closes. A matching value toggles a session flag or
                    // unlocks with the last three digits, where 0 means unlock(false, 1). A match
                    // plays sound 8 and anything else plays sound 7.
                    if (digits == 385546) {
                        node.cheatEnabled = !node.cheatEnabled;
                    } else if (digits == 938265) {
                        node.debugEnabled = !node.debugEnabled;
                    } else if (digits / 1000 == 765) {
                        int suffix = digits % 1000;
                        if (suffix == 0) {
                            GameEngine.unlock(false, 1, node);
                        } else {
                            GameEngine.unlock(true, suffix, node);
                        }
                    } else {
                        doFinish = false;
                        PlayerUnit audio = owner.sound;
                        GameEngine.play(7, true, audio);
                    }

                    if (doFinish) {
                        PlayerUnit audio = owner.sound;
                        GameEngine.play(8, true, audio);
                    }

                    entered = 0;
                    digits = 0;
                }
            }
        }

        // Key 1 ends the hold, and the timer restarts unless entry was already opened.
        if (pattern == 1) {
            if (!unlocked) {
                elapsed = 0;
            }
            entering = false;
        }
    }
}
