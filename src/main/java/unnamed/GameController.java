/*
 * Runs the game as one shared controller: it builds the six screens, runs script stacks each frame
 * and carries out the commands scripts issue against the map, dialogs, battles, shops, saves and
 * party. The constructor queues a start command on the main script stack, and init must then run
 * before render draws anything. Each update runs the main stack first and runs the active screen's
 * stack only when the main stack reports no work. After that it updates the active screen and the
 * enabled panels. Most map commands act only while slot 4, the map screen, is active, and they
 * read and write that screen's actors, overlays and tile map directly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Only one controller is used at a time: the static instance is set by the first constructor call,
 * and the static helpers all work through it.
 */
public final class GameController
{
	private GameCanvas canvas;
	private static GameController instance;
	/**
	 * Indexed by screen slot, and activeScreen selects from it. It stays null until init fills it.
	 */
	private BaseScreen[] components;
	/**
	 * -1 means no screen is active yet, so update and render skip the screen step until the first
	 * switchComponent.
	 */
	private int activeScreen = -1;
	private GameMenu selScreen;
	private ShopMenu cardScreen;
	private ModeHolder statusScreen;
	private MapScreen loadingScreen;
	private FieldScreen mapScreen;
	private BattleScene itemScreen;
	private DialogPanel dialog = null;
	private ScreenTransition overlayScreen = null;
	private UiResources displayManager = null;
	private ScriptTable data;
	/**
	 * The main script stack. It is created by the constructor and always has priority over
	 * subStack in update.
	 */
	private ScriptStack dataStack;
	/**
	 * The active screen's script stack. It is replaced by switchComponent and by loadScene.
	 */
	private ScriptStack subStack;
	/**
	 * Frame countdown for update: while the decremented value stays above 0, whole updates are
	 * skipped.
	 */
	private int halt = 0;
	private int statAttack = 0;
	private int statDefense = 0;
	private int statAgility = 0;
	private int statLuck = 0;
	private int statHealth = 0;
	private int statMagic = 0;

	/**
	 * Turns the loading hint on or off and puts the canvas into state 1 while busy and state 0
	 * otherwise.
	 */
	private static void setBusy(boolean enabled)
	{
		if(enabled)
		{
			ScreenDrawer.initHint(true);
			instance.canvas.setState((byte)1);
		}
		else
		{
			ScreenDrawer.initHint(false);
			instance.canvas.setState((byte)0);
		}
	}

	/**
	 * Refreshes the canvas right after setting the value, so progress can be shown while a long
	 * load runs on the same thread.
	 */
	public static void setProgress(int value)
	{
		ScreenDrawer.setProgress(value);
		instance.canvas.refresh();
	}

	/**
	 * A second construction returns at once and leaves that object's fields unset, so later code
	 * must go through getInstance.
	 */
	public GameController(GameCanvas cnv)
	{
		if(instance != null)
		{
			return;
		}
		instance = this;
		canvas = cnv;
		// The engine is built with this controller, and the result is not kept here.
		new ScriptEngine(this);
		data = new ScriptTable(5, 20, 20);
		dataStack = new ScriptStack();

		// queue the start command on the main script stack
		short[] command = {5};
		// The runner is created lazily with capacity 64 over the shared table, and it is pushed
		// once so the queued command has a runner to execute on.
		if(dataStack.current == null)
		{
			dataStack.current = new ScriptRunner(64, data);
			dataStack.stack.push(dataStack.current);
		}
		dataStack.current.queue.enqueue(command);
	}

	/**
	 * Enters the map's script stack while the map screen is active, and does nothing on any other
	 * screen. It pairs with unfreezeMap.
	 */
	public final void freezeMap()
	{
		if(activeScreen == 4)
		{
			mapScreen.scriptStack.enter();
		}
	}

	public final void unfreezeMap()
	{
		if(activeScreen == 4)
		{
			mapScreen.scriptStack.exit();
		}
	}

	/**
	 * Clears the canvas running flag and saves the settings.
	 */
	public final void stopRendering()
	{
		canvas.running = false;

		GameConfig.saveSettings();
	}

	/**
	 * Enter calls nest, so each lock needs a matching unlockScreen with the same bFading value, or
	 * holdCount on the screen stack stays off balance. Clearing the key state keeps keys pressed
	 * before the lock from being acted on afterwards.
	 */
	public static void lockScreen(boolean bFading)
	{
		instance.dataStack.enter();
		if(instance.subStack != null)
		{
			instance.subStack.enter();

			if(bFading)
			{
				instance.subStack.holdCount++;
			}
		}

		KeyInput.reset();
	}

	/**
	 * Like lockScreen, only a fading unlock lowers subStack.holdCount.
	 */
	public static void unlockScreen(boolean bFading)
	{
		instance.dataStack.exit();
		if(instance.subStack != null)
		{
			instance.subStack.exit();
			if(bFading)
			{
				instance.subStack.holdCount--;
			}
		}

		KeyInput.reset();
	}

	public static boolean isBusy()
	{
		return instance.dataStack.isBusy();
	}

	/**
	 * Stat ids 1 to 6 select attack, defense, agility, luck, health and magic. Any other id reads
	 * as 0.
	 */
	public static int getStat(byte statID)
	{
		switch (statID)
		{
			case 1:
				return instance.statAttack;
			case 2:
				return instance.statDefense;
			case 3:
				return instance.statAgility;
			case 4:
				return instance.statLuck;
			case 5:
				return instance.statHealth;
			case 6:
				return instance.statMagic;
			default:
				return 0;
		}
	}

	/**
	 * Writes for ids outside 1 to 6 are ignored.
	 */
	public static void setStat(byte statID, int value)
	{
		switch (statID)
		{
			case 1:
				instance.statAttack = value;
			break;
			case 2:
				instance.statDefense = value;
			break;
			case 3:
				instance.statAgility = value;
			break;
			case 4:
				instance.statLuck = value;
			break;
			case 5:
				instance.statHealth = value;
			break;
			case 6:
				instance.statMagic = value;
			break;
			default:
				;
		}
	}

