/**
 * Drives the menu and text screens, choosing behaviour by the numeric kind. bind fetches the
 * fonts, the menu element and the cursor sprite from loaded pages. reset fills labels, positions
 * rows and the cursor, and sets focus, while finish applies per-kind side effects before handing
 * off to Unit. Kind 16 also hosts a six-digit code entry: onCode marks key 1 as held, onTick
 * enters code mode after three seconds of holding, and onKey collects the digits and applies the
 * code to the save data.
 */
public class GameScreen extends Unit
{
    public void onKey(byte keyCode)
    {
        if (kind == 16)
        {
            // The digit branch skips a first digit while keyHeld is set, so letting go of key 1
            // after the hold that opened code mode adds nothing. keyHeld is cleared only after
            // this block.
            if (codeMode)
            {
                if (keyCode == 12)
                {
                    // Key 12 cancels code entry
                    codeMode = false;
                    digitCount = 0;
                    codeAccum = 0;
                }
                else if (!keyHeld || digitCount != 0)
                {
                    // Each key adds the digit (keyCode - 1) to the six-digit code
                    int multiplier = 1;
                    // The multiplier is 10^(5 - digitCount), so digits go in most significant
                    // first: keyCode 4 as the first digit adds 3 * 100000, and keyCode 1 as the
                    // sixth digit adds 0.
                    for (int i = 1; i < 6 - digitCount; ++i)
                        multiplier *= 10;

                    codeAccum += multiplier * (keyCode - 1);
                    ++digitCount;

                    // After the sixth digit, code mode ends whatever the result, and the
                    // accumulator and count are cleared below for the next entry.
                    if (digitCount == 6)
                    {
                        codeMode = false;
                        boolean matched = true;
                        GameState2 save = world.saveData;
                        if (codeAccum == 385546)
                        {
                            save.conditionLocked = !save.conditionLocked;
                        }
                        else if (codeAccum == 938265)
                        {
                            save.waterLocked = !save.waterLocked;
                        }
                        else if (codeAccum / 1000 == 765)
                        {
                            // Codes 765000 to 765999 set the finish level from the last three
                            // digits: 765012 gives level 12 with the flag true, and 765000 gives
                            // level 1 with the flag false.
                            int lvl = codeAccum % 1000;
                            if (lvl == 0)
                                GameEngine.setFinishLevel(false, 1, save);
                            else
                                GameEngine.setFinishLevel(true, lvl, save);
                        }
                        else
                        {
                            // Unknown code
                            matched = false;
                            // Sound 8 marks an unknown code and sound 7 a match.
                            GameEngine.playSound(8, true, world.player);
                        }
                        if (matched)
                            GameEngine.playSound(7, true, world.player);
                        digitCount = 0;
                        codeAccum = 0;
                    }
                }
            }

            // Key 1 released: reset hold timer
            if (keyCode == 1)
            {
                // Outside code mode, releasing key 1 restarts the hold count. keyHeld clears in
                // both cases, which stops onTick from accumulating.
                if (!codeMode)
                    holdTicks = 0;
                keyHeld = false;
            }
        }
    }

    public void onTick(int time, int delta)
    {
        // Runs only while key 1 is held outside code mode. With 50 ms ticks it takes 60 ticks to
        // reach 3000, after which the count restarts at zero.
        if (kind == 16 && keyHeld && !codeMode)
        {
            // Key 1 held: accumulate time, enter code mode after 3s
            holdTicks += delta;
            if (holdTicks >= 3000)
            {
                GameEngine.playSound(7, true, world.player);
                codeMode = true;
                holdTicks = 0;
            }
        }
    }

