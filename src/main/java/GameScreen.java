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
                            GameEngine.setMode(8, true, world.player);
                        }
                        if (unlocked)
                            GameEngine.setMode(7, true, world.player);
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

    public void onTick(int slot, int currentTick)
    {
        if (kind == 16 && keyHeld && !codeMode)
        {
            // Key 1 held: accumulate time, enter code mode after 3s
            holdTicks += currentTick;
            if (holdTicks >= 3000)
            {
                GameEngine.setMode(7, true, world.player);
                codeMode = true;
                holdTicks = 0;
            }
        }
    }

    public void finish()
    {
        switch (kind)
        {
        case 5:
        {
            PlayerUnit units = world.player;
            if (units.currentTarget == null)
            {
                units.currentTarget = GameEngine.getOrLoadPage(55, true, (GameWorld)GameEngine.dakarState.frame);
                GameEngine.addAnimation(units);
            }
            GameEngine.resumeAudio(GameEngine.getAudioManager());
            break;
        }

        case 8:
            world.pendingState = 7;
            world.keyMap[13] = world.keyMap[14] = 0;
            break;

        case 12:
            GameEngine.flushCommand(1, world);
            break;

        case 20:
            {
                AnimationList hud = (AnimationList)GameEngine.getObject(18, store);
                hud.elapsed = 99999;
                hud.onAction(0, 0);
                GameEngine.removeAnimation(hud, GameEngine.dakarState.frame.store);
            }
            break;
        }
        super.finish();
    }

    public void reset()
    {
        digitCount = 0;
        codeAccum = 0;
        boolean standalone = true;

        // Shared layout for text screens: fill title/body labels and stack them vertically
        if (kind == 11 || kind == 10 || kind == 9 || kind == 6 || kind == 7)
        {
            ByteString clearFont = null;

            Layer lblTitle  = (Layer)GameEngine.getObject(5, store);
            Layer spr6      = (Layer)GameEngine.getObject(6, store);
            Layer lblBody   = (Layer)GameEngine.getObject(7, store);
            Panel cursorL  = (Panel)GameEngine.getObject(4, store);
            ItemList lockedRow = (ItemList)GameEngine.getObject(3, store);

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
                clearFont = (ByteString)GameEngine.getObject(14, store);
            }
            else if (kind == 11 || kind == 10)
            {
                rowsBelow = 8;
                rowsAbove = 10;
                clearFont = (ByteString)GameEngine.getObject(9, store);
            }

            ByteString titleText = (ByteString)GameEngine.getObject(rowsBelow, store);
            ByteString bodyText  = (ByteString)GameEngine.getObject(rowsAbove, store);

            GameEngine.setText(new ByteString(titleText), lblTitle);
            GameEngine.setText(bodyText, lblBody);
            GameEngine.setSize(lblBody.width, (short)(lblBody.lineCount * 14), lblBody);
            short bodyRows = lblBody.lineCount;
            int totalRows = bodyRows;

            if (clearFont != null)
            {
                GameEngine.setText(new ByteString(clearFont), spr6);
                GameEngine.setSize(spr6.width, (short)(spr6.lineCount * 14), spr6);
                GameEngine.setPosition(lblBody.left,
                    (short)((short)(GameEngine.getScreenY((Element)spr6) +
                             spr6.height -
                             GameEngine.getScreenY((Element)lblBody)) +
                             lblBody.top + 14), lblBody);
                // One extra row separates the two text blocks
                totalRows = bodyRows + (spr6.lineCount + 1);
            }
            else
            {
                GameEngine.setText(new ByteString(), spr6);
            }

            if (totalRows < 13)
            {
                // Content doesn't fill the screen: move the first row below the body text
                Element slot = (Container)GameEngine.getChild(0, (Container)lockedRow);
                GameEngine.setPosition(slot.left,
                    (short)((short)(GameEngine.getScreenY((Element)lblBody) +
                             lblBody.height -
                             GameEngine.getScreenY(slot)) +
                             slot.top + 10), slot);
            }

            GameEngine.setFocus((Element)cursorL, GameEngine.dakarState.frame);
            GameEngine.layoutRow(cursorL);
        }

        // Per-screen configuration: populate labels and default cursor focus
        switch (kind)
        {
        case 4:   // Map the stored language to its option index
        {
            byte lastSubjKey = world.difficulty;      // 5=1, 4=2, 8=3, 7=4, 1=0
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
            GameEngine.selectIndex(subjectCode, true, (ItemList)root);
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
            // LEFT and RIGHT press the arrow items (keys 21 and 20 reach sideA and sideB).
            world.keyMap[13] = 21;
            world.keyMap[14] = 20;
            GameEngine.refreshPanel(this);
            break;

        case 12:  // Set the three option toggles from the saved choices
        {
            ItemList optA = (ItemList)GameEngine.getChild(1, GameEngine.getItem(0, (ItemList)root));
            int pairIndex = world.soundEnabled ? 0 : 1;
            GameEngine.selectIndex(pairIndex, false, optA);
            GameEngine.paintNode(optA, true, false, this);

            ItemList optB = (ItemList)GameEngine.getChild(1, GameEngine.getItem(1, (ItemList)root));
            pairIndex = world.vibrationEnabled ? 0 : 1;
            GameEngine.selectIndex(pairIndex, false, optB);
            GameEngine.paintNode(optB, true, false, this);

            ItemList optC = (ItemList)GameEngine.getChild(1, GameEngine.getItem(2, (ItemList)root));
            pairIndex = world.musicEnabled ? 0 : 1;
            GameEngine.selectIndex(pairIndex, false, optC);
            GameEngine.paintNode(optC, true, false, this);

            standalone = false;
            break;
        }

        case 13:
        case 19:
            GameEngine.showMenu(this);
            break;

        case 14:
        {
            Layer creditsLayer = (Layer)GameEngine.getObject(4, store);
            ByteString wrapped1  = new ByteString();
            ByteString credits   = new ByteString(GameEngine.fromString("."));

            ByteString tab        = new ByteString((byte)1);
            GameEngine.append(credits.bytes, tab);
            GameEngine.append(new ByteString((byte)2).bytes, tab);
            GameEngine.append(credits.bytes, tab);
            GameEngine.append(new ByteString((short)32).bytes, tab);
            GameEngine.copy(tab, wrapped1);
            GameEngine.setText(wrapped1, creditsLayer);
            standalone = false;
            break;
        }

        case 20:
        {
            int placeholderCount = world.saveData.slotCount;
            boolean flag1   = world.saveData.slotCount > 0;
            int keepSlot    = flag1 ? placeholderCount : 0;

            Element tmpS     = null;

            for (int i = 0; i <= keepSlot; i++)
            {
                tmpS = (Element)GameEngine.getObject(3 + i, store);
                GameEngine.setVisible(true, tmpS);
            }

            Layer lbEnd     = (Layer)GameEngine.getObject(10 + keepSlot, store);
            GameEngine.setFont((Font)GameEngine.getObject(17, store), lbEnd);

            GameEngine.applyBehavior(lbEnd, 5, (ToneMixer)GameEngine.getObject(19, store));
            GameEngine.applyBehavior(tmpS, 5, (ToneMixer)GameEngine.getObject(20, store));
            AnimationList hud              = (AnimationList)GameEngine.getObject(18, store);
            GameEngine.addAnimation(hud);
            hud.running = false;

            break;
        }

        case 21:
        {
            GameState2 save    = world.saveData;
            ParseState ss       = GameEngine.getOrLoadPage(51, true, world);
            Layer lbLevel     = (Layer)GameEngine.getObject(6, store);
            ByteString lbLevel1     = (ByteString)GameEngine.getObject(4 + save.slotCount, ss);
            GameEngine.setText(new ByteString(lbLevel1), lbLevel);

            Layer lbLevel2
                                = (Layer)GameEngine.getObject(5, store);

            GameEngine.setText(GameEngine.formatDuration(save.direction, world), lbLevel2);

            ByteString tmpStr   = new ByteString(GameEngine.computeScale(
                save.lives, save.posX, save.posY,
                save.direction, save));

            if (save.slotCount > 1)
            {
                int stat = save.selection -
                           GameEngine.computeScale(
                            save.engine.vehicleType,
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

                ByteString lvlStr1 = (ByteString)GameEngine.getObject(16, ss);
                ByteString lvlStr2 = (ByteString)GameEngine.getObject(17, ss);
                ByteString lvlStr4 = (ByteString)GameEngine.getObject(signIndex, ss);

                ByteString tmpStr3 = GameEngine.fromString(" ");
                GameEngine.append(tmpStr3.bytes, tmpStr);
                GameEngine.append(lvlStr1.bytes, tmpStr);
                GameEngine.append(lvlStr4.bytes, tmpStr);
                GameEngine.append(
                    GameEngine.fromString(" ").bytes, tmpStr);

                ByteString tmpStr2 = new ByteString(stat);
                GameEngine.append(tmpStr2.bytes, tmpStr);
                GameEngine.append(lvlStr2.bytes, tmpStr);
            }

            Layer lbLevelTime = (Layer)GameEngine.getObject(4, store);
            GameEngine.setText(tmpStr, lbLevelTime);
            break;
        }

        case 22:
        {
            GameEngine.setMode(9, false, world.player);
            GameState2 ssSkill     = world.saveData;
            Panel lbSkillCursor    = (Panel)GameEngine.getObject(3, store);
            int selSkill            = GameEngine.computeScale(
                ssSkill.engine.vehicleType,
                ssSkill.posX,
                ssSkill.posY,
                ssSkill.direction,
                ssSkill);
            GameEngine.getObject(11, store);
            Layer lbSkillActive     = (Layer)GameEngine.getObject(10, store);
            ByteString subjStr      = GameEngine.formatDuration(ssSkill.direction, world);

            int skillCounter        = 0;

            for (int i = 0; i < 3; i++)
            {
                Layer lbSkillSlot = (Layer)GameEngine.getObject(7 + i, store);

                if (i == selSkill - 1)
                {
                    // Currently selected entry: show marker and current value
                    GameEngine.setFont(lbSkillActive.font, lbSkillSlot);
                    GameEngine.setText(new ByteString(subjStr), lbSkillSlot);

                    Layer lbSkillMarker = (Layer)GameEngine.getObject(4 + i, store);
                    GameEngine.setFont(lbSkillActive.font, lbSkillMarker);
                }
                else
                {
                    // Other entries: value interpolated across the range
                    GameWorld textWorld = world;
                    byte[] table        = ssSkill.stats.stats;
                    int classId         = ssSkill.engine.vehicleType;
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
                        GameEngine.formatDuration((minIdx / (nCounter - 2) * (step - 1) + (nStep << 10)) * 1000 >> 10, textWorld),
                        lbSkillSlot);
                    ++skillCounter;
                }
            }

            ByteString needText    = (ByteString)GameEngine.getObject(12, store);
            ByteString choiceText  = new ByteString(selSkill);
            GameEngine.append(needText.bytes, choiceText);
            Layer lbChoice
                                   = (Layer)GameEngine.getObject(11, store);
            GameEngine.setText(choiceText, lbChoice);
            GameEngine.setText(subjStr, (Layer)GameEngine.getObject(10, store));
            GameEngine.layoutRow(lbSkillCursor);
            standalone     = false;

            break;
        }
        }   // switch (kind)

        if (kind != 8)
            GameEngine.paintNode(root, standalone, false, this);

        // Move select/confirm box cursor to match the active button
        if (kind == 5 || kind == 16 || kind == 12)
        {
            Element cursorTarget         = (Layer)GameEngine.getChild(0, (Container)GameEngine.getChild(0, (Container)GameEngine.getChild(0, (Container)(ItemList)GameEngine.getObject(3, store))));
            Sprite cursorBox     = track;
            short targetX       = (short)(GameEngine.point(GameEngine.absoluteX(cursorTarget), GameEngine.getScreenY(cursorTarget))[0] - 22);
            Container cursorFrame  = cursorTarget.parent;
            GameEngine.setPosition(targetX, (short)(GameEngine.point(GameEngine.absoluteX(cursorFrame), GameEngine.getScreenY(cursorFrame))[1] - 1), cursorBox);
        }

        GameEngine.setFocus(root, GameEngine.dakarState.frame);
        super.reset();
    }

    public GameScreen(GameWorld world, int kind, int id)
    {
        super(world, kind, id);
    }

    public void bind()
    {
        ParseState ss = GameEngine.getOrLoadPage(53, true, world);
        nodeA = (Font)GameEngine.getObject(0, ss);
        nodeB = (Font)GameEngine.getObject(1, ss);
        root  = (Element)GameEngine.getObject(3, store);
        if (kind == 5 || kind == 16 || kind == 4 || kind == 12)
        {
            flagged    = true;
            track = (Sprite)GameEngine.getObject(4, store);
        }
        super.bind();
    }

    public void onCode(byte keyCode)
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
