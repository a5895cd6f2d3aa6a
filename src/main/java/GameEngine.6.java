import javax.microedition.midlet.MIDlet;

public class GameEngine
{
    public static String currentTrack;
    public static Game pageCache;
    public int positionX;
    public static boolean ready;
    public int positionY;
    public static String titleText;
    public int positionZ;
    public int shownValue;
    public boolean crashed;
    public int velocityX;
    public int velocityY;
    public int velocityZ;
    public int raceStatus;
    public int elapsedTime;
    public GameState2 session;
    public int boost;
    public static int[] levelScores;
    public int brake;
    public int throttle;
    public static int frameIndex;
    public int lives;
    public boolean alertActive;
    public int stage;
    public int difficulty;
    public static GameCanvas animator;
    public static int timer;
    public ByteTable specTable;

	public static void setMode(int mode, boolean force, PlayerUnit playerUnit) {
		// force plays even when sound is switched off in the options.
		if (force || ((GameWorld) dakarState.frame).soundEnabled) {
			playerUnit.queueLimit = mode;
			// The target and full volume are set only when the mode changes; mode 10 keeps its
			// current volume.
			if (mode != playerUnit.maxHealth) {
		        setTarget(playerUnit.moveQueue[mode], playerUnit.cursorTile);
		        
		        if (mode != 10)
		        	setVolume((short) 255, playerUnit.cursorTile);
		        playerUnit.maxHealth = mode;
		    }
			
			Channel mediaPlayer = playerUnit.cursorTile;
			// 200 is Player.REALIZED. Only a realized player is placed into one of the 4 slots and
			// prefetched; any other state goes straight to the start check.
			if (getPlayerState(mediaPlayer.handle) == 200) {
			    Mask uninitializedPlayer = mediaPlayer.handle;
			    
			    if (uninitializedPlayer.player == null)
			        realizePlayer(uninitializedPlayer);
			    
			    AudioPlayerListener spec = getCurrentCourse();
			    int allowEmptySlot = 1;
			    int done = 0;
			    while (done == 0) {
			    	// Every acquireLock on this path is matched by exactly one decrement of this
			    	// thread's counter on each exit. The eviction branch takes a lock of its own,
			    	// so it decrements twice.
			    	acquireLock();
			    	attempt: {
			    		try {
			    			if (uninitializedPlayer.player.getState() != 300) {
			    				String locator = uninitializedPlayer.getLocator();
			    				int useEmptySlot = allowEmptySlot;
			    				int bestScore = Integer.MAX_VALUE;
			    				int bestSlot = -1;
			    				Mask[] arrayOfPlayers = spec.players;
			    				acquireLock();
			    				int slot = 0;
			    				while (true) {
			    					int chosenSlot;
			    					// Take an empty slot, else evict the player with the same source or the oldest one.
			    					pick: {
			    						if (slot < 4) {
			    							if (arrayOfPlayers[slot] != null) {
			    								int stamp = spec.stamps[slot];
			    								int sourcePenalty;
			    								if (arrayOfPlayers[slot].getLocator() == locator) {
			    									sourcePenalty = 0;
			    								} else {
			    									sourcePenalty = 1879048192;
			    								}
			    								// The lowest score wins. A player with the same
			    								// locator scores only its stamp, while every other
			    								// player carries 1879048192 on top. Same-source
			    								// players are therefore evicted before any other,
			    								// and among equals the smallest (oldest) stamp goes.
			    								int score = stamp + sourcePenalty;
			    								if (score < bestScore) {
			    									bestScore = score;
			    									bestSlot = slot;
			    								}
			    								slot++;
			    								continue;
			    							}
			    							if (useEmptySlot == 0) {
			    								slot++;
			    								continue;
			    							}
			    							counters[threadSlot(Thread.currentThread())]--;
			    							chosenSlot = slot;
			    						} else if (bestSlot != -1) {
			    							Mask evicted = arrayOfPlayers[bestSlot];
			    							// Only channel 0 is checked. A player bound to it is
			    							// taken out of the pool and deallocated instead of
			    							// going through closePlayer.
			    							for (int channel = 0; channel < 1; channel++) {
			    								if (spec.channels[channel].handle == evicted) {
			    									acquireLock();
			    									try {
			    										removeFromPool(evicted, getCurrentCourse());
			    										evicted.player.deallocate();
			    									} catch (Throwable ignored) {}
			    									counters[threadSlot(Thread.currentThread())]--;
			    									counters[threadSlot(Thread.currentThread())]--;
			    									chosenSlot = bestSlot;
			    									break pick;
			    								}
			    							}
			    							closePlayer(evicted);
			    							counters[threadSlot(Thread.currentThread())]--;
			    							chosenSlot = bestSlot;
			    						} else {
			    							counters[threadSlot(Thread.currentThread())]--;
			    							chosenSlot = bestSlot;
			    						}
			    					}
			    					if (chosenSlot == -1) {
			    						break;
			    					}
			    					uninitializedPlayer.player.prefetch();
			    					acquireLock();
			    					spec.players[chosenSlot] = uninitializedPlayer;
			    					spec.stamps[chosenSlot] = spec.nextStamp++;
			    					counters[threadSlot(Thread.currentThread())]--;
			    					// Leaving by this label skips done = 1, so the outer loop runs
			    					// once more. On that pass the player is at 300
			    					// (Player.PREFETCHED, after the prefetch above), so the slot
			    					// search is skipped and done is set.
			    					break attempt;
			    				}
			    			}
			    			done = 1;
			    		} catch (Throwable localThrowable1) {
			    			// A failed attempt retries from the top with empty slots excluded, so
			    			// the retry makes room by evicting a loaded player instead.
			    			allowEmptySlot = 0;
			    		}
			    	}
			    	counters[threadSlot(Thread.currentThread())]--;
			    }
			}
			    
			acquireLock();
			
			try	    
			{
				// Playback starts only from 300 (prefetched), and only when the tile is not paused
				// and the course is not muted. A start failure is caught, so audio errors never
				// leave this method.
				if ((getPlayerState(mediaPlayer.handle) == 300) &&
					      (!mediaPlayer.paused) && (!getCurrentCourse().muted))
			        mediaPlayer.handle.player.start();
			}
			catch (Throwable localThrowable3) 
			{
				
			}
			
			counters[threadSlot(Thread.currentThread())]--;
		}
	}

