/**
 * Drives one menu screen whose contents and side effects are chosen by kind. Unit.onAction calls
 * bind and then reset once the layout page is ready. bind takes the fonts from style page 47, the
 * menu from layout part 3 and, for kinds 4, 5, 12 and 15, a cursor sprite, and then runs the base
 * binding. reset fills the screen for its kind: it stacks the text layers of the dialog kinds 6,
 * 7, 9, 10 and 11, sets the language or settings selections, and writes the rally result texts.
 * finish runs the kind's leaving step before the base release. Kind 15 also has a hidden code
 * entry: onCode and onTick time a hold of key 1, and onKey collects six digits into codeAccum and
 * checks them.
 */
public class Device extends Unit {
    /**
     * Milliseconds that key 1 has been held while codeMode is off; onKey sets it back to 0 when
     * key 1 comes in outside code mode, and onTick sets it back to 0 on unlocking.
     */
    public int elapsed;
    /**
     * Digits entered so far in code mode, from 0 to 6; it returns to 0 after the sixth digit or a
     * cancel.
     */
    public int digitCount;
    /**
     * Set by onCode for code 1 and cleared by onKey for code 1.
     */
    public boolean keyHeld;
    /**
     * Six-digit number built in onKey, most significant digit first.
     */
    public int codeAccum;
    /**
     * True while onKey takes digits; onTick turns it on and onKey turns it off.
     */
    public boolean codeMode;