	public final void update()
	{
		// With halt set to 20 by startBattle, the next 19 calls return here and the 20th runs
		// normally. After that halt keeps going negative, which still passes the check.
		if(--halt > 0)
		{
			return;
		}
		// The screen's own script stack runs only when execute returns false for the main stack,
		// so the main stack holds back screen scripts while it has work.
		if(!ScriptEngine.execute(dataStack))
		{
			ScriptEngine.execute(subStack);
		}

		// Scripts run just above may have led to destroy, which nulls instance, so the screen and
		// panel steps are skipped in that case.
		if(instance == null)
		{
			return;
		}
		if(activeScreen >= 0)
		{
			components[activeScreen].update();
		}
		if(displayManager != null)
		{
			// Panels are visited from index 0 upward. Only non-null, enabled panels are updated,
			// through contains(0, 0).
			for(int i = 0; i < displayManager.panels.length; ++i)
			{
				if(displayManager.panels[i] != null && displayManager.panels[i].enabled)
				{
					displayManager.panels[i].contains(0, 0);
				}
			}
		}
	}

	public final void render(Graphics g)
	{
		// Nothing is drawn until init has created both the overlay and the panel manager.
		if(overlayScreen == null || displayManager == null)
		{
			return;
		}
		if(activeScreen >= 0)
		{
			components[activeScreen].paint(g);
		}
		// Draw order goes back to front: the active screen, then the overlay bubble and overlay,
		// then the active panels from the last index down to 0, so panel 0 ends up on top.
		overlayScreen.paintBubble(g);
		overlayScreen.paint(g);
		for(int i = displayManager.panels.length - 1; i >= 0; --i)
		{
			if(displayManager.panels[i] != null && displayManager.panels[i].isActive())
			{
				displayManager.panels[i].draw(g, 0, 0);
			}
		}
	}

	public final void init()
	{
		// Progress moves through 10, 50, 70 and 100 as data, save archive, screens and buffers are
		// created, with the busy hint shown throughout.
		setBusy(true);
		setProgress(10);
		GameData.loadProperties();
		GameUtil.log("初始化資源完畢!");
		setProgress(50);

		SaveArchive.initialize();
		GameUtil.log("玩家數據基礎生成完畢!");
		setProgress(70);
		// Screen slots are fixed: 0 ModeHolder, 1 GameMenu, 2 ShopMenu, 3 BattleScene, 4
		// FieldScreen, 5 MapScreen. The many activeScreen == 4 checks mean the map screen.
		components = new BaseScreen[6];
		mapScreen = new FieldScreen(this);
		itemScreen = new BattleScene(this);
		selScreen = new GameMenu(this);
		cardScreen = new ShopMenu(this);
		statusScreen = new ModeHolder(this);
		loadingScreen = new MapScreen(this);
		components[4] = mapScreen;
		components[3] = itemScreen;
		components[1] = selScreen;
		components[2] = cardScreen;
		components[0] = statusScreen;
		components[5] = loadingScreen;
		GameUtil.log("舞台生成完毕!");
		setProgress(100);
		GraphicsCache.initScreenBuffer();
		GameUtil.log("繪製緩衝生成完畢!");
		// The overlay and panel manager must exist before switchComponent, which resets the
		// overlay, and before render, which requires both.
		overlayScreen = new ScreenTransition(this);
		GameUtil.log("顶层效果管理");
		displayManager = new UiResources();
		// The shared dialog panel, used by all the show* methods, is opened once here as widget 0.
		dialog = (DialogPanel)UiResources.openWidget((byte)0, "dialog", this);

		canvas.needsRedraw = true;
		if(canvas.needsRedraw)
		{
			// Starts on slot 0 with transition type 1.
			switchComponent(0, 1);
		}
		else
		{
			switchComponent( 0,  0);
			canvas.needsRedraw = true;
		}

		setBusy(false);
	}

	/**
	 * Command types 1 and 4 both restore the slot, 2 removes it and 3 stashes it. Other types do
	 * nothing.
	 */
	public static void changeParty(int commandType, int index)
	{
		switch (commandType)
		{
			case 1:
				SaveArchive.restoreSlot(index);
			break;
			case 2:
				SaveArchive.removeSlot(index);
			break;
			case 3:
				SaveArchive.stashSlot(index);
			break;
			case 4:
				SaveArchive.restoreSlot(index);
			break;
		}
	}

	/**
	 * Looks up the sprite on the map screen and applies the operation, with its arguments read
	 * from index 3 of allArgs.
	 */
	public final void runActorOp(int spriteId, short operation, int argStart, short[] allArgs)
	{
		applyActorOp(mapScreen.findSprite(spriteId), operation, 3, allArgs);
	}