    public void finish()
    {
        // Per-kind cleanup runs before Unit's finish at the end.
        switch (kind)
        {
        case 5:
        {
            PlayerUnit player = world.player;
            // Page 55 is loaded into the player, and the player scheduled, only the first time;
            // later finishes just resume audio.
            if (player.soundPage == null)
            {
                player.soundPage = GameEngine.getOrLoadPage(55, true, (GameWorld)GameEngine.dakarState.frame);
                GameEngine.schedule(player);
            }
            GameEngine.resumeAudio(GameEngine.getAudioManager());
            break;
        }

        case 8:
            world.pendingState = 7;
            // Clears the key mappings that reset sets for kind 8.
            world.keyMap[13] = world.keyMap[14] = 0;
            break;

        case 12:
            GameEngine.saveRecord(1, world);
            break;

        case 20:
            {
                // Ends the hud animation that reset scheduled for kind 20: elapsed is set to 99999
                // before a last onAction call, and then the hud is removed from the frame's
                // scheduler.
                AnimationList hud = (AnimationList)GameEngine.getObject(18, layout);
                hud.elapsed = 99999;
                hud.onAction(0, 0);
                GameEngine.unschedule(hud, GameEngine.dakarState.frame.scheduler);
            }
            break;
        }
        super.finish();
    }

