/*
 * Runs a pipe-rotation puzzle on a fixed 128 by 128 MIDP canvas. A background thread ticks about
 * every 100 ms and advances a screen state machine, while key events and paint on the UI side read
 * and change the same fields. A screen change that needs resources sets leavingState and nextState
 * and then enters SCR_LOADING; the next tick unloads the old screen's images and music, loads the
 * new one and sets state. In play, each tick counts down timeLeft and traces the flow from
 * startPoint through the board with tracePath and stepPipe. When branches leave the left edge at
 * all three targetRows, the stage moves on to dialogue, score tally and the next stage or
 * building. Unlocked progress and a send count are kept in record stores, and a Form collects a
 * name for the rankings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

// 游戏画布类 - 实现了Runnable接口用于游戏循环线程，CommandListener接口用于处理命令事件
public final class GameCanvas extends Canvas
        implements Runnable, CommandListener {
	// 屏幕状态
	private static final int SCR_SOUND_SETTINGS = 0;  // 是否开启音乐
	/**
	 * The screen codes are only compared for equality in switch statements and tests, so their
	 * spacing carries no meaning; SCR_LOADING is the transit state between any two screens that
	 * load or release resources.
	 */
	private static final int SCR_LOGO           = 5;  // 标题画面
	private static final int SCR_LOADING        = 10; // 加载屏幕
	private static final int SCR_GAME_INTRO     = 20; // 开局操作说明
	private static final int SCR_GAME           = 30; // 游戏进行中
	private static final int SCR_GAMEOVER       = 40; // 游戏结束屏幕
	private static final int SCR_GAME_LEVEL     = 45; // 过关对话
	private static final int SCR_GOODJOB        = 50; // 全部通关屏幕
	private static final int SCR_SCORE          = 52; // 关卡结算
	private static final int SCR_PICGIRL        = 55; // 美女图片屏幕
	private static final int SCR_MENU           = 60; // 主菜单屏幕
	private static final int SCR_GAME_PAUSE     = 70; // 游戏暂停屏幕
	private static final int SCR_NAME_INPUT     = 80; // 输入姓名
	private static final int SCR_SMS_WAIT       = 90; // 短信发送提示
	private static final int COLOR_WHITE        = 0xffffff; // 白色
	private static final int COLOR_BLACK        = 0;        // 黑色
	private static final int COLOR_RED          = 0xff0000; // 红色
	private static final int COLOR_YELLOW       = 16776960; // 黄色
	/**
	 * playMidi maps each of these ids to one MIDI resource; only MEDIA_LOGO is set to loop without
	 * end.
	 */
	private static final int MEDIA_LOGO         = 0; // 首页音乐标识
	private static final int MEDIA_GAME         = 1; // 游戏音乐标识
	private static final int MEDIA_GOODJOB      = 2; // 胜利音乐标识
	private static final int MEDIA_GAME_OVER    = 3; // 游戏结束 音乐标识

	/**
	 * Used for destroyApp on exit, for its display when the name form is shown and dismissed, and
	 * handed to PackLoader.
	 */
	private GameMid midlet;
	private Thread gameThread;
	/**
	 * Set by key handling on the UI thread; run checks it once per tick, leaves its loop and then
	 * calls quit.
	 */
	private boolean exitRequested = false;

	//Form相关
	private Form form;
	/**
	 * These form objects exist only around SCR_NAME_INPUT: the loading step for that screen
	 * creates them, and leaving it drops them.
	 */
	private TextField textField;
	private Command okCommand;
	private Command backCommand;

	/**
	 * Written from several threads (key handling, the tick loop, checkSolved, commandAction,
	 * hideNotify and the send thread); paint and keyPressed both switch on it.
	 */
	public int state; // 游戏状态
	/**
	 * Read only by the tick loop while state is SCR_LOADING; callers set it and nextState before
	 * they switch state to SCR_LOADING, since the tick thread may act on the very next tick.
	 */
	private int leavingState; // 加载时要卸载的状态
	private int nextState;    // 加载完成后进入的状态
	/**
	 * 0 to 2 picks the building: stage layouts, images and bonus in loadGame, dialogue in
	 * girlLines and the picture on SCR_PICGIRL. After the third building the picture step raises
	 * it to 3 before the name form.
	 */
	private int level;//第几栋大厦
	/**
	 * 0 to 2 picks the stage within a building. It reaches 3 when the last stage's dialogue ends,
	 * which SCR_SCORE takes as a cleared building, and the picture step sets it back to 0.
	 */
	private int gameLevel;//大厦中的第几关
	/**
	 * Highest level*3+gameLevel reached after a cleared stage, saved in the level store; clearing
	 * the first stage gives 1, and clearing a whole building gives 3, 6 or 9.
	 */
	private int progress;//已解锁的关卡进度
	/**
	 * level * 3 + gameLevel when the stage pages open; they move both, and backing out puts them
	 * back for "continue".
	 */
	private int suspendedStage;
	/**
	 * Recomputed by paint for menu pages 1 and 5, then used by keyPressed to wrap level or
	 * gameLevel, so the wrap always follows the last painted list.
	 */
	private int maxSelectable;
	/**
	 * Only meaningful while state is SCR_MENU: 0 main menu, 1 building list, 2 sound setting, 3
	 * rankings, 4 help pages, 5 stage list.
	 */
	private int menuPage;
	/**
	 * Main menu entry 0 to 6; entry 0 (continue) can only be reached while gameInProgress is true.
	 */
	public int menuIndex;
	public final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL); // 游戏字体

	/**
	 * Four pages of lines for the help screen, chosen by pageIndex; the intro screen stacks pages
	 * 2 and 3 together.
	 */
	private final String[][] helpText = {
			{"一个空调修理工在某", "日进入一大厦修理空", "调，他突发奇想要对", "大厦里的美女们进行"
					, "一场恶作剧。"},
			{"在游戏规定时间内，", "连接所有管道，使其", "形成一个通路对大美", "女们进行恶作剧。"},
			{"2上 8下 4左 6右或", "导航方向键控制光标", "移动5键或导航键中", "键为旋转管道，1键"},
			{"为在游戏界面和道具", "栏之间的切换。", "左软键：确定/主菜单", "右软键：返回/暂停"}
	};

	/**
	 * Indexed [level][gameLevel][page][line]; the dialogue screen walks the three pages of the
	 * current stage with pageIndex.
	 */
	private final String[][][] girlLines = {
			{{"哎呀，怎么回事，怎么", "忽然有风吹出来了呢？"}, {"风忽然又大了，又走光", "了唉，是不是有人捣鬼", "呀！"}, {"怎么见人啊，衣服都被", "吹跑了，只剩下内衣我", "怎么出去啊。"}},
			{{"啊！怎么搞的裙子被吹", "起来了，不会是有人在", "恶作剧吧。"}, {"我的小裤裤，还好没有", "别的同事，要不然就羞", "死人了。"}, {"啊，风怎么这么大，全", "暴光了，人家不玩了，", "羞死我了。"}},
			{{"空调不是坏了吗？怎么", "还会有风，肯定是有人", "在捣乱。"}, {"哇！风不会在变大吧，", "要是被人看到了吧，那", "真是糗死了。"}, {"啊！只剩内衣了。这个", "样子一会要是有人进来", "我怎么办啊。"}},
	};

	/**
	 * Each screen's images are loaded when it opens and set to null when it is left, so only the
	 * current screen keeps its images referenced.
	 */
	private Image menuBackground;
	private Image menuTitle;
	private Image helpImage;
	private Image[] menuImages;//MENU 背景
	private Image sceneImage;
	private Image cursorImage;
	private Image hintImage;
	/**
	 * Board rows at which a branch must leave past column 0 (column -1); loadGame sets all three
	 * for each stage and tracePath compares exits against them.
	 */
	private int[] targetRows = new int[3];
	/**
	 * A horizontal strip of 20 px frames; drawBoard clips it to one frame per fan.
	 */
	private Image fanImage;
	/**
	 * Board cell under the cursor as column and row; the movement keys keep it inside the playable
	 * shape of the board.
	 */
	private int cursorX = 0;
	private int cursorY = 0;
	/**
	 * The three pipe families are indexed by a cell's rotation value: two straight images, four
	 * corner and four tee, the same ranges the rotate key wraps through.
	 */
	private Image[] straightPipes;
	private Image[] cornerPipes;
	private Image[] teePipes;
	/**
	 * Indexed by the rotation of a type 5 cell, and entry 2 is also drawn as the exit marker
	 * beside each target row.
	 */
	private Image[] windImages;
	private Image[] nailImages;
	private Image[] airImages;
	/**
	 * Four per stage: 0 during play, 1 and 2 alternating during dialogue, 3 as the last image on a
	 * building's third stage.
	 */
	private Image[] girlImages;
	/**
	 * Ordered as itemIndex: 0 time, 1 clear, 2 hint.
	 */
	private Image[] itemImages;
	private Image winImage;
	private Image overImage;
	private Image girlPicture;
	/**
	 * One flag per target row, rebuilt from scratch by checkSolved on every play tick.
	 */
	private boolean[] targetReached = new boolean[3];
	// 棋盘：[行][列]{管道类型, 旋转方向}
	private int[][][] board = new int[12][10][4];
	/**
	 * LevelData entries 0-6 serve the first clear item of a stage and 7-13 the second.
	 */
	private int[][] uselessPipes;
	/**
	 * {column, row, rotation} triples from LevelData; drawFlow draws them over the board's own
	 * pipe types.
	 */
	private int[][] solutionPath;
	// 水流起点：{方向, 列, 行}
	private int[] startPoint;
	/**
	 * Item counts are set only when a stage loads fresh; a continued stage keeps whatever was
	 * left.
	 */
	private int timeItems;
	private int clearItems;
	private int hintItems;
	/**
	 * Shared by the help pages and the stage dialogue; each resets it to 0 when it is done.
	 */
	private int pageIndex = 0;
	private Random random;
	/**
	 * Per-screen tick counter: it cycles 0-2 in play and dialogue for animation, counts up to 40,
	 * 20 or 50 as a timer on the result screens, and key presses jump it to that limit to skip
	 * ahead.
	 */
	private int frame;
	/**
	 * Counts paints while the solution hint is shown and ticks during dialogue; drawGirl and
	 * drawFlow both read it, and loading resets it.
	 */
	private int animTick;
	/**
	 * Bumped with each repaint during loading so the loading text cycles through its four dot
	 * counts; set back to 0 once the load step ends.
	 */
	private int redrawCount;
	/**
	 * Ticks left in the stage; ten ticks make one displayed second at the 100 ms tick, so 3000
	 * shows as 300.
	 */
	private int timeLeft;
	private int levelBonus;
	private int score;
	/**
	 * When true, left and right move itemIndex, the select key uses an item instead of rotating,
	 * and the board cursor is hidden.
	 */
	private boolean itemBarActive = false;
	/**
	 * Set after the first clear item in a stage so a second one draws from entries 7-13 of
	 * uselessPipes.
	 */
	private boolean clearUsed = false;
	/**
	 * While true, paint draws drawFlow in place of drawPipes; drawFlow clears it after 30 paints.
	 */
	private boolean showingSolution = false;
	/**
	 * True when play was left with the board kept for continue: unloadGame then keeps the board,
	 * and loadGame keeps board, items and time.
	 */
	private boolean gameInProgress = false;
	/**
	 * Item bar selection; key handling may push it to -1 or 3 for one tick before advanceFrame
	 * wraps it.
	 */
	private int itemIndex = 0;
	private boolean soundOn = true;
	/**
	 * The one current Player: playMidi replaces it and closeMusic closes and clears it, so each
	 * load of a track should follow the close of the previous one.
	 */
	private Player player;
	/**
	 * Held only while the menu screen is loaded, for the rankings page.
	 */
	private Rankings rankings;
	/**
	 * Held only during saveGameLevel and loadGameLevel, and cleared after each.
	 */
	private RecordStore recordStore;
	/**
	 * Collects the final {direction, column, row} of each branch traced in one checkSolved call;
	 * loadGame creates it, and it must be non-null on every play tick.
	 */
	private Vector pathEnds;
	/**
	 * [row + 1][column + 1][direction] entries made in one checkSolved trace, so a ring of pipes
	 * through a tee is traced once.
	 */
	private boolean[][][] traced = new boolean[14][12][5];

	/**
	 * Two images on the title screen; the second is shown once smsCount reaches 4.
	 */
	Image[] moneyImages;
	/**
	 * Created on a key press on the title screen while the count is below 4; the send thread uses
	 * it.
	 */
	PackLoader loader;
	/**
	 * Count of completed sends, kept as one byte in the sms store and restored in the constructor;
	 * at 4 the title screen opens the menu directly.
	 */
	byte smsCount;
	/**
	 * Checked by the send thread before each send and after its loop; when true the thread returns
	 * to the title screen.
	 */
	boolean smsCancelled;

	/**
	 * GameCanvas 构造方法
	 */
	public GameCanvas(GameMid midlet) {
		this.midlet = midlet;
		// Full screen mode removes the title and command area; paint still draws only into a 128
		// by 128 area.
		setFullScreenMode(true);
		random = new Random();

		// Starts on the sound question; no images or music are loaded until it is answered in
		// keyPressed.
		state = SCR_SOUND_SETTINGS;
		leavingState = 0;
		nextState = 0;
		frame = 0;
		animTick = 0;
		redrawCount = 0;
		// Restores the send count and the unlocked progress from their record stores before the
		// canvas is shown.
		loadGameProperties();
		loadGameLevel();
	}

	private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor, int fillColor) {
		// Draws the text four times, offset one pixel left, up, right and down in the outline
		// colour, then once in place in the fill colour, which leaves a one-pixel outline.
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
	}

	public final void start() {
		// Each call starts another thread running the same tick loop over the same fields, so it
		// is meant to be called once.
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * 隐藏事件处理，游戏中则转入暂停
	 */
	protected final void hideNotify() {
		// Only live play turns into pause; the tick loop has no case for the pause screen, so time
		// does not count down while paused.
		if (state == SCR_GAME) {
			state = SCR_GAME_PAUSE;
		}

		// stopMusic also rewinds, so a later playMusic starts the track from the beginning.
		if (soundOn) {
			stopMusic();
		}
	}

	/**
	 * 显示事件处理函数，检查当前状态和音效设置以决定是否重新开始游戏音乐播放。
	 */
	protected final void showNotify() {
		// 非暂停状态且音乐开启时开始播放音乐
		if (state != SCR_GAME_PAUSE && soundOn) {
			// playMusic only starts a player in PREFETCHED state, so this does nothing when no
			// track is loaded or it is already playing.
			playMusic();
		}
	}

	/**
	 * 退出游戏函数，用于游戏的正常关闭流程
	 */
	private void quit() {
		// Runs at the end of run, after the loop has stopped; clearing gameThread only drops the
		// reference.
		gameThread = null;
		try {
			// A MIDletStateChangeException from destroyApp is only printed, and the MIDlet
			// reference is then kept.
			midlet.destroyApp(true); // 销毁程序资源
			midlet = null;  // 清除主类引用
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();  // 打印异常信息
		}
	}

	/**
	 * 加载游戏主页函数
	 */
	private void loadTitle() {
		// Called on the UI thread from the sound question's key handler rather than through
		// SCR_LOADING; a failed image stops the remaining loads in this try block.
		try {
			menuBackground = Image.createImage("/menu0.png");
			moneyImages = new Image[2];
			moneyImages[0] = Image.createImage("/money0.png");
			moneyImages[1] = Image.createImage("/money1.png");
			menuTitle = Image.createImage("/menu4.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Prepares the looping menu track; the key handler starts it with playMusic only when
		// sound was turned on.
		playMidi(MEDIA_LOGO);
	}

	private void unloadTitle() {
		// Closes the title track so the menu load can prepare its own player, and bumps
		// redrawCount between releases so the loading dots move.
		closeMusic();
		menuBackground = null;
		this.redrawCount += 1;
		this.repaint();
		menuTitle = null;
		moneyImages = null;
		this.redrawCount += 1;
		this.repaint();
	}

	/**
	 * 加载游戏菜单函数
	 * 该函数主要负责初始化菜单相关的资源，包括背景音乐、排行榜数据以及各种图片资源。
	 */
	private void loadMenu() {
		// Replaces the player that the preceding unload closed; the loading step starts it with
		// playMusic afterwards.
		playMidi(MEDIA_LOGO);
		// A fresh Rankings object is made on every menu load and dropped again in unloadMenu.
		rankings = new Rankings();

		frame = 0;
		menuImages = new Image[5];
		try {

			// Loads menu0.png to menu4.png: drawMenu uses 0 as the background, 4 as the title and
			// 1 to 3 as the animated strip.
			for (int i = 0; i < menuImages.length; i++) {
				menuImages[i] = Image.createImage("/menu" + i + ".png"); // 加载每个索引对应的菜单图片
				this.redrawCount += 1;       // 每加载一张图片就重绘一次屏幕
				this.repaint();

			}

			// Also used as the help page background; the score screen loads its own copy into the
			// same field.
			helpImage = Image.createImage("/help.png"); // 加载帮助信息图片
			this.redrawCount += 1;
			this.repaint();

		} catch (IOException e) {
			e.printStackTrace();  // 打印异常堆栈跟踪信息
		}
	}

	/**
	 * 卸载游戏菜单所有资源函数
	 */
	private void unloadMenu() {
		closeMusic();
		rankings = null;
		menuImages = null;
		this.redrawCount += 1;
		this.repaint();

		helpImage = null;
		this.redrawCount += 1;
		this.repaint();
	}

	/**
	 * 加载游戏资源函数
	 */
	private void loadGame() {

		// Runs on the tick thread inside SCR_LOADING, after the leaving screen was unloaded, so
		// the player closed there is replaced by the game track here.
		playMidi(MEDIA_GAME);
		try {
			hintImage = Image.createImage("/tishi.png");
			sceneImage = Image.createImage("/scene.png");
			this.redrawCount += 1;
			this.repaint();

			cursorImage = Image.createImage("/target.png");
			this.redrawCount += 1;
			this.repaint();

			fanImage = Image.createImage("/shan.png");
			this.redrawCount += 1;
			this.repaint();

			// Each pipe family is indexed by the cell's rotation value, which is why straights
			// have two images and corners and tees four.
			straightPipes = new Image[2];
			straightPipes[0] = Image.createImage("/pie00.png");
			straightPipes[1] = Image.createImage("/pie01.png");
			this.redrawCount += 1;
			this.repaint();

			cornerPipes = new Image[4];
			cornerPipes[0] = Image.createImage("/pie10.png");
			cornerPipes[1] = Image.createImage("/pie11.png");
			cornerPipes[2] = Image.createImage("/pie12.png");
			cornerPipes[3] = Image.createImage("/pie13.png");
			this.redrawCount += 1;
			this.repaint();

			teePipes = new Image[4];
			teePipes[0] = Image.createImage("/pie20.png");
			teePipes[1] = Image.createImage("/pie21.png");
			teePipes[2] = Image.createImage("/pie22.png");
			teePipes[3] = Image.createImage("/pie23.png");
			this.redrawCount += 1;
			this.repaint();

			windImages = new Image[3];
			windImages[0] = Image.createImage("/wind0.png");
			windImages[1] = Image.createImage("/wind1.png");
			windImages[2] = Image.createImage("/wind2.png");
			this.redrawCount += 1;
			this.repaint();

			nailImages = new Image[2];
			nailImages[0] = Image.createImage("/nail0.png");
			nailImages[1] = Image.createImage("/nail1.png");
			this.redrawCount += 1;
			this.repaint();

			airImages = new Image[2];
			airImages[0] = Image.createImage("/air1.png");
			airImages[1] = Image.createImage("/air2.png");
			this.redrawCount += 1;
			this.repaint();

			itemImages = new Image[3];
			itemImages[0] = Image.createImage("/item0.png"); //增加时间
			itemImages[1] = Image.createImage("/item1.png"); //清除没用的管道
			itemImages[2] = Image.createImage("/item2.png"); //显示正确路径
			this.redrawCount += 1;
			this.repaint();

			// girlImages, targetRows, startPoint and the LevelData tables are set for every stage,
			// continued or fresh; only board, item counts and time depend on gameInProgress.
			girlImages = new Image[4];
			switch (level) {
				case 0:
					switch (gameLevel) {
						case 0: {
							girlImages[0] = Image.createImage("/girl1_1.png");
							girlImages[1] = Image.createImage("/girl1_2.png");
							girlImages[2] = Image.createImage("/girl1_3.png");
							girlImages[3] = Image.createImage("/girl1_6.png");
							targetRows[0] = 1;
							targetRows[1] = 6;
							targetRows[2] = 10;
							// Rows 0-4 hold six pipes followed by four type 4 padding cells, rows
							// 5-11 ten cells; column 9 of rows 5 and 6 holds one wind cell (type
							// 5) and one nail cell (type 6).
							int[][][] layout = {{{1, 3}, {1, 0}, {1, 3}, {0, 0}, {1, 2}, {1, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{0, 1}, {1, 2}, {0, 0}, {1, 0}, {0, 1}, {0, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{0, 0}, {0, 1}, {1, 3}, {1, 3}, {1, 1}, {2, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {2, 2}, {1, 2}, {1, 0}, {1, 3}, {0, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {1, 0}, {0, 1}, {0, 0}, {0, 0}, {0, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{0, 1}, {1, 0}, {0, 1}, {1, 3}, {1, 3}, {1, 3}, {1, 1}, {0, 0}, {1, 0}, {5, 1}},
							{{0, 1}, {1, 3}, {0, 0}, {1, 3}, {0, 1}, {2, 2}, {1, 1}, {1, 2}, {1, 3}, {6, 0}},
							{{1, 1}, {0, 0}, {1, 2}, {1, 1}, {0, 1}, {1, 3}, {0, 1}, {2, 1}, {1, 1}, {0, 1}},
							{{0, 1}, {2, 3}, {1, 2}, {2, 1}, {1, 1}, {2, 3}, {1, 2}, {1, 0}, {2, 2}, {1, 1}},
							{{1, 1}, {1, 2}, {1, 2}, {0, 1}, {1, 1}, {0, 0}, {0, 0}, {1, 2}, {0, 1}, {1, 2}},
							{{0, 1}, {0, 1}, {1, 3}, {0, 0}, {0, 0}, {1, 2}, {1, 3}, {1, 1}, {0, 0}, {0, 1}},
							{{1, 2}, {1, 2}, {0, 1}, {2, 0}, {1, 1}, {1, 3}, {0, 0}, {0, 1}, {1, 1}, {1, 1}}};
							// startPoint follows the wind cell in every stage: with wind rotation
							// 1 the flow starts leftward into column 8 of the wind's row, as {1,
							// 8, 5} here for wind at row 5; with rotation 0 it starts downward
							// into column 9 of the row below, as {4, 9, 7} for wind at row 6.
							startPoint = new int[]{1, 8, 5};
							// layout is a new array on every call, so rotations made in earlier
							// play never carry into a fresh load; with gameInProgress the board
							// kept from before stays, rotations included.
							if (!gameInProgress) {
								board = layout;
								timeItems = 0;
								clearItems = 1;
								hintItems = 0;
								// 3000 ticks is about 300 seconds at the 100 ms tick and shows as
								// 300.
								timeLeft = 3000;
							}
							// {column, row} pairs that clearUselessPipes may clear; at least 14 are
							// needed.
							uselessPipes = LevelData.uselessPipes11;
							solutionPath = LevelData.solution11;
							break;
						}
						case 1: {
							girlImages[0] = Image.createImage("/girl1_1.png");
							girlImages[1] = Image.createImage("/girl1_4.png");
							girlImages[2] = Image.createImage("/girl1_5.png");
							girlImages[3] = Image.createImage("/girl1_6.png");
							targetRows[0] = 0;
							targetRows[1] = 4;
							targetRows[2] = 8;
							int[][][] layout = {{{1, 3}, {0, 0}, {0, 0}, {0, 1}, {1, 1}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{0, 0}, {1, 1}, {1, 0}, {1, 0}, {0, 1}, {2, 2}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 0}, {1, 1}, {0, 0}, {1, 3}, {1, 1}, {1, 2}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{0, 0}, {1, 2}, {1, 2}, {2, 3}, {1, 3}, {1, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {1, 2}, {1, 1}, {1, 0}, {1, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {1, 0}, {0, 1}, {0, 0}, {1, 0}, {1, 3}, {1, 1}, {1, 0}, {1, 0}, {6, 1}},
							{{1, 0}, {1, 3}, {1, 0}, {0, 0}, {1, 1}, {2, 2}, {1, 1}, {2, 2}, {1, 3}, {5, 1}},
							{{0, 0}, {1, 1}, {2, 0}, {1, 1}, {1, 1}, {1, 3}, {1, 1}, {1, 1}, {1, 1}, {0, 0}},
							{{1, 1}, {1, 1}, {0, 0}, {1, 1}, {1, 1}, {1, 3}, {0, 1}, {1, 0}, {0, 0}, {1, 1}},
							{{0, 1}, {0, 1}, {1, 2}, {1, 1}, {0, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 2}},
							{{1, 1}, {1, 1}, {0, 1}, {0, 0}, {1, 0}, {1, 2}, {0, 0}, {1, 1}, {1, 1}, {2, 0}},
							{{0, 0}, {1, 2}, {1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 0}, {1, 2}, {0, 1}, {1, 1}}};
							startPoint = new int[]{1, 8, 6};
							if (!gameInProgress) {
								board = layout;
								timeItems = 0;
								clearItems = 1;
								hintItems = 1;
								timeLeft = 3000;
							}
							uselessPipes = LevelData.uselessPipes12;
							solutionPath = LevelData.solution12;
							break;
						}
						case 2: {
							girlImages[0] = Image.createImage("/girl1_1.png");
							girlImages[1] = Image.createImage("/girl1_4.png");
							girlImages[2] = Image.createImage("/girl1_5.png");
							girlImages[3] = Image.createImage("/girl1_6.png");
							targetRows[0] = 2;
							targetRows[1] = 6;
							targetRows[2] = 9;
							int[][][] layout = {{{0, 1}, {1, 0}, {0, 0}, {1, 0}, {2, 0}, {1, 2}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {1, 2}, {1, 0}, {1, 0}, {0, 1}, {1, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 0}, {1, 1}, {1, 3}, {1, 3}, {1, 1}, {0, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{0, 1}, {1, 2}, {0, 1}, {1, 0}, {0, 0}, {2, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 2}, {0, 0}, {1, 1}, {1, 0}, {2, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {2, 0}, {1, 1}, {1, 3}, {1, 3}, {1, 3}, {0, 0}, {1, 2}, {2, 0}, {6, 1}},
							{{1, 1}, {2, 0}, {1, 0}, {1, 3}, {1, 1}, {1, 2}, {1, 1}, {1, 2}, {1, 1}, {5, 0}},
							{{0, 1}, {1, 0}, {1, 2}, {0, 1}, {1, 1}, {1, 3}, {1, 1}, {0, 1}, {1, 1}, {1, 1}},
							{{1, 1}, {1, 3}, {1, 2}, {1, 1}, {2, 0}, {1, 0}, {0, 0}, {1, 0}, {2, 2}, {0, 0}},
							{{1, 1}, {1, 1}, {0, 0}, {1, 1}, {1, 1}, {1, 0}, {1, 0}, {1, 2}, {1, 1}, {1, 2}},
							{{1, 1}, {1, 1}, {1, 3}, {1, 0}, {1, 0}, {1, 2}, {0, 0}, {0, 1}, {1, 1}, {0, 1}},
							{{1, 2}, {1, 2}, {1, 0}, {1, 1}, {0, 0}, {1, 1}, {1, 0}, {1, 1}, {2, 0}, {0, 0}}};
							startPoint = new int[]{4, 9, 7};
							if (!gameInProgress) {
								board = layout;
								timeItems = 0;
								clearItems = 1;
								hintItems = 1;
								timeLeft = 3000;
							}
							uselessPipes = LevelData.uselessPipes13;
							solutionPath = LevelData.solution13;
							break;
						}
					}
					// Set per building after the stage switch: 500, 800 or 1000 is added to score
					// at each stage clear.
					levelBonus = 500;
					break;
				case 1:
					switch (gameLevel) {
						case 0: {
							girlImages[0] = Image.createImage("/girl2_1.png");
							girlImages[1] = Image.createImage("/girl2_2.png");
							girlImages[2] = Image.createImage("/girl2_3.png");
							girlImages[3] = Image.createImage("/girl2_6.png");
							targetRows[0] = 1;
							targetRows[1] = 6;
							targetRows[2] = 10;
							int[][][] layout = {{{1, 0}, {0, 1}, {1, 0}, {1, 0}, {0, 0}, {1, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {0, 1}, {1, 1}, {1, 0}, {1, 1}, {1, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{0, 1}, {1, 2}, {1, 2}, {1, 3}, {1, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{2, 2}, {1, 1}, {1, 1}, {1, 0}, {1, 1}, {0, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {1, 0}, {0, 1}, {1, 0}, {0, 0}, {0, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {0, 0}, {1, 1}, {0, 1}, {1, 3}, {2, 3}, {0, 0}, {1, 2}, {0, 1}, {6, 1}},
							{{1, 2}, {0, 0}, {1, 0}, {1, 3}, {1, 1}, {1, 2}, {1, 1}, {1, 1}, {2, 3}, {5, 0}},
							{{0, 1}, {0, 0}, {1, 1}, {0, 1}, {1, 2}, {0, 1}, {1, 1}, {0, 1}, {1, 1}, {1, 1}},
							{{1, 2}, {1, 2}, {2, 1}, {1, 2}, {1, 1}, {1, 3}, {1, 0}, {0, 0}, {1, 1}, {1, 1}},
							{{0, 1}, {1, 1}, {1, 2}, {1, 1}, {0, 1}, {1, 0}, {1, 0}, {2, 2}, {0, 1}, {1, 2}},
							{{0, 1}, {1, 1}, {0, 1}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 1}, {2, 0}, {1, 1}},
							{{1, 1}, {1, 0}, {1, 0}, {1, 1}, {1, 1}, {2, 1}, {1, 2}, {1, 1}, {1, 2}, {0, 1}}};
							startPoint = new int[]{4, 9, 7};
							if (!gameInProgress) {
								board = layout;
								timeItems = 1;
								clearItems = 1;
								hintItems = 0;
								// 2700 ticks is about 270 seconds.
								timeLeft = 2700;
							}
							uselessPipes = LevelData.uselessPipes21;
							solutionPath = LevelData.solution21;
							break;
						}
						case 1: {
							girlImages[0] = Image.createImage("/girl2_1.png");
							girlImages[1] = Image.createImage("/girl2_4.png");
							girlImages[2] = Image.createImage("/girl2_5.png");
							girlImages[3] = Image.createImage("/girl2_6.png");
							targetRows[0] = 0;
							targetRows[1] = 6;
							targetRows[2] = 11;
							int[][][] layout = {{{1, 3}, {1, 1}, {1, 0}, {0, 0}, {0, 0}, {2, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {0, 1}, {1, 1}, {0, 0}, {1, 1}, {1, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 2}, {1, 1}, {1, 3}, {1, 3}, {1, 0}, {0, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 2}, {1, 1}, {0, 1}, {1, 0}, {1, 1}, {0, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{0, 1}, {1, 0}, {1, 1}, {0, 0}, {1, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {1, 0}, {0, 1}, {1, 2}, {1, 3}, {1, 3}, {0, 0}, {1, 2}, {1, 0}, {5, 1}},
							{{1, 2}, {1, 3}, {1, 0}, {1, 3}, {0, 1}, {2, 2}, {1, 1}, {0, 1}, {0, 0}, {6, 0}},
							{{0, 0}, {1, 1}, {0, 1}, {1, 1}, {1, 2}, {1, 3}, {1, 1}, {2, 2}, {1, 1}, {1, 1}},
							{{1, 1}, {1, 3}, {1, 2}, {1, 1}, {0, 1}, {1, 3}, {0, 0}, {2, 0}, {0, 1}, {1, 1}},
							{{0, 1}, {1, 2}, {1, 2}, {1, 1}, {1, 1}, {1, 0}, {1, 0}, {1, 2}, {0, 1}, {1, 2}},
							{{1, 1}, {0, 1}, {1, 3}, {0, 0}, {1, 0}, {1, 2}, {0, 0}, {1, 1}, {1, 0}, {0, 1}},
							{{0, 1}, {0, 0}, {1, 0}, {1, 1}, {1, 2}, {0, 0}, {1, 0}, {1, 1}, {1, 1}, {1, 1}}};
							startPoint = new int[]{1, 8, 5};
							if (!gameInProgress) {
								board = layout;
								timeItems = 1;
								clearItems = 1;
								hintItems = 1;
								timeLeft = 2700;
							}
							uselessPipes = LevelData.uselessPipes22;
							solutionPath = LevelData.solution22;
							break;
						}
						case 2: {
							girlImages[0] = Image.createImage("/girl2_1.png");
							girlImages[1] = Image.createImage("/girl2_4.png");
							girlImages[2] = Image.createImage("/girl2_5.png");
							girlImages[3] = Image.createImage("/girl2_6.png");
							targetRows[0] = 3;
							targetRows[1] = 6;
							targetRows[2] = 10;
							int[][][] layout = {{{1, 2}, {1, 3}, {1, 0}, {0, 0}, {0, 1}, {1, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {0, 1}, {1, 1}, {1, 0}, {1, 1}, {0, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 2}, {1, 1}, {1, 3}, {1, 3}, {0, 0}, {0, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{0, 1}, {1, 1}, {0, 1}, {1, 0}, {1, 1}, {0, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {1, 0}, {1, 1}, {0, 0}, {1, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {1, 0}, {1, 1}, {1, 2}, {0, 1}, {1, 1}, {1, 0}, {1, 2}, {1, 0}, {6, 1}},
							{{1, 2}, {0, 0}, {1, 0}, {0, 0}, {2, 1}, {1, 2}, {0, 1}, {0, 1}, {1, 0}, {5, 1}},
							{{1, 2}, {1, 1}, {1, 1}, {1, 1}, {1, 2}, {1, 3}, {0, 1}, {2, 2}, {1, 1}, {1, 1}},
							{{1, 3}, {0, 0}, {1, 2}, {1, 1}, {1, 1}, {0, 0}, {1, 0}, {1, 0}, {1, 1}, {0, 1}},
							{{1, 1}, {1, 2}, {1, 2}, {1, 1}, {1, 1}, {1, 0}, {1, 0}, {1, 2}, {1, 1}, {1, 2}},
							{{1, 1}, {1, 1}, {1, 3}, {1, 2}, {1, 0}, {1, 2}, {1, 0}, {1, 1}, {0, 0}, {1, 1}},
							{{1, 2}, {1, 0}, {0, 0}, {0, 1}, {1, 2}, {0, 1}, {1, 0}, {0, 1}, {1, 1}, {1, 1}}};
							startPoint = new int[]{1, 8, 6};
							if (!gameInProgress) {
								board = layout;
								timeItems = 1;
								clearItems = 1;
								hintItems = 1;
								timeLeft = 2700;
							}
							uselessPipes = LevelData.uselessPipes23;
							solutionPath = LevelData.solution23;
							break;
						}
					}
					levelBonus = 800;
					break;
				case 2:
					switch (gameLevel) {
						case 0: {
							girlImages[0] = Image.createImage("/girl3_1.png");
							girlImages[1] = Image.createImage("/girl3_2.png");
							girlImages[2] = Image.createImage("/girl3_3.png");
							girlImages[3] = Image.createImage("/girl3_6.png");
							targetRows[0] = 1;
							targetRows[1] = 5;
							targetRows[2] = 9;
							int[][][] layout = {{{0, 1}, {1, 2}, {0, 0}, {1, 2}, {0, 1}, {1, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{0, 1}, {1, 1}, {1, 1}, {0, 0}, {1, 1}, {2, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{0, 1}, {0, 1}, {1, 3}, {1, 3}, {0, 1}, {1, 2}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 2}, {1, 1}, {1, 1}, {1, 0}, {1, 1}, {0, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {1, 0}, {1, 2}, {1, 2}, {1, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {1, 0}, {1, 1}, {0, 0}, {1, 2}, {2, 1}, {0, 0}, {1, 2}, {1, 0}, {6, 1}},
							{{1, 2}, {0, 1}, {1, 0}, {0, 0}, {1, 1}, {1, 2}, {1, 1}, {1, 1}, {0, 0}, {5, 1}},
							{{0, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 2}, {1, 3}, {1, 1}, {1, 2}, {0, 1}, {1, 1}},
							{{1, 3}, {1, 0}, {0, 0}, {0, 0}, {1, 1}, {1, 0}, {1, 2}, {1, 0}, {1, 1}, {1, 2}},
							{{1, 1}, {1, 2}, {1, 2}, {0, 1}, {1, 1}, {0, 0}, {0, 1}, {2, 2}, {1, 1}, {0, 0}},
							{{0, 1}, {1, 1}, {0, 0}, {1, 2}, {1, 0}, {1, 2}, {1, 2}, {0, 1}, {1, 1}, {2, 3}},
							{{1, 2}, {1, 0}, {0, 0}, {0, 1}, {1, 2}, {1, 1}, {0, 0}, {1, 1}, {0, 0}, {1, 2}}};
							startPoint = new int[]{1, 8, 6};
							if (!gameInProgress) {
								board = layout;
								timeItems = 1;
								clearItems = 1;
								hintItems = 1;
								// 2400 ticks is about 240 seconds.
								timeLeft = 2400;
							}
							uselessPipes = LevelData.uselessPipes31;
							solutionPath = LevelData.solution31;
							break;
						}
						case 1: {
							girlImages[0] = Image.createImage("/girl3_1.png");
							girlImages[1] = Image.createImage("/girl3_4.png");
							girlImages[2] = Image.createImage("/girl3_5.png");
							girlImages[3] = Image.createImage("/girl3_6.png");
							targetRows[0] = 0;
							targetRows[1] = 6;
							targetRows[2] = 11;
							int[][][] layout = {{{1, 3}, {0, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{0, 0}, {1, 2}, {1, 1}, {1, 0}, {1, 1}, {1, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 2}, {0, 1}, {0, 0}, {1, 3}, {0, 0}, {0, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 2}, {1, 1}, {0, 1}, {1, 0}, {1, 1}, {0, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {1, 0}, {1, 1}, {1, 0}, {2, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 3}, {1, 2}, {0, 1}, {1, 0}, {5, 1}},
							{{1, 2}, {1, 3}, {1, 0}, {0, 1}, {0, 0}, {1, 2}, {2, 1}, {1, 1}, {0, 0}, {6, 0}},
							{{0, 1}, {2, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 3}, {1, 1}, {0, 1}, {1, 1}, {1, 1}},
							{{1, 2}, {1, 2}, {1, 2}, {1, 1}, {1, 1}, {0, 1}, {1, 0}, {1, 0}, {1, 2}, {0, 1}},
							{{1, 1}, {0, 0}, {0, 1}, {1, 1}, {0, 1}, {0, 0}, {1, 0}, {1, 2}, {1, 1}, {1, 2}},
							{{1, 1}, {1, 1}, {1, 3}, {0, 0}, {1, 0}, {0, 1}, {1, 1}, {1, 1}, {1, 0}, {1, 2}},
							{{0, 1}, {1, 0}, {1, 0}, {0, 1}, {0, 0}, {1, 0}, {1, 1}, {0, 0}, {2, 0}, {1, 1}}};
							startPoint = new int[]{1, 8, 5};
							if (!gameInProgress) {
								board = layout;
								timeItems = 1;
								clearItems = 2;
								hintItems = 1;
								timeLeft = 2400;
							}
							uselessPipes = LevelData.uselessPipes32;
							solutionPath = LevelData.solution32;
							break;
						}
						case 2: {
							girlImages[0] = Image.createImage("/girl3_1.png");
							girlImages[1] = Image.createImage("/girl3_4.png");
							girlImages[2] = Image.createImage("/girl3_5.png");
							girlImages[3] = Image.createImage("/girl3_6.png");
							targetRows[0] = 2;
							targetRows[1] = 6;
							targetRows[2] = 9;
							int[][][] layout = {{{1, 3}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {0, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {1, 2}, {1, 0}, {0, 0}, {1, 1}, {1, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 0}, {2, 1}, {1, 3}, {0, 0}, {1, 0}, {1, 1}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 2}, {1, 0}, {1, 1}, {0, 0}, {1, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{0, 1}, {1, 0}, {1, 1}, {1, 0}, {1, 0}, {1, 0}, {4, 4}, {4, 4}, {4, 4}, {4, 4}},
							{{1, 1}, {1, 0}, {1, 1}, {1, 3}, {2, 3}, {1, 3}, {0, 0}, {0, 1}, {1, 0}, {6, 1}},
							{{1, 1}, {0, 0}, {1, 0}, {1, 3}, {1, 1}, {1, 2}, {1, 1}, {0, 0}, {2, 1}, {5, 0}},
							{{0, 0}, {1, 2}, {1, 2}, {0, 1}, {1, 1}, {2, 3}, {1, 1}, {1, 1}, {1, 1}, {0, 0}},
							{{1, 3}, {0, 1}, {1, 2}, {0, 1}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {1, 2}, {1, 0}},
							{{1, 1}, {1, 3}, {1, 0}, {1, 1}, {1, 1}, {1, 0}, {1, 0}, {1, 2}, {0, 1}, {2, 3}},
							{{1, 1}, {1, 1}, {1, 3}, {1, 0}, {2, 3}, {1, 2}, {0, 1}, {0, 1}, {1, 1}, {1, 1}},
							{{0, 0}, {1, 2}, {1, 0}, {1, 1}, {0, 0}, {1, 1}, {1, 2}, {1, 1}, {0, 0}, {1, 0}}};
							startPoint = new int[]{4, 9, 7};
							if (!gameInProgress) {
								board = layout;
								timeItems = 2;
								clearItems = 2;
								hintItems = 2;
								timeLeft = 2400;
							}
							uselessPipes = LevelData.uselessPipes33;
							solutionPath = LevelData.solution33;
							break;
						}
					}
					levelBonus = 1000;
					break;
			}

			this.redrawCount += 1;
			this.repaint();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// These resets run for fresh and continued stages alike, so a continued stage reopens with
		// the cursor at the top-left cell, the item bar closed and clearUsed false.
		frame = 0;
		animTick = 0;
		targetReached[0] = false;
		targetReached[1] = false;
		targetReached[2] = false;
		clearUsed = false;
		showingSolution = false;
		itemBarActive = false;
		cursorX = 0;
		cursorY = 0;
		itemIndex = 0;
		// A new Vector on every load; unloadGame drops it, and checkSolved needs it each play
		// tick.
		pathEnds = new Vector();
	}

	/**
	 * 卸载游戏资源函数
	 */
	private void unloadGame() {
		// The board survives only when play was left with gameInProgress set, which continue
		// depends on; after a cleared stage or game over it is dropped.
		if (!gameInProgress) {
			board = null;
		}
		// pathEnds and startPoint go with the stage; loadGame builds both again.
		pathEnds = null;
		closeMusic();
		startPoint = null;

		hintImage = null;

		sceneImage = null;

		this.redrawCount += 1;
		this.repaint();

		cursorImage = null;

		this.redrawCount += 1;
		this.repaint();

		fanImage = null;

		this.redrawCount += 1;
		this.repaint();

		windImages = null;

		this.redrawCount += 1;
		this.repaint();

		nailImages = null;

		this.redrawCount += 1;
		this.repaint();

		straightPipes = null;

		this.redrawCount += 1;
		this.repaint();

		cornerPipes = null;

		this.redrawCount += 1;
		this.repaint();

		teePipes = null;

		this.redrawCount += 1;
		this.repaint();

		airImages = null;

		this.redrawCount += 1;
		this.repaint();

		girlImages = null;

		this.redrawCount += 1;
		this.repaint();

		uselessPipes = null;

		this.redrawCount += 1;
		this.repaint();

		solutionPath = null;

		this.redrawCount += 1;
		this.repaint();

	}

	/**
	 * 绘制游戏画面
	 *
	 * @param graphics 游戏画布
	 */
	protected final void paint(Graphics graphics) {
		// Every screen is drawn into a fixed 128 by 128 area that starts from a white fill,
		// whatever the real display size.
		graphics.setFont(font);
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(COLOR_WHITE);
		graphics.fillRect(0, 0, 128, 128);
		switch (state) {
			case SCR_SOUND_SETTINGS: {
				graphics.setColor(COLOR_BLACK);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(COLOR_WHITE);
				graphics.drawString("是否开启音乐？", 64, 64, Graphics.HCENTER | Graphics.BOTTOM);
				graphics.drawString("是", 0, 128, Graphics.LEFT | Graphics.BOTTOM);
				graphics.drawString("否", 128, 128, Graphics.RIGHT | Graphics.BOTTOM);
				break;
			}
			case SCR_LOGO: {
				graphics.drawImage(menuBackground, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
				graphics.setColor(COLOR_RED);
				// The title and prompt are drawn only when frame%3 is 0, one tick in three, so
				// they blink.
				if (frame % 3 == 0) {
					graphics.drawImage(menuTitle, 34, 6, Graphics.TOP | Graphics.LEFT);
					drawOutlinedText(graphics, "按任意键确定", 64, 64, Graphics.HCENTER | Graphics.BOTTOM, COLOR_WHITE, COLOR_BLACK);
					drawOutlinedText(graphics, "开启无限乐趣", 64, 64, Graphics.HCENTER | Graphics.TOP, COLOR_WHITE, COLOR_BLACK);
				}
				// 短信计数已满时显示另一张图
				if (smsCount >= 4) {
					graphics.drawImage(moneyImages[1], 0, 128, Graphics.LEFT | Graphics.BOTTOM);
				} else {
					graphics.drawImage(moneyImages[0], 0, 128, Graphics.LEFT | Graphics.BOTTOM);
				}
				break;
			}
			case SCR_LOADING: {
				graphics.setColor(COLOR_BLACK);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(COLOR_WHITE);
				// 根据加载进度改变省略号个数
				switch (redrawCount % 4) {
					// redrawCount%4 picks three to six dots; the loaders bump it at each step, so
					// the text changes as work proceeds.
					case 0: {
						graphics.drawString("读取中...", 25, 50, Graphics.TOP | Graphics.LEFT);
						break;
					}
					case 1: {
						graphics.drawString("读取中....", 25, 50, Graphics.TOP | Graphics.LEFT);
						break;
					}
					case 2: {
						graphics.drawString("读取中.....", 25, 50, Graphics.TOP | Graphics.LEFT);
						break;
					}
					case 3: {
						graphics.drawString("读取中......", 25, 50, Graphics.TOP | Graphics.LEFT);
						break;
					}
				}
				break;
			}
			case SCR_GAME_INTRO: {
				drawBoard(graphics);
				drawPipes(graphics);
				graphics.drawImage(girlImages[0], 108, 8, Graphics.HCENTER | Graphics.TOP);
				graphics.setColor(COLOR_BLACK);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(COLOR_WHITE);
				for (int i = 0; i < helpText[2].length; i++) {
					graphics.drawString(helpText[2][i], 10, 15 * i, Graphics.TOP | Graphics.LEFT);
				}
				for (int i = 0; i < helpText[3].length; i++) {
					graphics.drawString(helpText[3][i], 10, 15 * (helpText[2].length + i), Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case SCR_GAME: {
				drawBoard(graphics);
				// While the hint is active only the solution cells are drawn, with the solution's
				// rotations, and the cursor is hidden; the board's own rotations are not changed.
				if (showingSolution) {
					drawFlow(graphics);
				} else {
					drawPipes(graphics);
				}
				graphics.drawImage(girlImages[0], 108, 8, Graphics.HCENTER | Graphics.TOP);
				// The item description box is drawn over the board and girl, so it stays on top.
				if (itemBarActive) {
					drawItemHint(graphics);
				}
				break;
			}
			case SCR_GAMEOVER: {
				graphics.drawImage(overImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case SCR_GAME_LEVEL: {
				drawBoard(graphics);
				drawPipes(graphics);
				drawGirl(graphics);
				// 美女的对话
				if (pageIndex < girlLines[level][gameLevel].length) {
					// The guard keeps the dialogue index inside the current stage's pages.
					drawOutlinedText(graphics, girlLines[level][gameLevel][pageIndex], 2, 86, Graphics.TOP | Graphics.LEFT, COLOR_YELLOW, COLOR_RED);
					// 画对话底部三角
					graphics.setColor(COLOR_YELLOW);
					graphics.fillTriangle(68, 108, 73, 118, 78, 108);
				}
				break;
			}
			case SCR_GOODJOB: {
				graphics.drawImage(winImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case SCR_SCORE: {
				graphics.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(COLOR_WHITE);
				// timeLeft/10 shows whole seconds while the tick loop moves the time into score
				// ten ticks at a time.
				graphics.drawString("剩余时间：" + timeLeft / 10, 20, 40, Graphics.TOP | Graphics.LEFT);
				graphics.drawString("关卡奖励：" + levelBonus, 20, 60, Graphics.TOP | Graphics.LEFT);
				graphics.drawString("总    分：" + score, 20, 80, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case SCR_PICGIRL: {
				graphics.drawImage(girlPicture, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case SCR_MENU: {
				switch (menuPage) {
					case 0: {
						drawMenu(graphics);//主菜单
						break;
					}
					case 1: {// 大厦选择
						// Buildings open are progress/3 capped at 2; for example progress 4 gives
						// 1, so the first two names are white and the third is grey.
						maxSelectable = progress / 3;
						if (maxSelectable > 2) {
							maxSelectable = 2;
						}
						graphics.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
						graphics.setColor(COLOR_BLACK);
						graphics.fillRect(20, 68, 90, 60);
						switch (maxSelectable) {
							case 0: {
								graphics.setColor(COLOR_WHITE);
								graphics.drawString("盈都大厦", 64, 70, Graphics.HCENTER | Graphics.TOP);
								graphics.setColor(11184810);
								graphics.drawString("蓝翡中心", 64, 90, Graphics.HCENTER | Graphics.TOP);
								graphics.drawString("未科国际", 64, 110, Graphics.HCENTER | Graphics.TOP);
								break;
							}
							case 1: {
								graphics.setColor(COLOR_WHITE);
								graphics.drawString("盈都大厦", 64, 70, Graphics.HCENTER | Graphics.TOP);
								graphics.drawString("蓝翡中心", 64, 90, Graphics.HCENTER | Graphics.TOP);
								graphics.setColor(11184810);
								graphics.drawString("未科国际", 64, 110, Graphics.HCENTER | Graphics.TOP);
								break;
							}
							case 2: {
								graphics.setColor(COLOR_WHITE);
								graphics.drawString("盈都大厦", 64, 70, Graphics.HCENTER | Graphics.TOP);
								graphics.drawString("蓝翡中心", 64, 90, Graphics.HCENTER | Graphics.TOP);
								graphics.drawString("未科国际", 64, 110, Graphics.HCENTER | Graphics.TOP);
								break;
							}
						}
						// The selected entry is drawn again in yellow over its white or grey copy.
						graphics.setColor(COLOR_YELLOW);
						switch (level) {
							case 0: {
								graphics.drawString("盈都大厦", 64, 70, Graphics.HCENTER | Graphics.TOP);
								break;
							}
							case 1: {
								graphics.drawString("蓝翡中心", 64, 90, Graphics.HCENTER | Graphics.TOP);
								break;
							}
							case 2: {
								graphics.drawString("未科国际", 64, 110, Graphics.HCENTER | Graphics.TOP);
								break;
							}
						}
						break;
					}
					case 2: {// 声音设置
						graphics.setColor(COLOR_BLACK);
						graphics.fillRect(0, 0, 128, 128);
						graphics.setColor(COLOR_WHITE);
						graphics.drawString("游戏设置", 64, 30, Graphics.HCENTER | Graphics.TOP);
						// Shows the pending setting: the arrow keys flip soundOn, and only the
						// confirm key starts or stops the player.
						if (soundOn) {
							graphics.drawString("声音　　开", 64, 60, Graphics.HCENTER | Graphics.TOP);
						} else {
							graphics.drawString("声音　　关", 64, 60, Graphics.HCENTER | Graphics.TOP);
						}
						graphics.drawString("确定", 0, 128, Graphics.LEFT | Graphics.BOTTOM);
						graphics.drawString("返回", 128, 128, Graphics.RIGHT | Graphics.BOTTOM);
						break;
					}
					case 3: {// 排行榜
						graphics.setColor(COLOR_BLACK);
						graphics.fillRect(0, 0, 128, 128);
						drawRankings(graphics);
						break;
					}
					case 4: {// 帮助说明
						graphics.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
						graphics.setColor(COLOR_WHITE);
						graphics.drawString("帮助说明", 64, 5, Graphics.HCENTER | Graphics.TOP);
						// pageIndex 0 to 3 picks the page, and its lines run 15 px apart from y
						// 30; the counter shows it as 1 to 4.
						for (int i = 0; i < helpText[pageIndex].length; i++) {
							graphics.drawString(helpText[pageIndex][i], 10, 30 + i * 15, Graphics.TOP | Graphics.LEFT);
						}
						graphics.drawString((pageIndex + 1) + "/" + helpText.length, 116, 108, Graphics.RIGHT | Graphics.BOTTOM);
						break;
					}
					case 5: {// 关卡选择
						// Stages open in this building are progress-level*3 capped at 2; for
						// example progress 4 with level 1 gives 1, so the first two stages are
						// open.
						maxSelectable = progress - level * 3;
						if (maxSelectable > 2) {
							maxSelectable = 2;
						}
						graphics.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
						graphics.setColor(COLOR_BLACK);
						graphics.fillRect(20, 68, 90, 60);
						switch (maxSelectable) {
							case 0: {
								graphics.setColor(COLOR_WHITE);
								graphics.drawString("第1关", 64, 70, Graphics.HCENTER | Graphics.TOP);
								graphics.setColor(11184810);
								graphics.drawString("第2关", 64, 90, Graphics.HCENTER | Graphics.TOP);
								graphics.drawString("第3关", 64, 110, Graphics.HCENTER | Graphics.TOP);
								break;
							}
							case 1: {
								graphics.setColor(COLOR_WHITE);
								graphics.drawString("第1关", 64, 70, Graphics.HCENTER | Graphics.TOP);
								graphics.drawString("第2关", 64, 90, Graphics.HCENTER | Graphics.TOP);
								graphics.setColor(11184810);
								graphics.drawString("第3关", 64, 110, Graphics.HCENTER | Graphics.TOP);
								break;
							}
							case 2: {
								graphics.setColor(COLOR_WHITE);
								graphics.drawString("第1关", 64, 70, Graphics.HCENTER | Graphics.TOP);
								graphics.drawString("第2关", 64, 90, Graphics.HCENTER | Graphics.TOP);
								graphics.drawString("第3关", 64, 110, Graphics.HCENTER | Graphics.TOP);
								break;
							}
						}
						graphics.setColor(COLOR_YELLOW);
						switch (gameLevel) {
							case 0: {
								graphics.drawString("第1关", 64, 70, Graphics.HCENTER | Graphics.TOP);
								break;
							}
							case 1: {
								graphics.drawString("第2关", 64, 90, Graphics.HCENTER | Graphics.TOP);
								break;
							}
							case 2: {
								graphics.drawString("第3关", 64, 110, Graphics.HCENTER | Graphics.TOP);
								break;
							}
						}
						break;
					}
				}
				break;
			}
			case SCR_GAME_PAUSE: {
				drawBoard(graphics);
				drawPipes(graphics);
				graphics.drawImage(girlImages[0], 108, 8, Graphics.HCENTER | Graphics.TOP);
				drawOutlinedText(graphics, "游戏暂停中", 63, 64, Graphics.HCENTER | Graphics.BOTTOM, COLOR_YELLOW, COLOR_RED);
				break;
			}
			case SCR_SMS_WAIT: {
				graphics.setColor(COLOR_BLACK);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(COLOR_WHITE);
				graphics.drawString("系统将四次发送文字短", 64, 20, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("信,请连续按'确定'键，", 64, 40, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("即可开始精彩游戏，要", 64, 60, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("有耐心哦！", 64, 80, Graphics.HCENTER | Graphics.TOP);
				break;
			}
		}
	}

	/**
	 * 画主菜单
	 *
	 * @param graphics 游戏画布
	 */
	private void drawMenu(Graphics graphics) {
		// frame%3 animates the strip: pose 0 also draws the title, poses 1 and 2 only change the
		// strip image.
		graphics.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		switch (frame % 3) {
			case 0: {
				graphics.drawImage(menuImages[4], 34, 6, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(menuImages[3], 26, 103, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 1: {
				graphics.drawImage(menuImages[1], 26, 103, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 2: {
				graphics.drawImage(menuImages[2], 26, 103, Graphics.TOP | Graphics.LEFT);
				break;
			}
		}
		// Only the selected entry's name is drawn, centred under the strip.
		graphics.setColor(COLOR_WHITE);
		// 画当前游戏菜单选项的文本
		switch (menuIndex) {
			// 继续游戏
			case 0: {
				graphics.drawString("继续游戏", 64, 108, Graphics.HCENTER | Graphics.TOP);
				break;
			}
			// 新游戏
			case 1: {
				graphics.drawString("新游戏", 64, 108, Graphics.HCENTER | Graphics.TOP);
				break;
			}
			// 关卡选择
			case 2: {
				graphics.drawString("关卡选择", 64, 108, Graphics.HCENTER | Graphics.TOP);
				break;
			}
			// 选项设置
			case 3: {
				graphics.drawString("选项设定", 64, 108, Graphics.HCENTER | Graphics.TOP);
				break;
			}
			// 排行榜
			case 4: {
				graphics.drawString("排行榜", 64, 108, Graphics.HCENTER | Graphics.TOP);
				break;
			}
			// 游戏帮助
			case 5: {
				graphics.drawString("帮助说明", 64, 108, Graphics.HCENTER | Graphics.TOP);
				break;
			}
			// 退出游戏
			case 6: {
				graphics.drawString("退出游戏", 64, 108, Graphics.HCENTER | Graphics.TOP);
				break;
			}
		}
	}

	/**
	 * 游戏背景、风扇、时间与道具栏
	 *
	 * @param graphics 游戏画布
	 */
	private void drawBoard(Graphics graphics) {
		// The exit marker follows targetRows at 10 px per row from the board top at y 8, while the
		// three fans sit at fixed heights 18, 58 and 98.
		graphics.drawImage(sceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < targetRows.length; i++) {
			graphics.drawImage(windImages[2], 18, targetRows[i] * 10 + 8, Graphics.TOP | Graphics.LEFT);
			// Clips to one 20 by 20 frame; a reached target shifts the strip left by frame*20, so
			// frames 0, 1 and 2 show x 0, -20 and -40 in turn.
			graphics.setClip(0, (4 * i + 1) * 10 + 8, 20, 20);
			// 接通的风扇转动
			if (!targetReached[i]) {
				graphics.drawImage(fanImage, 0, (4 * i + 1) * 10 + 8, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawImage(fanImage, -frame * 10 * 2, (4 * i + 1) * 10 + 8, Graphics.TOP | Graphics.LEFT);
			}
			// The clip is restored because later drawing in the same paint needs the full area.
			graphics.setClip(0, 0, 128, 128);
		}
		graphics.setColor(COLOR_WHITE);
		// 显示时间
		graphics.drawString(String.valueOf(timeLeft / 10), 2, 0, Graphics.TOP | Graphics.LEFT);
		// Item icons sit at x 58, 68 and 78 and appear only while in stock; the selector sits at
		// 58+itemIndex*10, so index 2 lands on x 78 even when that item is gone.
		if (itemBarActive) {
			if (timeItems > 0) {
				graphics.drawImage(itemImages[0], 58, -2, Graphics.TOP | Graphics.LEFT);
			}
			if (clearItems > 0) {
				graphics.drawImage(itemImages[1], 68, -2, Graphics.TOP | Graphics.LEFT);
			}
			if (hintItems > 0) {
				graphics.drawImage(itemImages[2], 78, -2, Graphics.TOP | Graphics.LEFT);
			}
			// 显示选中的道具
			graphics.drawImage(cursorImage, 58 + itemIndex * 10, 0, Graphics.TOP | Graphics.LEFT);
			// With the item bar open, the hint icon at x 38 is not drawn.
			return;
		}
		graphics.drawImage(hintImage, 38, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 显示选中道具的说明
	 *
	 * @param graphics 游戏画布
	 */
	private void drawItemHint(Graphics graphics) {
		// The description is shown only for an item still in stock, so an empty slot shows
		// nothing.
		switch (itemIndex) {
			case 0: {
				if (timeItems > 0) {
					graphics.setColor(11184810);
					graphics.fillRect(28, 16, 60, 40);
					drawOutlinedText(graphics, "增加30秒", 30, 18, Graphics.TOP | Graphics.LEFT, COLOR_WHITE, COLOR_BLACK);
					drawOutlinedText(graphics, "时间", 30, 38, Graphics.TOP | Graphics.LEFT, COLOR_WHITE, COLOR_BLACK);
				}
				break;
			}
			case 1: {
				if (clearItems > 0) {
					graphics.setColor(11184810);
					graphics.fillRect(28, 16, 60, 40);
					drawOutlinedText(graphics, "清除2个没", 30, 18, Graphics.TOP | Graphics.LEFT, COLOR_WHITE, COLOR_BLACK);
					drawOutlinedText(graphics, "用的管道", 30, 38, Graphics.TOP | Graphics.LEFT, COLOR_WHITE, COLOR_BLACK);
				}
				break;
			}
			case 2: {
				if (hintItems > 0) {
					graphics.setColor(11184810);
					graphics.fillRect(28, 16, 60, 40);
					drawOutlinedText(graphics, "显示正确的", 30, 18, Graphics.TOP | Graphics.LEFT, COLOR_WHITE, COLOR_BLACK);
					drawOutlinedText(graphics, "连接路径", 30, 38, Graphics.TOP | Graphics.LEFT, COLOR_WHITE, COLOR_BLACK);
				}
				break;
			}
		}
	}

	/**
	 * 画出管道
	 *
	 * @param graphics 游戏画布
	 */
	private void drawPipes(Graphics graphics) {
		// Moves the origin to the board's corner at (28, 8), so cell (column j, row i) is drawn at
		// j*10, i*10 and the board spans x 28-127 and y 8-127; the translate is undone at the end
		// since Graphics keeps it for later drawing.
		graphics.translate(28, 8);
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				// Type 4 has no case, so padding and cleared cells leave the scene image showing.
				switch (board[i][j][0]) {
					case 0: {
						graphics.drawImage(straightPipes[board[i][j][1]], j * 10, i * 10, Graphics.TOP | Graphics.LEFT);
						break;
					}
					case 1: {
						graphics.drawImage(cornerPipes[board[i][j][1]], j * 10, i * 10, Graphics.TOP | Graphics.LEFT);
						break;
					}
					case 2: {
						graphics.drawImage(teePipes[board[i][j][1]], j * 10, i * 10, Graphics.TOP | Graphics.LEFT);
						break;
					}
					case 5: {
						graphics.drawImage(windImages[board[i][j][1]], j * 10, i * 10, Graphics.TOP | Graphics.LEFT);
						break;
					}
					case 6: {
						graphics.drawImage(nailImages[board[i][j][1]], j * 10, i * 10, Graphics.TOP | Graphics.LEFT);
						break;
					}
				}
			}
		}
		// Drawn after the pipes so the cursor frame sits on top of its cell.
		if (!itemBarActive) {
			graphics.drawImage(cursorImage, cursorX * 10, cursorY * 10, Graphics.TOP | Graphics.LEFT);
		}//没有切换到道具栏时显示光标
		graphics.translate(-28, -8);
	}

	/**
	 * 画出美女
	 *
	 * @param graphics 游戏画布
	 */
	private void drawGirl(Graphics graphics) {
		// animTick%4 of 2 or 3 picks girl image 1 with air image 0, and 0 or 1 picks image 2 with
		// air image 1, so the pose flips every two ticks. On the third stage, once animTick
		// reaches 20, image 3 replaces both.
		if (animTick % 4 > 1) {
			if (gameLevel == 2 && animTick >= 20) {
				graphics.drawImage(girlImages[3], 108, 8, Graphics.HCENTER | Graphics.TOP);
			} else {
				graphics.drawImage(girlImages[1], 108, 8, Graphics.HCENTER | Graphics.TOP);
			}
			graphics.drawImage(airImages[0], 108, 58, Graphics.HCENTER | Graphics.BOTTOM);
			return;
		}
		if (gameLevel == 2 && animTick >= 20) {
			graphics.drawImage(girlImages[3], 108, 8, Graphics.HCENTER | Graphics.TOP);
		} else {
			graphics.drawImage(girlImages[2], 108, 8, Graphics.HCENTER | Graphics.TOP);
		}
		graphics.drawImage(airImages[1], 108, 58, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * 显示正确连接路径，持续一段时间后自动关闭
	 *
	 * @param graphics 游戏画布
	 */
	private void drawFlow(Graphics graphics) {
		// Each solution entry is drawn with the pipe type the board holds at that cell and the
		// rotation stored in the solution.
		graphics.translate(28, 8);

		for (int i = 0; i < solutionPath.length; i++) {
			int row = solutionPath[i][1];
			int col = solutionPath[i][0];
			int rotation = solutionPath[i][2];
			switch (board[row][col][0]) {
				case 0:
					graphics.drawImage(straightPipes[rotation], col * 10, row * 10, Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
					graphics.drawImage(cornerPipes[rotation], col * 10, row * 10, Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					graphics.drawImage(teePipes[rotation], col * 10, row * 10, Graphics.TOP | Graphics.LEFT);
					break;
				case 5:
					graphics.drawImage(windImages[rotation], col * 10, row * 10, Graphics.TOP | Graphics.LEFT);
					break;
				case 6:
					graphics.drawImage(nailImages[rotation], col * 10, row * 10, Graphics.TOP | Graphics.LEFT);
					break;
				default:
					break;
			}
		}
		graphics.translate(-28, -8);
		// The hint timer counts paints, not ticks: after 30 paints, about three seconds at one
		// repaint per tick, the hint turns itself off and animTick starts again at 0.
		animTick++;
		if (animTick >= 30) {
			animTick = 0;
			showingSolution = false;
		}
	}

	/**
	 * 游戏按键处理函数
	 *
	 * @param keyCode 事件键盘值
	 */
	protected final void keyPressed(int keyCode) {
		// Runs on the UI thread. A screen change that needs resources only sets leavingState,
		// nextState and then state to SCR_LOADING, and the tick thread does the work.
		switch (state) {
			case SCR_SOUND_SETTINGS: {
				switch (keyCode) {
					// loadTitle still prepares the menu track; with soundOn false the later
					// playMusic calls skip it.
					case -7: {// 右软键：不开启音乐
						soundOn = false;
						loadTitle();
						state = SCR_LOGO;
						break;
					}
					case -6: {// 左软键：开启音乐
						soundOn = true;
						loadTitle();
						playMusic();
						state = SCR_LOGO;
						break;
					}
				}
				return;
			}
			case SCR_LOGO: {
				switch (keyCode) {
					case -7: {// 右软键：退出游戏
						closeMusic();
						exitRequested = true;
						return;
					}
					default: {
						// With four sends already stored, any key other than the right soft key
						// goes straight to loading the menu.
						if (smsCount >= 4) {
							leavingState = SCR_LOGO;
							nextState = SCR_MENU;
							state = SCR_LOADING;
							frame = 0;
							return;
						}
						// A new loader is made for each attempt while the count is below four.
						loader = new PackLoader(midlet, "/game.png");
						// The wait screen shows while the thread runs; the thread sets state
						// itself when it ends, so the wait screen is set before it starts.
						state = SCR_SMS_WAIT;
						frame = 0;
						// 在后台线程中依次发送，全部成功后进入菜单
						new Thread() {
							// Sends number smsCount+1 and stores the count after each success, so
							// a count restored at start-up resumes at the next number. A false
							// result throws out of the loop; the thread then opens the menu only
							// when all four are done, and otherwise returns to the title screen.
							public final synchronized void run() {
								try {
									while (smsCount < 4 && !smsCancelled) {
										if (!loader.send(smsCount + 1, true)) {
											throw new Exception();
										}
										smsCount++;
										// Saving after each success keeps the count if the run
										// stops partway.
										saveGameProperties();
									}
								} catch (Exception exception) {
								}
								if (smsCancelled) {
									state = SCR_LOGO;
									return;
								}
								if (smsCount >= 4) {
									leavingState = SCR_LOGO;
									nextState = SCR_MENU;
									state = SCR_LOADING;
									frame = 0;
									return;
								}
								state = SCR_LOGO;
							}
						}.start();
						return;
					}
				}
			}
			case SCR_LOADING: {
				return;
			}
			case SCR_GAME_INTRO: {
				switch (keyCode) {
					// The stage was already loaded for the intro, so these keys switch state
					// directly without going through loading.
					case -7:
					case -6:
					case -5:
					case KEY_NUM5: {
						state = SCR_GAME;
						return;
					}
					default:
						return;
				}
			}
			case SCR_GAME: {
				switch (keyCode) {
					case -7: {// 右软键：暂停
						state = SCR_GAME_PAUSE;
						return;
					}
					case -6: {// 左软键：回到主菜单，保留当前进度
						// gameInProgress is set before loading, so unloadGame keeps the board and
						// the menu then opens on continue.
						gameInProgress = true;
						leavingState = SCR_GAME;
						nextState = SCR_MENU;
						state = SCR_LOADING;
						return;
					}
					case -5:
					case KEY_NUM5: {
						// playMusic restarts the game track only when its player is in PREFETCHED
						// state, such as after hideNotify stopped it or after its single play
						// ended; while it plays the call does nothing.
						if (!itemBarActive) {
							// 旋转光标处的管道
							playMusic();
							// The rotation steps by one and wraps: a straight goes 1 to 0, a
							// corner or tee 3 to 0. Other types have no wrap, and the cursor
							// limits keep the wind and nail cells out of reach.
							board[cursorY][cursorX][1]++;
							switch (board[cursorY][cursorX][0]) {
								case 0: {
									if (board[cursorY][cursorX][1] > 1) {
										board[cursorY][cursorX][1] = 0;
									}
									break;
								}
								case 1:
								case 2: {
									if (board[cursorY][cursorX][1] > 3) {
										board[cursorY][cursorX][1] = 0;
									}
									break;
								}
								default:
									break;
							}
						} else {
							usePowerUp();
						}
						return;
					}
					case -4:
					case KEY_NUM6: {
						if (!itemBarActive) {
							// Rows 7-11 wrap after column 9, rows 5-6 after column 8 (column 9
							// there holds wind and nail), and rows 0-4 after column 5 (columns 6-9
							// are padding).
							cursorX++;
						} else {
							// Left out of range here; advanceFrame wraps it back into 0-2 on
							// the next tick.
							itemIndex++;
						}
						if (cursorY > 6) {
							if (cursorX > board[cursorY].length - 1) {
								cursorX = 0;
							}
						} else if (cursorY > 4) {
							if (cursorX > board[cursorY].length - 2) {
								cursorX = 0;
							}
						} else if (cursorX > 5) {
							cursorX = 0;
						}
						break;
					}
					case -3:
					case KEY_NUM4: {
						if (!itemBarActive) {
							// Same shape as the right key: rows 7-11 wrap to column 9, rows 5-6 to
							// column 8, rows 0-4 to column 5.
							cursorX--;
						} else {
							// Same as the right key: advanceFrame wraps a negative index to 2.
							itemIndex--;
						}
						if (cursorY > 6) {
							if (cursorX < 0) {
								cursorX = board[cursorY].length - 1;
							}
						} else if (cursorY > 4) {
							if (cursorX < 0) {
								cursorX = board[cursorY].length - 2;
							}
						} else if (cursorX < 0) {
							cursorX = 5;
						}
						break;
					}
					case -2:
					case KEY_NUM8: {
						if (!itemBarActive) {
							// Columns 0-5 run through all rows and wrap to row 0; columns 6-8
							// start at row 5 and wrap to 5; column 9 is playable from row 7 and
							// wraps to 7.
							cursorY++;
						}
						if (cursorX < 6) {
							if (cursorY > board.length - 1) {
								cursorY = 0;
							}
						} else if (cursorX < 9) {
							if (cursorY > board.length - 1) {
								cursorY = 5;
							}
						} else if (cursorY > board.length - 1) {
							cursorY = 7;
						}
						break;
					}
					case -1:
					case KEY_NUM2: {
						if (!itemBarActive) {
							// Moving above a column's first playable row wraps to row 11: below 0
							// for columns 0-5, below 5 for 6-8, below 7 for column 9.
							cursorY--;
						}
						if (cursorX < 6) {
							if (cursorY < 0) {
								cursorY = board.length - 1;
							}
						} else if (cursorX < 9) {
							if (cursorY < 5) {
								cursorY = board.length - 1;
							}
						} else if (cursorY < 7) {
							cursorY = board.length - 1;
						}
						break;
					}
					case KEY_NUM1: {// 切换棋盘与道具栏
						// Switching hides the board cursor and shows the item selector, or the
						// reverse.
						itemBarActive = !itemBarActive;
						break;
					}
				}
				return;
			}
			case SCR_GAMEOVER: {
				if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
					// Jumps the timer to its limit; the tick loop leaves the screen on its next
					// tick.
					frame = 40;
				}
				return;
			}
			case SCR_GAME_LEVEL: {
				switch (keyCode) {
					case -6:
					case -5:
					case KEY_NUM5: {
						// Each press shows the next page. After the last, the stage counts as
						// cleared: gameLevel moves on, progress rises and is saved only on a new
						// best, and the bonus is added before the score screen loads. For example,
						// ending building 1 stage 0 makes gameLevel 1 and progress at least 4.
						pageIndex++;
						if (pageIndex >= girlLines[level][gameLevel].length) {
							pageIndex = 0;
							animTick = 0;
							frame = 0;
							gameLevel++;
							if (progress < level * 3 + gameLevel) {
								progress = level * 3 + gameLevel;
								saveGameLevel();
							}
							score += levelBonus;
							leavingState = SCR_GAME_LEVEL;
							nextState = SCR_SCORE;
							state = SCR_LOADING;
						}
						break;
					}
				}
				return;
			}
			case SCR_GOODJOB: {
				if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
					frame = 20;
				}
				return;
			}
			case SCR_SCORE: {
				// 跳过结算动画，剩余时间直接计入总分
				if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
					// Skipping adds what the tick loop would have added, whole tens only: 1234
					// ticks left adds 1230. Zeroing timeLeft lets the next tick move on.
					score += timeLeft / 10 * 10;
					timeLeft = 0;
				}
				return;
			}
			case SCR_PICGIRL: {
				if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
					frame = 50;
				}
				return;
			}
			case SCR_MENU: {
				switch (menuPage) {
					case 0: {
						switch (keyCode) {
							case -6:
							case -5:
							case KEY_NUM5: {
								switch (menuIndex) {
									case 0: {// 继续游戏
										// Entry 0 is only reachable with gameInProgress set, so
										// loadGame keeps the stored board, items and time.
										leavingState = SCR_MENU;
										nextState = SCR_GAME;
										state = SCR_LOADING;
										return;
									}
									case 1: {// 新游戏
										// Clears gameInProgress before loading so loadGame takes a
										// fresh layout, starting at building 0, stage 0 with the
										// intro screen.
										gameInProgress = false;
										level = 0;
										gameLevel = 0;
										score = 0;
										leavingState = SCR_MENU;
										nextState = SCR_GAME_INTRO;
										state = SCR_LOADING;
										return;
									}
									case 2: {
										suspendedStage = level * 3 + gameLevel;
										menuPage = 1;
										level = 0;
										return;
									}
									case 3: {
										menuPage = 2;
										return;
									}
									case 4: {
										menuPage = 3;
										return;
									}
									case 5: {
										menuPage = 4;
										return;
									}
									case 6: {
										closeMusic();
										exitRequested = true;
										break;
									}
								}
								return;
							}
							case -4:
							case -2:
							case KEY_NUM6:
							case KEY_NUM8: {
								// With a game to continue the index wraps 6 to 0; without one it
								// wraps 6 to 1.
								menuIndex++;
								// 没有进行中的游戏时跳过"继续游戏"
								if (gameInProgress) {
									if (menuIndex > 6) {
										menuIndex = 0;
									}
								} else {
									if (menuIndex > 6) {
										menuIndex = 1;
									}
								}
								break;
							}
							case -3:
							case -1:
							case KEY_NUM2:
							case KEY_NUM4: {
								// Going below the lowest allowed entry (0 with a game to continue,
								// 1 without) wraps to 6.
								menuIndex--;
								if (gameInProgress) {
									if (menuIndex < 0) {
										menuIndex = 6;
									}
								} else {
									if (menuIndex < 1) {
										menuIndex = 6;
									}
								}
								break;
							}
						}
						break;
					}
					case 1: {
						switch (keyCode) {
							case -7: {
								// suspendedStage is split back into building and stage; for
								// example 5 gives building 1, stage 2.
								menuPage = 0;
								level = suspendedStage / 3;
								gameLevel = suspendedStage % 3;
								return;
							}
							case -6:
							case -5:
							case KEY_NUM5: {
								// Keeps the highlighted building and opens the stage list at stage
								// 0.
								menuPage = 5;
								gameLevel = 0;
								return;
							}
							case -2:
							case KEY_NUM8: {
								// maxSelectable here is the value paint computed for this page, so
								// only open buildings can be chosen.
								level++;
								if (level > maxSelectable) {
									level = 0;
								}
								break;
							}
							case -1:
							case KEY_NUM2: {
								level--;
								if (level < 0) {
									level = maxSelectable;
								}
								break;
							}
						}
						break;
					}
					case 2: {
						switch (keyCode) {
							case -7: {
								menuPage = 0;
								break;
							}
							case -6:
							case -5:
							case KEY_NUM5: {
								// Confirm applies the current soundOn to the player; the right
								// soft key leaves the page with soundOn as toggled but the player
								// unchanged.
								if (soundOn) {
									playMusic();
								} else {
									stopMusic();
								}
								menuPage = 0;
								break;
							}
							case -4:
							case -3:
							case -2:
							case -1:
							case KEY_NUM2:
							case KEY_NUM4:
							case KEY_NUM6:
							case KEY_NUM8: {
								// Any arrow key flips the shown setting only.
								soundOn = !soundOn;
								break;
							}
						}
						break;
					}
					case 3: {
						if (keyCode == -7) {
							menuPage = 0;
						}
						return;
					}
					case 4: {
						switch (keyCode) {
							case -7:
							case -6: {
								// pageIndex is cleared because the stage dialogue also uses it.
								pageIndex = 0;
								menuPage = 0;
								return;
							}
							case -4:
							case -2:
							case KEY_NUM6:
							case KEY_NUM8: {
								// Steps through the four help pages, wrapping at both ends.
								pageIndex++;
								if (pageIndex > helpText.length - 1) {
									pageIndex = 0;
								}
								break;
							}
							case -3:
							case -1:
							case KEY_NUM2:
							case KEY_NUM4: {
								pageIndex--;
								if (pageIndex < 0) {
									pageIndex = helpText.length - 1;
								}
								break;
							}
						}
						break;
					}
					case 5: {
						switch (keyCode) {
							case -7: {
								// Back to the building list, with level set to 0 again.
								menuPage = 1;
								level = 0;
								return;
							}
							case -6:
							case -5:
							case KEY_NUM5: {
								// Starts the chosen stage fresh with score 0, going straight into
								// play without the intro.
								gameInProgress = false;
								score = 0;
								leavingState = SCR_MENU;
								nextState = SCR_GAME;
								state = SCR_LOADING;
								return;
							}
							case -2:
							case KEY_NUM8: {
								gameLevel++;
								if (gameLevel > maxSelectable) {
									gameLevel = 0;
								}
								break;
							}
							case -1:
							case KEY_NUM2: {
								gameLevel--;
								if (gameLevel < 0) {
									gameLevel = maxSelectable;
								}
								break;
							}
						}
						break;
					}
				}
				return;
			}
			case SCR_GAME_PAUSE: {
				if (keyCode == -7) {
					state = SCR_GAME;
				}
				return;
			}
			case SCR_SMS_WAIT: {
				if (keyCode == -7) {
					state = SCR_LOGO;
				}
				return;
			}
			default:
				return;
		}
	}

	protected final void keyReleased(int keyCode) {
	}

	/**
	 * 动画帧，并使道具选择循环
	 */
	private void advanceFrame() {
		// Called once per play tick: frame cycles 0, 1, 2 for the fan strip, and itemIndex is
		// brought back into 0-2, so -1 becomes 2 and 3 becomes 0.
		if (frame < 2) {
			frame++;
		} else {
			frame = 0;
		}
		if (itemIndex < 0) {
			itemIndex = 2;
		}
		if (itemIndex > 2) {
			itemIndex = 0;
		}
	}

	/**
	 * 判断三个出风口是否都已接通
	 */
	private void checkSolved() {
		// Clears the three flags and lets tracePath set the ones it reaches. One broken branch
		// anywhere clears all three again, so every branch from the source must end at the left
		// edge or on a cell already traced.
		targetReached[0] = false;
		targetReached[1] = false;
		targetReached[2] = false;
		tracePath(startPoint);
		// For example, if the main branch exits at row 1 and two tee side branches exit at rows 6
		// and 10, all three flags are set; if a fourth branch runs into a padding cell and ends
		// with direction 0, this loop clears them.
		for (int i = 0; i < pathEnds.size(); i++) {
			// 任一水流分支中断则视为未接通
			int[] end = (int[]) pathEnds.elementAt(i);
			if (end[0] == 0) {
				targetReached[0] = false;
				targetReached[1] = false;
				targetReached[2] = false;
				break;
			}
		}
		// Emptied every tick so ends and entries from earlier traces do not pile up.
		pathEnds.removeAllElements();
		traced = new boolean[14][12][5];
		// Solving switches straight to the dialogue screen without SCR_LOADING, so the stage
		// images stay for its board and girl; gameInProgress false lets unloadGame drop the board
		// afterwards.
		if (targetReached[0] && targetReached[1] && targetReached[2]) {
			gameInProgress = false;
			state = SCR_GAME_LEVEL;
		}
	}

	/**
	 * 判断下一管道的走向
	 *
	 * @param from {方向 所在列 所在行}，方向 1左 2上 3右 4下，0为中断
	 */
	private int[] stepPipe(int[] from) {
		// Works on a copy, so the caller's array, startPoint included, is never changed; the
		// result is the flow entering the next cell as {direction, column, row}.
		int[] next = new int[]{from[0], from[1], from[2]};
		// 越出棋盘则水流中断: checked on the cell being entered, so a tee's side branch, which
		// tracePath starts from here, meets the same edge as the main one. Column -1 is not
		// stopped here, because it is the left-edge exit that tracePath checks for.
		if (next[2] > 11 || next[2] < 0 || next[1] > 9) {
			next[0] = 0;
			return next;
		}
		// Straights run left-right at rotation 0 and up-down at 1. Corners join bottom and left at
		// 0, top and left at 1, top and right at 2, right and bottom at 3. A tee is open on three
		// sides and closed on bottom, left, top or right for rotations 0 to 3. Entering a closed
		// side, or a type 4, 5 or 6 cell, gives direction 0.
		switch (next[0]) {
			case 1: {// 水流向左
				switch (board[next[2]][next[1]][0]) {
					case 0: {// 直管
						switch (board[next[2]][next[1]][1]) {
							case 0: {
								next[1]--;
								break;
							}
							case 1: {
								next[0] = 0;
								break;
							}
						}
						break;
					}
					case 1: {// 弯管
						switch (board[next[2]][next[1]][1]) {
							case 0: {
								next[0] = 0;
								break;
							}
							case 1: {
								next[0] = 0;
								break;
							}
							case 2: {
								next[0] = 2;
								next[2]--;
								break;
							}
							// For example, flowing left into a corner at rotation 3 turns down:
							// {1, 4, 7} becomes {4, 4, 8}.
							case 3: {
								next[0] = 4;
								next[2]++;
								break;
							}
						}
						break;
					}
					case 2: {// 三通管，另一分支单独追踪
						// For a tee the side branch is traced to its end first, recursively,
						// before the main flow goes on; at rotation 0, entering {1, 3, 7} traces
						// {1, 2, 7} and returns {2, 3, 6}.
						int[] split = new int[]{next[0], next[1], next[2]};
						switch (board[next[2]][next[1]][1]) {
							case 0: {
								split[1]--;
								tracePath(split);
								next[0] = 2;
								next[2]--;
								break;
							}
							case 1: {
								split[0] = 4;
								split[2]++;
								tracePath(split);
								next[0] = 2;
								next[2]--;
								break;
							}
							case 2: {
								split[1]--;
								tracePath(split);
								next[0] = 4;
								next[2]++;
								break;
							}
							case 3: {
								next[0] = 0;
								break;
							}
						}
						break;
					}
					default: {
						next[0] = 0;
						break;
					}
				}
				break;
			}
			case 2: {// 水流向上
				// Flowing up means the flow enters from the cell's bottom side.
				switch (board[next[2]][next[1]][0]) {
					case 0: {// 直管
						switch (board[next[2]][next[1]][1]) {
							case 0: {
								next[0] = 0;
								break;
							}
							case 1: {
								next[2]--;
								break;
							}
						}
						break;
					}
					case 1: {// 弯管
						switch (board[next[2]][next[1]][1]) {
							case 0: {
								next[0] = 1;
								next[1]--;
								break;
							}
							case 1: {
								next[0] = 0;
								break;
							}
							case 2: {
								next[0] = 0;
								break;
							}
							case 3: {
								next[0] = 3;
								next[1]++;
								break;
							}
						}
						break;
					}
					case 2: {// 三通管
						// Rotation 0 closes the bottom side, the one being entered, so the flow
						// breaks.
						int[] split = new int[]{next[0], next[1], next[2]};
						switch (board[next[2]][next[1]][1]) {
							case 0: {
								next[0] = 0;
								break;
							}
							case 1: {
								split[2]--;
								tracePath(split);
								next[0] = 3;
								next[1]++;
								break;
							}
							case 2: {
								split[0] = 1;
								split[1]--;
								tracePath(split);
								next[0] = 3;
								next[1]++;
								break;
							}
							case 3: {
								split[2]--;
								tracePath(split);
								next[0] = 1;
								next[1]--;
								break;
							}
						}
						break;
					}
					default: {
						next[0] = 0;
						break;
					}
				}
				break;
			}
			case 3: {// 水流向右
				switch (board[next[2]][next[1]][0]) {
					case 0: {// 直管
						switch (board[next[2]][next[1]][1]) {
							case 0: {
								next[1]++;
								break;
							}
							case 1: {
								next[0] = 0;
								break;
							}
						}
						break;
					}
					case 1: {// 弯管
						switch (board[next[2]][next[1]][1]) {
							case 0: {
								next[0] = 4;
								next[2]++;
								break;
							}
							case 1: {
								next[0] = 2;
								next[2]--;
								break;
							}
							case 2: {
								next[0] = 0;
								break;
							}
							case 3: {
								next[0] = 0;
								break;
							}
						}
						break;
					}
					case 2: {// 三通管
						// Rotation 1 closes the left side, the one being entered from when flowing
						// right.
						int[] split = new int[]{next[0], next[1], next[2]};
						switch (board[next[2]][next[1]][1]) {
							case 0: {
								split[1]++;
								tracePath(split);
								next[0] = 2;
								next[2]--;
								break;
							}
							case 1: {
								next[0] = 0;
								break;
							}
							case 2: {
								split[1]++;
								tracePath(split);
								next[0] = 4;
								next[2]++;
								break;
							}
							case 3: {
								split[0] = 2;
								split[2]--;
								tracePath(split);
								next[0] = 4;
								next[2]++;
								break;
							}
						}
						break;
					}
					default: {
						next[0] = 0;
						break;
					}
				}
				break;
			}
			case 4: {// 水流向下
				switch (board[next[2]][next[1]][0]) {
					case 0: {// 直管
						switch (board[next[2]][next[1]][1]) {
							case 0: {
								next[0] = 0;
								break;
							}
							case 1: {
								next[2]++;
								break;
							}
						}
						break;
					}
					case 1: {// 弯管
						switch (board[next[2]][next[1]][1]) {
							case 0: {
								next[0] = 0;
								break;
							}
							case 1: {
								next[0] = 1;
								next[1]--;
								break;
							}
							case 2: {
								next[0] = 3;
								next[1]++;
								break;
							}
							case 3: {
								next[0] = 0;
								break;
							}
						}
						break;
					}
					case 2: {// 三通管
						// Rotation 2 closes the top side, the one being entered from when flowing
						// down.
						int[] split = new int[]{next[0], next[1], next[2]};
						switch (board[next[2]][next[1]][1]) {
							case 0: {
								split[0] = 1;
								split[1]--;
								tracePath(split);
								next[0] = 3;
								next[1]++;
								break;
							}
							case 1: {
								split[2]++;
								tracePath(split);
								next[0] = 3;
								next[1]++;
								break;
							}
							case 2: {
								next[0] = 0;
								break;
							}
							case 3: {
								split[2]++;
								tracePath(split);
								next[0] = 1;
								next[1]--;
								break;
							}
						}
						break;
					}
					default: {
						next[0] = 0;
						break;
					}
				}
				break;
			}
		}
		return next;
	}

	/**
	 * 沿管道追踪水流，到达左侧出口时标记对应风扇，并记录终点
	 */
	private void tracePath(int[] from) {
		// Starts from the cell itself, so a side branch that leaves at column -1 at once is an exit.
		int[] next = from;
		while (next[0] != 0) {
			// Leaving past column 0 ends the branch whichever row it is on; only rows in
			// targetRows set a flag, and any other row still ends with a non-zero direction, which
			// checkSolved does not count as broken.
			if (next[1] == -1) {
				if (next[2] == targetRows[0]) {
					targetReached[0] = true;
				}
				if (next[2] == targetRows[1]) {
					targetReached[1] = true;
				}
				if (next[2] == targetRows[2]) {
					targetReached[2] = true;
				}
				break;
			} else if (traced[next[2] + 1][next[1] + 1][next[0]]) {
				// Entered this way before in this trace: the flow from here is traced already,
				// and this branch ends without breaking.
				break;
			} else {
				// Marked before stepping. The index adds 1 to row and column so that a step off
				// the top or right edge (row -1, column 10) still fits the [14][12][5] array
				// before stepPipe stops it.
				traced[next[2] + 1][next[1] + 1][next[0]] = true;
				next = stepPipe(next);
			}
		}
		// Every branch end is recorded, whether it left at column -1, met its own trace, or broke
		// with direction 0.
		pathEnds.addElement(next);
	}

	/**
	 * 使用当前选中的道具
	 */
	private void usePowerUp() {
		// Runs on the select key while the item bar is open; an item with no stock does nothing.
		switch (itemIndex) {
			case 0: {// 增加30秒时间
				if (timeItems > 0) {
					// 300 ticks shows as 30 more seconds.
					timeLeft += 300;
					timeItems--;
				}
				break;
			}
			case 1: {// 清除2个没用的管道
				if (clearItems > 0) {
					clearItems--;
					clearUselessPipes();
					// clearUsed is set after the call, so the first clear picks from entries 0-6
					// and the next from 7-13.
					clearUsed = true;
				}
				break;
			}
			case 2: {// 显示正确的连接路径
				if (hintItems > 0) {
					hintItems--;
					showingSolution = true;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 随机清除2个没用的管道，第二次使用时从另一组中选取
	 */
	private void clearUselessPipes() {
		int[] picks = new int[2];
		// nextInt()%7 lies in -6 to 6, so abs gives 0 to 6; the loop draws again until the second
		// pick differs, for example 3 and 5, which become 10 and 12 on the second use.
		picks[0] = Math.abs(random.nextInt() % 7);
		do {
			picks[1] = Math.abs(random.nextInt() % 7);
		} while (picks[1] == picks[0]);
		if (clearUsed) {
			picks[0] += 7;
			picks[1] += 7;
		}
		// Setting the type to 4 both hides the cell and makes any flow entering it break; its
		// rotation is left as it was.
		board[uselessPipes[picks[0]][1]][uselessPipes[picks[0]][0]][0] = 4;
		board[uselessPipes[picks[1]][1]][uselessPipes[picks[1]][0]][0] = 4;
	}

	/**
	 * 游戏主循环，每帧约100毫秒
	 */
	public final void run() {
		// Each pass handles one tick for the current state, repaints, then sleeps out the rest of
		// 100 ms; a pass that takes longer does not sleep.
		while (!exitRequested) {
			long startTime = System.currentTimeMillis();
			switch (state) {
				// Cycles 0 to 60; paint blinks the prompt on frame%3.
				case SCR_LOGO: {
					if (frame < 60) {
						frame++;
					} else {
						frame = 0;
					}
					break;
				}
				case SCR_LOADING: {
					// 先卸载离开的画面资源
					switch (leavingState) {
						// Unloading runs before loading because unloads close the shared player
						// and drop images; in the reverse order the new track would be closed
						// straight away.
						case SCR_LOGO: {
							unloadTitle();
							break;
						}
						case SCR_GAME: {
							unloadGame();
							break;
						}
						case SCR_GAMEOVER: {
							closeMusic();
							overImage = null;
							this.redrawCount++;
							this.repaint();
							break;
						}
						case SCR_GAME_LEVEL: {
							unloadGame();
							break;
						}
						case SCR_GOODJOB: {
							winImage = null;
							this.redrawCount++;
							this.repaint();
							break;
						}
						case SCR_SCORE: {
							closeMusic();
							helpImage = null;
							this.redrawCount++;
							this.repaint();
							break;
						}
						case SCR_PICGIRL: {
							closeMusic();
							girlPicture = null;
							this.redrawCount++;
							this.repaint();
							break;
						}
						case SCR_MENU: {
							unloadMenu();
							break;
						}
						case SCR_NAME_INPUT: {
							// The canvas is put back on the display before the form objects are
							// dropped.
							midlet.display.setCurrent(this);
							form = null;
							textField = null;
							okCommand = null;
							backCommand = null;
							break;
						}
						default:
							break;
					}
					// 再加载要进入的画面资源
					switch (nextState) {
						case SCR_GAME_INTRO: {
							// The intro screen draws the loaded stage, so the stage is loaded here
							// rather than when play starts.
							loadGame();
							state = SCR_GAME_INTRO;
							break;
						}
						case SCR_GAME: {
							loadGame();
							state = SCR_GAME;
							break;
						}
						case SCR_GAMEOVER: {
							try {
								overImage = Image.createImage("/over.png");
							} catch (IOException e) {
								e.printStackTrace();
							}
							playMidi(MEDIA_GAME_OVER);
							// playMidi only prepares the track; playMusic then starts it if sound
							// is on.
							playMusic();
							state = SCR_GAMEOVER;
							break;
						}
						case SCR_GAME_LEVEL: {
							animTick = 0;
							break;
						}
						case SCR_GOODJOB: {
							try {
								winImage = Image.createImage("/win.png");
							} catch (IOException e) {
								e.printStackTrace();
							}
							playMidi(MEDIA_GOODJOB);
							playMusic();
							state = SCR_GOODJOB;
							break;
						}
						case SCR_SCORE: {
							try {
								// The score screen reuses helpImage as its background.
								helpImage = Image.createImage("/help.png");
							} catch (IOException e) {
								e.printStackTrace();
							}
							playMidi(MEDIA_GOODJOB);
							playMusic();
							state = SCR_SCORE;
							break;
						}
						case SCR_PICGIRL: {
							try {
								// The picture follows the building just cleared; level only moves
								// on once this screen's timer ends.
								switch (level) {
									case 0: {
										girlPicture = Image.createImage("/pic1.png");
										break;
									}
									case 1: {
										girlPicture = Image.createImage("/pic2.png");
										break;
									}
									case 2: {
										girlPicture = Image.createImage("/pic3.png");
										break;
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							state = SCR_PICGIRL;
							break;
						}
						case SCR_MENU: {
							// Opens on continue when a game can be resumed, otherwise on new game.
							loadMenu();
							playMusic();
							state = SCR_MENU;
							menuPage = 0;
							if (gameInProgress) {
								menuIndex = 0;
							} else {// 没有可继续的游戏
								menuIndex = 1;
							}
							break;
						}
						case SCR_NAME_INPUT: {// 输入排行榜姓名
							// The text field allows four characters and starts as AAAA; this
							// canvas is the form's command listener, so commandAction receives its
							// commands.
							form = new Form("请输入姓名");
							textField = new TextField("请输入姓名", "AAAA", 4, TextField.ANY);
							okCommand = new Command("确定", Command.OK, 1);
							backCommand = new Command("返回", Command.CANCEL, 1);
							form.append(textField);
							form.addCommand(okCommand);
							form.addCommand(backCommand);
							form.setCommandListener(this);
							state = SCR_NAME_INPUT;
							midlet.display.setCurrent(form);
							break;
						}
						default:
							break;
					}
					// Cleared so the next loading screen starts its dots from three.
					redrawCount = 0;
					break;
				}
				case SCR_GAME: {
					// 计算游戏时间
					timeLeft--;
					// Each tick removes one unit of time, and going below 0 queues the game-over
					// load.
					if (timeLeft < 0) {
						frame = 0;
						leavingState = SCR_GAME;
						state = SCR_LOADING;
						nextState = SCR_GAMEOVER;
					}
					// The board is traced again from scratch every tick, so a rotation takes
					// effect on the next tick.
					advanceFrame();
					checkSolved();
					break;
				}
				case SCR_GAMEOVER: {
					frame++;
					if (frame >= 40) {
						// A positive score leads to the name form; otherwise play returns to the
						// menu with nothing to continue.
						if (score > 0) {
							leavingState = SCR_GAMEOVER;
							state = SCR_LOADING;
							nextState = SCR_NAME_INPUT;
							break;
						}
						gameInProgress = false;
						leavingState = SCR_GAMEOVER;
						state = SCR_LOADING;
						nextState = SCR_MENU;
					}
					break;
				}
				case SCR_GAME_LEVEL: {
					if (frame < 2) {
						frame++;
					} else {
						frame = 0;
					}
					// animTick wraps from 200 back to 20, so on the third stage the last girl
					// image, shown from 20 on, stays.
					animTick++;
					if (animTick >= 200) {
						animTick = 20;
					}
					break;
				}
				case SCR_GOODJOB: {
					// About two seconds at 20 ticks before the picture screen loads.
					frame++;
					if (frame >= 20) {
						frame = 0;
						leavingState = SCR_GOODJOB;
						state = SCR_LOADING;
						nextState = SCR_PICGIRL;
					}
					break;
				}
				case SCR_SCORE: {
					// 剩余时间逐步计入总分
					if (timeLeft >= 10) {
						// Moves ten ticks of time into ten points per tick: 1234 left becomes 1230
						// points over 123 ticks, leaving 4.
						timeLeft -= 10;
						score += 10;
						break;
					}
					// gameLevel 3 means the dialogue step just cleared the building's last stage.
					if (gameLevel >= 3) {// 本大厦三关全部通过
						leavingState = SCR_SCORE;
						state = SCR_LOADING;
						nextState = SCR_GOODJOB;
						break;
					}
					leavingState = SCR_SCORE;
					state = SCR_LOADING;
					// Otherwise the next stage of the same building loads; gameInProgress is false
					// here, so it starts fresh.
					nextState = SCR_GAME;
					break;
				}
				case SCR_PICGIRL: {
					frame++;
					// After 50 ticks the next building starts at stage 0; past the third building
					// the run ends with the name form.
					if (frame >= 50) {
						frame = 0;
						gameLevel = 0;
						level++;
						if (level > 2) {
							leavingState = SCR_PICGIRL;
							state = SCR_LOADING;
							nextState = SCR_NAME_INPUT;
							break;
						}
						leavingState = SCR_PICGIRL;
						state = SCR_LOADING;
						nextState = SCR_GAME;
					}
					break;
				}
				case SCR_MENU: {
					// Counts 0 to 119 for drawMenu, which only reads frame%3.
					frame++;
					if (frame == 120) {
						frame = 0;
					}
					break;
				}
				default:
					break;
			}
			repaint();
			long elapsed = System.currentTimeMillis() - startTime;
			// Sleeps only the part of 100 ms the tick did not use.
			if (elapsed < 100L) {
				try {
					Thread.sleep(100L - elapsed);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after exitRequested ends the loop.
		quit();
	}

	/**
	 * 保存已解锁的关卡进度
	 */
	private void saveGameLevel() {
		// Stores progress as one 4-byte int in record 1 of the level store, adding it the first
		// time and overwriting it after that.
		try {
			recordStore = RecordStore.openRecordStore("level", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeInt(progress);
			byte[] bytes = byteStream.toByteArray();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(bytes, 0, bytes.length);
			} else {
				recordStore.setRecord(1, bytes, 0, bytes.length);
			}
			dataStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed on the error path too, for example when the storage is full.
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		recordStore = null;
	}

	/**
	 * 读取已解锁的关卡进度
	 */
	private void loadGameLevel() {
		try {
			recordStore = RecordStore.openRecordStore("level", true);
			// An empty store means nothing was saved, so progress is 0; on an error progress keeps
			// its current value and the error is only printed.
			if (recordStore.getNumRecords() == 0) {
				progress = 0;
			} else {
				byte[] record = recordStore.getRecord(1);
				DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(record));
				progress = dataStream.readInt();
				dataStream.close();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		recordStore = null;
	}

	/**
	 * 画排行榜
	 *
	 * @param graphics 游戏画布
	 */
	private void drawRankings(Graphics graphics) {
		graphics.setColor(COLOR_BLACK);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setColor(COLOR_WHITE);
		// Ten rows 15 px apart from y 5 show rank, name and score from the Rankings arrays at
		// indices 0-9; anchor 0 is taken as top-left in MIDP.
		for (int i = 0; i < 10; i++) {
			graphics.drawString((i + 1) + "", 10, 5 + i * 15, 0);
			graphics.drawString(rankings.names[i], 40, 5 + i * 15, 0);
			graphics.drawString("" + rankings.scores[i], 90, 5 + i * 15, 0);
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Runs on the UI thread when a command on the name form is pressed.
		if (command == okCommand) {
			String name = textField.getString();
			// A blank or all-space name is ignored and the form stays as it is.
			if (name.trim().length() <= 0) {
				return;
			}
			// With both commands removed, the form cannot submit a second time while the tick
			// thread switches screens.
			form.removeCommand(okCommand);
			form.removeCommand(backCommand);
			form.append("请稍候!");
			// A separate Rankings object takes the new entry, then is sorted and saved; the menu
			// load builds its own one afterwards.
			Rankings ranking = new Rankings();
			ranking.add(name, score);
			ranking.sort();
			ranking.save();
			gameInProgress = false;
			leavingState = SCR_NAME_INPUT;
			nextState = SCR_MENU;
			state = SCR_LOADING;
			return;
		}
		if (command == backCommand) {
			// Back leaves for the menu without adding the score to the rankings.
			gameInProgress = false;
			leavingState = SCR_NAME_INPUT;
			nextState = SCR_MENU;
			state = SCR_LOADING;
		}
	}

	private void playMusic() {
		// All three checks are needed: sound on, a player present, and one in PREFETCHED state,
		// which excludes a player already started.
		if (soundOn && player != null && player.getState() == Player.PREFETCHED) {
			try {
				player.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	private void stopMusic() {
		// Stops only a started player and rewinds it, leaving it prefetched for the next
		// playMusic.
		if (player != null && player.getState() == Player.STARTED) {
			try {
				player.stop();
				player.setMediaTime(0L);
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	private void playMidi(int type) {
		String path = "";
		switch (type) {
			case MEDIA_LOGO:
				path = "/menu.mid";
				break;
			case MEDIA_GAME:
				path = "/zhuan.mid";
				break;
			case MEDIA_GOODJOB:
				path = "/win.mid";
				break;
			case MEDIA_GAME_OVER:
				path = "/over.mid";
				break;
			default:
				break;
		}
		// The new player replaces the field without closing the previous one; the loading paths
		// close it in their unload step first.
		InputStream stream = getClass().getResourceAsStream(path);
		try {
			player = Manager.createPlayer(stream, "audio/midi");
			player.realize();
			// realize and prefetch leave the player in PREFETCHED, the state playMusic waits for.
			player.prefetch();
			// 菜单音乐循环播放
			if (type == MEDIA_LOGO) {
				// A loop count of -1 plays the menu track without end; the other tracks play once.
				player.setLoopCount(-1);
			} else {
				player.setLoopCount(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void closeMusic() {
		// Safe to call twice, since a second call finds the field null and returns.
		if (player == null) {
			return;
		}
		player.close();
		player = null;
	}

	private synchronized void loadGameProperties() {
		// Reads the one-byte count from the sms store; a missing store or record leaves smsCount
		// at its current value, 0 at start-up.
		byte[] data = readWriteRecord(true, null, "sms");
		if (data != null) {
			smsCount = data[0];
		}
	}

	public final synchronized void saveGameProperties() {
		// Called by the send thread after each success; both methods lock this canvas.
		readWriteRecord(false, new byte[]{smsCount}, "sms");
	}

	private static byte[] readWriteRecord(boolean isRead, byte[] data, String recordName) {
		byte[] mRecData = null; // 存放数据单元为字节类型
		if (data == null && !isRead) {
			return null;
		}
		// A write deletes the whole store first, so the reopen below finds it empty and the data
		// goes in as record 1; setRecord only runs if the delete failed and a record remains.
		if (!isRead) {
			try {
				RecordStore.deleteRecordStore(recordName); // 删除可能存在的同名记录集
			} catch (Exception Err) {
			}
		}
		try {
			RecordStore mRecStore = RecordStore.openRecordStore(recordName, true); // 如果该记录集不存在，则新建记录集
			// Reading an empty store returns null, and any error is swallowed, so a failed read
			// also returns null.
			if (mRecStore.getNumRecords() == 0) {
				if (!isRead) {
					mRecStore.addRecord(data, 0, data.length); // 添加数据单元
				}
			} else if (isRead) {
				mRecData = mRecStore.getRecord(1); // 返回第一个数据单元
			} else {
				mRecStore.setRecord(1, data, 0, data.length); // 修改第一个数据单元
			}
			mRecStore.closeRecordStore(); // 关闭记录集
		} catch (Exception Err) {
		}
		return mRecData; // 读取时返回记录集中存储的数据
	}
}