	public static void positionItem(Sprite item, int value, TrackScene scene) {
		// v is value scaled to a 0..100 range per 1024, e.g. 512 gives 50. Values 523 and up (v >
		// 50) pick image 0, 204 and below (v < 20) pick image 2, and the rest pick image 1. 204 is
		// also the level at or below which updateAnimation blinks a gauge.
		int v = value * 100 >> 10;
		int index = (v > 50) ? 0 : (v < 20) ? 2 : 1;
		setImage(scene.images[index], item);
	}

	public static void activateHighlight(TrackScene scene) {
		Layer layer = scene.highlightLabel;
	    
	    setText(new ByteString(scene.vehicle.shownValue), layer);
	    
	    Layer layer1 = scene.highlightLabel;
	    if (layer1.style != 1) {
	        layer1.style = 1;
	        markDirty(layer1);
	    }
	    scene.dirtyFlags |= 8192;
	    scene.highlightTimer = 2000;
	}

	public static void resetLayout(TrackScene scene) {
		// These values carry 10 fractional bits: 1310720 is 1280 << 10 and 20480 is 20 << 10, and
		// i >> 10 passes the whole part. j is pulled back by 20 once if it is above that, then
		// capped at i.
		int i = scene.track.camera.position - 1310720;
	    int j = computeSpan(scene.vehicle, scene.track, i >> 10);
	    
	    if (j > 20480) {
	        j -= 20480;
	    }
	    if (j > i)
	        j = i;
	    
	    scene.progressBar.value = j;
	    
	    Camera camera = scene.track.camera;
	    for (int k = 0; k < camera.size; k++) {
	        camera.nodes[k] = 0;
	        camera.items[k] = 0;
	        camera.edges[k] = 0;
	        camera.ticks[k] = 0;
	    }
	    
	    for (int k = 0; k < 2; k++) {
	        setVisibleFlag(true, scene.gauges[k]);
	    }
	    
	    setCursorIndex(0, scene.marker);
	    // A zero tick count redraws the gauges and gear without advancing the blink, flash or
	    // highlight timers.
	    updateAnimation(0, scene);
	    activateHighlight(scene);
	    // Command 47 consumes this flag and clears it.
	    scene.layoutReset = true;
	    refreshLayout(scene);
	}