	/**
	 * Dispatches one script operation onto an actor, reading its arguments from allArgs starting
	 * at argStart. A null actor or an unknown operation changes nothing.
	 */
	public static void applyActorOp(Actor actor, short operation, int argStart, short[] allArgs)
	{
		if(actor != null)
		{
			switch(operation)
			{
				case 1:
				{
					// The position arrives in tiles and is shifted into pixels: 3 becomes 48. The
					// facing byte is also copied into the behavior's heading before the behavior is
					// recalculated and placed.
					actor.posX = (short)(allArgs[argStart] << 4);
					actor.posY = (short)(allArgs[argStart + 1] << 4);
					byte b;
					actor.setFacing(b = (byte)allArgs[argStart + 2]);
					if(actor.behavior != null)
					{
						actor.behavior.heading = b;
					}
					if(actor.behavior != null)
					{	
						actor.behavior.leaveCell();
						actor.behavior.placeInMap();
					}
					return;
				}

				case 2:
				{
					byte b;
					// The argument is a byte index into the sequence table, and the resulting
					// entry becomes the display kind.
					actor.display.kind = GameTables.sequence[b = (byte)allArgs[argStart]];
					return;
				}
				
				case 3:
				{
					byte b;
					// The argument indexes the bitMasks table, and the entry found there becomes
					// the actor's step size.
					actor.stepSize = GameTables.bitMasks[b = (byte)allArgs[argStart]];
					return;
				}
				
				case 4:
					actor.setFacing((byte)allArgs[argStart]);
					return;
				
				case 5:
					actor.setState((byte)allArgs[argStart]);
					return;
				
				case 6:
					actor.display.setResId(allArgs[argStart]);
					actor.recalculate();
					return;
				
				// A negative argument returns the actor from state 2 to state 0, or does nothing
				// if it was not in state 2. A frame number switches the actor to state 2 and sets
				// the frame only when it differs: frameNo 4 with argument 4 leaves the frame alone
				// but still recalculates.
				case 7:
				{
					if(allArgs[argStart] < 0)
					{
						if(actor.state == 2)
						{
							actor.state = 0;
						}
						else
						{
							return;
						}
					}
					else
					{
						short frame = allArgs[argStart];
						if(actor.display.frameNo != frame)
						{
							actor.state = 2;
							actor.display.setFrame(frame);
						}
					}
					actor.recalculate();
					return;
				}
		
				case 8:
					// Only a positive argument makes the actor visible, so 0 and negative values
					// hide it.
					actor.visible = allArgs[argStart] > 0;
					return;
				
				case 9:
				{
					// 0 wraps a Wanderer, Walker or StepRunner behavior in a Behavior. 1 wraps any
					// non-Walker behavior in a Walker. 2 sets the reach and ensures a Wanderer. 3
					// ensures a StepRunner with the given serial script. Other values change
					// nothing. Each new behavior wraps the previous behavior object.
					if(allArgs[argStart] == 0 && (actor.behavior instanceof Wanderer || actor.behavior instanceof Walker || actor.behavior instanceof StepRunner))
					{
						actor.behavior = new Behavior(actor.behavior);
						return;
					}
					if(allArgs[argStart] == 1 && !(actor.behavior instanceof Walker))
					{
						actor.behavior = new Walker(actor.behavior);
						return;
					}
					if(allArgs[argStart] == 2)
					{
						actor.reach = (byte)allArgs[argStart + 1];
						if(!(actor.behavior instanceof Wanderer))
						{
							actor.behavior = new Wanderer(actor.behavior);
						}
						// The Wanderer's reach is refreshed even when the behavior was already a
						// Wanderer.
						((Wanderer)actor.behavior).reach = actor.reach;
						return;
					}
					if(allArgs[argStart] == 3)
					{
						if(!(actor.behavior instanceof StepRunner))
						{
							actor.behavior = new StepRunner(actor.behavior);
						}
						// The field is set directly and also through setSerialScript, so both the
						// stored id and whatever the setter prepares reflect the new script.
						actor.serialScript = allArgs[argStart + 1];
						actor.setSerialScript(allArgs[argStart + 1]);
					}
					return;
				}
				
				case 10:
					// Only the stored id is replaced, and no other actor state is touched.
					actor.touchScript = allArgs[argStart];
					return;
				
				case 11:
					actor.setSerialScript(allArgs[argStart]);
					return;
				
				case 12:
					// The new cell value is stored before leaveCell runs.
					actor.coveredCell = (byte)allArgs[argStart];
					// This operation dereferences behavior without a null check.
					actor.behavior.leaveCell();
					return;
				
				case 13:
					// The four arguments, starting at argStart, are passed in order as the box
					// values.
					actor.display.setBoxA(allArgs[argStart], allArgs[argStart + 1], allArgs[argStart + 2], allArgs[argStart + 3]);
				break;
			}
		}
	}

	/**
	 * The order is fixed: the old screen is turned off with the transition type before caches,
	 * input and overlay are reset, and only then is the target turned on. subStack is swapped last
	 * so update runs the new screen's scripts from the next frame.
	 */
	public final void switchComponent(int targetScreenIndex, int transitionType)
	{
		// The busy hint follows the target's running flag during the switch and is always cleared
		// at the end.
		setBusy(components[targetScreenIndex].running);
		if(activeScreen != -1)
		{
			components[activeScreen].setState(false, transitionType);
		}
		GraphicsCache.clearScreenBuffer();
		GraphicsCache.resetAll();
		KeyInput.reset();
		overlayScreen.reset();
		components[targetScreenIndex].setState(true, transitionType);
		subStack = components[targetScreenIndex].scriptStack;
		activeScreen = targetScreenIndex;
		setBusy(false);
	}