    public void reset() {
        // Any part-entered code is dropped whenever the screen is filled again.
        digitCount = 0;
        codeAccum = 0;
        // Passed as the second argument of the fitLabels call on menu after the switch; kinds 12,
        // 14 and 21 set it false.
        boolean center = true;

        // ByteString dialog modes. Parts 3 to 7 are shared, and the source, hint and optional edit text
        // indices depend on the kind.
        if (kind == 11 || kind == 10 || kind == 9 || kind == 6 || kind == 7) {
            // Stays null for kinds 6 and 7, so those show an empty name and the hint keeps its
            // layout position.
            ByteString editBuf = null;

            Layer bufNode = (Layer) GameEngine.getObject(5, layout);
            Layer nameNode = (Layer) GameEngine.getObject(6, layout);
            Layer hintNode = (Layer) GameEngine.getObject(7, layout);
            Panel panel = (Panel) GameEngine.getObject(4, layout);
            ItemList editor = (ItemList) GameEngine.getObject(3, layout);

            // These defaults apply to kind 7, which has no branch below.
            int srcIdx = 13;
            int dstIdx = 14;

            if (kind == 9) {
                srcIdx = 15;
                dstIdx = 17;
                editBuf = (ByteString) GameEngine.getObject(16, layout);
            } else if (kind == 6) {
                srcIdx = 11;
                dstIdx = 12;
            } else if (kind == 11 || kind == 10) {
                srcIdx = 8;
                dstIdx = 10;
                editBuf = (ByteString) GameEngine.getObject(9, layout);
            }

            ByteString srcBuf = (ByteString) GameEngine.getObject(srcIdx, layout);
            ByteString dstBuf = (ByteString) GameEngine.getObject(dstIdx, layout);

            GameEngine.setText(new ByteString(srcBuf), bufNode);
            GameEngine.setText(dstBuf, hintNode);
            // The hint's height is 12 px per text line, so 3 lines give 36.
            GameEngine.setSize(hintNode.width, (short)(hintNode.lineCount * 12), hintNode);

            // Counts the hint lines, plus the name lines and one gap line when a name is shown;
            // this total decides whether the editor's first child is moved.
            int lineCount = hintNode.lineCount;

            if (editBuf != null) {
                GameEngine.setText(new ByteString(editBuf), nameNode);
                GameEngine.setSize(nameNode.width, (short)(nameNode.lineCount * 12), nameNode);

                // place the hint below the name
                int top = GameEngine.getScreenY(nameNode) + nameNode.height;
                int bottom = GameEngine.getScreenY(hintNode);
                // The screen gap from the hint up to the name's bottom is added to the hint's
                // local top, plus 12. Example: name bottom at screen 80, hint at screen 60 with
                // top 20, gives y = 20 + 20 + 12 = 52, which puts the hint at screen 92.
                int y = top - bottom;
                y = (short) y + hintNode.top + 12;

                GameEngine.setPosition(hintNode.left, (short) y, hintNode);
                lineCount += nameNode.lineCount + 1;
            } else {
                GameEngine.setText(new ByteString(), nameNode);
            }

            // Only when fewer than 8 lines are shown is the editor's first child placed 10 px
            // below the hint's bottom, using the same offset method as above.
            if (lineCount < 8) {
                Element firstChild = (Container) GameEngine.getChild(0, editor);
                int top = GameEngine.getScreenY(hintNode) + hintNode.height;
                int bottom = GameEngine.getScreenY(firstChild);
                int y = top - bottom;
                y = (short) y + firstChild.top + 10;

                GameEngine.setPosition(firstChild.left, (short) y, firstChild);
            }

            // The panel gets focus and is laid out here, but focus is later moved to menu before
            // reset ends.
            GameEngine.setFocus(panel, GameEngine.dakarState.frame);
            GameEngine.layoutRow(panel);
        }

        switch (kind) {
            case 4: {
                byte code = world.language;
                int id = 0;

                // Language 1 and any code not listed keep index 0; codes 5, 4, 8 and 7 select 1,
                // 2, 3 and 4.
                if (code != 1) {
                    switch (code) {
                        case 4: id = 2; break;
                        case 7: id = 4; break;
                        case 5: id = 1; break;
                        case 8: id = 3; break;
                        default: break;
                    }
                }

                ItemList editor = (ItemList) menu;
                GameEngine.selectIndex(id, true, editor);
                break;
            }

            case 5: {
                // The flag makes page 45 load only once per world.
                if (!world.stageTextsLoaded) {
                    world.stageTextsLoaded = true;
                    GameEngine.getOrLoadPage(45, true, world);
                }
                break;
            }

            case 8:
                GameEngine.showRecords(this);
                break;

            case 12:
                // Rows 0, 1 and 2 show sound, vibration and stage info; each row's child 1 list
                // selects index 0 when the setting is on and 1 when it is off.
                for (int slot = 0; slot < 3; slot++) {
                    ItemList container = (ItemList) GameEngine.getChild(1, GameEngine.getItem(slot, (ItemList) menu));
                    boolean enabled = true;
                    switch (slot) {
                        case 0:
                            enabled = world.soundEnabled;
                            break;
                        case 1:
                            enabled = world.vibrationEnabled;
                            break;
                        case 2:
                            enabled = world.stageInfoEnabled;
                            break;
                    }

                    GameEngine.selectIndex(enabled ? 0 : 1, false, container);
                    GameEngine.fitLabels(container, true, false, this);
                }

                // False here is passed to the fitLabels call on root after the switch.
                center = false;
                break;

            case 13:
            case 18:
                GameEngine.layoutTextPanel(this);
                break;

            case 14: {
                Layer bufNode = (Layer) GameEngine.getObject(4, layout);
                ByteString text = new ByteString();
                ByteString dot = new ByteString(GameEngine.fromString("."));
                // Joins the three ByteString values made from 1, 0 and 37 with "." between them,
                // and shows the result in layout part 4.
                ByteString merged = new ByteString((byte) 1);

                GameEngine.append(dot.bytes, merged);
                GameEngine.append(new ByteString((byte) 0).bytes, merged);
                GameEngine.append(dot.bytes, merged);
                GameEngine.append(new ByteString((short) 37).bytes, merged);

                GameEngine.copy(merged, text);
                GameEngine.setText(text, bufNode);
                center = false;
                break;
            }

            case 15:
                GameEngine.playSound(10, false, world.player);
                break;

            case 20: {
                // Stage summary: the stage name from page 45 part 4 + savedStage goes to layout
                // part 6, the rally time to part 5, and the rank text to part 4.
                GameState2 save = world.saveData;
                ParseState boardState = GameEngine.getOrLoadPage(45, true, world);
                Layer label = (Layer) GameEngine.getObject(6, layout);

                ByteString value = (ByteString) GameEngine.getObject(4 + save.savedStage, boardState);
                GameEngine.setText(new ByteString(value), label);

                label = (Layer) GameEngine.getObject(5, layout);
                GameEngine.setText(GameEngine.formatDuration(save.rallyTime, world), label);

                ByteString buf = new ByteString(GameEngine.computeRank(save.engine.vehicleType, save.rallyFastTime, save.rallySlowTime, save.rallyTime, save));

                // After the first stage, the rank change is appended as a space, page part 16,
                // part 18 or 19, a space, the size of the change, and part 17. Example: previous
                // rank 5 and current rank 3 give difference 2 and text 18; previous 2 and current
                // 4 give -2, which becomes 2 with text 19.
                if (save.savedStage > 1) {
                    int difference = save.previousRank - GameEngine.computeRank(save.engine.vehicleType, save.rallyFastTime, save.rallySlowTime, save.rallyTime, save);
                    int textIndex;

                    if (difference >= 0) {
                        textIndex = 18;
                    } else {
                        difference = -difference;
                        textIndex = 19;
                    }

                    ByteString opNode = (ByteString) GameEngine.getObject(16, boardState);
                    ByteString eqNode = (ByteString) GameEngine.getObject(17, boardState);
                    ByteString negNode = (ByteString) GameEngine.getObject(textIndex, boardState);

                    GameEngine.append(GameEngine.fromString(" ").bytes, buf);
                    GameEngine.append(opNode.bytes, buf);
                    GameEngine.append(negNode.bytes, buf);
                    GameEngine.append(GameEngine.fromString(" ").bytes, buf);
                    GameEngine.append(new ByteString(difference).bytes, buf);
                    GameEngine.append(eqNode.bytes, buf);
                }

                GameEngine.setText(buf, (Layer) GameEngine.getObject(4, layout));
                break;
            }

            case 21: {
                // Final results. The player's time goes in the row for their rank, and the other
                // two rows get estimated times.
                GameEngine.playSound(9, false, world.player);
                GameState2 save = world.saveData;
                Panel panel = (Panel) GameEngine.getObject(3, layout);
                int rank = GameEngine.computeRank(save.engine.vehicleType, save.rallyFastTime, save.rallySlowTime, save.rallyTime, save);

                GameEngine.getObject(11, layout);
                Layer timeLayer = (Layer) GameEngine.getObject(10, layout);
                ByteString timeText = GameEngine.formatDuration(save.rallyTime, world);

                // Counts only the rows that are not the player's, so those rows get places 1 and 2
                // in order.
                int slot = 0;
                for (int i = 0; i < 3; i++) {
                    Layer row = (Layer) GameEngine.getObject(7 + i, layout);

                    // rank is 1-based. The matching row shows the player's time highlighted,
                    // and the other rows get evenly spaced times in order.
                    if (i == rank - 1) {
                        GameEngine.setFont(timeLayer.font, row);
                        GameEngine.setText(new ByteString(timeText), row);
                        Layer emptyInput = (Layer) GameEngine.getObject(4 + i, layout);
                        GameEngine.setFont(timeLayer.font, emptyInput);
                    } else {
                        byte[] table = save.tables.stats;
                        int vehicleType = save.engine.vehicleType;
                        int place = slot + 1;
                        // Times are in whole seconds here. Shift binds after subtraction, so range
                        // is (slow - fast seconds) << 10, a value with 10 fractional bits.
                        int low = save.rallyFastTime / 1000;
                        int range = save.rallySlowTime / 1000 - low << 10;
                        int steps = table[vehicleType * 12 + 9];
                        // The switch is on the constant 9, so it always takes case 9 and adds 128
                        // to the table byte.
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

                        // The time in ms is (low + range / (steps - 2) * (place - 1) >> 10) *
                        // 1000. Example: fast 100 s, slow 160 s and steps 12 give range 61440 and
                        // step 6144; place 1 gives 100000 and place 2 gives (100 + 6) * 1000 =
                        // 106000.
                        GameEngine.setText(GameEngine.formatDuration((low + (range / (steps - 2) * (place - 1) >> 10)) * 1000, world), row);
                        slot++;
                    }
                }

                ByteString label = (ByteString) GameEngine.getObject(12, layout);
                // The rank number followed by label part 12 goes to layout part 11, and the
                // player's time to part 10.
                ByteString merged = new ByteString(rank);
                GameEngine.append(label.bytes, merged);

                GameEngine.setText(merged, (Layer) GameEngine.getObject(11, layout));
                GameEngine.setText(timeText, (Layer) GameEngine.getObject(10, layout));

                GameEngine.layoutRow(panel);
                center = false;
                break;
            }

            default:
                break;
        }

        // Mode 8 launched above and does not update root.
        if (kind != 8) {
            GameEngine.fitLabels(menu, center, false, this);
        }

        // Places the cursor beside the first menu row on entry: 24 px left of the row label's
        // screen x, and 2 px above its parent's screen y. Unit.handleEvent moves it the same way
        // as the selection changes.
        if (kind == 5 || kind == 12 || kind == 15) {
            Element ref = (Layer) GameEngine.getChild(0, (Container) GameEngine.getChild(0,
                    (Container) GameEngine.getChild(0, (ItemList) GameEngine.getObject(3, layout))));
            Sprite cursor = cursorSprite;

            short cursorX = (short) (GameEngine.point(GameEngine.absoluteX(ref), GameEngine.getScreenY(ref))[0] - 24);
            Container refBox = ref.parent;

            GameEngine.setPosition(cursorX,
                    (short) (GameEngine.point(GameEngine.absoluteX(refBox), GameEngine.getScreenY(refBox))[1] - 2),
                    cursor);
        }

        // Focus always ends on menu, including for the dialog kinds whose panel took focus above.
        GameEngine.setFocus(menu, GameEngine.dakarState.frame);

        // The base reset runs last and hides the world.
        super.reset();
    }