	public static void updateAnimation(int ticks, TrackScene scene) {
		int altitude = scene.vehicle.altitude;
        int fuel = scene.vehicle.fuel;
        int limit;
        
        {
	        ByteTable table = scene.vehicle.specTable; int offset = scene.vehicle.difficulty; int column = 2;
	        // specTable holds 12 values per difficulty row. Column 2 is the divisor for altitude
	        // and column 0 the divisor for fuel. A zero entry makes the division throw
	        // ArithmeticException.
	        limit = table.values[offset * 12 + column];
	    }
	    switch (2) { case 9: limit += 128; break; case 10: case 11: limit *= 10; break; }
	    
	    int rateA = altitude / limit;
	    
	    {
	        ByteTable table = scene.vehicle.specTable; int offset = scene.vehicle.difficulty; int column = 0;
	        limit = table.values[offset * 12 + column];
	    }
	    switch (0) { case 9: limit += 128; break; case 10: case 11: limit *= 10; break; }
	    
	    int rateB = fuel / limit;

	    scene.blinkTimer += ticks;
	    scene.flashTimer -= ticks;

	    // Toggle the blinking parts every 350 ms.
	    if (scene.blinkTimer >= 350) {
	        // Subtracting 350 instead of zeroing keeps the leftover time, so the rhythm does not
	        // drift. At most one toggle happens per call, however large ticks is.
	        scene.blinkTimer -= 350;

	        // A gauge above 204 stays shown; at or below 204 it blinks with blinkOn.
	        setVisibleFlag(rateA > 204 || scene.blinkOn, scene.gauges[0]);
	        setVisibleFlag(rateB > 204 || scene.blinkOn, scene.gauges[1]);

	        boolean showAlert = scene.blinkOn && scene.vehicle.alertActive;
	        scene.dirtyFlags |= 6110;
	        setCursorIndex(showAlert ? 1 : 0, scene.marker);

	        // While flashTimer is positive the warning icon blinks; afterwards it is re-enabled
	        // once and left on.
	        if (scene.flashTimer > 0) {
	            setEnabled(scene.blinkOn, scene.warningIcon);
	            scene.dirtyFlags |= 32;
	        } else {
	            if (scene.warningIcon.visible == false) {
	                setEnabled(true, scene.warningIcon);
	                scene.dirtyFlags |= 32;
	            }
	        }
	        scene.blinkOn = !scene.blinkOn;
	    }

	    // The height is rate * 16 / 1024 rounded up by the negate-shift-negate steps, e.g. rate
	    // 100 gives 1600/1024, rounded up to 2, and rate 1024 gives 16.
	    moveItem(scene.gauges[0], -(-(rateA * 16) >> 10 << 10) >> 10, scene);
	    positionItem(scene.gauges[0], rateA, scene);

	    moveItem(scene.gauges[1], -(-(rateB * 16) >> 10 << 10) >> 10, scene);
	    positionItem(scene.gauges[1], rateB, scene);
	    
	    // Gears 0 and 1 both map to slot 0. The marker moves 14 pixels per gear step, e.g. going
	    // from gear 4 to gear 2 changes the index from 3 to 1 and shifts the marker 28 pixels
	    // left.
	    int nextGear = scene.vehicle.gear - 1;
	    if (nextGear < 0) nextGear = 0;
	    int dx = nextGear - scene.shownGear;

	    if (dx != 0) {
	        setImage(scene.images[4], scene.gearSlots[scene.shownGear]);
	        setImage(scene.images[3], scene.gearSlots[nextGear]);
	        placeAt((short)(scene.marker.left + 14 * dx), (short)(scene.marker.top + 0 * dx), scene.marker);
	        scene.shownGear = nextGear;
	        scene.dirtyFlags |= 6110;
	    }

	    // The highlight armed by activateHighlight lasts 2000 ticks. When it runs out and
	    // icons[10] is not shown, the session is reset and the highlight re-armed.
	    if (scene.icons[13].visible) {
	        scene.highlightTimer -= ticks;
	        if (scene.highlightTimer <= 0 && !scene.icons[10].visible) {
	            resetSession(scene.vehicle, scene.track);
	            activateHighlight(scene);
	        }
	    }
	}