	/**
	 * Each scene load fully tears down the previous one first: every old actor leaves its cell and
	 * its display is reloaded before the lists are emptied. The scene file is then read field by
	 * field in a fixed order, so any change to the reads must match the file layout exactly.
	 */
	public final void loadScene(int sceneId, int mapXStart, int mapYStart, int playerFacing)
	{
		setBusy(true);
		KeyInput.reset();
		// Every map field is emptied before loading, so a failed load leaves the map screen
		// without a map.
		mapScreen.sceneId = 0;
		mapScreen.offsetX = 0;
		mapScreen.offsetY = 0;
		mapScreen.encounterTables = null;
		mapScreen.encounters = null;
		mapScreen.areas = null;
		mapScreen.areaScripts = null;
		mapScreen.map = null;
		for(int i = 0; i < mapScreen.sprites.size(); ++i)
		{
			Actor old = (Actor)mapScreen.sprites.elementAt(i);
			old.leaveCell();
			old.display.reload();
		}
		mapScreen.sprites.removeAllElements();
		mapScreen.overlays.removeAllElements();
		GraphicsCache.resetAll();
		overlayScreen.reset();
		overlayScreen.markUncovered();

		GameUtil.log("load scene -> " + sceneId);
		mapScreen.sceneId = sceneId;
		mapScreen.needsRelayout = true;
		mapScreen.active = false;
		GameUtil.openResource("/scene/", sceneId + ".bin");
		DataInputStream dis = GameUtil.getInput();
		try
		{
			setProgress(10);
			// A tile set byte above 0 is offset by 2000, so 5 gives tile id 2005. Zero or a
			// negative byte leaves tile id 0.
			byte tileSet = dis.readByte();
			int tileId = 0;
			if(tileSet > 0)
			{
				tileId = tileSet + 2000;
			}
			int mapFile = dis.readUnsignedByte();
			setProgress(20);
			// The save flag is read and the next boolean is consumed unused, keeping the reads
			// aligned with the file.
			mapScreen.saveAllowed = dis.readBoolean();
			dis.readBoolean();
			mapScreen.spriteIndices[0] = dis.readShort();
			mapScreen.spriteIndices[1] = dis.readShort();
			int count;
			// The encounter row count is an unsigned byte, so 0 to 255. When it is 0, encounters
			// and encounterTables stay null, and setEncounter then ignores every call.
			if((count = dis.readUnsignedByte()) > 0)
			{
				mapScreen.encounters = new short[count][5];
				mapScreen.encounterTables = new short[count][];
			}
			setProgress(30);
			// Each area is a short array whose length comes from a signed byte, followed by a
			// one-byte script id for that area.
			if((count = dis.readUnsignedByte()) > 0)
			{
				mapScreen.areas = new short[count][];
				mapScreen.areaScripts = new short[count];

				for(int i = 0; i < count; ++i)
				{
					mapScreen.areas[i] = GameUtil.readShorts(dis, dis.readByte());
					mapScreen.areaScripts[i] = dis.readByte();
				}
			}
			setProgress(40);
			// Actors are read as a fixed sequence of fields. Progress runs from 40 toward 70: with
			// 3 actors it reports 40, 50 and 60.
			if((count = dis.readUnsignedShort()) > 0)
			{
				for(int i = 0; i < count; ++i)
				{
					byte type = dis.readByte();
					String name = dis.readUTF();
					short x = dis.readShort();
					short y = dis.readShort();
					byte facing = dis.readByte();
					byte state = dis.readByte();
					byte stepIndex = dis.readByte();
					byte sequence = dis.readByte();
					int motionId = dis.readInt();
					short boxX = dis.readShort();
					short boxY = dis.readShort();
					short boxWidth = dis.readShort();
					short boxHeight = dis.readShort();
					short animSpeed = dis.readShort();
					String aiMode = dis.readUTF();
					byte reach = dis.readByte();
					short touchScript = dis.readShort();
					short serialScript = dis.readShort();
					Actor actor = new Actor(mapScreen, type, name, x, y, facing, state, stepIndex, sequence, motionId, boxX, boxY, boxWidth, boxHeight, animSpeed, aiMode);
					actor.reach = reach;
					actor.touchScript = touchScript;
					actor.serialScript = serialScript;

					mapScreen.sprites.addElement(actor);

					setProgress(40 + i * 30 / count);
				}
			}
			// The player actor is built from save data at the requested start position, is always
			// added after the scene actors, and uses type 0 with the manual mode.
			Actor s = 
			Actor.create(mapScreen, 0, SaveArchive.getSlotByIndex(0, 0).name, mapXStart, mapYStart, playerFacing, 0, SaveArchive.playerStepIndex, SaveArchive.playerSequence, SaveArchive.playerMotion, SaveArchive.playerBox[0], SaveArchive.playerBox[1], SaveArchive.playerBox[2], SaveArchive.playerBox[3], 
			SaveArchive.playerAnimSpeed, "manual");
			mapScreen.sprites.addElement(s);
			setProgress(70);
			// Overlay objects are read next and added with their animation speed offset by 1000
			// and a final value of 2.
			if((count = dis.readUnsignedShort()) > 0)
			{
				for(int i = 0; i < count; ++i)
				{
					byte type = dis.readByte();
					short x = dis.readShort();
					short y = dis.readShort();
					int motionId = dis.readInt();
					short boxX = dis.readShort();
					short boxY = dis.readShort();
					short boxWidth = dis.readShort();
					short boxHeight = dis.readShort();
					short animSpeed = dis.readShort();
					byte sequence = dis.readByte();
					MapObjectSlot object = new MapObjectSlot(type, x, y, animSpeed + 1000, motionId, boxX, boxY, boxWidth, boxHeight, sequence, 2);
					mapScreen.overlays.addElement(object);
				}
			}
			setProgress(90);
			// The script table is read from the rest of the scene stream. Script 0 is wrapped in a
			// runner and pushed as the scene's entry script, then its slot is cleared, leaving the
			// runner as the only holder.
			mapScreen.scriptTable = new ScriptTable(dis);
			mapScreen.scriptStack = new ScriptStack();
			ScriptTable scripts = mapScreen.scriptTable;
			mapScreen.scriptStack.push(scripts.scripts[0] == null ? null : new ScriptRunner(scripts.scripts[0], scripts, false), true);
			mapScreen.scriptTable.scripts[0] = null;
			System.gc();
			GameUtil.closeResource();

			// The map file holds a width int, a height int and a layer count byte, followed by one
			// tile byte per cell. A third layer is read and dropped when there are more than two,
			// and the attribute layer comes last.
			GameUtil.openResource("/mapdata/", mapFile + ".map");
			DataInputStream tis = GameUtil.getInput();
			int w = tis.readInt();
			int h = tis.readInt();
			byte pages = tis.readByte();
			int size = w * h;
			byte[] tiles = new byte[size];
			tis.readFully(tiles, 0, size);
			if(pages > 2)
			{
				// skip the unused extra layer
				tis.readFully(new byte[size], 0, size);
			}
			byte[] attr1 = new byte[size];
			tis.readFully(attr1, 0, size);
			GameUtil.closeResource();
			mapScreen.map = new TileMap(tileId, w, h, tiles, attr1);
			System.gc();
			setProgress(100);
			// Additive operators bind tighter than the shift, so this is two shorts per entry
			// times one entry fewer than actors plus overlays: 3 actors and 2 overlays give (2 + 3
			// - 1) << 1 = 8 shorts, or 4 cells.
			mapScreen.occupiedCells = new short[mapScreen.overlays.size() + mapScreen.sprites.size() - 1 << 1];
			int entry = 0;

			for(int i = 0; i < mapScreen.sprites.size(); ++i)
			{
				Actor actor;
				(actor = (Actor)mapScreen.sprites.elementAt(i)).refreshState();
				actor.attachScene(mapScreen.map);
				// Type 0 actors, such as the player, are refreshed and attached but take no
				// occupied-cell entry.
				if(actor.type != 0)
				{
					mapScreen.occupiedCells[entry << 1] = (short)actor.behavior.cellX;
					mapScreen.occupiedCells[(entry << 1) + 1] = (short)actor.behavior.cellY;
					entry += 1;
				}
			}
			for(int i = 0; i < mapScreen.overlays.size(); ++i)
			{
				MapObjectSlot k = (MapObjectSlot)mapScreen.overlays.elementAt(i);
				// Overlay pixel positions become cells by dividing by 16, so x 40 gives cell 2.
				// Each overlay's cell is marked with value 1 in the tile map.
				mapScreen.map.setCell(k.x / 16, k.y / 16, (byte)1);
				mapScreen.occupiedCells[entry << 1] = (short)(k.x / 16);
				mapScreen.occupiedCells[(entry << 1) + 1] = (short)(k.y / 16);
				entry += 1;
			}
			// The camera follows the player actor built above and is centered on it once
			// everything is placed.
			mapScreen.focus = s;
			mapScreen.centerOnFocus();
		}
		catch(Exception e)
		{
			GameUtil.log("载入scene:" + sceneId + "失败!");
			// Any read or parse failure is logged and rethrown as a RuntimeException without the
			// original cause. The finally block still closes the open resource.
			throw new RuntimeException();
		}
		finally
		{
			GameUtil.closeResource();
		}

		// The new scene's script stack becomes the running sub stack even when the active screen
		// is not the map.
		subStack = mapScreen.scriptStack;

		setProgress(100);
		setBusy(false);
	}

