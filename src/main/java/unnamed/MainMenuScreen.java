/*
 * Runs the title menu through a six-section Dialog shown by the "title" widget. Until a soft key
 * is pressed, update only picks sound on or muted and starts the title music. After that, each
 * frame steps the Dialog and acts on confirmations (action 2) according to the current section.
 * The static initialized flag outlives the screen, so an instance built later restarts the music
 * in its constructor.
 */
package unnamed;

import game.GameMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends BaseScreen {
	/**
	 * Sections: 0 holds the title entries, 1 the save slots, 3 the volume choices, and 2, 4 and 5
	 * are button sets.
	 */
	private Dialog menu = new Dialog(6, 3);
	private Widget panel;
	public static boolean initialized = false;

	public MainMenuScreen(GameController screenOwner) {
		super(screenOwner);
		Vector entries = new Vector();

		for(int i = 0; i < GameTables.titleEntries.length; ++i) {
			// titleEntryData holds three ints per entry. Slot 0 is the value passed here and slot 1
			// is the command code read in handleCommand.
			entries.addElement(new TaggedValue(GameTables.titleEntries[i], (int[])null, GameTables.titleEntryData[i * 3]));
		}

		ListCursor mainList;
		(mainList = new ListCursor(entries)).setPageSize(1);
		// Shows one entry at a time; setKeys takes the up, down, left and right key codes in that
		// order.
		mainList.setKeys(new byte[]{5}, new byte[]{4}, new byte[]{6}, new byte[]{7});
		this.menu.setSection(0, mainList, false);
		entries = new Vector();
		int[][] slotLists = new int[GameTables.saveSlots][];
		String[] timeLabels = new String[GameTables.saveSlots];

		for(int i = 0; i < GameTables.saveSlots; ++i) {
			slotLists[i] = SaveArchive.getUsedSlots(i);
			timeLabels[i] = SaveArchive.getTimeLabel(i);
			// Each save entry carries that slot's time label and used-slot list, and has -1 as its
			// value.
			entries.addElement(new TaggedValue(SaveArchive.getTimeLabel(i), SaveArchive.getUsedSlots(i), -1));
		}

		ListCursor saveList;
		(saveList = new ListCursor(entries)).setPageSize(GameTables.saveSlots);
		this.menu.setSection(1, saveList, true);
		ListCursor volumeList;
		(volumeList = Dialog.createSection(new String[]{" 静音 ", "音量 小 ", "音量 大 "}, (Object[])null, (int[])null)).setPageSize(3);
		this.menu.setSection(3, volumeList, true);
		this.menu.setSection(2, Dialog.createButtonSet((byte)2), true);
		this.menu.setSection(4, Dialog.createButtonSet((byte)2), true);
		this.menu.setSection(5, Dialog.createButtonSet((byte)2), true);
		this.menu.reset();
		// When a save is current, title entry 1 and that save slot start out selected.
		if(SaveArchive.saveIndex >= 0) {
			this.menu.setSectionValue(0, 1);
			this.menu.setSectionValue(1, SaveArchive.saveIndex);
		}

		if(initialized) {
			// The levels 0 to 2 set on this screen map to player volumes 0, 33 and 66.
			MusicPlayer.setVolume(GameConfig.volume * 33);
			MusicPlayer.play(GameTables.titleMusic, -1);
		}

	}

	public final void paint(Graphics g) {
	}

	public final void setActive(boolean active) {
		if(active) {
			this.panel = UiResources.openWidget((byte)1, "title", this.menu);
			this.panel.enabled = true;
			this.panel.visible = true;
		} else {
			UiResources.closeWidget("title", true);
			MusicPlayer.release();
		}
	}

	public final void update() {
		if (!initialized) {
			// the first soft key press decides whether sound starts on or muted
			if(KeyInput.isKeyDown(6)) {
				GameConfig.volume = (byte)2;
				MusicPlayer.setVolume(GameConfig.volume * 33);
				MusicPlayer.play(GameTables.titleMusic, -1);
				this.menu.setSectionValue(3, GameConfig.volume);
				initialized = true;
			} else if(KeyInput.isKeyDown(7)) {
				GameConfig.volume = 0;
				MusicPlayer.setVolume(GameConfig.volume * 33);
				MusicPlayer.play(GameTables.titleMusic, -1);
				this.menu.setSectionValue(3, GameConfig.volume);
				initialized = true;
			}

			// Input is cleared on every frame of this phase, so any key other than the two soft
			// keys is dropped.
			KeyInput.reset();
		} else {
			int action = this.menu.step();
			int section = this.menu.getCurrent();
			int value = this.menu.getSectionValue(section);
			byte loadResult;
			switch(section) {
			case 0:
				this.handleCommand(action, value);
				break;
			case 1:
				// Loading is refused while GameController reports busy. Results 1 and 2 show
				// different messages, and other results show none.
				if(action == 2 && !GameController.isBusy()) {
					if((loadResult = SaveArchive.loadSlot(value, (DataInputStream)null)) == 1) {
						this.controller.showMessage(-1, SaveArchive.invalidSaveMessage);
					} else if(loadResult == 2) {
						this.controller.showMessage(-1, SaveArchive.loadErrorMessage);
					}
				}
				break;
			case 2:
				if(action == 2) {
					this.menu.setPending(1);
				}
				break;
			case 3:
				if(action == 2) {
					MusicPlayer.setVolume((GameConfig.volume = (byte)value) * 33);
					this.menu.setPending(1);
				}
				break;
			case 5:
				if(action == 2) {
					this.menu.setPending(1);
				}
				break;
			default:
				break;
			}

		}
	}

	private void handleCommand(int action, int entry) {
		if(action == 2) {
			// entry is the value of section 0 and picks a row of titleEntryData. Code 1 zeroes
			// play time and starts at event trigger 0. Codes 2 and 3 sync the save and volume
			// sections. Code 10 opens a link named by the game name and, if that succeeds, waits a
			// second before stopRendering. Code 11 stops rendering at once.
			switch(GameTables.titleEntryData[entry * 3 + 1]) {
			case 1:
				SaveArchive.setPlayTime(0L);
				GameController.setScreen(GameData.getEventTrigger(0), true);
				return;
			case 2:
				this.menu.setSectionValue(1, SaveArchive.saveIndex);
				return;
			case 3:
				this.menu.setSectionValue(3, GameConfig.volume);
				return;
			case 9:
				break;
			case 10:
				if(GameMIDlet.openUrl(GameConfig.gameName)) {
					try {
						Thread.sleep(1000L);
					} catch (Exception e) {
					}

					this.controller.stopRendering();
				}
				break;
			case 11:
				this.controller.stopRendering();
			}

		}
	}
}