	public static void moveItem(Sprite item, int deltaY, TrackScene scene) {
		short x = item.left; 
		short y = item.top; 
		short w = item.width;
		// The new top uses the current height before setExtent changes it, so the bottom edge
		// stays put and the item grows upward.
		placeAt(x, (short)(y + item.height - deltaY), item);
		setExtent(w, (short)deltaY, item);
	}
	
	/**
	 * Returns false only for unknown commands. Several cases reroute by calling handleCommand
	 * again with another code.
	 */
	public static boolean handleCommand(int cmd, GameScreen canvas) {
        GameState2 engine = canvas.world.engine;
		
		switch(cmd) { 
		case 1:
			advanceTo(23, canvas.world);
			break;
		case 2: { // jugar
        	   GameWorld world = canvas.world;
               if(canvas.mode == 0) {
            	
            	   PlayerUnit player = world.playerUnit;
   	            	// moveQueue[10] holds the custom track. If it is the active mode (queueLimit
   	            	// 10), its session is stopped before the reference is dropped.
   	            	if(player.customTrack != null) {
   	            		if(player.queueLimit == 10) {
   	            			endSession(player.cursorTile);
   	            			setTarget(null, player.cursorTile);
   	            		}
   	            		player.moveQueue[10] = null;
   	            		releaseCacheEntry(56, (GameWorld) dakarState.frame);
   	            		player.customTrack = null;
   	            	}
               
                   canvas.leaving = true;
                         
                   canvas.mode = -1;

                   ByteTable stringTable = canvas.world.engine.texts;
                   if (stringTable.content == null) {
                       loadTables(stringTable);
                   }
                   
                   engine.stageDone = false;
                   engine.stageFailed = false;
                   engine.stageSkipped = false;
                   
                   if(isFinished(engine)) {
                	   if (-1 == engine.savedStage) {  // No game in progress
                           engine.savedStage = 0;
                               engine.lastCheckpoint = -1;
                               engine.elapsed = 0;
                               engine.penalties = 0;
                               engine.points = 0;
                      }
                	   engine.stage = engine.savedStage;
                	   initState(engine.chosenDifficulty, engine.vehicle);
                    } else {
                       initState(engine.vehicle.difficulty, engine.vehicle);
                    }
                   
                    if(engine.camera != null) {
                    	// The fields are cleared so the old arrays can be collected even if
                    	// something else still holds the old camera.
                    	engine.camera.rows = (byte[][])null;
                        engine.camera.columns = null;
                        engine.camera.edges = null;
                        engine.camera.nodes = null;
                        engine.camera.planes = (byte[][])null;
                        engine.camera.masks = null;
                        engine.camera.ticks = null;
                        engine.camera.items = null;
                        engine.camera.objects = null;
                        engine.camera = null;
                    }
                    engine.camera = new Camera();
                    // Each stage loads its own page, starting at page 15 for stage 0.
                    int initialCamPage = engine.stage - 0 + 15;
                    getOrLoadPage(initialCamPage, true, (GameWorld) dakarState.frame);
                    engine.distance = 0;
                    engine.countdown = 1500;
                    engine.lastEvent = -1;
                    engine.rank = 0;
                    
                    Pool p = engine.pool;
                    // All 12 pool slots are marked free with id -1.
                    for (int i = 0; i < 12; i++) {
                       	p.slots[i].id = -1;
                    }
                       
                    resetControls(0, engine.controls);
                           
                    canvas.world.active = false;	
                    advanceTo(0, canvas.world);
               
               }
               else {
            	   setActive(true, canvas.world);
                   canvas.mode = 2;
               }  
               break;
	        }
		case 3:
			advanceTo(5, canvas.world);
			break;
		case 4: {
			canvas.paused = true;
			enterPendingState(canvas.world);
			break;
			}
		case 5:
			advanceTo(8, canvas.world);
			break;
		case 6:
			advanceTo(12, canvas.world);
			break;
		case 7:
			advanceTo(13, canvas.world);
			break;
		case 9:
			advanceTo(14, canvas.world);
			break;
		case 10:
			advanceTo(6, canvas.world);
			break;
		case 13: 
			return handleSoftKey(true, canvas);
		case 14: 
			return handleSoftKey(false, canvas);
		case 15:
			advanceTo(7, canvas.world);
			break;
		case 16: {
			// When blocked, these commands fall back to command 3 and command 10 instead.
			if(isNotBlocked(engine))
				advanceTo(11, canvas.world);
			else 
				handleCommand(3, canvas);
			break;
			}
		case 17: {
			if(isNotBlocked(engine))
				advanceTo(10, canvas.world);
			else 
				handleCommand(10, canvas);
			break;
			}
		case 18: {
        	 canvas.leaving = true;
	         advanceTo(23, canvas.world);
	         break;
			 }
		case 19: {
			   ItemList entry = (ItemList) canvas.selection;
			   handleCommand((int) getItem(entry.selected, entry).command, canvas);
			   break; 
			 }
		case 20: {
		   // Option 0 of the toggle means on.
		   boolean newVal = ((ItemList) getItem(1, getItem(0, (ItemList) canvas.selection))).selected == 0;
		   boolean soundOn = newVal;
		   GameWorld world = canvas.world;
		   world.soundEnabled = newVal;
		   if(!world.soundEnabled)
			   endSession(world.playerUnit.cursorTile);
		   if(soundOn) {
			   getBuffer();
			   setMode(5, false, canvas.world.playerUnit);
		   }
		   
		break;
		}
		case 21: {
		   boolean newVal = ((ItemList) getItem(1, getItem(1, (ItemList) canvas.selection))).selected == 0;
		   canvas.world.vibrationEnabled = newVal;
		   if(newVal)
			    vibrate(250, canvas.world.playerUnit);
		   else
			   getBuffer();
		   break;
		}
		case 22: {
			   applyAction(0);
	           Game p = dakarState.frame;
	           // The listener is notified with -116 at most once, because closed guards against a
	           // second close. closing is set before the cache is released and the MIDlet
	           // destroyed.
	           if(!p.closed) {
	        	   TreeNode n = p.listener;
	        	   if(n != null) { // if any, notify
	        		   dispatchCommand(n, -116, -1, n);
	               }
	        	   p.closed = true;
	           }
	           Dakar midlet = game;
	           midlet.closing = true;
	           pageCache.release();
	           System.gc();
	           ((MIDlet) midlet).notifyDestroyed();
	    	   break; 
		}
		case 23:
			advanceTo(17, canvas.world);
			break;
		case 24:
			advanceTo(18, canvas.world);
			break;
		case 25:
			setDirection((byte)5, canvas);
			break;
		case 26:
			setDirection((byte)3, canvas);
			break;
		case 27:
			setDirection((byte)4, canvas);
			break;
		case 28:
			setDirection((byte)8, canvas);
			break;
		case 29:
			setDirection((byte)7, canvas);
			break;
			
		case 30:
		case 31:
		case 32: {
			// Commands 30..32 map to difficulty 0..2. The chosen difficulty is stored only when
			// isFinished holds.
			int newDiff = 0 + (cmd - 30);
			engine.vehicle.difficulty = newDiff;
			if(isFinished(engine)) {
				engine.chosenDifficulty = newDiff;
				if(canvas.world.directStart) 
					handleCommand(42, canvas);
				else
				   advanceTo(20, canvas.world);
			}
			else
				handleCommand(24, canvas);
			break;
			}
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39: {
			// Commands 33..39 select stages 0..6.
			engine.stage = 0 + (cmd - 33);
			if(canvas.world.directStart)
				handleCommand(42, canvas);
			else
				handleCommand(2, canvas);
			break;
			}

		case 40: {
			canvas.world.page = canvas.world.page - 1;
			// Adding 8 before the modulo keeps the page in 0..7, e.g. page 0 goes to 7 instead of
			// -1.
			canvas.world.page = (canvas.world.page + 8) % 8;
			refreshPanel(canvas);
			break;
		}
		case 41: {
			canvas.world.page = canvas.world.page + 1;
			// Page 7 wraps to 0.
			canvas.world.page = canvas.world.page % 8;
			refreshPanel(canvas);
			break;
		}
		case 42: 
			advanceTo(19, canvas.world);
			break;
		case 43: {
			engine.gameType = 1;
			handleCommand(23, canvas);
			break;
			}
		case 44: {
			engine.gameType = 0;
			int sectorTime = engine.savedStage;
			// A positive savedStage leads to screen 9 first; otherwise control goes straight to
			// command 23.
			if(sectorTime > 0) {
				
				advanceTo(9, canvas.world);
			}
			else
				handleCommand(23, canvas);
			break;
			}
		case 45:
			showMenu(canvas);
			break;
		case 47: { 
			TrackScene scene = (TrackScene)canvas;
	        int mode = scene.stateId;
	        int newState;
	        
	        // Status 0 starts the race: any pending layout reset is consumed, the state is set to
	        // 1 and audio mode 0 is played.
	        if(engine.vehicle.raceStatus == 0) {
	        	if(scene.layoutReset) {
	                  scene.layoutReset = false;
	                  scene.dirtyFlags |= 5247;
	                  scene.flashTimer = 0;
	              }
	              setState(1, scene.vehicle);
	              setMode(0, false, scene.world.playerUnit);
	        }
	        else if(mode == 22) {
	        	scene.layoutReset = false;
	        	scene.dirtyFlags |= 5247;
	        	scene.flashTimer = 0;
	        }
	        else if(mode == 20) {
	        	resetLayout(scene);
	        }
	        else if(mode != 27 && testFlag(engine.vehicle.raceStatus, 6, engine)) {
	        	if(isFinished(scene.world.engine)) {
	        		flushCommand(0, scene.world);
	        		// Status 4 leads to 5. Otherwise the next screen is 22 when no game is saved
	        		// (savedStage -1) and 21 when one is.
	        		newState = (4 == scene.vehicle.raceStatus) ? 5 : ((-1 == scene.world.engine.savedStage) ? 22 : 21);
	        	}
	        	else
	        		newState = 5;
	        	advanceTo(newState, scene.world);
	        }
		
		break; }
		case 49: {
			if(isFinished(canvas.world.engine))
				advanceTo(20, canvas.world);
			else {
				handleCommand(2, canvas);
			}
			break;
		}
		case 50: {
			ByteTable stringTable = canvas.world.engine.texts;
            if(stringTable.content == null) {
                loadTables(stringTable);
            }
			advanceTo(21, canvas.world);
			break;
		}
		case 51: {
		   ItemList onOffOpt = (ItemList) getItem(1, getItem(2, (ItemList) canvas.selection));
		   GameWorld world = canvas.world;
		   boolean newVal = onOffOpt.selected == 0;
		   world.directStart = newVal;
			break;
		}
		case 52:
			if(canvas.world.levelStates[canvas.world.levelCount - 1] == 0)
				advanceTo(20, canvas.world);
			else
				handleCommand(2, canvas);
			break;
			
		default:
			return false;
	}
		return true;
}
	