	/**
	 * Parameter layout: [1] row, [2] to [6] the five row values, [7] onward the flag list. With
	 * length 9, the row gets a two-entry flag list, and with length 7 or less its flag list
	 * becomes null.
	 */
	public final void setEncounter(short[] parameters)
	{
		if(activeScreen != 4)
		{
			return;
		}
		short layer = parameters[1];
		short cols = parameters[2];
		short bgVisible = parameters[3];
		short bgMaterial = parameters[5];
		short fgVisible = parameters[6];
		int bgFlagsCount;
		short[] bgFlags;
		if((bgFlagsCount = parameters.length - 7) > 0)
		{
			bgFlags = new short[bgFlagsCount];
			for(int i = 0; i < bgFlagsCount; ++i)
			{
				bgFlags[i] = parameters[i + 7];
			}
		}
		else
		{
			bgFlags = null;
		}
		if(mapScreen.encounters == null)
		{
			return;
		}
		// Rows outside the range read from the scene file are ignored rather than growing the
		// table.
		if(layer < 0 || layer >= mapScreen.encounters.length)
		{
			return;
		}
		mapScreen.encounters[layer][0] = cols;
		mapScreen.encounters[layer][1] = bgVisible;
		mapScreen.encounters[layer][2] = parameters[4];
		mapScreen.encounters[layer][3] = bgMaterial;
		mapScreen.encounters[layer][4] = fgVisible;
		mapScreen.encounterTables[layer] = bgFlags;
	}

	/**
	 * Parameters [1] to [15] feed Actor.create, with [2] and [15] as indices into the table's
	 * strings. [16] is the serial script, [17] the reach and [18] the touch script.
	 */
	public final void addActor(short[] parameters, ScriptTable scriptData)
	{
		Actor s = Actor.create(mapScreen, parameters[1], scriptData.strings[parameters[2]], parameters[3], parameters[4], parameters[5], parameters[6], parameters[7], parameters[8], parameters[9], parameters[10], parameters[11], parameters[12], parameters[13], parameters[14], scriptData.strings[parameters[15]]);
		s.setSerialScript(parameters[16]);
		s.reach = (byte)parameters[17];
		if(s.behavior instanceof Wanderer)
		{
			((Wanderer)s.behavior).reach = s.reach;
		}
		s.touchScript = parameters[18];
		mapScreen.sprites.addElement(s);
		// The actor is refreshed and attached to the current map after being listed, and the
		// relayout flag makes the map screen reprocess its sprites.
		s.refreshState();
		s.attachScene(mapScreen.map);
		mapScreen.needsRelayout = true;
	}

	public final void showDialog(int speakerType, int faceFrame, String text)
	{
		// A non-negative sprite number takes the speaker from that actor's name. -2 means the
		// text is a number indexing speakerNames.
		String speaker = speakerType >= 0 ? mapScreen.findSprite(speakerType).name : null;
		// This check is separate from the one above, so -2 gives no speaker name here, but the
		// colon rule below can still supply one.
		if(speakerType == -2)
		{
			text = GameTables.speakerNames[Integer.parseInt(text)];
		}
		int marker;
		// Only the first [$] marker is replaced by the current message text.
		if((marker = text.indexOf("[$]")) != -1)
		{
			String head = text.substring(0, marker);
			String tail = text.substring(marker + 3);
			text = head + MessageUtil.getMessage() + tail;
		}
		int colon;
		// When no speaker is set yet, a full-width colon at index 5 or earlier splits the text.
		// For example, Guard：Halt gives speaker Guard and text Halt, while a colon at index 6
		// leaves the text whole.
		if(speaker == null && (colon = text.indexOf("\uff1a")) >= 0 && colon <= 5)
		{
			speaker = text.substring(0, colon);
			text = text.substring(colon + 1);
		}

		dialog.state = 1;
		// Text wraps to the view width minus layout[11] and layout[12], the same amounts used as
		// the list's left offset below.
		dialog.list.setText(text, DeviceConfig.viewWidth - dialog.layout[11] - dialog.layout[12]);
		dialog.title = speaker;
		if(dialog.cornerBar != null)
		{
			dialog.cornerBar.setFrame(faceFrame);
		}
		short frameId = dialog.layout[22];
		Animator frame = new Animator(UiResources.instance.blockCount, (byte)3, (byte)1);
		frame.setBoxB(0, 0, DeviceConfig.viewWidth, DeviceConfig.viewHeight);
		frame.setFrame(frameId);
		dialog.commandBar = frame;
		dialog.width = DeviceConfig.viewWidth;
		// The panel's height is a fixed layout[0] rows plus layout[13] and layout[14], regardless
		// of the text: 3 rows of 16 pixels plus 4 and 4 gives 56, anchored to the bottom of the
		// view.
		dialog.height = dialog.layout[0] * GameTables.rowHeight + dialog.layout[13] + dialog.layout[14];
		dialog.posX = 0;
		dialog.posY = DeviceConfig.viewHeight - dialog.height;
		dialog.list.setup(dialog.posX + dialog.layout[11], dialog.posY + dialog.layout[13], dialog.layout[2], dialog.layout[0], GameTables.rowHeight, (byte)0, dialog.layout[3], false, false);
		dialog.tickCount = 0;
		dialog.visible = true;
		dialog.enabled = true;
		dialog.open = true;
		// A fading lock is taken, so the dialog holds both script stacks until it is closed.
		lockScreen(true);
	}

	/**
	 * Unlike showDialog, the box is sized to the wrapped text and centered in the view, and it
	 * uses dialog state 2.
	 */
	public final void showMessage(int faceFrame, String str)
	{
		if(str == null)
		{
			return;
		}
		dialog.state = 2;
		dialog.list.setText(str, DeviceConfig.viewWidth - dialog.layout[11] - dialog.layout[12]);
		dialog.width = dialog.list.maxLineWidth + dialog.layout[11] + dialog.layout[12];
		dialog.height = dialog.list.lineCount * GameTables.rowHeight + dialog.layout[13] + dialog.layout[14];
		dialog.posX = (DeviceConfig.viewWidth - dialog.width) / 2;
		dialog.posY = (DeviceConfig.viewHeight - dialog.height) / 2;
		dialog.list.setup(dialog.posX + dialog.layout[11], dialog.posY + dialog.layout[13], 0, dialog.list.lineCount, GameTables.rowHeight, (byte)0, 0, false, false);
		dialog.tickCount = 0;
		dialog.visible = true;
		dialog.enabled = true;
		dialog.open = true;
		lockScreen(true);
	}