    public void reset()
    {
        digitCount = 0;
        codeAccum = 0;
        boolean center = true;

        // Shared layout for text screens: fill title/body labels and stack them vertically
        if (kind == 11 || kind == 10 || kind == 9 || kind == 6 || kind == 7)
        {
            ByteString extraText = null;

            Layer lblTitle  = (Layer)GameEngine.getObject(5, layout);
            Layer extraLayer      = (Layer)GameEngine.getObject(6, layout);
            Layer lblBody   = (Layer)GameEngine.getObject(7, layout);
            Panel panel  = (Panel)GameEngine.getObject(4, layout);
            ItemList list = (ItemList)GameEngine.getObject(3, layout);

            // The title and body string indexes default to 11 and 12, which kind 6 keeps. Kinds 7,
            // 9 and 10/11 use their own indexes, and only kinds 9, 10 and 11 have an extra text
            // block.
            int titleIndex   = 11;
            int bodyIndex   = 12;

            if (kind == 7)
            {
                titleIndex = 16;
                bodyIndex = 17;
            }
            else if (kind == 9)
            {
                titleIndex = 13;
                bodyIndex = 15;
                extraText = (ByteString)GameEngine.getObject(14, layout);
            }
            else if (kind == 11 || kind == 10)
            {
                titleIndex = 8;
                bodyIndex = 10;
                extraText = (ByteString)GameEngine.getObject(9, layout);
            }

            ByteString titleText = (ByteString)GameEngine.getObject(titleIndex, layout);
            ByteString bodyText  = (ByteString)GameEngine.getObject(bodyIndex, layout);

            GameEngine.setText(new ByteString(titleText), lblTitle);
            GameEngine.setText(bodyText, lblBody);
            // Body height is 14 per text line, so 5 lines become 70.
            GameEngine.setSize(lblBody.width, (short)(lblBody.lineCount * 14), lblBody);
            short bodyRows = lblBody.lineCount;
            int totalRows = bodyRows;

            if (extraText != null)
            {
                GameEngine.setText(new ByteString(extraText), extraLayer);
                GameEngine.setSize(extraLayer.width, (short)(extraLayer.lineCount * 14), extraLayer);
                // Places the body 14 below the bottom of the extra block. The gap is measured in
                // screen Y and added to the body's own top, which converts it into the body's
                // parent coordinates.
                GameEngine.setPosition(lblBody.left,
                    (short)((short)(GameEngine.getScreenY(extraLayer) +
                             extraLayer.height -
                             GameEngine.getScreenY(lblBody)) +
                             lblBody.top + 14), lblBody);
                // One extra row separates the two text blocks
                totalRows = bodyRows + (extraLayer.lineCount + 1);
            }
            else
            {
                GameEngine.setText(new ByteString(), extraLayer);
            }

            // With short content, such as 6 body rows plus 3 extra rows plus the gap (10 in all),
            // the list's first row moves to 10 below the body's bottom, using the same
            // screen-to-local offset.
            if (totalRows < 13)
            {
                // Content doesn't fill the screen: move the first row below the body text
                Element firstRow = (Container)GameEngine.getChild(0, list);
                GameEngine.setPosition(firstRow.left,
                    (short)((short)(GameEngine.getScreenY(lblBody) +
                             lblBody.height -
                             GameEngine.getScreenY(firstRow)) +
                             firstRow.top + 10), firstRow);
            }

            GameEngine.setFocus(panel, GameEngine.dakarState.frame);
            GameEngine.layoutRow(panel);
        }

        // Per-screen configuration: populate labels and default cursor focus
        switch (kind)
        {
        case 4:   // Map the stored language to its option index
        {
            byte language = world.language;      // 5=1, 4=2, 8=3, 7=4, 1=0
            int option;
            // Unknown language codes fall back to option 0, the same as code 1.
            switch (language)
            {
                case 1:  option = 0; break;
                case 5:  option = 1; break;
                case 4:  option = 2; break;
                case 8:  option = 3; break;
                case 7:  option = 4; break;
                default: option = 0; break;
            }
            GameEngine.selectIndex(option, true, (ItemList)menu);
            break;
        }

        case 5:
        {
            // The world flag makes page 51 load only once per world.
            if (!world.stageTextsLoaded)
            {
                world.stageTextsLoaded = true;
                GameEngine.getOrLoadPage(51, true, world);
            }
            break;
        }

        case 8:
            // LEFT and RIGHT press the arrow items (keys 21 and 20 reach leftArrow and rightArrow).
            world.keyMap[13] = 21;
            world.keyMap[14] = 20;
            GameEngine.showRecords(this);
            break;

        case 12:  // Set the three option toggles from the saved choices
        {
            // Each of the three menu items holds an option list as child 1. A true setting selects
            // index 0 and a false one index 1, and fitLabels runs on each list.
            ItemList optA = (ItemList)GameEngine.getChild(1, GameEngine.getItem(0, (ItemList)menu));
            int pairIndex = world.soundEnabled ? 0 : 1;
            GameEngine.selectIndex(pairIndex, false, optA);
            GameEngine.fitLabels(optA, true, false, this);

            ItemList optB = (ItemList)GameEngine.getChild(1, GameEngine.getItem(1, (ItemList)menu));
            pairIndex = world.vibrationEnabled ? 0 : 1;
            GameEngine.selectIndex(pairIndex, false, optB);
            GameEngine.fitLabels(optB, true, false, this);

            ItemList optC = (ItemList)GameEngine.getChild(1, GameEngine.getItem(2, (ItemList)menu));
            pairIndex = world.stageInfoEnabled ? 0 : 1;
            GameEngine.selectIndex(pairIndex, false, optC);
            GameEngine.fitLabels(optC, true, false, this);

            // center is false for this kind, so the final fitLabels call receives false.
            center = false;
            break;
        }

        case 13:
        case 19:
            GameEngine.layoutTextPanel(this);
            break;

        case 14:
        {
            Layer creditsLayer = (Layer)GameEngine.getObject(4, layout);
            ByteString text  = new ByteString();
            ByteString dot   = new ByteString(GameEngine.fromString("."));

            ByteString merged        = new ByteString((byte)1);
            GameEngine.append(dot.bytes, merged);
            GameEngine.append(new ByteString((byte)2).bytes, merged);
            GameEngine.append(dot.bytes, merged);
            GameEngine.append(new ByteString((short)32).bytes, merged);
            GameEngine.copy(merged, text);
            GameEngine.setText(text, creditsLayer);
            center = false;
            break;
        }

        case 20:
        {
            // savedStage starts at -1 in GameState2, so without a saved stage keepSlot is 0. For
            // example, savedStage 2 shows objects 3, 4 and 5 and picks object 12 as the end label,
            // while -1 or 0 shows only object 3 and uses label 10.
            int placeholderCount = world.saveData.savedStage;
            boolean hasSlots   = world.saveData.savedStage > 0;
            int keepSlot    = hasSlots ? placeholderCount : 0;

            Element tmpS     = null;

            for (int i = 0; i <= keepSlot; i++)
            {
                tmpS = (Element)GameEngine.getObject(3 + i, layout);
                GameEngine.setVisible(true, tmpS);
            }

            Layer lbEnd     = (Layer)GameEngine.getObject(10 + keepSlot, layout);
            GameEngine.setFont((Font)GameEngine.getObject(17, layout), lbEnd);

            GameEngine.applyBehavior(lbEnd, 5, (ToneMixer)GameEngine.getObject(19, layout));
            // tmpS is the last element the loop made visible, so it gets the second behavior.
            GameEngine.applyBehavior(tmpS, 5, (ToneMixer)GameEngine.getObject(20, layout));
            AnimationList hud              = (AnimationList)GameEngine.getObject(18, layout);
            // The hud is scheduled with running cleared; finish for kind 20 ends it and
            // unschedules it.
            GameEngine.schedule(hud);
            hud.running = false;

            break;
        }

        case 21:
        {
            GameState2 save    = world.saveData;
            ParseState page       = GameEngine.getOrLoadPage(51, true, world);
            Layer lbLevel     = (Layer)GameEngine.getObject(6, layout);
            ByteString slotText     = (ByteString)GameEngine.getObject(4 + save.savedStage, page);
            GameEngine.setText(new ByteString(slotText), lbLevel);

            Layer timeLayer
                                = (Layer)GameEngine.getObject(5, layout);

            GameEngine.setText(GameEngine.formatDuration(save.rallyTime, world), timeLayer);

            ByteString tmpStr   = new ByteString(GameEngine.computeRank(
                save.rallyVehicle, save.rallyFastTime, save.rallySlowTime,
                save.rallyTime, save));

            // When savedStage is above 1, the rank change is appended. previousRank 5 with a new
            // rank of 3 gives difference 2 and string 18, while previousRank 3 with a new rank of
            // 5 gives -2, shown as 2 with string 19.
            if (save.savedStage > 1)
            {
                int difference = save.previousRank -
                           GameEngine.computeRank(
                            save.engine.vehicleType,
                            save.rallyFastTime,
                            save.rallySlowTime,
                            save.rallyTime,
                            save);
                int signIndex;

                if (difference >= 0)
                {
                    signIndex = 18;
                }
                else
                {
                    difference   = -difference;
                    signIndex = 19;
                }

                ByteString lvlStr1 = (ByteString)GameEngine.getObject(16, page);
                ByteString lvlStr2 = (ByteString)GameEngine.getObject(17, page);
                ByteString lvlStr4 = (ByteString)GameEngine.getObject(signIndex, page);

                ByteString tmpStr3 = GameEngine.fromString(" ");
                GameEngine.append(tmpStr3.bytes, tmpStr);
                GameEngine.append(lvlStr1.bytes, tmpStr);
                GameEngine.append(lvlStr4.bytes, tmpStr);
                GameEngine.append(
                    GameEngine.fromString(" ").bytes, tmpStr);

                ByteString tmpStr2 = new ByteString(difference);
                GameEngine.append(tmpStr2.bytes, tmpStr);
                GameEngine.append(lvlStr2.bytes, tmpStr);
            }

            Layer lbLevelTime = (Layer)GameEngine.getObject(4, layout);
            GameEngine.setText(tmpStr, lbLevelTime);
            break;
        }

        case 22:
        {
            GameEngine.playSound(9, false, world.player);
            GameState2 save     = world.saveData;
            Panel panel    = (Panel)GameEngine.getObject(3, layout);
            // rank is 1-based, so the row at index rank - 1 shows timeText and takes the time
            // layer's font along with its marker. The other two rows get computed times.
            int rank            = GameEngine.computeRank(
                save.engine.vehicleType,
                save.rallyFastTime,
                save.rallySlowTime,
                save.rallyTime,
                save);
            GameEngine.getObject(11, layout);
            Layer timeLayer     = (Layer)GameEngine.getObject(10, layout);
            ByteString timeText      = GameEngine.formatDuration(save.rallyTime, world);

            int otherRows        = 0;

            for (int i = 0; i < 3; i++)
            {
                Layer row = (Layer)GameEngine.getObject(7 + i, layout);

                if (i == rank - 1)
                {
                    // Currently selected entry: show marker and current value
                    GameEngine.setFont(timeLayer.font, row);
                    GameEngine.setText(new ByteString(timeText), row);

                    Layer marker = (Layer)GameEngine.getObject(4 + i, layout);
                    GameEngine.setFont(timeLayer.font, marker);
                }
                else
                {
                    // Other entries: value interpolated across the range
                    GameWorld textWorld = world;
                    byte[] table        = save.tables.stats;
                    int vehicleType         = save.engine.vehicleType;
                    // place counts only the rows filled with computed times, 1 and then 2, so the
                    // rank row is left out of the numbering.
                    int place            = otherRows + 1;
                    int low           = save.rallyFastTime / 1000;
                    // Times are divided by 1000 and kept in fixed point with 10 fraction bits.
                    // Because - binds tighter than <<, the whole difference is shifted.
                    int range          = save.rallySlowTime / 1000 - low << 10;
                    int steps        = table[vehicleType * 12 + 9];

                    // The switch is on the constant 9, so it always adds 128 to the signed table
                    // byte, mapping -128..127 to 0..255.
                    switch (9)
                    {
                        case 9:
                            steps           += 128;
                            break;
                        case 10:
                        case 11:
                            steps           *= 10;
                            break;
                        default:
                            break;
                    }

                    // Example: fast 60000, slow 120000 and steps 100 give low 60 and range 61440.
                    // Place 1 yields 61440 * 1000 >> 10 = 60000, and place 2 adds 61440 / 98 = 626
                    // and yields 60611.
                    GameEngine.setText(
                        GameEngine.formatDuration((range / (steps - 2) * (place - 1) + (low << 10)) * 1000 >> 10, textWorld),
                        row);
                    ++otherRows;
                }
            }

            ByteString label    = (ByteString)GameEngine.getObject(12, layout);
            ByteString rankText  = new ByteString(rank);
            GameEngine.append(label.bytes, rankText);
            Layer rankLayer
                                   = (Layer)GameEngine.getObject(11, layout);
            GameEngine.setText(rankText, rankLayer);
            GameEngine.setText(timeText, (Layer)GameEngine.getObject(10, layout));
            GameEngine.layoutRow(panel);
            center     = false;

            break;
        }
        }   // switch (kind)

        // Every kind except 8 fits its menu labels here, with center false only where a case above
        // cleared it.
        if (kind != 8)
            GameEngine.fitLabels(menu, center, false, this);

        // Move select/confirm box cursor to match the active button
        if (kind == 5 || kind == 16 || kind == 12)
        {
            // The cursor target is the first child three levels down in list object 3. The cursor
            // goes 22 left of the target's X and 1 above its parent's Y.
            Element cursorTarget         = (Layer)GameEngine.getChild(0, (Container)GameEngine.getChild(0, (Container)GameEngine.getChild(0, (ItemList)GameEngine.getObject(3, layout))));
            Sprite cursorBox     = cursorSprite;
            short targetX       = (short)(GameEngine.point(GameEngine.absoluteX(cursorTarget), GameEngine.getScreenY(cursorTarget))[0] - 22);
            Container cursorFrame  = cursorTarget.parent;
            GameEngine.setPosition(targetX, (short)(GameEngine.point(GameEngine.absoluteX(cursorFrame), GameEngine.getScreenY(cursorFrame))[1] - 1), cursorBox);
        }

        // Menu focus and Unit's reset come last, after all labels and positions are set.
        GameEngine.setFocus(menu, GameEngine.dakarState.frame);
        super.reset();
    }

