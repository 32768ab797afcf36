/*
 * Plays the game end to end in MicroEmulator's headless launcher by pressing keys straight into
 * the canvas's keyPressed and polling its fields until the loop thread has moved the game on. The
 * static midlet, game and loop are shared by every helper and replaced on each start, so a test
 * first calls start, fresh, menu or newGame. As the tests use them, -1 to -4 are up, down, left
 * and right, -5 selects, and -6 and -7 are the soft keys. States such as 30 (a stage), 60 (the
 * menu) and 80 (name entry) are compared as plain numbers.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * The game as MicroEmulator's headless launcher runs it, driven by keys. Fields are read, and set
 * only to reach a state, through reflection.
 */
public class GameTest {
	static GameMid midlet;
	static GameCanvas game;
	static Thread loop;

	interface Cond {
		boolean ok() throws Exception;
	}

	/**
	 * The condition is checked before each 10 ms sleep, so one that already holds returns at once.
	 * The assertion fails the test with "timed out" once 15 seconds have passed without it
	 * holding.
	 */
	static void until(Cond cond) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !cond.ok(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	static void untilState(final int state) throws Exception {
		until(() -> game.state == state);
	}

	/** Ends the game loop; the emulator has its launcher back once the loop's thread is over. */
	static void stop() throws Exception {
		// With no game yet, as on the first start, there is nothing to end. Otherwise the join
		// waits until the loop thread has seen the flag and returned.
		if (game != null) {
			set("exitRequested", Boolean.TRUE);
			loop.join();
		}
	}

	/** Ends a running game, then has the emulator start GameMid afresh. */
	static void start() throws Exception {
		// Each start begins unpaid, so a purchase only succeeds after a test sets paid itself.
		PackLoader.paid = false;
		final GameMid old = midlet;
		stop();
		if (old == null) {
			System.setProperty("java.awt.headless", "true");
			new Thread() {
				public void run() {
					Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMid"});
				}
			}.start();
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		// The MIDlet's own Display is read: a Display.getDisplay here could race startApp's.
		until(() -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() instanceof GameMid
				&& ((GameMid) MIDletBridge.getCurrentMIDlet()).display != null
				&& ((GameMid) MIDletBridge.getCurrentMIDlet()).display.getCurrent() instanceof GameCanvas);
		// The wait above has already made sure this MIDlet differs from the previous one and shows
		// a GameCanvas, so these casts hold.
		midlet = (GameMid) MIDletBridge.getCurrentMIDlet();
		game = (GameCanvas) midlet.display.getCurrent();
		// The canvas may be current before its loop thread is stored, so the field is polled
		// rather than read once.
		until(() -> get("gameThread") != null);
		loop = (Thread) get("gameThread");
	}

	/** A first start: no purchase, progress or rankings stored. */
	static void fresh() throws Exception {
		// Deleting a store that doesn't exist throws, and those exceptions are ignored, so this
		// works whether or not the stores were there.
		String[] stores = {"sms", "level", "rankings"};
		stop();
		for (int i = 0; i < stores.length; i++) {
			try {
				RecordStore.deleteRecordStore(stores[i]);
			} catch (Exception e) {
			}
		}
		start();
	}

	/** From a fresh start with music on, through a paid purchase to the menu. */
	static void menu() throws Exception {
		fresh();
		// On the music prompt, -6 turns sound on and moves to the title. Then -5 on the title buys
		// with paid set, which leads to the menu.
		key(-6);
		PackLoader.paid = true;
		key(-5);
		untilState(60);
		PackLoader.paid = false;
	}

	static void pick(int index) throws Exception {
		// Down wraps around the menu, so the loop reaches any index that the menu offers. Index 0
		// is skipped while no game is suspended, so pick(0) only ends once there is a game to
		// continue.
		while (game.menuIndex != index) {
			key(-2);
		}
		key(-5);
	}

	/** 新游戏 from the menu, through the controls screen to stage 1. */
	static void play() throws Exception {
		pick(1);
		untilState(20);
		key(Canvas.KEY_NUM5);
		untilState(30);
	}

	static void newGame() throws Exception {
		menu();
		play();
	}

	/** Pages the girl's dialog to its end. */
	static void endDialog() {
		while (game.state == 45) {
			key(-5);
		}
	}

	/**
	 * Each code goes straight to keyPressed on the test thread, so a key's effect is visible as
	 * soon as this returns, unless the loop thread is the one that acts on it.
	 */
	static void key(int... codes) {
		for (int i = 0; i < codes.length; i++) {
			game.keyPressed(codes[i]);
		}
	}

	static Field field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception {
		return field(name).get(game);
	}

	static int getInt(String name) throws Exception {
		return ((Integer) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(game, value);
	}

	static int[][][] board() throws Exception {
		return (int[][][]) get("board");
	}

	static void paint() {
		game.paint(Image.createImage(128, 128).getGraphics());
	}

	/** Moves the cursor with the direction keys and turns the pipe there to the rotation. */
	static void turn(int column, int row, int rotation) throws Exception {
		// The cursor goes to column 0, then to the row, then right to the column. Each loop ends
		// only when the cursor can stop on that coordinate, since it skips cells it cannot reach.
		while (getInt("cursorX") != 0) {
			key(-3);
		}
		while (getInt("cursorY") != row) {
			key(-2);
		}
		while (getInt("cursorX") != column) {
			key(-4);
		}
		// A cell reads as {kind, rotation}. Each select turns the pipe under the cursor once,
		// until it shows the wanted rotation.
		while (board()[row][column][1] != rotation) {
			key(-5);
		}
	}

	static void turnAll(int[][] cells) throws Exception {
		for (int i = 0; i < cells.length; i++) {
			turn(cells[i][0], cells[i][1], cells[i][2]);
		}
	}

	static Object call(String name, Object arg) throws Exception {
		// The method is looked up by the argument's exact runtime class, so an int[] finds a
		// method taking int[], and null finds one taking no arguments.
		Method m = GameCanvas.class.getDeclaredMethod(name, arg == null ? new Class[0] : new Class[] {arg.getClass()});
		m.setAccessible(true);
		return arg == null ? m.invoke(game) : m.invoke(game, arg);
	}

	static int storedInt(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		// A one-byte record is returned as that byte. Any longer record returns its first four
		// bytes as a big-endian int, the layout DataOutputStream.writeInt uses, so the bytes 0, 0,
		// 0, 9 give 9.
		return data.length == 1 ? data[0] : ((data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | (data[3] & 255));
	}

	/**
	 * With the time at 0 the loop itself ends the stage in state 40. The select then leaves that
	 * screen, toward name entry or the menu.
	 */
	static void gameOverWithScore(int score) throws Exception {
		set("score", Integer.valueOf(score));
		set("timeLeft", Integer.valueOf(0));
		untilState(40);
		key(-5);
	}

	static void enterName(String name, String commandField) throws Exception {
		untilState(80);
		((TextField) get("textField")).setString(name);
		// The command is delivered directly, as if it had been chosen on the form.
		game.commandAction((Command) get(commandField), (Form) get("form"));
	}

	// Job 1
	@Test
	public void musicPromptLeadsToTitle() throws Exception {
		start();
		assertEquals(0, game.state);
		// -6 answers the music prompt with sound on and -7 with sound off. Both lead to the title,
		// state 5.
		key(-6);
		assertEquals(5, game.state);
		assertEquals(Boolean.TRUE, get("soundOn"));
		start();
		key(-7);
		assertEquals(5, game.state);
		assertEquals(Boolean.FALSE, get("soundOn"));
	}

	// Job 2
	@Test
	public void smsPurchaseStaysInForceUntilPaid() throws Exception {
		fresh();
		// With paid false the purchase fails, so the title stays and no count is kept.
		key(-7, -5);
		untilState(5);
		assertEquals(0, game.smsCount);
		game.state = 90;
		key(-7);
		assertEquals(5, game.state);
		PackLoader.paid = true;
		key(-5);
		untilState(60);
		// A paid purchase stores the count 4 in "sms". After a restart the stored count lets the
		// title lead to the menu, even though paid is false again.
		assertEquals(4, game.smsCount);
		assertEquals(4, storedInt("sms"));
		start();
		key(-7, -5);
		untilState(60);
	}

	// Job 3
	@Test
	public void menuStepsWithWrapAndSkipsContinueWithoutAGame() throws Exception {
		menu();
		assertEquals(1, game.menuIndex);
		// Six presses of down from index 1 come back to 1, which shows the menu cycles over
		// indexes 1 to 6 and skips 0 while no game is suspended.
		key(-2, -2, -2, -2, -2, -2);
		assertEquals(1, game.menuIndex);
		key(-1);
		assertEquals(6, game.menuIndex);
		// KEY_NUM5 selects like -5. Index 4 opens menuPage 3, the same page pick(4) opens in the
		// rankings test.
		key(-1, -1, Canvas.KEY_NUM5);
		assertEquals(3, getInt("menuPage"));
	}

	// Job 4
	@Test
	public void newGameShowsControlsThenStageOne() throws Exception {
		newGame();
		assertEquals(0, getInt("level"));
		assertEquals(0, getInt("gameLevel"));
		assertTrue(getInt("timeLeft") > 2900);
		assertEquals(0, getInt("timeItems"));
		assertEquals(1, getInt("clearItems"));
		assertEquals(5, board()[5][9][0]);
	}

	// Job 5
	@Test
	public void playTurnsPipesCountsDownAndTurnsFans() throws Exception {
		newGame();
		// From the starting cursor, right then select turns the pipe at column 1 of row 0 to
		// rotation 1.
		key(-4, -5);
		assertEquals(1, board()[0][1][1]);
		final int time = getInt("timeLeft");
		until(() -> getInt("timeLeft") < time);
		// Stage 1 enters column 8 of row 5 moving left; this leads it out on outlet row 6.
		int[][][] b = board();
		b[5][8] = new int[] {1, 3};
		b[6][8] = new int[] {1, 1};
		for (int c = 0; c < 8; c++) {
			b[6][c] = new int[] {0, 0};
		}
		// Only outlet row 6's entry in targetReached is set. Index 0 stays false.
		until(() -> ((boolean[]) get("targetReached"))[1]);
		assertFalse(((boolean[]) get("targetReached"))[0]);
	}

	// Job 6
	@Test
	public void itemsWorkOnceEachAndRunOut() throws Exception {
		newGame();
		key(Canvas.KEY_NUM1);
		assertEquals(Boolean.TRUE, get("itemBarActive"));
		int time = getInt("timeLeft");
		// With no time items left, select leaves the time untouched. After one item is set, the
		// same key adds more than 250 and uses it up.
		key(-5);
		assertTrue(getInt("timeLeft") <= time);
		set("timeItems", Integer.valueOf(1));
		key(-5);
		assertTrue(getInt("timeLeft") > time + 250);
		assertEquals(0, getInt("timeItems"));
		int[][] useless = LevelData.uselessPipes11;
		key(-4, -5);
		set("clearItems", Integer.valueOf(1));
		// The second select finds no clear item left. The 14 cells of uselessPipes11 form two
		// groups of seven, and the asserts show that the single use emptied two cells of each,
		// marking them kind 4.
		key(-5, -5);
		int[][][] b = board();
		int first = 0;
		int second = 0;
		for (int i = 0; i < 14; i++) {
			if (b[useless[i][1]][useless[i][0]][0] == 4) {
				if (i < 7) {
					first++;
				} else {
					second++;
				}
			}
		}
		assertEquals(2, first);
		assertEquals(2, second);
		// Two presses of left from item 1 give item 2, so the item bar wraps past item 0.
		key(-3, -3);
		until(() -> getInt("itemIndex") == 2);
		key(-5);
		assertEquals(Boolean.FALSE, get("showingSolution"));
		set("hintItems", Integer.valueOf(1));
		key(-5);
		assertEquals(Boolean.TRUE, get("showingSolution"));
		// The solution display switches itself off, so the wait relies on the loop thread.
		until(() -> get("showingSolution").equals(Boolean.FALSE));
		key(Canvas.KEY_NUM1);
		assertEquals(Boolean.FALSE, get("itemBarActive"));
	}

	// Jobs 7 and 11 (the end of the game); the answers in LevelData
	@Test
	public void answersClearAllNineStagesToNameEntry() throws Exception {
		newGame();
		for (int stage = 0; stage < 9; stage++) {
			// Both uses of the clear item first: what it empties must leave the answer whole.
			set("clearItems", Integer.valueOf(2));
			// KEY_NUM1 opens the item bar, right moves to the clear item, two selects use both
			// clear items, and KEY_NUM1 closes the bar. The solutionPath triples then feed
			// turnAll.
			key(Canvas.KEY_NUM1, -4, -5, -5, Canvas.KEY_NUM1);
			turnAll((int[][]) get("solutionPath"));
			untilState(45);
			endDialog();
			untilState(52);
			key(-5);
			// After stages 2, 5 and 8 the game shows states 50 and 55 before the next stage.
			if (stage % 3 == 2) {
				untilState(50);
				key(-5);
				untilState(55);
				key(-5);
			}
			until(() -> game.state == 30 || game.state == 80);
		}
		assertEquals(80, game.state);
		until(() -> midlet.display.getCurrent() == get("form"));
		assertEquals(9, storedInt("level"));
		assertTrue(getInt("score") > 3 * 500 + 3 * 800 + 3 * 1000);
	}

	// Job 8
	@Test
	public void pauseStopsTheTimerUntilRightSoftKey() throws Exception {
		newGame();
		key(-7);
		assertEquals(70, game.state);
		// The first sleep lets a tick already under way land before the time is sampled. The time
		// must then stay the same through 300 ms.
		Thread.sleep(150);
		int time = getInt("timeLeft");
		Thread.sleep(300);
		assertEquals(time, getInt("timeLeft"));
		key(-7);
		assertEquals(30, game.state);
		// Losing the screen while in a stage pauses it just as the soft key does.
		game.hideNotify();
		assertEquals(70, game.state);
	}

	// Job 9
	@Test
	public void menuKeepsTheGameForContinue() throws Exception {
		newGame();
		key(-5);
		set("hintItems", Integer.valueOf(2));
		int time = getInt("timeLeft");
		// Leaving the stage with -6 opens the menu on index 0, the continue entry. Up wraps to 6
		// and down wraps back to 0, and continuing keeps the hint items and the time within 50.
		key(-6);
		untilState(60);
		assertEquals(0, game.menuIndex);
		key(-1);
		assertEquals(6, game.menuIndex);
		key(-2, -5);
		untilState(30);
		assertEquals(0, board()[0][0][1]);
		assertEquals(2, getInt("hintItems"));
		assertTrue(getInt("timeLeft") <= time && getInt("timeLeft") > time - 50);
	}

	// Job 10
	@Test
	public void timeOutWithoutScoreGoesToMenu() throws Exception {
		newGame();
		gameOverWithScore(0);
		untilState(60);
		// A time-out with score 0 skips name entry and returns to the menu on index 1.
		assertEquals(1, game.menuIndex);
	}

	// Jobs 11 and 12
	@Test
	public void namesEnteredAfterGamesAreRankedAndKept() throws Exception {
		newGame();
		gameOverWithScore(500);
		// A blank name leaves name entry open.
		enterName(" ", "okCommand");
		Thread.sleep(200);
		assertEquals(80, game.state);
		enterName("ANNA", "okCommand");
		untilState(60);
		play();
		gameOverWithScore(900);
		enterName("BOB", "okCommand");
		untilState(60);
		play();
		gameOverWithScore(2000);
		// Leaving with the back command doesn't rank EVE's 2000, as the table read after the
		// restart shows.
		enterName("EVE", "backCommand");
		untilState(60);
		// The restart reloads the table from the record store rather than keeping it in memory.
		start();
		key(-7, -5);
		untilState(60);
		pick(4);
		assertEquals(3, getInt("menuPage"));
		paint();
		Rankings rankings = (Rankings) get("rankings");
		assertEquals("BOB", rankings.names[0]);
		assertEquals(900, rankings.scores[0]);
		assertEquals("ANNA", rankings.names[1]);
		// Only two games were ranked, so the third row still holds score 0.
		assertEquals(0, rankings.scores[2]);
		key(-7);
		assertEquals(0, getInt("menuPage"));
	}

	@Test
	public void rankingsKeepTheTenBestHighestFirst() throws Exception {
		fresh();
		Rankings rankings = new Rankings();
		for (int i = 1; i <= 10; i++) {
			// The scores 100 to 1000 fill the table. LOW at 50 is below the last row's 100 and is
			// dropped. MID at 550 replaces the 100 and settles at index 5, leaving 200 last.
			rankings.add("P" + i, i * 100);
			rankings.sort();
		}
		rankings.add("LOW", 50);
		rankings.sort();
		rankings.add("MID", 550);
		rankings.sort();
		rankings.save();
		rankings = new Rankings();
		assertEquals("P10", rankings.names[0]);
		assertEquals("MID", rankings.names[5]);
		assertEquals(200, rankings.scores[9]);
	}

	// Job 13; progress unlocking buildings and stages
	@Test
	public void stageSelectOffersOnlyUnlockedStages() throws Exception {
		menu();
		set("progress", Integer.valueOf(4));
		pick(2);
		paint();
		// With progress 4 only buildings 0 and 1 are offered, so down from 0 gives 1 and wraps
		// back to 0.
		key(-2);
		assertEquals(1, getInt("level"));
		key(-2);
		assertEquals(0, getInt("level"));
		key(-1, -5);
		paint();
		// In building 1 only stages 0 and 1 are offered, since 3 × 1 + 1 = 4 is the stage that
		// progress 4 reaches.
		key(-2, -2);
		assertEquals(0, getInt("gameLevel"));
		key(-1, -5);
		untilState(30);
		assertEquals(1, getInt("level"));
		assertEquals(1, getInt("gameLevel"));
		assertEquals(0, getInt("score"));
		assertEquals(2700, getInt("timeLeft"), 50);
		// Browsing the stage pages and backing out leaves the suspended stage to continue.
		key(-6);
		untilState(60);
		pick(2);
		// Select opens the building's stage page and two right soft keys lead back to the menu, so
		// continuing still finds stage 1 of building 1.
		key(-5, -7, -7);
		pick(0);
		untilState(30);
		assertEquals(1, getInt("level"));
		assertEquals(1, getInt("gameLevel"));
	}

	@Test
	public void clearingAStageRaisesProgressOnly() throws Exception {
		newGame();
		set("progress", Integer.valueOf(4));
		set("level", Integer.valueOf(1));
		set("gameLevel", Integer.valueOf(1));
		game.state = 45;
		// Clearing stage 3 × 1 + 1 = 4 raises progress to 5 and stores it.
		endDialog();
		assertEquals(5, getInt("progress"));
		assertEquals(5, storedInt("level"));
		untilState(52);
		key(-5);
		untilState(30);
		set("level", Integer.valueOf(0));
		set("gameLevel", Integer.valueOf(0));
		game.state = 45;
		// Clearing the earlier stage 0 leaves progress and the stored value at 5.
		endDialog();
		assertEquals(5, getInt("progress"));
		assertEquals(5, storedInt("level"));
	}

	// Job 14
	@Test
	public void optionsSwitchSound() throws Exception {
		menu();
		pick(3);
		// Right turns sound off and select returns to the menu with the tune no longer playing. Up
		// then the right soft key turns sound on and also returns to the menu.
		key(-4);
		assertEquals(Boolean.FALSE, get("soundOn"));
		key(-5);
		assertEquals(0, getInt("menuPage"));
		Player player = (Player) get("player");
		assertTrue(player == null || player.getState() != Player.STARTED);
		pick(3);
		key(-1, -7);
		assertEquals(0, getInt("menuPage"));
		assertEquals(Boolean.TRUE, get("soundOn"));
	}

	// Job 15
	@Test
	public void helpPagesWrap() throws Exception {
		menu();
		pick(5);
		// Up from page 0 wraps to 3, then down wraps to 0 and right steps to 1. Backing out to the
		// menu resets the page to 0.
		key(-1);
		assertEquals(3, getInt("pageIndex"));
		key(-2, -4);
		assertEquals(1, getInt("pageIndex"));
		key(-6);
		assertEquals(0, getInt("menuPage"));
		assertEquals(0, getInt("pageIndex"));
	}

	// Job 16
	@Test
	public void exitFromTitleAndMenuDestroysTheMidlet() throws Exception {
		start();
		// Music on, then the right soft key on the title exits. Menu index 6 exits as well.
		key(-6, -7);
		until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		menu();
		pick(6);
		until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	// Job 17
	@Test
	public void eachScreenLoadsItsTuneAndGoesOn() throws Exception {
		start();
		key(-6);
		Object title = get("player");
		assertNotNull(title);
		PackLoader.paid = true;
		key(-5);
		untilState(60);
		pick(1);
		untilState(20);
		assertNotNull(get("player"));
		// Each screen loads its own player, so the controls screen's player differs from the
		// title's.
		assertNotSame(title, get("player"));
		key(-5);
		set("timeLeft", Integer.valueOf(0));
		untilState(40);
		assertNotNull(get("player"));
		key(-5);
		untilState(60);
	}

	@Test
	public void scoreTallyMovesTimeInTensAndKeySkips() throws Exception {
		newGame();
		set("gameLevel", Integer.valueOf(1));
		set("score", Integer.valueOf(0));
		set("helpImage", Image.createImage(1, 1));
		set("timeLeft", Integer.valueOf(35));
		game.state = 52;
		untilState(30);
		// 35 moves to score in three ticks of 10, and the remaining 5 is dropped, giving 30.
		assertEquals(30, getInt("score"));
		set("helpImage", Image.createImage(1, 1));
		set("timeLeft", Integer.valueOf(1234));
		game.state = 52;
		// The key skips the tally by adding the remaining whole tens at once: 30 + 1230 = 1260,
		// and the last 4 is dropped.
		key(-5);
		// Each tally tick moves 10 from timeLeft to score, so a tick before the key adds the same.
		assertEquals(1260, getInt("score"));
	}

	@Test
	public void cursorWrapsOverReachableCells() throws Exception {
		newGame();
		// The cursor skips unreachable cells and wraps. In this stage, left from column 0 lands on
		// column 5, the last cell of row 0 it can reach. In column 9, down from row 11 lands on
		// row 7. In column 8 it lands on row 5. Right from column 8 of row 5 wraps to column 0.
		key(-3);
		assertEquals(5, getInt("cursorX"));
		key(-4, -1, -3);
		assertEquals(9, getInt("cursorX"));
		assertEquals(11, getInt("cursorY"));
		key(-2);
		assertEquals(7, getInt("cursorY"));
		key(-1);
		assertEquals(11, getInt("cursorY"));
		key(-3, -2);
		assertEquals(5, getInt("cursorY"));
		key(-1);
		assertEquals(11, getInt("cursorY"));
		key(-2, -4);
		assertEquals(0, getInt("cursorX"));
	}

	@Test
	public void flowSplitsAtTeesAndBreaksOnClosedSides() throws Exception {
		newGame();
		key(-7);
		Thread.sleep(200);
		int[][][] b = new int[12][10][];
		for (int r = 0; r < 12; r++) {
			for (int c = 0; c < 10; c++) {
				// Every cell is filled with {4, 4}, so no cell other than the ones set below
				// carries flow.
				b[r][c] = new int[] {4, 4};
			}
		}
		// In at column 8 of row 5 moving left: a corner down, a corner left, then row 6 to the
		// left edge, with a tee at column 3 whose upper branch turns left along row 5.
		b[5][8] = new int[] {1, 3};
		b[6][8] = new int[] {1, 1};
		for (int c = 0; c < 8; c++) {
			b[6][c] = new int[] {0, 0};
			b[5][c] = new int[] {0, 0};
		}
		b[6][3] = new int[] {2, 0};
		b[5][3] = new int[] {1, 0};
		set("board", b);
		call("checkSolved", null);
		boolean[] reached = (boolean[]) get("targetReached");
		assertTrue(reached[1]);
		assertFalse(reached[0] || reached[2]);
		// A ring from the tee's left exit back into its top: the trace ends, and the flow back
		// into the start breaks.
		b[6][2] = new int[] {1, 2};
		b[5][2] = new int[] {1, 3};
		call("checkSolved", null);
		assertFalse(reached[1]);
		b[6][2] = b[5][2] = new int[] {0, 0};
		b[5][0] = new int[] {0, 1};
		call("checkSolved", null);
		assertFalse(reached[1]);
		// As the asserts read them, the ends are {direction, column, row}. Column -1 lies past the
		// left edge. In the last test, row 12 lies below the bottom row, where the tee at column 3
		// of row 11 leads down.
		call("tracePath", new int[] {1, 8, 5});
		Vector ends = (Vector) get("pathEnds");
		assertEquals(2, ends.size());
		assertEquals(-1, ((int[]) ends.elementAt(0))[1]);
		assertEquals(0, ((int[]) ends.elementAt(1))[0]);
	}

	// A tee on the bottom row whose side opening points down, reached by the flow.
	@Test
	public void teeSideBranchOffTheBoardBreaksAndTheGameRuns() throws Exception {
		newGame();
		turnAll(new int[][] {{2, 2, 3}, {3, 2, 0}, {1, 3, 2}, {2, 3, 1}, {3, 3, 2}, {4, 3, 0}, {0, 4, 3}, {1, 4, 1},
				{4, 4, 1}, {0, 5, 1}, {4, 5, 2}, {5, 5, 0}, {8, 5, 3}, {0, 6, 1}, {5, 6, 0}, {6, 6, 0}, {7, 6, 3},
				{8, 6, 1}, {0, 7, 2}, {1, 7, 0}, {2, 7, 0}, {6, 7, 1}, {7, 7, 0}, {8, 7, 0}, {2, 8, 2}, {3, 8, 2},
				{6, 8, 2}, {7, 8, 0}, {8, 8, 0}, {9, 8, 0}, {3, 9, 1}, {7, 9, 2}, {8, 9, 0}, {9, 9, 1}, {3, 10, 1},
				{3, 11, 1}});
		final int time = getInt("timeLeft");
		until(() -> getInt("timeLeft") < time - 3);
		key(-7);
		assertEquals(70, game.state);
		Thread.sleep(200);
		call("tracePath", new int[] {1, 8, 5});
		Vector ends = (Vector) get("pathEnds");
		boolean broken = false;
		for (int i = 0; i < ends.size(); i++) {
			int[] end = (int[]) ends.elementAt(i);
			broken |= end[0] == 0 && end[1] == 3 && end[2] == 12;
		}
		assertTrue(broken);
	}
}