	public final void showOptions(int callback, String question, String[] options)
	{
		// A null question, a null option array or an empty option array is ignored before any lock
		// is taken.
		if(question == null || options == null || options != null && options.length <= 0)
		{
			return;
		}
		// A non-fading lock is taken, so holdCount on the screen stack is not raised for option
		// prompts.
		lockScreen(false);
		dialog.state = 3;
		int wrapWidth = DeviceConfig.viewWidth - dialog.layout[11] - dialog.layout[12] - dialog.layout[17];
		dialog.list.setText(question, wrapWidth);
		// Question lines are capped at layout[1], so a 5-line question with a cap of 3 shows 3
		// rows.
		int lines = dialog.list.lineCount >= dialog.layout[1] ? (int)dialog.layout[1] : dialog.list.lineCount;
		dialog.width = DeviceConfig.viewWidth;
		dialog.height = lines * GameTables.rowHeight + dialog.layout[13] + dialog.layout[14];
		dialog.posX = 0;
		// The question box is stacked above the space a standard dialog would take at the bottom,
		// as computed in showDialog.
		dialog.posY = DeviceConfig.viewHeight - dialog.height - (dialog.layout[0] * GameTables.rowHeight + dialog.layout[13] + dialog.layout[14]);
		dialog.list.setup(dialog.posX + dialog.layout[11], dialog.posY + dialog.layout[13], 3, lines, GameTables.rowHeight, (byte)0, dialog.layout[3], false, false);
		dialog.tickCount = 0;
		dialog.visible = true;
		dialog.enabled = true;
		dialog.open = true;
		dialog.rows = options;
		dialog.selected = 0;
	}

	/**
	 * Parameter layout: [1] style, [2] an open flag that is set when it equals 1, [3] a wrap flag
	 * that is set when positive, [4] the starting selection, and [5] onward the string ids of the
	 * options. Styles other than 1 and 2 only build the strings.
	 */
	public final void showDialogText(short[] parameters, ScriptRunner stackItem)
	{
		short style = parameters[1];
		boolean defaultLet = parameters[2] == 1;
		boolean needWrap = parameters[3] > 0;
		short selected = parameters[4];
		String[] options = new String[parameters.length - 5];
		int i = 0;
		for(; i < options.length; ++i)
		{
			options[i] = stackItem.getString(parameters[i + 5]);
		}
		if(style == 1)
		{
			dialog.list.setTexts(options, DeviceConfig.viewWidth - dialog.layout[11] - dialog.layout[12]);
			dialog.width = DeviceConfig.viewWidth;
			dialog.height = dialog.list.lineCount * GameTables.rowHeight + dialog.layout[13] + dialog.layout[14];
			dialog.posX = 0;
			dialog.posY = (DeviceConfig.viewHeight - dialog.height) / 2;
			// With wrapping on, the list starts at the horizontal center of the view instead of at
			// the dialog's left inset.
			int left = needWrap ? DeviceConfig.viewWidth / 2 : dialog.posX + dialog.layout[11];
			dialog.list.setup(left, dialog.posY + dialog.layout[13], 2, options.length, GameTables.rowHeight, (byte)0, selected, needWrap, false);
			dialog.tickCount = 0;
			dialog.visible = true;
			dialog.enabled = true;
			dialog.open = defaultLet;
			dialog.state = 5;
			dialog.holdTicks = 0;
			lockScreen(true);
			return;
		}
		if(style == 2)
		{
			// Style 2 hands the options and selection to the dialog's own open method without
			// locking the screen here.
			dialog.open(options, selected);
		}
	}

	public static void setScreen(ScriptRunner path, boolean startImmediately)
	{
		// The runner is pushed onto the main stack, which runs ahead of the screen stack in
		// update.
		instance.dataStack.push(path, true);
	}

	public static GameController getInstance()
	{
		return instance;
	}

	public final BaseScreen getComponent(int level)
	{
		return components[4];
	}

	/**
	 * On the map screen, a focus actor with a Walker behavior gets its reverse flag set. In every
	 * other case nothing changes.
	 */
	public final void stepBack()
	{
		if(activeScreen == 4)
		{
			if(mapScreen.focus != null && mapScreen.focus.behavior != null && mapScreen.focus.behavior instanceof Walker)
			{
				((Walker)mapScreen.focus.behavior).reverse = true;
			}
		}
	}

	/**
	 * A negative type is treated as fatal. At most one object is removed: the first actor with
	 * that type, or else the first overlay of that type whose order is above 1.
	 */
	public final void removeActor(short type)
	{
		if(activeScreen != 4)
		{
			return;
		}
		if(type < 0)
		{
			GameUtil.log("sprite");
			throw new RuntimeException();
		}
		int i = 0;

		// Indices shift after removeElementAt, but the method returns straight away, so the loop
		// never runs with stale indices.
		for(int index = 0; index < mapScreen.sprites.size(); ++index)
		{
			Actor actor;
			if((actor = (Actor)mapScreen.sprites.elementAt(index)).type == type)
			{
				mapScreen.sprites.removeElementAt(index);
				actor.leaveCell();
				mapScreen.needsRelayout = true;
				return;
			}
		}
		while(i < mapScreen.overlays.size())
		{
			MapObjectSlot overlay;
			if((overlay = (MapObjectSlot)mapScreen.overlays.elementAt(i)).type == type && overlay.order > 1)
			{
				overlay.sprite.reload();
				mapScreen.overlays.removeElementAt(i);
				mapScreen.needsRelayout = true;
				break;
			}

			++i;
		}
	}

	/**
	 * Parameters: [1] mode, [2] x, [3] y, [4] value. Mode 0 writes the tile layer, mode 1 does
	 * nothing, and every other mode writes the cell layer through setCell.
	 */
	public final void setTile(short[] parameters)
	{
		if(activeScreen != 4)
		{
			return;
		}
		short mode = parameters[1];
		short x = parameters[2];
		short y = parameters[3];
		short value = parameters[4];
		if(mapScreen.map == null)
		{
			return;
		}
		switch(mode)
		{
			case 0:
			{
				TileMap map = mapScreen.map;
				if(map.tiles != null)
				{
					// Tiles are stored row by row, so on a map 20 wide, x 3 and y 2 land at index
					// 43. The index is not checked against the map size.
					map.tiles[y * map.width + x] = (byte)value;
				}
				
				mapScreen.map.needsFullPaint = true;
				return;
			}
			case 1:
				return;

			default:
				mapScreen.map.setCell(x, y, (byte)value);
			break;
		}
	}

	public final void followActor(short spriteIndex)
	{
		if(activeScreen != 4)
		{
			return;
		}
		// The focus becomes whatever findSprite returns for that index.
		mapScreen.focus = mapScreen.findSprite(spriteIndex);
	}

