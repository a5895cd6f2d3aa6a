public class GameScreen extends Unit
{
    public void onKey(byte keyCode)
    {
        if (kind == 16)
        {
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
                    for (int i = 1; i < 6 - digitCount; ++i)
                        multiplier *= 10;

                    codeAccum += multiplier * (keyCode - 1);
                    ++digitCount;

                    if (digitCount == 6)
                    {
                        codeMode = false;
                        boolean unlocked = true;
                        GameState2 ss = world.saveData;
                        if (codeAccum == 385546)
                        {
                            ss.soundEnabled = !ss.soundEnabled;
                        }
                        else if (codeAccum == 938265)
                        {
                            ss.vibrateEnabled = !ss.vibrateEnabled;
                        }
                        else if (codeAccum / 1000 == 765)
                        {
                            int lvl = codeAccum % 1000;
                            if (lvl == 0)
                                GameEngine.setLimit(false, 1, ss);
                            else
                                GameEngine.setLimit(true, lvl, ss);
                        }
                        else
                        {
                            // Unknown code
                            unlocked = false;
                            GameEngine.setMode(8, true, world.playerUnits);
                        }
                        if (unlocked)
                            GameEngine.setMode(7, true, world.playerUnits);
                        digitCount = 0;
                        codeAccum = 0;
                    }
                }
            }

            // Key 1 released: reset hold timer
            if (keyCode == 1)
            {
                if (!codeMode)
                    holdTicks = 0;
                keyHeld = false;
            }
        }
    }

    public void onTimer(int slot, int currentTick)
    {
        if (kind == 16 && keyHeld && !codeMode)
        {
            // Key 1 held: accumulate time, enter code mode after 3s
            holdTicks += currentTick;
            if (holdTicks >= 3000)
            {
                GameEngine.setMode(7, true, world.playerUnits);
                codeMode = true;
                holdTicks = 0;
            }
        }
    }

    public void onUpdate()
    {
        switch (kind)
        {
        case 5:
        {
            PlayerUnit units = world.playerUnits;
            if (units.page == null)
            {
                units.page = GameEngine.getOrLoadPage(55, true, (GameWorld)GameEngine.dakarState.engine);
                GameEngine.vibrate((Component)units);
            }
            GameEngine.vibrate2(world.playerUnits.current);
            break;
        }

        case 8:
            world.pendingState = 7;
            break;

        case 12:
            GameEngine.dispatchEvent(1, world);
            break;

        case 20:
            {
                Icon hud = (Icon)GameEngine.getRef(18, store);
                hud.elapsed = 99999;
                hud.onAction(0, 0);
                GameEngine.attachNode(hud, GameEngine.dakarState.engine.topLayer);
            }
            break;
        }
        super.onUpdate();
    }

    public void setupScreen()
    {
        digitCount = 0;
        codeAccum = 0;
        boolean standalone = true;

        // Shared layout for text screens: fill title/body labels and stack them vertically
        if (kind == 11 || kind == 10 || kind == 9 || kind == 6 || kind == 7)
        {
            ByteString clearFont = null;

            Layer lblTitle  = (Layer)GameEngine.getRef(5, store);
            Layer spr6      = (Layer)GameEngine.getRef(6, store);
            Layer lblBody   = (Layer)GameEngine.getRef(7, store);
            Panel cursorL  = (Panel)GameEngine.getRef(4, store);
            ItemList lockedRow = (ItemList)GameEngine.getRef(3, store);

            int rowsBelow   = 11;
            int rowsAbove   = 12;

            if (kind == 7)
            {
                rowsBelow = 16;
                rowsAbove = 17;
            }
            else if (kind == 9)
            {
                rowsBelow = 13;
                rowsAbove = 15;
                clearFont = (ByteString)GameEngine.getRef(14, store);
            }
            else if (kind == 11 || kind == 10)
            {
                rowsBelow = 8;
                rowsAbove = 10;
                clearFont = (ByteString)GameEngine.getRef(9, store);
            }

            ByteString titleText = (ByteString)GameEngine.getRef(rowsBelow, store);
            ByteString bodyText  = (ByteString)GameEngine.getRef(rowsAbove, store);

            GameEngine.setText(new ByteString(titleText), lblTitle);
            GameEngine.setText(bodyText, lblBody);
            GameEngine.setExtent(lblBody.width, (short)(lblBody.count * 14), lblBody);
            short bodyRows = lblBody.count;
            int totalRows = bodyRows;

            if (clearFont != null)
            {
                GameEngine.setText(new ByteString(clearFont), spr6);
                GameEngine.setExtent(spr6.width, (short)(spr6.count * 14), spr6);
                GameEngine.placeAt(lblBody.left,
                    (short)((short)(GameEngine.getAbsoluteY((Element)spr6) +
                             spr6.height -
                             GameEngine.getAbsoluteY((Element)lblBody)) +
                             lblBody.top + 14), lblBody);
                // One extra row separates the two text blocks
                totalRows = bodyRows + (spr6.count + 1);
            }
            else
            {
                GameEngine.setText(new ByteString(), spr6);
            }

            if (totalRows < 13)
            {
                // Content doesn't fill the screen: move the first row below the body text
                Element slot = (Container)GameEngine.getChildAt(0, (Container)lockedRow);
                GameEngine.placeAt(slot.left,
                    (short)((short)(GameEngine.getAbsoluteY((Element)lblBody) +
                             lblBody.height -
                             GameEngine.getAbsoluteY(slot)) +
                             slot.top + 10), slot);
            }

            GameEngine.attachNode((Element)cursorL, GameEngine.dakarState.engine);
            GameEngine.refreshCursor(cursorL);
        }

        // Per-screen configuration: populate labels and default cursor focus
        switch (kind)
        {
        case 4:   // Map the stored language to its option index
        {
            byte lastSubjKey = world.lastKey;      // 5=1, 4=2, 8=3, 7=4, 1=0
            int subjectCode;
            switch (lastSubjKey)
            {
                case 1:  subjectCode = 0; break;
                case 5:  subjectCode = 1; break;
                case 4:  subjectCode = 2; break;
                case 8:  subjectCode = 3; break;
                case 7:  subjectCode = 4; break;
                default: subjectCode = 0; break;
            }
            GameEngine.setFlagsOn(subjectCode, true, (ItemList)root);
            break;
        }

        case 5:
        {
            if (!world.introShown)
            {
                world.introShown = true;
                GameEngine.getOrLoadPage(51, true, world);
            }
            break;
        }

        case 8:
            GameEngine.enterPendingState(this);
            break;

        case 12:  // Set the three option toggles from the saved choices
        {
            ItemList optA = (ItemList)GameEngine.getChildAt(1, GameEngine.getEntry(0, (ItemList)root));
            int pairIndex = world.optionA ? 0 : 1;
            GameEngine.setFlagsOn(pairIndex, false, optA);
            GameEngine.computeForce(optA, true, false, this);

            ItemList optB = (ItemList)GameEngine.getChildAt(1, GameEngine.getEntry(1, (ItemList)root));
            pairIndex = world.optionB ? 0 : 1;
            GameEngine.setFlagsOn(pairIndex, false, optB);
            GameEngine.computeForce(optB, true, false, this);

            ItemList optC = (ItemList)GameEngine.getChildAt(1, GameEngine.getEntry(2, (ItemList)root));
            pairIndex = world.optionC ? 0 : 1;
            GameEngine.setFlagsOn(pairIndex, false, optC);
            GameEngine.computeForce(optC, true, false, this);

            standalone = false;
            break;
        }

        case 13:
        case 19:
            GameEngine.finishScreen(this);
            break;

        case 14:
        {
            Layer creditsLayer = (Layer)GameEngine.getRef(4, store);
            ByteString wrapped1  = new ByteString();
            ByteString credits   = new ByteString(GameEngine.toByteString("."));

            ByteString tab        = new ByteString((byte)1);
            GameEngine.appendString(credits.bytes, tab);
            GameEngine.appendString(new ByteString((byte)2).bytes, tab);
            GameEngine.appendString(credits.bytes, tab);
            GameEngine.appendString(new ByteString((short)32).bytes, tab);
            GameEngine.appendText(tab, wrapped1);
            GameEngine.setText(wrapped1, creditsLayer);
            standalone = false;
            break;
        }

        case 20:
        {
            int placeholderCount = world.saveData.slotCount;
            boolean flag1   = world.saveData.slotCount > 0;
            int keepSlot    = flag1 ? placeholderCount : 0;

            Marker tmpS     = null;

            for (int i = 0; i <= keepSlot; i++)
            {
                tmpS = (Marker)GameEngine.getRef(3 + i, store);
                GameEngine.setVisibleFlag(true, tmpS);
            }

            Layer lbEnd     = (Layer)GameEngine.getRef(10 + keepSlot, store);
            GameEngine.setFont((Font)GameEngine.getRef(17, store), lbEnd);

            GameEngine.applyBehavior(lbEnd, 5, (Behavior)GameEngine.getRef(19, store));
            GameEngine.applyBehavior(tmpS, 5, (Behavior)GameEngine.getRef(20, store));
            Icon hud              = (Icon)GameEngine.getRef(18, store);
            GameEngine.refreshPanel(hud);
            hud.running = false;

            break;
        }

        case 21:
        {
            GameState2 save    = world.saveData;
            ParseState ss       = GameEngine.getOrLoadPage(51, true, world);
            Layer lbLevel     = (Layer)GameEngine.getRef(6, store);
            ByteString lbLevel1     = (ByteString)GameEngine.getRef(4 + save.slotCount, ss);
            GameEngine.setText(new ByteString(lbLevel1), lbLevel);

            Layer lbLevel2
                                = (Layer)GameEngine.getRef(5, store);

            GameEngine.setText(GameEngine.formatValue(save.direction, world), lbLevel2);

            ByteString tmpStr   = new ByteString(GameEngine.formatInt(
                save.lives, save.posX, save.posY,
                save.direction, save));

            if (save.slotCount > 1)
            {
                int stat = save.selection -
                           GameEngine.formatInt(
                            save.engine.classId,
                            save.posX,
                            save.posY,
                            save.direction,
                            save);
                int signIndex;

                if (stat >= 0)
                {
                    signIndex = 18;
                }
                else
                {
                    stat   = -stat;
                    signIndex = 19;
                }

                ByteString lvlStr1 = (ByteString)GameEngine.getRef(16, ss);
                ByteString lvlStr2 = (ByteString)GameEngine.getRef(17, ss);
                ByteString lvlStr4 = (ByteString)GameEngine.getRef(signIndex, ss);

                ByteString tmpStr3 = GameEngine.toByteString(" ");
                GameEngine.appendString(tmpStr3.bytes, tmpStr);
                GameEngine.appendString(lvlStr1.bytes, tmpStr);
                GameEngine.appendString(lvlStr4.bytes, tmpStr);
                GameEngine.appendString(
                    GameEngine.toByteString(" ").bytes, tmpStr);

                ByteString tmpStr2 = new ByteString(stat);
                GameEngine.appendString(tmpStr2.bytes, tmpStr);
                GameEngine.appendString(lvlStr2.bytes, tmpStr);
            }

            Layer lbLevelTime = (Layer)GameEngine.getRef(4, store);
            GameEngine.setText(tmpStr, lbLevelTime);
            break;
        }

        case 22:
        {
            GameEngine.setMode(9, false, world.playerUnits);
            GameState2 ssSkill     = world.saveData;
            Panel lbSkillCursor    = (Panel)GameEngine.getRef(3, store);
            int selSkill            = GameEngine.formatInt(
                ssSkill.engine.classId,
                ssSkill.posX,
                ssSkill.posY,
                ssSkill.direction,
                ssSkill);
            GameEngine.getRef(11, store);
            Layer lbSkillActive     = (Layer)GameEngine.getRef(10, store);
            ByteString subjStr      = GameEngine.formatValue(ssSkill.direction, world);

            int skillCounter        = 0;

            for (int i = 0; i < 3; i++)
            {
                Layer lbSkillSlot = (Layer)GameEngine.getRef(7 + i, store);

                if (i == selSkill - 1)
                {
                    // Currently selected entry: show marker and current value
                    GameEngine.setText(lbSkillActive.cursor, lbSkillSlot);
                    GameEngine.setText(new ByteString(subjStr), lbSkillSlot);

                    Layer lbSkillMarker = (Layer)GameEngine.getRef(4 + i, store);
                    GameEngine.setText(lbSkillActive.cursor, lbSkillMarker);
                }
                else
                {
                    // Other entries: value interpolated across the range
                    GameWorld textWorld = world;
                    byte[] table        = ssSkill.rules.bytes;
                    int classId         = ssSkill.engine.classId;
                    int step            = skillCounter + 1;
                    int nStep           = ssSkill.posX / 1000;
                    int minIdx          = ssSkill.posY / 1000 - nStep << 10;
                    int nCounter        = table[classId * 12 + 9];

                    switch (9)
                    {
                        case 9:
                            nCounter           += 128;
                            break;
                        case 10:
                        case 11:
                            nCounter           *= 10;
                            break;
                        default:
                            break;
                    }

                    GameEngine.setText(
                        GameEngine.formatValue((minIdx / (nCounter - 2) * (step - 1) + (nStep << 10)) * 1000 >> 10, textWorld),
                        lbSkillSlot);
                    ++skillCounter;
                }
            }

            ByteString needText    = (ByteString)GameEngine.getRef(12, store);
            ByteString choiceText  = new ByteString(selSkill);
            GameEngine.appendString(needText.bytes, choiceText);
            Layer lbChoice
                                   = (Layer)GameEngine.getRef(11, store);
            GameEngine.setText(choiceText, lbChoice);
            GameEngine.setText(subjStr, (Layer)GameEngine.getRef(10, store));
            GameEngine.refreshCursor(lbSkillCursor);
            standalone     = false;

            break;
        }
        }   // switch (kind)

        if (kind != 8)
            GameEngine.computeForce(root, standalone, false, this);

        // Move select/confirm box cursor to match the active button
        if (kind == 5 || kind == 16 || kind == 12)
        {
            Element cursorTarget         = (Layer)GameEngine.getChildAt(0, (Container)GameEngine.getChildAt(0, (Container)GameEngine.getChildAt(0, (Container)(ItemList)GameEngine.getRef(3, store))));
            Sprite cursorBox     = sprite;
            short targetX       = (short)(GameEngine.getCenter(GameEngine.getAbsoluteX(cursorTarget), GameEngine.getAbsoluteY(cursorTarget))[0] - 22);
            Container cursorFrame  = cursorTarget.frame;
            GameEngine.placeAt(targetX, (short)(GameEngine.getCenter(GameEngine.getAbsoluteX(cursorFrame), GameEngine.getAbsoluteY(cursorFrame))[1] - 1), cursorBox);
        }

        GameEngine.attachNode(root, GameEngine.dakarState.engine);
        super.setupScreen();
    }

    public GameScreen(GameWorld world, int kind, int id)
    {
        super(world, kind, id);
    }

    public void onResume()
    {
        ParseState ss = GameEngine.getOrLoadPage(53, true, world);
        fontA = (Font)GameEngine.getRef(0, ss);
        fontB = (Font)GameEngine.getRef(1, ss);
        root  = (Element)GameEngine.getRef(3, store);
        if (kind == 5 || kind == 16 || kind == 4 || kind == 12)
        {
            active    = true;
            sprite = (Sprite)GameEngine.getRef(4, store);
        }
        super.onResume();
    }

    public void onPause(byte keyCode)
    {
        // Key 1 pressed starts the hold timer for code entry
        if (kind == 16 && !codeMode && keyCode == 1)
            keyHeld = true;
    }

    public boolean keyHeld;
    public int holdTicks;
    public boolean codeMode;
    public int codeAccum;
    public int digitCount;
}
