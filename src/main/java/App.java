/*
 * Runs the MIDlet: it loads all media from one bundled resource stream, restores saved settings
 * and game state, and drives the menu, options, statistics, help and confirmation screens. The
 * constructor reads the resource in a fixed order (music, lock screen, sound effects, game,
 * lock-screen images, menu icons) while drawing a progress bar, then reads the record store. Menu
 * selections arrive through commandAction, which keeps a small state number in commandState and
 * hands board work to CardGame through switchScreen. Sound goes through playSound and stopSound,
 * which track the looping track so repeated requests don't restart it. destroyApp writes settings
 * and, when a game exists, its state back to the store.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class App extends MIDlet implements CommandListener {
	public static final String[] onOffLabels = new String[] { "On", "Off" };
	public static App instance;
	public static CardGame game;
	public static LockScreen lockScreen;
	/**
	 * Last menu choice (savedGameState plus the selected index), with bit 0x100 set while a
	 * confirmation form is up; 257 is the new-game confirmation.
	 */
	private int commandState;
	public static int screenId = -1;
	private Image[] images;
	private Command selectCommand;
	private Command quitCommand;
	private Command backCommand;
	private Command yesCommand;
	public static boolean started;
	public static boolean boardShown;
	private ChoiceGroup musicChoice;
	private ChoiceGroup sfxChoice;
	private ChoiceGroup backgroundChoice;
	private Gauge volumeGauge;
	/**
	 * 0 when a game exists and "Continue..." sits at menu index 0; 1 otherwise, which shifts every
	 * menu index up by one so each entry keeps the same state number.
	 */
	private int savedGameState = 1;
	private boolean showContinue = true;
	public static boolean initialized = false;
	private static int loadProgress = 0;
	/**
	 * Cached screens: 0 main menu, 1 options, 2 help index, 3 to 6 help pages, 7 statistics, 8
	 * new-game confirmation.
	 */
	private Screen[] screens = new Screen[10];
	public static boolean backgroundEnabled = true;
	public static boolean noSfx = false;
	private static Graphics progressGraphics;
	public static boolean viewOnly = false;
	public static int volume = 5;
	public static boolean gainSupported = false;
	public static boolean mediaSupported = false;
	public static boolean musicOn = true;
	public static boolean sfxOn = true;
	private static Sound currentSound;
	/**
	 * Index of the sound started with looping, or -1; lets playSound skip a request for the same
	 * looping sound.
	 */
	private static int loopingSound = -1;
	/**
	 * Gain values indexed by volume 0 to 10, matching the options gauge maximum of 10.
	 */
	private static final int[] volumeLevelsA = new int[] {
			0,
			32,
			64,
			80,
			96,
			128,
			160,
			192,
			224,
			240,
			255 };
	private static final int[] volumeLevelsB = new int[] {
			0,
			21,
			32,
			48,
			64,
			80,
			128,
			160,
			224,
			240,
			255 };
	/**
	 * Chosen in the constructor from the platform string.
	 */
	private static int[] gainTable = volumeLevelsA;
	private static Sound[] sounds;

	public App() {
		instance = this;
		try {
			// Probes for the media API by class name; absence leaves mediaSupported false and
			// music falls back to the sounds array.
			Class.forName("javax.microedition.media.Player");
			mediaSupported = true;
		} catch (ClassNotFoundException e) {
		}
		String platform = System.getProperty("microedition.platform");
		if (platform != null) {
			// Sets both flags at once: on this platform prefix noSfx becomes true and sfxOn false,
			// which also hides the SFx choice in options.
			sfxOn = !(noSfx = platform.startsWith("Nokia6600"));
			gainSupported = !platform.startsWith("Nokia7650");
			gainTable = platform.startsWith("NokiaN-Gage")
				? volumeLevelsB
				: volumeLevelsA;
		}
		new GameCanvas(Display.getDisplay(this));
		CardGame.resetTableau();
		screens[0] = new List("Main menu", List.IMPLICIT);
		quitCommand = new Command("Quit", Command.EXIT, 1);
		backCommand = new Command("Back", Command.BACK, 1);
		selectCommand = new Command("Select", Command.OK, 1);
		yesCommand = new Command("Yes", Command.OK, 1);
		try {
			DataInputStream dataInputStream = new DataInputStream(
					(getClass()).getResourceAsStream("/0"));
			// The stream must be read in exactly this order, since each loader consumes its own
			// block and the next one starts where it stopped.
			loadMusic(dataInputStream);
			loadProgress = 0;
			lockScreen = new LockScreen(dataInputStream);
			// Once progressGraphics is set, every readFullyWithProgress call draws a step of the
			// bar on the transition graphics.
			lockScreen.beginTransition(0);
			GameCanvas.waitForFrame();
			CardGame.drawLoadingScreen
				(progressGraphics = lockScreen.getTransitionGraphics());
			// Sleeps 45 ms and waits for a frame eight times so the loading screen gets shown
			// before the heavy reads start.
			for (int i = 0; i < 8; i++) {
				try {
					Thread.sleep(45L);
				} catch (InterruptedException ignored) {
				}
				GameCanvas.waitForFrame();
			}

			loadSoundEffects(dataInputStream);
			game = new CardGame(dataInputStream);
			lockScreen.loadImages(dataInputStream);
			images = new Image[8];
			for (int i = 0; i < 8; i++) {
				// Each icon is stored as a short length followed by that many image bytes.
				byte[] data = new byte[dataInputStream.readShort()];
				readFullyWithProgress(dataInputStream, data);
				images[i] = Image.createImage(data, 0, data.length);
			}

			dataInputStream.close();
			dataInputStream = null;
			// Clearing this stops later reads from drawing the bar.
			progressGraphics = null;
		} catch (Exception e) {
			// Any read or decode failure ends the application, since the menu needs these images.
			quitGame();
		}
		// Record 1 holds music, sfx, volume, background, then optional game state, the layout
		// destroyApp writes; a missing store or record throws and keeps the defaults.
		try {
			RecordStore store =
				RecordStore.openRecordStore("s", true);
			DataInputStream input =
				new DataInputStream(new ByteArrayInputStream
					(store.getRecord(1)));
			musicOn = input.readBoolean();
			sfxOn = input.readBoolean();
			volume = input.readInt();
			backgroundEnabled = input.readBoolean();
			// Bytes left after the settings mean a saved game, so the menu gains "Continue..." and
			// screenId is set to 1.
			if (input.available() > 0) {
				CardGame.loadState(input);
				screenId = 1;
				savedGameState = 0;
				showContinue = true;
			}
			input.close();
			input = null;
			store.closeRecordStore();
		} catch (Exception e) {
		}
		// Starts the looping music only after settings are loaded, so a stored musicOn of false is
		// honoured.
		playSound(7, true);
		initialized = true;
		lockScreen.setFrameDelay(45);
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		shutdownAudio();
		GameCanvas.instance.release();
		// Saves only after the constructor finished, so a failed load never overwrites stored
		// settings.
		if (initialized) {
			try {
				RecordStore store =
					RecordStore.openRecordStore("s", true);
				ByteArrayOutputStream bytes =
					new ByteArrayOutputStream();
				DataOutputStream output =
					new DataOutputStream(bytes);
				output.writeBoolean(musicOn);
				output.writeBoolean(sfxOn);
				output.writeInt(volume);
				output.writeBoolean(backgroundEnabled);
				// Game state is appended only when a game exists, so the constructor's available()
				// check sees it only then.
				if (savedGameState == 0) {
					CardGame.saveState(output);
				}
				byte[] data = bytes.toByteArray();
				// First run creates record 1 with addRecord; later runs overwrite that same
				// record.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
				store.closeRecordStore();
				output.close();
				output = null;
				bytes.close();
				bytes = null;
			} catch (Exception e) {
			}
		}
	}

	public static void quitGame() {
		// Raised before destroyApp so the canvas sees the exit while audio and the canvas are
		// released.
		GameCanvas.exiting = true;
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * Returns to the main menu once it has been shown at least once; before that, reactivates the
	 * game board.
	 */
	public static void refreshScreen() {
		if (started) {
			instance.showMainMenu();
		} else {
			game.activate();
		}
	}

	public static void switchScreen(int id) {
		boolean playEffect = false;
		screenId = id;
		switch (id) {
		case 0:
			game.refreshBoard(true, true);
			game.activate();
			break;

		case 1:
			game.clearSelection();
			break;

		// Falls through into case 2 so a committed selection also plays sound effect 5.
		case 3:
			game.commitSelection();
		case 2:
			playEffect = true;
			break;

		case 5:
			game.confirmMove();
			break;

		case 6:
			game.undoMoves();
			break;
		}
		if (playEffect) {
			playSound(5, false);
		}
	}

	/**
	 * Maps the current screen id to a follow-up one (0 and 5 go to 1, 3 goes to 4); other ids
	 * leave the screen unchanged.
	 */
	public static void restoreScreen() {
		int target = -1;
		switch (screenId) {
		case 0:
			target = 1;
			break;

		case 3:
			target = 4;
			break;

		case 5:
			target = 1;
			break;
		}
		if (target >= 0) {
			switchScreen(target);
		}
	}

	public void showMainMenu() {
		List list = (List)screens[0];
		// Entries are appended only on the first call; later calls reuse the list.
		if (list.size() == 0) {
			list.append("New game", images[1]);
			list.append("Gallery: Lena", images[2]);
			list.append("Statistics", images[3]);
			list.append("Options", images[4]);
			list.append("Help", images[5]);
			list.append("Info", images[6]);
			list.addCommand(quitCommand);
			list.addCommand(selectCommand);
		}
		// Inserts "Continue..." once, since showContinue is cleared below and only set again when
		// a new game starts.
		if (showContinue && savedGameState == 0) {
			list.insert(0, "Continue...", images[0]);
		}

		// Resets the highlight to the top only on the first display.
		if (!started) {
			list.setSelectedIndex(0, true);
		}
		showContinue = false;
		list.setCommandListener(this);
		GameCanvas.instance.setScreen(list);
		// Restarting music is harmless when it already loops, because playSound skips that case.
		playSound(7, true);
		started = true;
	}

	private void showStatistics() {
		Form form = (Form)screens[7];
		if (form == null) {
			screens[7] = new Form("Statistics");
			form = (Form)screens[7];
			form.append("Summary\n");
			form.addCommand(backCommand);
		}
		int last;
		// Deletes from the end down to index 1, keeping the "Summary" heading so only the figures
		// are refreshed.
		while ((last = form.size() - 1) > 0) {
			form.delete(last);
		}
		form.append("Total: " + CardGame.stats[0] + "\n");
		form.append("Solved: " + CardGame.stats[1] + "\n");
		form.append("Chips: " + CardGame.score);
		form.setCommandListener(this);
		GameCanvas.instance.setScreen(form);
	}

	// page -1 is the help index list, pages 0..3 are its text forms
	private void showHelpScreen(int page) {
		try {
			// Page -1 maps to screens[2], the help index list; pages 0 to 3 map to screens[3] to
			// screens[6].
			Screen screen = screens[3 + page];
			if (screen == null) {
				String text = null;
				switch (page) {
				case -1: {
					screens[2] = new List("Help", List.IMPLICIT);
					List list = (List)screens[2];
					list.append("Description", images[7]);
					list.append("Rules", images[7]);
					list.append("Gallery", images[7]);
					list.append("Controls", images[7]);
					list.addCommand(selectCommand);
					break;
				}

				case 0:
					text = "X-Freecell is the sexy version of the classic solitaire game. The objective is to win as many credits as possible, in order to buy sexy pictures of the beautiful model. Each game in the X-Freecell series includes six saucy photos from one particular model, and you can always download and install X-Freecell with new girls.\n\nWe hope that you enjoy X-Freecell! Many hot models are waiting for you!\n\nstudio.example";
					break;

				case 1:
					text = "The aim of the game is to place all cards in the four Home Cells by using the four Free Cells. The cards in the Home Cells must be built in ascending order, from ace to king of the same suit: \u201CAce, 2, 3, 4, 5, 6, 7\u201D and so on.\n\nThe Home Cells are located in the upper right corner and the Free Cells are located in the upper left corner of the playing area. There are eight Columns of revealed cards below.\nPossible actions you can take during the game are:\na) Move cards from the Columns or the Free Cells to the Home Cells. If a card is moved to the Home Cell, it cannot be moved again.\nb) Move cards from the Columns to the Free Cells. Each Free Cell may contain only one card.\nc) Move cards from the Columns or the Free Cells to another Column. Cards are being moved to a Column can only be placed on top of each other in descending order and in alternate colours. A sequence of cards can be moved if there are enough empty Free Cells and/or empty Columns.\nd) Any card or a sequence of cards can be moved to an empty Column.\n\nGaining Credits:\nYou start the game with a debt of 52 credits. You win credits by successfully managing to place cards in the Home Cells. If you manage to place all cards in the Home Cells, you also get a bonus for completing the game. Almost every X-Freecell deal may be won.\n\nAt any time during the game you can enter the gallery to buy new poses with your credits, or view the images you have already bought.";
					break;

				case 2:
					text = "All the sexy poses of the model are available in the gallery. When you have enough credits, you can buy a pose in the gallery and view it full screen. You can also move around the girl within the screen. All the poses you buy are saved and you can see them anytime and show them to your friends.\n\nAll information about the current game state is saved on exit. You can always continue playing from the same place that you left in your last session.";
					break;

				case 3:
					text = "Use your joystick or the following keys to navigate through X-Freecell:\n\n4 - Left\n6 - Right\n2 - Up\n8 - Down\n5 or Left soft key - Select\nRight soft key - Menu\n1 - Direct drop to a Free Cell (previous image in gallery)\n3 - Undo (next image in gallery)\n7 - Direct drop to a Home Cell\n* - Gallery\n# - Immediate game exit\n0 - Mute\n\nPick up single card:\nTo pick up a single card from a Column or from a Free Cell, press \u201CSelect\u201D (\u201C5\u201D or \u201CLeft soft key\u201D). To place the card on a Free Cell press \u201C1\u201D. To place the card on a Home Cell press \u201C7\u201D.\n\nPick up multiple cards:\nTo pick up a sequence of cards from a Column press \u201CSelect\u201D + \u201CUp\u201D + \u201CSelect\u201D (\u201C5\u201D or \u201CLeft soft key\u201D + \u201C2\u201D + \u201C5\u201D or \u201CLeft soft key\u201D).\n\nDrop card(s):\nTo drop/place card(s) press \u201CSelect\u201D (\u201C5\u201D or \u201CLeft soft key\u201D).";
					break;
				}
				// Each text page takes its title from the entry selected in the help list, so that
				// list must exist before any page is built.
				if (page >= 0) {
					screens[3 + page] = new Form
						(((List)screens[2]).getString
							(((List)screens[2]).getSelectedIndex()));
					((Form)screens[3 + page]).append(text);
				}
				screen = screens[3 + page];
				// Back is added to both the list and the text pages; commandAction tells them
				// apart by the displayable.
				screen.addCommand(backCommand);
			}
			screen.setCommandListener(this);
			GameCanvas.instance.setScreen(screen);
		} catch (Throwable throwable) {
			exitApp();
		}
	}

	public static final void exitApp() {
		quitGame();
	}

	/**
	 * Implicit List selection arrives as a SCREEN-type command, so it is handled like Select;
	 * settling flags are set in the branches and acted on at the end.
	 */
	public void commandAction(Command command, Displayable displayable) {
		boolean stopGame = false;
		boolean newGame = false;
		boolean showOptions = false;
		boolean pauseAfter = false;
		if (command == quitCommand) {
			quitGame();
		}
		if (command == yesCommand) {
			switch (commandState) {
			case 257:
				newGame = true;
				break;

			case 260:
				CardGame.finished = true;
				showOptions = true;
				break;
			}
			// Clears the confirmation bit so the state returns to its plain menu value.
			commandState &= ~0x100;
		} else
		if (command == backCommand) {
			switch (commandState) {
			case 3:
			case 257:
				showMainMenu();
				break;

			// Back from options is where changes take effect: volume, music, sfx and background
			// flags are read from the form controls.
			case 4:
				game.feltImage = game.backgroundImage = null;
				setVolume(volumeGauge.getValue());
				musicOn = musicChoice.getSelectedIndex() == 0;
				sfxOn = sfxChoice.getSelectedIndex() == 0;
				backgroundEnabled = backgroundChoice.getSelectedIndex() == 0;
				showMainMenu();
				break;

			// Back from the help list goes to the main menu; back from a help page goes to the
			// help list.
			case 5:
				if (displayable.equals(screens[2])) {
					showMainMenu();
				} else {
					showHelpScreen(-1);
				}
				break;

			case 260:
				showOptions = true;
				break;
			}
			commandState &= ~0x100;
		} else if (command == selectCommand || command.getCommandType() == Command.SCREEN) {
			if (displayable == screens[0]) {
				// With a saved game, index 0 gives state 0 (Continue); without one, index 0 gives
				// state 1 (New game), so both menus share the case numbers.
				switch (commandState = savedGameState +
						((List)screens[0]).getSelectedIndex()) {
				case 0:
					if (CardGame.finished) {
						stopGame = true;
						break;
					}
					game.refreshBoard(false, true);
					game.activate();
					break;

				// With a game in progress this asks for confirmation, which sets commandState to
				// 257 so Yes then starts the new game.
				case 1:
					if (savedGameState == 0) {
						showConfirm
							(8, "New game",
							 "Your previous gallery images and winnings will be lost. Are you sure you want to start a new game?");
						break;
					} else {
						showContinue = true;
						newGame = true;
						savedGameState = 0;
						break;
					}

				// Gallery entry: with no game yet it first starts one; either way the game is
				// paused afterwards by pauseAfter.
				case 2:
					if (savedGameState > 0) {
						showContinue = true;
						newGame = true;
						savedGameState = 0;
					} else {
						game.refreshBoard(false, !viewOnly);
						game.activate();
					}
					pauseAfter = true;
					break;

				case 3:
					showStatistics();
					break;

				case 4:
					showOptions = true;
					break;

				case 5:
					showHelpScreen(-1);
					break;

				case 6:
					lockScreen.beginTransition(1);
					break;
				}
			} else if (displayable == screens[2]) {
				showHelpScreen(((List)screens[2]).getSelectedIndex());
			}
		}
		// Both cases rebuild and show the board through switchScreen(0); only a new game resets
		// the score first.
		if (stopGame || newGame) {
			if (newGame) {
				CardGame.resetScore();
			}
			switchScreen(0);
			commandState = 0;
		} else {
			if (showOptions) {
				// The form and its controls are built once; the selections are refreshed from the
				// flags on every display.
				Form form = (Form)screens[1];
				if (form == null) {
					screens[1] = new Form("Options");
					form = (Form)screens[1];
					volumeGauge = new Gauge("Sound vol.:", true, 10, volume);
					musicChoice = new ChoiceGroup("Music:", ChoiceGroup.EXCLUSIVE, onOffLabels, null);
					sfxChoice = new ChoiceGroup("SFx:", ChoiceGroup.EXCLUSIVE, onOffLabels, null);
					backgroundChoice = new ChoiceGroup("Background:", ChoiceGroup.EXCLUSIVE, onOffLabels, null);
					form.append(musicChoice);
					// Controls are added only where the platform allows them, though all are
					// created so the back handler can read them.
					if (!noSfx) {
						form.append(sfxChoice);
					}
					if (gainSupported) {
						form.append(volumeGauge);
					}
					form.append(backgroundChoice);
					form.addCommand(backCommand);
				}
				musicChoice.setSelectedIndex(musicOn ? 0 : 1, true);
				sfxChoice.setSelectedIndex(sfxOn ? 0 : 1, true);
				backgroundChoice.setSelectedIndex(backgroundEnabled ? 0 : 1, true);
				form.setCommandListener(this);
				GameCanvas.instance.setScreen(form);
				stopSound();
			}
		}
		if (pauseAfter) {
			game.pauseGame();
		}
	}

	private void showConfirm(int index, String title, String message) {
		// Marks a pending confirmation; Yes and Back clear the bit again.
		commandState |= 0x100;
		Form form = (Form)screens[index];
		if (form == null) {
			screens[index] = new Form(title);
			form = (Form)screens[index];
			form.append(message);
			form.addCommand(yesCommand);
			form.addCommand(backCommand);
		}
		form.setCommandListener(this);
		GameCanvas.instance.setScreen(form);
	}

	public static final void loadMusic(DataInputStream input)
		throws Exception {
		if (mediaSupported) {
			SoundManager.load(input);
		} else {
			// Without the media API the music block is skipped by its length prefix so later
			// loaders stay aligned.
			input.skip(input.readShort());
		}
	}

	public static final void loadSoundEffects
		(DataInputStream input) throws Exception {
		sounds = new Sound[8];
		for (int i = 0; i < 8; i++) {
			byte[] data = new byte[input.readShort()];
			readFullyWithProgress(input, data);
			// A sound that fails to build leaves a null slot, but its bytes are already consumed
			// so the stream stays aligned.
			try {
				currentSound = sounds[i] = new Sound(data, 1);
			} catch (Exception e) {
			}
		}
	}

	// index 7 is the music track, the others are sound effects
	public static final void playSound(int index, boolean loop) {
		try {
			// A looping request for the sound already looping is ignored, so the music keeps
			// playing instead of restarting.
			boolean alreadyPlaying = index == loopingSound && loop;
			if (!alreadyPlaying) {
				stopSound();
			}
			if (!alreadyPlaying && (index == 7 && musicOn || index != 7 && sfxOn)) {
				int playing;
				synchronized (GameCanvas.instance) {
					if (mediaSupported && index == 7) {
						// Media volume is volume times 16 capped at 100: volume 5 gives 80, volume
						// 7 gives 112 which becomes 100.
						SoundManager.play(0, true, Math.min(volume * 16, 100));
					} else {
						currentSound = sounds[index];
						if (gainSupported) {
							// Gain comes from the platform table; volume 10 picks the last entry,
							// 255.
							currentSound.setGain(gainTable[volume]);
						}
						currentSound.play(loop ? 0 : 1);
					}
					// Only looping sounds are remembered, so a later one-shot effect still stops
					// and replaces the music.
					playing = loop ? index : -1;
				}
				loopingSound = playing;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Ignored when gain is unsupported, so volume keeps its stored value on such platforms.
	 */
	public static final void setVolume(int level) {
		if (gainSupported) {
			volume = level;
			currentSound.setGain(gainTable[level]);
		}
	}

	public static final void shutdownAudio() {
		stopSound();
		if (mediaSupported) {
			SoundManager.closeAll();
		}
	}

	public static final void resetAudio() {
		if (mediaSupported) {
			loopingSound = -1;
			SoundManager.stop();
		}
	}

	public static final void stopSound() {
		// Clearing the looping index makes the next playSound of the music start it again.
		loopingSound = -1;
		if (mediaSupported) {
			SoundManager.stopAndRewind();
		}
		if (currentSound != null) {
			currentSound.stop();
		}
	}

	/**
	 * Sets the clip and then intersects with the same rectangle, so the result is exactly that
	 * rectangle.
	 */
	public static final void setClipRect
		(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		graphics.clipRect(x, y, width, height);
	}

	public static final void resetClip(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		graphics.clipRect(0, 0, 176, 208);
	}

	public static final void readFullyWithProgress
		(DataInputStream input, byte[] data) throws IOException {
		input.readFully(data);
		if (progressGraphics != null) {
			// Bar width grows with each call: the 17th call gives 17 * 144 / 51 = 48 pixels, and
			// the 51st reaches 144.
			int width = ++loadProgress * 144 / 51;
			progressGraphics.setColor(16764108);
			progressGraphics.fillRect(16, 125, width, 1);
			progressGraphics.setColor(16729156);
			progressGraphics.fillRect(16, 126, width, 1);
			GameCanvas.waitForFrame();
		}
	} // end readFullyWithProgress
}