	/**
	 * A new pan is ignored while one is running. Tile coordinates are shifted into pixels and
	 * offset by half the screen: x 3 on a 240-wide screen gives a pivot of 48 + 120 = 168.
	 */
	public final void panCamera(short x, short y, short speed)
	{
		if(activeScreen != 4)
		{
			return;
		}
		if(!mapScreen.autoScroll)
		{
			mapScreen.autoScroll = true;
			mapScreen.pivotX = (x << 4) + DeviceConfig.screenWidth / 2;
			mapScreen.pivotY = (y << 4) + DeviceConfig.screenHeight / 2;
			mapScreen.scrollLimit = speed;
			mapScreen.focus = null;
			// Clearing the focus stops the camera following an actor, and entering the map script
			// stack holds map scripts in the same way freezeMap does.
			mapScreen.scriptStack.enter();
		}
	}

	public final void addOverlay(short type, short order, short motionId, short frame, short mapX, short mapY, short boxX, short boxY, short boxWidth, short boxHeight)
	{
		if(activeScreen != 4)
		{
			return;
		}
		// The last argument is clamped to 2. Only values above 1 request a relayout, matching
		// removeOverlay, which relayouts only when the order is above 1.
		MapObjectSlot overlay = new MapObjectSlot((byte)type, mapX, mapY, 0, motionId, boxX, boxY, boxWidth, boxHeight, 1, order > 1 ? 2 : (int)order);
		overlay.sprite.setFrame(frame);
		mapScreen.overlays.addElement(overlay);
		if(order > 1)
		{
			mapScreen.needsRelayout = true;
		}
	}

	/**
	 * Removes only the first overlay that matches both type and exact order. As in addOverlay,
	 * only orders above 1 mark the map for relayout.
	 */
	public final void removeOverlay(short type, short order)
	{
		if(activeScreen != 4)
		{
			return;
		}
		for(int index = 0; index < mapScreen.overlays.size(); ++index)
		{
			MapObjectSlot overlay;
			if((overlay = (MapObjectSlot)mapScreen.overlays.elementAt(index)).type == type && order == overlay.order)
			{
				overlay.sprite.reload();
				mapScreen.overlays.removeElementAt(index);
				if(order <= 1)
				{
					break;
				}
				mapScreen.needsRelayout = true;
				break;
			}
		}
	}

	/**
	 * The event's runner goes onto the main stack, pushed with false rather than the true that
	 * setScreen uses.
	 */
	public final void runEvent(short index)
	{
		dataStack.push(SaveArchive.triggerEvent(index), false);
	}

	/**
	 * Parameter layout: [1] a flee flag and [2] a boss flag, each set when positive, [3] the
	 * battle level, [4] to [6] the intro, start and end event ids, where 0 or less means none, and
	 * [7] onward the enemy type ids.
	 */
	public final void startBattle(short[] parameters)
	{
		boolean canFlee = parameters[1] > 0;
		boolean bossBattle = parameters[2] > 0;
		short battleLevel = parameters[3];
		short introEvent = parameters[4];
		short startEvent = parameters[5];
		short endEvent = parameters[6];
		short[] enemyIds = new short[parameters.length - 7];
		int i = 0;
		while(i < enemyIds.length)
		{
			enemyIds[i] = parameters[i + 7];
			++i;
		}
		BattleScene scene = itemScreen;
		Vector party = SaveArchive.slots;
		scene.playerCount = party.size();
		scene.enemyCount = enemyIds.length;
		// Party members fill the first slots and enemies follow: 3 party members and 2 enemies
		// give 5 units, with the enemies at indices 3 and 4. Cooldown rows exist only for the
		// party.
		scene.units = new Fighter[scene.playerCount + scene.enemyCount];
		scene.unitScores = new int[scene.units.length];
		scene.unitCooldowns = new byte[scene.playerCount][];
		int slot = 0;
		for(int n = 0; n < scene.playerCount; ++n)
		{
			scene.units[slot++] = (Fighter)party.elementAt(n);
		}
		for(int n = 0; n < scene.enemyCount; ++n)
		{
			scene.units[slot++] = new Fighter(enemyIds[n], true);
		}
		scene.battleLevel = battleLevel;
		scene.introScript = introEvent > 0 ? GameData.getEventTrigger(introEvent) : null;
		scene.startScript = startEvent > 0 ? GameData.getEventTrigger(startEvent) : null;
		scene.endScript = endEvent > 0 ? GameData.getEventTrigger(endEvent) : null;
		scene.canFlee = canFlee;
		scene.bossBattle = bossBattle;
		// Setting halt to one second of frames holds back update, including scripts, while the
		// switch to the battle screen settles.
		halt = DeviceConfig.framesPerSecond;
		switchComponent(3, 0);
	}

	public final void screenEffect(short op, short[] parameters)
	{
		// Only opcodes 50 to 55 and 63 do anything, and any other opcode is ignored. Opcodes 50
		// and 51 can also mark the map screen active, which loadScene cleared.
		switch(op)
		{
			case 50:
				overlayScreen.startTransition(parameters[1] == 1, parameters[2]);
				if(parameters[1] == 1)
				{
					mapScreen.active = true;
				}
			break;
			case 51:
				overlayScreen.markCovered();
				mapScreen.active = true;
			break;
			case 52:
				// Color components are masked to 0 to 255, so a stored -1 becomes 255.
				// parameters[1] is passed last.
				overlayScreen.setFade(parameters[2] & 255, parameters[3] & 255, parameters[4] & 255, parameters[1]);
			break;
			case 53:
				overlayScreen.setTint(parameters[1] == 1, parameters[2], parameters[3], parameters[4]);
			break;
			case 54:
				overlayScreen.setBubbleEnabled(parameters[1]);
			break;
			case 55:
				overlayScreen.startBubble(parameters[1] == 1, parameters[2], parameters[3], parameters[4]);
			break;
			case 63:
				overlayScreen.setSprite(parameters[1], parameters[2], parameters[3]);
			break;

		}
		return;
	}

	/**
	 * The instance is cleared first, so an update still in progress stops after its script step.
	 * The shared caches, game data, save archive and panel manager are then released, and the
	 * canvas drops its reference to this scene.
	 */
	public final void destroy()
	{
		GameCanvas owner = canvas;
		GameController old = owner.scene;
		instance = null;
		old.displayManager = null;
		GraphicsCache.clearAll();
		GameData.clear();
		SaveArchive.releaseAll();
		UiResources.instance = null;
		System.gc();
		owner.scene = null;
		System.gc();
	}