    /**
     * Unit.handleEvent calls this for the unit's own -123 event with strength 0. Each kind's step
     * runs before super.finish unschedules and releases the pages.
     */
    public void finish() {
        switch (kind) {
            case 5: {
                PlayerUnit audio = world.player;
                // The sound page 49 is loaded and the player scheduled only the first time, while
                // soundPage is still null.
                if (audio.soundPage == null) {
                    audio.soundPage = GameEngine.getOrLoadPage(49, true, (GameWorld) GameEngine.dakarState.frame);
                    GameEngine.schedule(audio);
                }
                GameEngine.resumeAudio(GameEngine.getAudioManager());
                break;
            }
            case 8: {
                world.pendingState = 7;
                break;
            }
            case 12: {
                GameEngine.saveRecord(1, world);
                break;
            }
            case 15: {
                GameEngine.resumeAudio(GameEngine.getAudioManager());
                break;
            }
            default:
                break;
        }
        super.finish();
    }

    /**
     * Called by Unit.onAction once the layout is ready. menu must be set here because reset and
     * the base handlers use it.
     */
    public void bind() {
        ParseState styles = GameEngine.getOrLoadPage(47, true, world);
        normalFont = (Font) GameEngine.getObject(0, styles);
        highlightFont = (Font) GameEngine.getObject(1, styles);

        this.menu = (Element) GameEngine.getObject(3, this.layout);

        // Only these kinds get a cursor; Unit.handleEvent moves it only when hasCursor is set.
        if (kind == 5 || kind == 15 || kind == 12 || kind == 4) {
            hasCursor = true;
            cursorSprite = (Sprite) GameEngine.getObject(4, this.layout);
        }
        super.bind();
    }