    public GameScreen(GameWorld world, int kind, int id)
    {
        super(world, kind, id);
    }

    public void bind()
    {
        // reset relies on menu and cursorSprite, which are fetched here; the fonts come from style
        // page 53.
        ParseState styles = GameEngine.getOrLoadPage(53, true, world);
        normalFont = (Font)GameEngine.getObject(0, styles);
        highlightFont = (Font)GameEngine.getObject(1, styles);
        menu  = (Element)GameEngine.getObject(3, layout);
        if (kind == 5 || kind == 16 || kind == 4 || kind == 12)
        {
            hasCursor    = true;
            cursorSprite = (Sprite)GameEngine.getObject(4, layout);
        }
        super.bind();
    }

    public void onCode(byte keyCode)
    {
        // Key 1 pressed starts the hold timer for code entry
        if (kind == 16 && !codeMode && keyCode == 1)
            keyHeld = true;
    }

    /**
     * Set by onCode when key 1 is pressed and cleared by onKey when key 1 is released.
     */
    public boolean keyHeld;
    /**
     * Milliseconds that key 1 has been held, counted by onTick up to 3000.
     */
    public int holdTicks;
    public boolean codeMode;
    /**
     * The six-digit code, built most significant digit first and reset to 0 after each full or
     * cancelled entry.
     */
    public int codeAccum;
    public int digitCount;
}