	/**
	 * Positive counts add items, negative counts remove the absolute amount, and 0 changes
	 * nothing.
	 */
	public static void changeItems(short itemId, short count)
	{
		if(count > 0)
		{
			SaveArchive.addItems(itemId, count);
			return;
		}
		if(count < 0)
		{
			SaveArchive.removeItems(itemId, -count);
		}
	}

	/**
	 * Type -1 applies the change to every party slot. Any other type applies it to the first slot
	 * with that type id and stops there.
	 */
	public static void changeStat(short type, short stat, short mode, short value)
	{
		int count = SaveArchive.getSlotCount();
		for(int i = 0; i < count; ++i)
		{
			Fighter object = SaveArchive.getSlot(i);
			if(type == -1 || object.typeId == type)
			{
				object.applyChange((int)stat, (int)mode, (int)value);
			}
			if(type >= 0 && object.typeId == type)
			{
				break;
			}
		}
	}

	/**
	 * The change goes to the first party slot of that unit type, and a missing unit is ignored.
	 * toggleRule receives the inverse of learn.
	 */
	public static void learnSkill(short unitType, short skillId, boolean learn)
	{
		int d;
		Fighter object;
		if((d = SaveArchive.indexOfSlot(unitType, 0)) < 0)
		{
			return;
		}
		object = SaveArchive.getSlot(d);
		Interpreter.toggleRule(object, GameData.getItem(skillId), !learn);
	}

	/**
	 * A unit type with no party slot is ignored before either mode runs.
	 */
	public static void equip(short unitType, short slot, short itemType, boolean equipping)
	{
		int d;
		Fighter unit;
		if((d = SaveArchive.indexOfSlot(unitType, 0)) < 0)
		{
			return;
		}
		unit = SaveArchive.getSlot(d);

		// Equip mode moves one item of type itemType from the inventory into slot slot. Unequip
		// mode needs itemType to be 0 or to match the equipped item id, returns the item to the
		// inventory, and runs its trigger when mp is positive.
		if(equipping)
		{
			Slot queuedSpr;
			if((queuedSpr = SaveArchive.findItemOfType(itemType)) != null)
			{
				unit.equip(slot, queuedSpr);
				SaveArchive.removeItemOfId(queuedSpr.id, 1);
			}
			return;
		}

		if(unit.equips[slot] == null || itemType != 0 && unit.equips[slot].itemId != itemType)
		{
			return;
		}
		Slot eq = unit.equips[slot];
		unit.unequip(slot);
		SaveArchive.stackItem(eq);

		ItemDef tmp;
		if((tmp = GameData.getItem(eq.itemId)).mp > 0)
		{
			setScreen(GameData.getEventTrigger(tmp.mp), true);
		}
	}

	/**
	 * Unit type -1 targets every party slot. Otherwise the first slot of that type is targeted,
	 * and a null result is skipped.
	 */
	public final void changeLevel(short unitType, short mode, short levels, boolean announce )
	{
		Fighter[] targets;
		if(unitType == -1)
		{
			targets = new Fighter[SaveArchive.getSlotCount()];
			int i;
			for(i = 0; i < targets.length; ++i)
			{
				targets[i] = SaveArchive.getSlot(i);
			}
		}
		else
		{
			targets = new Fighter[1];
			targets[0] = SaveArchive.getSlot(SaveArchive.indexOfSlot(unitType, 0));
		}
		Vector text = new Vector();
		byte e;
		int o;
		Vector list;
		int i;
		for(i = 0; i < targets.length; ++i)
		{
			if(targets[i] != null)
			{
				// Mode 0 treats levels as a level count. Otherwise it is a target level: target 10
				// at level 7 gives 3. Unit id -1 applies to every slot.
				o = mode == 0 ? (int)levels : levels - targets[i].level;
				e = targets[i].level;
				o = Interpreter.gainLevels(targets[i], o);
				if(o > 0 && announce)
				{
					text.addElement(targets[i].name + "等级提升" + o + "级");
					// Each unit that gains levels with announce set adds one line for its gain and
					// one line for each skill collected between its old and new level.
					list = Interpreter.collectTriggers(targets[i], e, targets[i].level);
					for(int n = 0; list != null && n < list.size(); ++n)
					{
						text.addElement("领悟" + GameData.getItem(((EntryRef)list.elementAt(n)).value).name);
					}
				}
			}
		}


		// Level messages are shown only when announce is set and some unit gained a level.
		if(!announce || text.size() <= 0)
		{
			return;
		}
		String[] arr = new String[text.size()];

		for(int n = 0; n < arr.length; ++n)
		{
			arr[n] = (String)text.elementAt(n);
		}

		// All lines are shown in a single dialog with selection -1.
		dialog.open(arr, -1);
	}

	public final void saveGame(int index)
	{
		// A negative index keeps the current save slot, as in loadGame.
		if(index >= 0)
		{
			SaveArchive.saveIndex = index;
		}
		byte c;
		// Result 1 and result 2 each show their own failure message. Any other result counts as
		// success and shows the saved message.
		if((c = SaveArchive.saveCurrent((DataOutputStream)null)) == 1)
		{
			showMessage(-1, SaveArchive.cannotSaveMessage);
			return;
		}

		if(c == 2)
		{
			showMessage(-1, SaveArchive.saveErrorMessage);
			return;
		}

		showMessage(-1, SaveArchive.savedMessage);
	}

	/**
	 * Results 1 and 2 show failure messages, and any other result shows nothing.
	 */
	public final void loadGame(int index)
	{
		if(index >= 0)
		{
			SaveArchive.saveIndex = index;
		}
		byte c = SaveArchive.loadCurrent((DataInputStream)null);
		if(c == 1)
		{
			showMessage(-1, SaveArchive.invalidSaveMessage);
			return;
		}
		if(c == 2)
		{
			showMessage(-1, SaveArchive.loadErrorMessage);
		}
	}

	public final void openShop(short type, short[] parameters)
	{
		if(parameters != null)
		{
			short[] changedParams;
			// The first two parameters are dropped, so a 5-element array hands 3 entries to the
			// shop. A null array passes null, and both paths then switch to slot 2.
			changedParams = new short[parameters.length - 2];
			for(int i = 2; i < parameters.length; ++i)
			{
				changedParams[i - 2] = parameters[i];
			}
			cardScreen.setItems(type, changedParams);
		}
		else
		{
			cardScreen.setItems(type, null);
		}
		switchComponent(2, 0);
	}
}