    public Device(GameWorld world, int kind, int index) {
        super(world, kind, index);
    }

    public void onCode(byte code) {
        // Only kind 15 starts timing the hold of key 1.
        if (kind == 15 && !codeMode && code == 1) {
            keyHeld = true;
        }
    }

    /**
     * Unit.onAction forwards each action here once content is bound.
     */
    public void onTick(int time, int delta) {
        // holding key 1 for three seconds opens code entry
        if (kind == 15 && keyHeld && !codeMode) {
            // delta is added as milliseconds. elapsed restarts at 0 after unlocking.
            elapsed = elapsed + delta;
            if (elapsed >= 3000) {
                PlayerUnit audio = world.player;
                // Sound 8 marks unlocking and also a matched code.
                GameEngine.playSound(8, true, audio);
                codeMode = true;
                elapsed = 0;
            }
        }
    }

    public void onKey(byte code) {
        if (kind != 15) {
            return;
        }

        if (codeMode) {
            // Code 12 cancels entry. Digits are taken only once the triggering key 1 was
            // released or a digit was already entered.
            if (code == 12) {
                codeMode = false;
                digitCount = 0;
                codeAccum = 0;
            } else if (!keyHeld || digitCount != 0) {
                // Digits fill the number from the most significant place, stride 10^(5 - entered),
                // with digit code - 1. Example: code 4 as the first key adds 300000.
                int stride = 1;
                // Loops 5 - digitCount times: the first digit gets stride 100000 and the sixth
                // gets stride 1.
                for (int i = 1; i < 6 - digitCount; i++) {
                    stride *= 10;
                }
                codeAccum += stride * (code - 1);
                digitCount++;

                // After the sixth digit, code mode ends, the number is checked, and both counters
                // are cleared whether or not it matched.
                if (digitCount == 6) {
                    codeMode = false;

                    boolean matched = true;
                    GameState2 save = world.saveData;

                    // Two exact values toggle a save flag. Numbers of the form 765xxx set the
                    // finish level from the last three digits: 765012 calls setFinishLevel(true,
                    // 12), and 765000 calls setFinishLevel(false, 1).
                    if (codeAccum == 385546) {
                        save.conditionLocked = !save.conditionLocked;
                    } else if (codeAccum == 938265) {
                        save.waterLocked = !save.waterLocked;
                    } else if (codeAccum / 1000 == 765) {
                        int suffix = codeAccum % 1000;
                        if (suffix == 0) {
                            GameEngine.setFinishLevel(false, 1, save);
                        } else {
                            GameEngine.setFinishLevel(true, suffix, save);
                        }
                    } else {
                        // Any other number plays sound 7 and not sound 8.
                        matched = false;
                        PlayerUnit audio = world.player;
                        GameEngine.playSound(7, true, audio);
                    }

                    if (matched) {
                        PlayerUnit audio = world.player;
                        GameEngine.playSound(8, true, audio);
                    }

                    digitCount = 0;
                    codeAccum = 0;
                }
            }
        }

        // This runs after digit handling. A key-1 event outside code mode restarts the timer, so
        // the three seconds must be one unbroken hold.
        if (code == 1) {
            if (!codeMode) {
                elapsed = 0;
            }
            keyHeld = false;
        }
    }
}