	public static void setDirection(byte dir, GameScreen canvas) {
	        // Only 3, 4, 5, 7 and 8 are stored, but flushCommand runs for any changed value.
	        // Command 3 follows in every case.
	        if(dir != canvas.world.direction) {
               GameWorld world = canvas.world;
               switch(dir) {
                   case 3:
                   case 4:
                   case 5:
                   case 7:
                   case 8:
                       world.direction = dir;
                       break;
               }
               flushCommand(1, canvas.world);
            }
	        handleCommand(3, canvas);
	}
	
	/**
	 * Recursively sizes labels to their text. With center set, a label is centred horizontally in
	 * its parent; with fitParent set, the parent is widened, never narrowed, to hold it.
	 */
	public static void paintNode(Element node, boolean center, boolean fitParent, GameScreen canvas) {
        if(node != null) {
            if(node instanceof Container) {
                Container optionsContainer = (Container)node;
                short subItemsCount = 0;  // count the children of the container
                for(Element o = optionsContainer.firstChild; o != null; o = o.nextSibling)
                    subItemsCount++;
                short childCount = subItemsCount;
                for(int index = 0; index < childCount; index++)
                    paintNode(getChildAt(index, (Container)node), center, fitParent, canvas);
            } else if(node instanceof Layer) {
                Layer label = (Layer)node;
                if(label.wrapped) {
                    // Wrapped labels keep their width and take 14 pixels per line, e.g. 3 lines
                    // give 42.
                    setExtent(label.width, (short)(label.lineCount * 14), label);
                }
                else {
                	Font font = label.font;
                	ByteString title = label.text;
                	short textWidth = (short) measureText(title, 0, byteLength(title.chars), true, font);
                	short middle = (short)(label.parent.width / 2);
                	setExtent(textWidth, label.height, label);
                	if(center)
                		centerAt(middle, getCenter(makeRect(label.left, label.top, label.width, label.height))[1], label);
                }
                // widen the parent so that it holds the label
                if(fitParent) {
                	Element parent = node.parent;
                	if(parent != null && parent.width < node.left + node.width) {
                		setExtent((short) (node.left + node.width), parent.height, parent);
                	}
                }
            }
        }
	}

