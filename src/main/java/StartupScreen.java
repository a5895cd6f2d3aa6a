/**
 * Plays the startup sequence as timed screens picked by kind. Each tick adds to elapsed, and after
 * the wait or a key press kind 3 moves to screen 2 and kind 2 picks a language and moves on. Other
 * kinds step a splash sprite through four frames before moving to screen 3. onKey only sets flags,
 * which the next onTick acts on.
 */
public class StartupScreen extends Unit
{
    public StartupScreen(GameWorld world, int kind, int id)
    {
        super(world, kind, id);
        for (int i = 0; i < slots.length; ++i)
            slots[i] = null;

        if (2 == kind)
        {
            PlayerUnit player = this.world.player;

            // The track page is loaded, and its object 0 stored as sound 10, only while trackPage
            // is null, so later constructions reuse it.
            if (player.trackPage == null)
            {
                player.trackPage =
                    GameEngine.getOrLoadPage(56, false, (GameWorld)GameEngine.dakarState.frame);
                Mask previous = player.sounds[10];
                player.sounds[10] =
                    (Mask)GameEngine.getObject(0, player.trackPage);
            }
            GameEngine.playSound(10, false, this.world.player);
        }
    }

    @Override
    public void onKey(byte keyCode)
    {
        // Finish on the next tick
        skipRequested = true;
        // phase 4 makes the frame branch advance at once instead of showing another frame.
        phase = 4;
    }

    public void onTick(int time, int delta)
    {
        elapsed += delta;
        // Layout objects are read on the first tick rather than in the constructor: kind 1 takes
        // the splash sprite, and other kinds put objects 0 and 1 into slots.
        if (!initialized)
        {
            // First tick: cache sprite refs so subsequent ticks can animate them
            initialized = true;
            if (kind == 1)
                splash = (Sprite)GameEngine.getObject(7, layout);
            else
                for (int i = 0; i < 2; ++i)
                {
                    Element previous = slots[i];
                    slots[i] = (Element)GameEngine.getObject(0 + i, layout);
                }
        }
        // Screen 1 waits 0.75 s, the others 3 s
        int waitTime = 3000;
        if (kind == 1)
            waitTime = 750;

        if (skipRequested || elapsed >= waitTime)
        {
            // wasBusy remembers that a key forced this pass after the flag is cleared.
            boolean wasBusy = skipRequested;
            skipRequested = false;

            if (kind == 3)
            {
                GameEngine.advanceTo(2, world);
            }
            else if (kind == 2)
            {
                // Decide language and advance to next screen
                int advanceTo;
                // While the world is loading, the language steps are skipped and screen 15
                // follows.
                if (world.loading)
                {
                    advanceTo = 15;
                }
                else
                {
                    GameWorld worldPtr = world;
                    // languageMode 0 means the language is not yet decided. The app property then
                    // picks it: a missing property counts as detect (1), menu gives 2, and any
                    // other value goes to languageIndex.
                    if (worldPtr.languageMode == 0)
                    {
                        String languageString = GameEngine.game.getAppProperty("Flight-Language");

                        String language = languageString;
                        if (languageString == null)
                            language = "detect";

                        String newLanguage = new String(language);
                        byte langNo;
                        if (newLanguage.equals("detect"))
                            langNo = 1;
                        else if (newLanguage.equals("menu"))
                            langNo = 2;
                        else
                            langNo = GameEngine.languageIndex(newLanguage, worldPtr);
                        worldPtr.languageMode = langNo;
                    }
                    byte languageID;
                    // Mode 1 falls back to the device locale. That choice is made once into
                    // localeMode from the locale's first two letters, with no locale giving 1.
                    if ((languageID = worldPtr.languageMode) == 1)
                    {
                        if (worldPtr.localeMode == 0)
                        {
                            String newLanguageString = System.getProperty("microedition.locale");

                            String languageString = newLanguageString;
                            if (newLanguageString == null)
                                languageString = "fail";
                            else
                                languageString = newLanguageString.substring(0, 2);

                            String newLanguage = new String(languageString);
                            byte langNo;
                            if (newLanguage.equals("fail"))
                                langNo = 1;
                            else
                                langNo 	  = GameEngine.languageIndex(newLanguage, worldPtr);
                            worldPtr.localeMode = langNo;
                        }
                        languageID = worldPtr.localeMode;
                    }
                    // Languages 3, 4, 5, 7 and 8 are stored and lead to screen 5; anything else,
                    // including 1 or 2, leads to screen 4.
                    switch (languageID)
                    {
                        case 3:
                        case 4:
                        case 5:
                        case 7:
                        case 8:
                            world.language = languageID;
                            advanceTo = 5;
                            break;

                        default:
                            advanceTo = 4;
                            break;
                    }
                }
                GameEngine.advanceTo(advanceTo, world);
            }
            else
            {
                // Step through the frame sequence or advance
                if (phase != 4 && !wasBusy)
                {
                    // Each timeout shows the next frame from layout object 3 + phase, so phases 0
                    // to 3 show objects 3 to 6. The sprite is resized to the frame unless it is
                    // mirrored or tiled, and resetting elapsed restarts the wait.
                    Cell frameCell = (Cell)GameEngine.getObject(3 + phase, layout);
                    Sprite spr   = splash;

                    spr.frameData     = frameCell;
                    if (!spr.mirrored && !spr.tiled)
                        GameEngine.setSize(spr.frameData.width,
                                            spr.frameData.height,
                                            spr);
                    elapsed        = 0;
                    ++phase;
                }
                else
                    GameEngine.advanceTo(3, world);
            }
        }
    }

    /**
     * Ranges from 0 to 4, where 4 means the frames are done.
     */
    public int phase;

    public boolean skipRequested;

    /**
     * Milliseconds since the screen opened or since the last frame change.
     */
    public int elapsed;

    public Sprite splash;
    public boolean initialized;
    public Element[] slots = new Element[2];
    public byte stage = 0;
}