	public static void refreshPanel(GameScreen canvas) {
        Node globalItemsContainer = getOrLoadPage(51, true, canvas.world);
        Layer valuePattern = (Layer) advance(6, canvas.layout);
        ByteString value = (ByteString) getRef(4 + canvas.world.page, globalItemsContainer);
    
        setText(new ByteString(value), valuePattern);
        Layer valuePattern1 = (Layer) advance(7, canvas.layout);
        setText(new ByteString(value), valuePattern1);
        GameState2 engine = canvas.world.engine;
        int labelIndex = 0;
        ByteString prefix = (ByteString) getRef(16, globalItemsContainer);
        ByteString suffix = (ByteString) getRef(17, globalItemsContainer);
        // Each of the 3 rows fills two labels, 8+2*row and 9+2*row, so labels 8..13 are used. A
        // score of -1 marks an empty record and shows the name alone.
        for (int row = 0; row < 3; row++) {
        	ByteString line = getString(engine.records[canvas.world.page][row][0], canvas.world);
        	int score = engine.records[canvas.world.page][row][1];
        	if (score != -1) {
        		append(fromString(" ").chars, line);
        		append(prefix.chars, line);
        		append(new ByteString(score).chars, line);
        		append(suffix.chars, line);
        	}
        	Layer rowLabel = (Layer) advance(8 + labelIndex, canvas.layout);
        	setText(new ByteString(line), rowLabel);
        	int nextIndex = labelIndex + 1;
        	// The second label receives line itself, while the first got a copy.
        	setText(line, (Layer) advance(8 + nextIndex, canvas.layout));
        	labelIndex = nextIndex + 1;
        }
        Panel leftColumn = (Panel) advance(4, canvas.layout);
        layoutRow(leftColumn);
        Panel rightColumn = (Panel) advance(5, canvas.layout);
        layoutRow(rightColumn);
        paintNode(valuePattern, true, false, canvas);
        paintNode(valuePattern1, true, false, canvas);
        paintNode(leftColumn, false, true, canvas);
        paintNode(rightColumn, false, true, canvas);
        // Cells are centred only after paintNode has sized the columns, so the widths used here
        // are final.
        for (int row = 0; row < 3; row++) {
        	Element leftCell = (Container) getChildAt(row, (Container) getChildAt(0, (Container) leftColumn));
        	centerAt((short) (leftColumn.width / 2), getCenter(makeRect(leftCell.left, leftCell.top, leftCell.width, leftCell.height))[1], leftCell);
        	Element rightCell = (Container) getChildAt(row, (Container) getChildAt(0, (Container) rightColumn));
        	centerAt((short) (rightColumn.width / 2), getCenter(makeRect(rightCell.left, rightCell.top, rightCell.width, rightCell.height))[1], rightCell);
        }
    }

	public static boolean handleKey(byte keyCode, boolean pressed, GameScreen canvas) {
        boolean padPresent;
        if(canvas.keyHandler != null) {
            padPresent = true;
        } else
        padPresent = false;
        // Without a key handler the key is reported as unhandled, so the caller can process it.
        if(!padPresent)
            return false;
        if(pressed)
            canvas.onKeyDown(keyCode);
        else
            canvas.onKeyUp(keyCode);
        switch(keyCode) {
            case 17:
            case 21:
          		if(canvas.rightButton.visible) {
                      LoadableNode loadableNode = canvas.rightButton;
                      setPressed(!pressed, loadableNode);
          		}
          	    break;
            case 18:
            case 20:
               if(canvas.leftButton.visible) {
                   LoadableNode itemNode = canvas.leftButton;
                   setPressed(!pressed, itemNode);
               }
               break;
         }
         return true;
	}
	
	
	public static boolean handleSoftKey(boolean flag, GameScreen canvas) {
        // A code of 0 means no command, and the method then returns false. On screens 6 and 10,
        // the first soft key exits the same way as command 22.
        int softMenuCode = 0;
        switch(canvas.screenId) {
           case 6:
           case 10:
              if(flag) {
                  applyAction(0);
                  Game p = dakarState.frame;
                  if(!p.closed) {
                	  TreeNode n = p.listener;
                	  if(n != null) { // if any, notify
                         dispatchCommand(n, -116, -1, n);
                      }
                	  p.closed = true;
                  }
                  Dakar midlet = game;
                  midlet.closing = true;
                  pageCache.release();
                  System.gc();
                  ((MIDlet) midlet).notifyDestroyed();
                  break;
              }
              softMenuCode = 1;
              break;
           case 7:
              if(flag) {
                  startGame(null, true, canvas.world.engine);
              }
              softMenuCode = 1;
              break;
           case 9:
              if(flag) {
                  softMenuCode = 50;
                  break;
              }
              // Declining on screen 9 discards the saved game by setting savedStage to -1.
              canvas.world.engine.savedStage = -1;
              flushCommand(0, canvas.world);
              softMenuCode = 23;
              break;
           case 11:
              if(flag) {
                  softMenuCode = 3;
                  break;
              }
              softMenuCode = 1;
              break;
        }
        if(softMenuCode != 0) {
            handleCommand(softMenuCode, canvas);
            return true;
        } else {
            return false;
        }
    }
	
	public static void showMenu(GameScreen canvas) {
        ItemList menu = (ItemList) advance(3, canvas.layout);
        layoutRow((Panel) getItem(0, getItem(menu.selected, menu)));
    }
	
	public static void applyFlags(Effect effect, boolean allowed, boolean visible, GameScreen canvas) {
		if(allowed) {
	         setEffectEnabled(true, effect);
	         // visible picks frame 1, otherwise frame 0; it is ignored when allowed is false.
	         selectFrame(visible ? 1 : 0, effect);
	      } else {
	         setEffectEnabled(false, effect);
	      }
	}
}
