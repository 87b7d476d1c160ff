/*
 * Runs the whole game on one full-screen canvas: a background thread repaints roughly every 80 ms,
 * and paint dispatches on screenState to the splash, menu, intro, play, game-over and ending
 * screens. Key events become the bit masks keysHeld, keysPressed and keysTapped plus lastKey; the
 * drawing code reads these and resets lastKey to 8888 once it uses a key, so input is handled
 * inside painting. During play, drawGame calls drawMap, updateEnemies, updateHero, updateObjects,
 * updateBullets, drawEffects, drawHud and drawWaveEffect in that order each frame, mixing game
 * logic with drawing. Enemies, bullets, effects and objects sit in fixed short[][] pools where
 * column 0 marks a slot active. Event cells of the loaded map fill those pools as the camera
 * reaches them. Progress is kept in a single record-store record whose field order saveGame and
 * loadGame share.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Every piece of game state is a field of this one instance. The key handlers write the input
 * fields, and the paint path driven by run() reads and clears them.
 */
public class GameScreen extends FullCanvas implements Runnable {

	public Random random = new Random();
	/**
	 * Pixel size of the screen and its size in 16 px tiles, all set by the constructor.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int screenCols;
	public static int screenRows;
	public static int lastScoreSlot;
	public static int bestScoreSlot;
	public static int textWrapWidth = 10;
	final static String SCORE_KEY = "maxScore";

	private Vector items = new Vector();
	int[] stats = new int[5];
	int stage = 0;
	public static Image fontImage;
	public static Image numberImage;
	public Font font = Font.getFont(0, 0, 0);
	public static boolean running;
	/**
	 * Loop counters shared as fields. saveGame, loadGame, loadMap and drawPauseMenu all drive
	 * their loops with loopI, so none of these loops may run inside another.
	 */
	int loopI, loopJ, tmpX, tmpY, tmpCol, tmpRow;
	short mapLevel;
	/**
	 * Camera offset in world pixels. scrollMap moves it and shifts every pooled entity the
	 * opposite way, which keeps enemies, bullets, effects and objects in screen coordinates.
	 */
	short cameraX = 0;
	short cameraY = 0;
	/**
	 * Map size in cells, read by loadMap as unsigned bytes, so each can range from 0 to 255.
	 */
	short mapCols = 0;
	short mapRows = 0;
	/**
	 * Three cell layers indexed [column][row] and filled by loadMap. They hold the tile image
	 * index, the blocking value that canMove tests (0 is passable), and the event code that
	 * drawTiles turns into spawns.
	 */
	byte[][] tileMap = null;
	byte[][] blockMap = null;
	byte[][] eventMap = null;

	/**
	 * Bullet slot layout: active, sender (0 hero, 1 enemy), type, x, y, x speed, y speed, frame
	 * counter, direction.
	 */
	short[][] bullets = new short[100][9];
	/**
	 * Indexed by the type of an enemy bullet. checkBulletHit reads only column 3, as the hp such a
	 * bullet removes from the hero, so type 0 removes 5 and type 1 removes 5.
	 */
	public static final byte[][] monsterTable = {
			{ 0, 7, 6, 5, 0 },
			{ 0, 7, 3, 5, 10 },
			{ 0, 20, 10, 20, 2 },
			{ 0, 5, 10, 5, 5 },
			{ 0, 6, 10, 5, 5 },
			{ 0, 7, 10, 5, 5 },
			{ 0, 6, 10, 5, 5 },
			{ 0, 5, 10, 5, 5 },
			{ 0, 7, 10, 10, 10 },
			{ 0, 5, 0, 20, 10 },
			{ 0, 7, 10, 20, 10 } };
	/**
	 * Enemy slot layout: active, type, x, y, hp, column 5 (set to 5 on spawn), walk step,
	 * direction (0 down, 1 up, 2 left, 3 right), wander timer, step or attack timer, and mode (0
	 * wandering, 1 attacking). There are ten slots, and a spawn that finds none free is dropped.
	 */
	short[][] enemies = new short[10][11];
	int pendingCount;
	/**
	 * Effect slot layout: active, type, x, y, image index (or the number shown, for type 10),
	 * frame counter.
	 */
	short[][] effects = new short[50][6];
	/**
	 * Object slot layout: active, type, x, y, an unused zero, and a one-frame x and y velocity
	 * that scrollMap sets and updateObjects applies and then clears.
	 */
	short[][] objects = new short[50][7];
	Image logoImage;
	Image titleImage;
	Image panelImage;
	Image mapImage;
	Image heroImage;
	Image bloodBarImage;
	Image shadowImage;

	Image[] enemyImages = new Image[6];
	Image[] bossImages = new Image[3];
	Image[] bulletImages = new Image[5];
	Image[] explodeImages = new Image[5];
	Image[] backImages = new Image[5];
	Image itemImage;

	/**
	 * The first logo shows until this time and the second until 3000 ms after it.
	 */
	long splashEndTime;
	int screenState = 0;
	int subState = 0;
	/**
	 * Holds the raw code of the last key, or the KEY_* flag when that key was a direction. 8888
	 * means nothing is pending, and screens store 8888 again once they act on a key.
	 */
	int lastKey = 0;
	/**
	 * Bit flags that mapKey returns and handleKey ORs into the key masks. KEY_STAR and
	 * KEY_MENU_STAR share one bit.
	 */
	public static final int KEY_UP = 0x0010;
	public static final int KEY_DOWN = 0x0020;
	public static final int KEY_LEFT = 0x0004;
	public static final int KEY_RIGHT = 0x0008;
	public static final int KEY_ACTION = 0x0040;
	public static final int KEY_9 = 0x0080;
	public static final int KEY_0 = 0x0100;
	public static final int KEY_STAR = 0x0200;
	public static final int KEY_MENU_STAR = 0x0200;
	public static final int KEY_3 = 0x0400;
	/**
	 * Raw key codes compared with lastKey. Unlike the flags above, these are not bits.
	 */
	public static final byte KEY_SOFT_LEFT = -6;
	public static final byte KEY_SOFT_RIGHT = -7;
	public static final byte KEY_FIRE = -5;
	public static final byte KEY_UNUSED = -1;
	public static final byte KEY_5 = 53;

	/**
	 * When true, drawTextPage swaps the positions of its two soft-key labels.
	 */
	boolean leftHanded = false;

	/**
	 * Added to the y of HUD and prompt elements near the bottom of the screen.
	 */
	byte hudOffset = 0;
	byte moveSpeed = 0;
	public static final byte LIMIT_A = 20;
	/**
	 * Works out to 20 * 2 - 4 = 36.
	 */
	public static final byte LIMIT_B = LIMIT_A * 2 - 4;

	/**
	 * Values of screenState. drawScreen draws nothing for any value not listed here.
	 */
	static final byte STATE_SPLASH = 0;
	static final byte STATE_MENU = 1;
	static final byte STATE_GAME = 2;
	static final byte STATE_GAME_OVER = 4;
	static final byte STATE_ENDING = 6;
	static final byte STATE_INTRO = 5;
	String rankTitle = "\n                排行榜";

	String helpText = "[游戏简介]\n游戏再现了一代女侠\n李莫愁的成长历程\n\n[操作方法]\n"
			+ "\n左软键：\n系统菜单\n右软键：\n角色系统/取消操作"
			+ "\n方向键/数字键2468：\n控制主角移动;\n双击为跑\n数字键5：\n攻击/确定/对话\n连点数字键5："
			+ "\n连环攻击\n数字键9：\n释放魔法\n数字键3：\n使用血瓶";

	String aboutText = "\n[关于]\n客服联系人\n姓名 张三 "
			+ "\n客服电话\n 01000000000\n传真 01000000001 \n移动电话 \n13800000000"
			+ "\n客服联系人\nEMAIL\n service@mail.example \n各地客服电话 \n02100000000\n"
			+ "客服手机 \n13900000000 \nWEB地址 \nwww.company.example";

	String openingText = "\n  问世间情为何物\n  只叫人生死相许";

	/**
	 * Only the length of this array is read, to wrap menuIndex. The menu labels are drawn from
	 * choice.png, not from these strings.
	 */
	String[] menuItems = { "新的征途", "继续游戏", "游戏帮助", "关于游戏", "退出游戏" };

	long gameTick = 0;

	int counterA = 0;
	int counterB = 0;
	long frameStart;
	/**
	 * Milliseconds run() sleeps after a frame, found from an 80 ms frame budget.
	 */
	long sleepTime = 0;

	/**
	 * Direction bits held down right now. A press sets its bit and a release clears it, and some
	 * screens clear the whole mask to take one step per press.
	 */
	protected static int keysHeld = 0;

	/**
	 * Action and 9 bits. Readers compare the mask with == against a single flag, so holding both
	 * keys at once matches neither reader.
	 */
	protected static int keysPressed = 0;

	/**
	 * Bits for keys 0 and 3. drawHud acts on each once and then clears the mask.
	 */
	protected static int keysTapped = 0;

	/**
	 * Ten-line page index used by drawTextPage and reset to 0 when the page is closed.
	 */
	int pageCursor = 0;
	/**
	 * Glyph width in pixels. drawNumber sets it to 6 or 8 on every call.
	 */
	int fontWidth = 8;
	int fontSpacing = 0;

	/**
	 * saveGame writes 1 here and into the record, and loadGame reads it back. The continue entry
	 * of the menu treats 0 as no save.
	 */
	int saveVersion;
	/**
	 * Set to 7 on level-up. drawWaveEffect counts it down, one ring pattern per frame.
	 */
	short swirlTimer = 0;

	public boolean musicOn = true;
	public Player player;

	byte menuIndex = 0;
	byte animFrame = 0;

	byte optionIndex = 0;

	String[] pauseOptions = { "返回游戏", "保存退出", "游戏帮助", };
	/**
	 * While nonzero, the intro neither ends by itself nor skips on the right soft key.
	 */
	byte introLocked = 0;

	/**
	 * Starting y of the opening text, which moves up by 1 px per frame.
	 */
	short introTimer = 170;
	/**
	 * Row of dialogs to show. It is a talking character's type minus 30, or 6 after a level-up and
	 * 7 after a potion drop.
	 */
	short dialogRow = 0;
	/**
	 * Ten saved counters. updateQuestFlag raises slot 0 once after the first row-0 dialog, and
	 * each chapter change adds one to slots 0 to 4.
	 */
	short[] itemCounts = new short[10];

	/**
	 * drawGame shows dialogs[dialogRow][chapter], so within a row the column is the current
	 * chapter. Rows 6 and 7 repeat one message for each of the three chapters.
	 */
	String[][] dialogs = {
			{
					"莫愁，为师把你带回古墓已经整整十年，现在你已经十六岁，"
							+ "除了玉女心经你已经把为师所有绝技学到家了，作为继承我古墓派衣钵的考验，"
							+ "你要出去杀一个负心男人回来，你第一次出门，"
							+ "我就命令你把古墓南边一群蟊贼收拾了就算你过关吧。",
					"莫愁,看样子为师的没有白教你，那个负心汉就在韶华山，你替为师的将他杀了~~！去吧！！",
					"切记，要成为古墓派的掌门，不可有丝毫感情，更不能爱上任何男人，"
							+ "快去吧，远处的山洞中有住着一个高手，当年那个负心人便是因为她不肯要我，我要你提他的头来见我，"
							+ "记住世间没有一个好男人." },
			{ "莫愁呀，这是你第一次出古墓，外面江湖险恶，到处都是负心的男人，如果有人欺负你，"
					+ "孙婆婆我一定不会放过他。路上小心呀。",
					"莫愁呀，你要为古墓派争气呀~~！",
					"莫愁万事小心呀，小心使得万年船~！" },
			{ "小妹，我正头痛呀" },
			{ "现在曹军犯我边境，而蟊贼又乘乱兴风作浪，主公对曹军已操心至极，无暇顾及蟊贼，真是件难办的事情" },
			{ "", "" }, new String[] {}, { "英雄升级", "英雄升级", "英雄升级" },
			{ "获得草药+1", "获得草药+1", "获得草药+1" }, { "任务完成" }, };

	/**
	 * Ranges 0..2. It picks the dialog column and the story text, and drawChapterStory advances
	 * it.
	 */
	int chapter = 0;
	/**
	 * Index of the two-line page that drawDialog shows.
	 */
	int dialogPage;
	byte hurtTimer = 0;
	byte spare = 0;
	byte flashFrame = 0;

	/**
	 * sp regains a point each frame only while cooldowns[0] is 0.
	 */
	short[] cooldowns = new short[3];

	/**
	 * Row of weaponTable. It also decides what key 9 does in updateHero and whether drawHud trades
	 * mp for hp.
	 */
	short weaponIndex = 0;
	/**
	 * Cycled 0..3 by up and down on the status screen.
	 */
	short armorIndex = 0;
	short[][] skillLevels = new short[5][5];

	/**
	 * Name and description of each weapon, shown on the status screen. Left and right there wrap
	 * over these three rows.
	 */
	String[][] weaponTable = { { "冰魄银针", "带毒暗器类", "打击耗法力" },
			{ "五毒神掌", "带毒攻击类", "打击耗法力" }, { "玉女心经", "加血", "消耗法力加血" } };
	short[][] bossParts = new short[15][3];

	/**
	 * Holds the last decoded cell in loadMap, so a run-length marker can copy it.
	 */
	byte[] tileTemp = new byte[3];

	/**
	 * A tile index split into the sheet row (index >> 3) and column (index & 7), because the
	 * tileset is eight tiles wide.
	 */
	int tileSheetColumn;
	int tileSheetRow;
	/**
	 * Camera position in whole tiles: drawTiles sets it from cameraX and cameraY, and the save
	 * stores it.
	 */
	int camTileX;
	int camTileY;

	/**
	 * Chains of presses go through the rows by column 3: row 1 leads to row 2, row 2 to row 4, and
	 * row 4 ends the chain since its column 3 is 0. Row 1 has no lunge (column 1 is 0). Row 4
	 * lunges 2 px per tick over 8 ticks. Row 5, the magic attack, is a copy of row 4.
	 */
	public static final byte[][] attackTable = { { 6, 2, 4, 0, 0, },
			{ 6, 0, 0, 2, 0, }, { 6, 1, 1, 4, 3, }, { 6, 1, 2, 4, 5, },
			{ 8, 2, 2, 0, 5, }, { 8, 2, 2, 0, 5, }, { 0, 0, 0, 0, 0, },
			{ 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, }, { 0, 0, 0, 0, 0, },
			{ 0, 0, 0, 0, 0, } };

	/**
	 * One (source x, width) pair per facing, read at heroFacing * 2, since 8 >> 3 gives a single
	 * idle frame.
	 */
	final short[] heroIdleFrames = { 0, 18, 0, 18, 0, 20, 0, 20 };
	/**
	 * Four (source x, width) pairs per facing, eight shorts per facing, read at heroFacing * 8 +
	 * step * 2. The frame count is 32 >> 3 = 4.
	 */
	final short[] heroWalkFrames = { 18, 18, 36, 18, 18, 18, 54, 18, 18, 18,
			36, 18, 18, 18, 54, 18, 20, 20, 40, 20, 20, 20, 60, 20, 20, 20, 40,
			20, 20, 20, 60, 20 };
	/**
	 * Read like the walk table, but updateHero forces sprite row y 38 while running, whatever the
	 * facing.
	 */
	final short[] heroRunFrames = { 176, 32, 148, 26, 208, 31, 148, 26, 176,
			32, 148, 26, 208, 31, 148, 26, 176, 32, 148, 26, 208, 31, 148, 26,
			176, 32, 148, 26, 208, 31, 148, 26 };

	/**
	 * Read at heroFacing * 8 plus twice the frame number from column 2 of attackTable.
	 */
	final short[] heroAttackFrames = { 72, 18, 90, 19, 109, 25, 134, 17, 72, 18,
			90, 18, 108, 22, 130, 17, 80, 28, 108, 24, 132, 18, 150, 21, 80, 30,
			110, 26, 136, 18, 154, 23 };
	int jumpTicks = 0;
	int heroX = 0;
	int heroY = 0;
	int heroRight = heroX + 15;
	int heroBottom = heroY + 2;
	/**
	 * checkLevelUp compares experience with 5 * (level + 1) * level after every kill.
	 */
	int level = 0;
	int experience = 0;
	int damage = 0;
	int defense = 0;
	short maxHp = 0;
	short maxMp = 0;
	short maxSp = 0;
	/**
	 * The HUD bars scale hp and mp against maxHp and maxMp. sp drains while running and refills in
	 * drawHud.
	 */
	short hp = 0;
	short mp = 0;
	short sp = 0;
	short power = 0;
	short speed = 0;
	short luck = 0;
	short heroFrame = 0;
	short heroState = 0;
	short heroStep = 2;
	short potions = 0;
	short timer = 0;
	byte heroDir = 0;
	/**
	 * 0 idle, 1 moving, 2 attacking. updateHero switches on it each frame.
	 */
	byte heroAction = 0;

	byte flashState = 0;
	byte idleTimer = 0;
	byte walkState = 0;
	/**
	 * Hero facing and sprite row: 0 down, 1 up, 2 right, 3 left. For enemies, 2 and 3 mean left
	 * and right instead.
	 */
	byte heroFacing = 0;
	/**
	 * Shared animation counter: the hero animation and the blinking prompt of the title page both
	 * advance it.
	 */
	int frameTick = 0;
	/**
	 * Ticks left in the current attack, loaded from column 0 of attackTable.
	 */
	short attackTicks = 0;
	short attackPhase = 0;
	byte animIndex = 0;
	/**
	 * Set by a double tap in handleKey and cleared on a direction release, when sp runs out or
	 * when an attack ends.
	 */
	boolean heroRunning = false;
	/**
	 * Each direction press adds 5 and each play frame takes 1 away. A second press within 4 frames
	 * of the first pushes it above 5 and starts running. Example: press at frame 0 gives 5, 3
	 * frames later it is 2, and a press then makes 7.
	 */
	short doubleTapTicks = 0;
	/**
	 * skillIndex is the attackTable row. skillStep is the column base, which heroAttack always
	 * sets to 0.
	 */
	byte skillIndex;
	short skillStep;

	/**
	 * Row 0 holds three (x, y, w, h) frames of explode0. drawEffects counts 12 >> 2 = 3 frames.
	 */
	public static final short[][] effectSpriteTable = {
			{ 0, 0, 21, 38, 21, 0, 27, 38, 48, 0, 16, 38 }, { 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 } };

	/**
	 * Four rows per bullet type, one per facing, each a list of (x, y, w, h) frames. Rows 0..15
	 * hold 3 frames and rows 16..19 hold 8.
	 */
	public static final short[][] bulletSpriteTable = {
			{ 56, 0, 12, 20, 41, 0, 15, 26, 27, 8, 14, 8 },
			{ 57, 26, 7, 13, 32, 26, 25, 17, 79, 33, 15, 7 },
			{ 31, 43, 18, 6, 27, 49, 22, 17, 31, 66, 14, 5 },
			{ 94, 27, 18, 6, 94, 33, 22, 17, 98, 50, 14, 5 },
			{ 0, 0, 12, 20, 12, 0, 15, 26, 27, 0, 14, 8 },
			{ 0, 26, 7, 13, 7, 26, 25, 17, 64, 33, 15, 7 },
			{ 31, 43, 18, 6, 27, 49, 22, 17, 31, 66, 14, 5 },
			{ 94, 27, 18, 6, 94, 33, 22, 17, 98, 50, 14, 5 },
			{ 8, 2, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 68, 0, 11, 18, 80, 0, 14, 32, 70, 19, 8, 13 },
			{ 67, 43, 27, 12, 0, 50, 27, 21, 0, 43, 20, 7 },
			{ 75, 60, 15, 9, 49, 44, 18, 22, 67, 57, 8, 12 },
			{ 95, 1, 15, 9, 110, 0, 18, 22, 102, 14, 8, 12 },
			{ 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0,
					0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6 },
			{ 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0,
					0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6 },
			{ 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0,
					0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6 },
			{ 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6, 0,
					0, 10, 6, 0, 0, 10, 6, 0, 0, 10, 6 } };
	/**
	 * Makes heroAttack open a dialog instead of attacking, and stops bullet hits from doing
	 * damage.
	 */
	boolean characterNearby = false;

	/**
	 * Indexed by object type minus 40.
	 */
	public static final short[][] objectSpriteTable = {
			{ 0, 0, 0, 48, 32, 16, 16 }, { 1, 0, 0, 32, 41, 16, 16 },
			{ 2, 0, 0, 66, 32, 25, 16 }, { 3, 0, 0, 96, 61, 39, 32 },
			{ 4, 2, 4, 0, 5 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, };


	/**
	 * Walk cycle of sprite columns used by wandering enemies: 0, 1, 0, 2.
	 */
	final short[] walkFrameOffsets = { 0, 1, 0, 2 };
	/**
	 * Indexed by enemy type minus 21. Column 0 is contact damage before defense, column 4 the
	 * experience reward, and column 8 the hp that fills the 25 px health bar. Example: type 22
	 * does 2 damage, gives 2 experience and uses 40 hp for its bar.
	 */
	static final short[][] enemyStats = { { 1, 2, 2, 2, 1, 1, 1, 1, 25 },
			{ 2, 3, 3, 2, 2, 2, 2, 1, 40 }, { 3, 2, 2, 2, 2, 2, 2, 1, 35 },
			{ 4, 3, 3, 2, 2, 2, 2, 1, 40 }, { 5, 3, 3, 2, 2, 2, 2, 1, 45 },
			{ 6, 0, 0, 0, 8, 0, 0, 0, 300 }, { 9, 0, 0, 0, 8, 0, 0, 0, 450 },
			{ 12, 0, 0, 0, 8, 0, 0, 0, 600 }, { 10, 0, 0, 0, 8, 0, 0, 0, 200 } };

	/**
	 * Height of the black band that drawChapterStory grows by 8 px per frame.
	 */
	int fadeHeight = 0;

	/**
	 * Indexed by chapter. drawEnding always shows entry 2.
	 */
	String[] storyLines = {
			"李莫愁把山贼剿灭，,一时间她和古墓派在江湖上名声大噪!",
			"李莫愁替师傅杀了负心汉,这才是她跨入这个腥风血雨的江湖的第一步......",
			"杀了情敌和负心汉，又能怎样？事情已然这样,无法改变，问世间情为何物，只叫生死相许~！莫愁未来的路艰辛而曲折！剧终！" };

	/**
	 * Sets the fixed 176x208 layout and starts the frame thread last, after the fields that run()
	 * reads have their values.
	 */
	public GameScreen() {
		running = true;
		lastKey = 8888;
		splashEndTime = System.currentTimeMillis() + 3000;

		screenWidth = 176;
		screenHeight = 208;
		// 208 / 16 = 13 rows and 176 / 16 = 11 columns.
		screenRows = screenHeight / 16;
		screenCols = screenWidth / 16;

		new Thread(this).start();
	}

	protected void paint(Graphics g) {
		drawScreen(g);
	}

	/**
	 * Frame loop that keeps going until running turns false, which only the exit entry of the menu
	 * does here.
	 */
	public void run() {

		screenState = STATE_SPLASH;
		subState = 0;

		while (running) {
			try {

				repaintFrame();
				// Aims at 80 ms per frame by subtracting the time spent since frameStart. If the
				// frame took 80 ms or more, it still sleeps 15 ms. On the first pass frameStart is
				// 0, the difference is huge, and 15 ms is used.
				sleepTime = (80 - (System.currentTimeMillis() - frameStart));
				if (sleepTime <= 0) {
					sleepTime = 15;
				}

				Thread.sleep(sleepTime);

				// Taken after the sleep, so the next budget counts only the paint work.
				frameStart = System.currentTimeMillis();


			} catch (Exception ex) {
				// A failing frame is printed and the loop goes on with the next one.
				ex.printStackTrace();
			}
		}

		// Runs after the loop has ended. It asks LeeMC.instance to destroy the application when
		// that instance exists.
		if (LeeMC.instance != null) {
			LeeMC.instance.destroyApp(true);
		}
	}

	/**
	 * serviceRepaints blocks until the pending paint has finished, so each pass of the loop runs
	 * the game logic in paint exactly once.
	 */
	private void repaintFrame() {
		repaint();
		serviceRepaints();
	}

	/**
	 * screenState picks the screen, and each screen method switches on subState itself.
	 */
	private void drawScreen(Graphics screenGraphics) {
		switch (screenState) {
		case STATE_SPLASH:
			drawSplash(screenGraphics);
			break;

		case STATE_MENU:
			drawMenu(screenGraphics);
			break;

		case STATE_GAME:
			drawGame(screenGraphics);
			break;

		case STATE_GAME_OVER:
			drawGameOver(screenGraphics);
			break;

		case STATE_INTRO:
			drawIntro(screenGraphics);
			break;

		case STATE_ENDING:
			drawEnding(screenGraphics);
			break;
		}
	}

	/**
	 * Clears held directions, since their release may never arrive while the canvas is hidden, and
	 * moves a running game to the pause menu.
	 */
	public void hideNotify() {
		keysHeld = 0;
		if (screenState == STATE_GAME) {
			subState = 1;
		}
	}

	/**
	 * Both handlers go through mapKey first, so lastKey holds the raw code before handleKey may
	 * replace it.
	 */
	protected void keyPressed(int keyCode) {
		keyCode = mapKey(keyCode);
		handleKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		keyCode = mapKey(keyCode);
		handleKey(keyCode, false);
	}

	// Remembers the raw key code and turns it into one of the KEY_* flags (0 if none).
	private int mapKey(int keyCode) {
		lastKey = keyCode;
		// The device's game action decides first. Only codes without one reach the digit table,
		// where 2, 4, 6 and 8 give directions, 5 gives action, and *, 0, 3 and 9 give their own
		// flags.
		switch (getGameAction(keyCode)) {

		case Canvas.UP:
			return KEY_UP;

		case Canvas.LEFT:
			return KEY_LEFT;

		case Canvas.RIGHT:
			return KEY_RIGHT;

		case Canvas.DOWN:
			return KEY_DOWN;

		case Canvas.FIRE:
			return KEY_ACTION;

		default:
			switch (keyCode) {
			case 42:
				return KEY_STAR;

			case 48:
				return KEY_0;

			case 50:
				return KEY_UP;

			case 51:
				return KEY_3;

			case 52:
				return KEY_LEFT;

			case KEY_5:
				return KEY_ACTION;

			case 54:
				return KEY_RIGHT;

			case 56:
				return KEY_DOWN;

			case 57:
				return KEY_9;

			default:
				return 0;
			}
		}
	}

	/**
	 * Folds one key event into the masks. Direction, action/9 and 0/3 keys each go to their own
	 * mask.
	 */
	private void handleKey(int code, boolean down) {
		if (down) {
			if ((code & (KEY_UP | KEY_DOWN | KEY_LEFT | KEY_RIGHT)) > 0) {
				keysHeld = keysHeld | code;
				lastKey = code;
				// See doubleTapTicks for how two quick presses of any direction turn on running.
				doubleTapTicks = (short) (doubleTapTicks + 5);
				if (doubleTapTicks > 5) {
					heroRunning = true;
					doubleTapTicks = 0;
				}
			}

			// The bit stays set until the key is released or a reader clears keysPressed.
			if ((code & (KEY_ACTION | KEY_9)) > 0) {
				keysPressed = keysPressed | code;
			}

			if ((code & (KEY_0 | KEY_3)) > 0) {
				keysTapped = keysTapped | code;
			}

		} else {
			// Releasing any direction stops running, even while another direction is still held.
			if ((code & (KEY_UP | KEY_DOWN | KEY_LEFT | KEY_RIGHT)) > 0) {
				keysHeld = keysHeld & (~code);
				heroRunning = false;

			}

			if ((code & (KEY_ACTION | KEY_9)) > 0) {
				keysPressed = keysPressed & (~code);
			}

			if ((code & (KEY_0 | KEY_3)) > 0) {
				keysTapped = keysTapped & (~code);
			}
			// Any release clears the pending key, so screens that read lastKey only see a key
			// while it is down.
			lastKey = 8888;
		}
	}

	/**
	 * Shows text in pages of ten lines, with lines broken only at '\n'. Returns 1 when the right
	 * soft key closes it, otherwise 0. Paging keys take effect on the next frame, because drawing
	 * happens before the keys are read.
	 */
	private byte drawTextPage(Graphics g, String text) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);

		int numRows = 10;
		int yOffset = 2;
		int xOffset = 4;
		g.setClip(0, 0, screenWidth, screenHeight);

		setSmallFont(g);
		int yRed = 0;
		int ii;
		// skip the lines of the pages before the current one
		for (ii = 0; ii < text.length() && (yRed / numRows) < pageCursor; ii++) {
			if (text.charAt(ii) == '\n') {
				yRed++;
			}
		}
		if (ii < text.length()) {
			// A numChars of 1000 means long lines are never wrapped, only ended at '\n'.
			drawWrappedText(g, text, xOffset, yOffset, ii, numRows, 1000);
		} else {
			// The skip ran past the end, so nothing is drawn and the cursor steps back. The next
			// frame shows the last page again.
			pageCursor--;
		}
		// Left soft key, down and 5 all turn forward, up turns back, and the right soft key closes
		// and resets the page.
		switch (lastKey) {
		case KEY_SOFT_RIGHT:
			pageCursor = 0;
			lastKey = 8888;
			return 1;

		case KEY_SOFT_LEFT:

		case KEY_DOWN:

		case KEY_5:
			if (ii < text.length()) {
				pageCursor++;
			}
			break;

		case KEY_UP:
			if (pageCursor > 0) {
				pageCursor--;
			}
			break;
		}
		lastKey = 8888;

		g.setColor(0xffffff);
		// Compares string references, so the page-turn label appears only for the helpText and
		// aboutText objects themselves.
		if (text == helpText || text == aboutText) {
			if (leftHanded) {
				g.drawString("翻页", 138, 186, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString("翻页", 8, 186, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (leftHanded) {
			g.drawString("返回", 8, 186, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString("返回", 138, 186, Graphics.TOP | Graphics.LEFT);
		}
		return 0;
	}

	/**
	 * Font.getFont(0, 0, 0) is the system face, plain style, medium size.
	 */
	private void setSmallFont(Graphics g) {
		g.setFont(Font.getFont(0, 0, 0));
	}

	// Draws digits cut out of a strip image; size 1 uses the 6 pixel wide strip.
	private void drawNumber(Graphics g, int size, String scoreStr, int x, int y) {
		int gridX = 0;
		int gridY = 0;
		int col = 0;

		if (size == 1) {
			fontWidth = 6;
		} else {
			fontWidth = 8;
		}
		// The caller's clip is saved here and restored at the end, because every glyph replaces it
		// with its own cell.
		int dirtyX1 = g.getClipX();
		int dirtyY1 = g.getClipY();
		int dirtyW1 = g.getClipWidth();
		int dirtyH1 = g.getClipHeight();
		for (int i = 0; i < scoreStr.length(); i++) {
			int charCode = scoreStr.charAt(i);

			gridX = (i * (fontWidth + fontSpacing)) + x;
			gridY = y;
			// Glyph column is the character code minus 32. The strip starts at column 16, the
			// digit '0', so '3' (code 51, column 19) shifts the strip left by 3 glyph widths,
			// which is 18 px at size 1.
			col = charCode - 32;

			if (size == 0) {
				g.setClip(gridX, gridY, fontWidth, fontImage.getHeight());
				// Drawing the whole strip shifted left through a one-glyph clip shows only the
				// wanted character.
				g.drawImage(fontImage, gridX - ((col - 16) * fontWidth), gridY,
						Graphics.TOP | Graphics.LEFT);
			}

			if (size == 1) {
				g.setClip(gridX, gridY, 6, numberImage.getHeight());
				g.drawImage(numberImage, gridX - ((col - 16) * 6), gridY,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(dirtyX1, dirtyY1, dirtyW1, dirtyH1);
	}

	/**
	 * Draws at most maxLines lines of at most numChars characters each, starting at index. A
	 * '\n' ends a line and is not drawn.
	 */
	private void drawWrappedText(Graphics g, String text, int x, int y,
			int index, int maxLines, int numChars) {
		String tempText = "";
		int lineCount = 0;
		int lineLength = 0;

		int i = index;
		while (i < text.length()) {
			if (lineCount >= maxLines) {
				break;
			}

			if (text.charAt(i) != '\n') {
				tempText = tempText + text.charAt(i);
			}
			lineLength++;
			// A line is drawn when it reaches numChars, at '\n', or at the last character of text.
			// Lines are 18 px apart with a 2 px margin. Example: numChars 10 and 25 unbroken
			// characters give lines of 10, 10 and 5.
			if (lineLength >= numChars || text.charAt(i) == '\n'
					|| i >= text.length() - 1) {
				g.drawString(tempText, x, y + (lineCount * 18) + 2,
						Graphics.TOP | Graphics.LEFT);
				lineCount++;
				lineLength = 0;
				tempText = "";
			}
			i++;
		}

	}

	// Draws the w*h region at (s1, s2) of img, placed at (x, y) by the given anchor.
	private void drawImageAligned(Graphics g, int x, int y, Image img, int s1,
			int s2, int w, int h, int align) {
		// The caller's clip is saved because setClip below replaces it instead of narrowing it.
		int dirtyX = g.getClipX();
		int dirtyY = g.getClipY();
		int dirtyW = g.getClipWidth();
		int dirtyH = g.getClipHeight();

		// The clip is the destination rectangle and the whole image is drawn shifted by (s1, s2),
		// so only the w*h region shows. Example: TOP|LEFT at (10, 80) with s1 74 and s2 19 shows
		// image pixels x 74..147 and y 19..37. An anchor not listed draws nothing.
		switch (align) {
		case Graphics.LEFT | Graphics.TOP:
			g.setClip(x, y, w, h);
			g.drawImage(img, x - s1, y - s2, Graphics.TOP | Graphics.LEFT);
			break;

		case Graphics.RIGHT | Graphics.TOP:
			g.setClip(x - w, y, w, h);
			g.drawImage(img, x - s1 - w, y - s2, Graphics.TOP | Graphics.LEFT);
			break;

		case Graphics.RIGHT | Graphics.BOTTOM:
			g.setClip(x - w, y - h, w, h);
			g.drawImage(img, x - s1 - w, y - s2 - h, Graphics.TOP
					| Graphics.LEFT);
			break;

		case Graphics.LEFT | Graphics.BOTTOM:
			g.setClip(x, y - h, w, h);
			g.drawImage(img, x - s1, y - s2 - h, Graphics.TOP | Graphics.LEFT);
			break;

		case Graphics.HCENTER | Graphics.TOP:
			g.setClip(x - w / 2, y, w, h);
			g.drawImage(img, x - s1 - w / 2, y - s2, Graphics.TOP
					| Graphics.LEFT);
			break;

		case Graphics.RIGHT | Graphics.VCENTER:
			g.setClip(x - w, y - h / 2, w, h);
			g.drawImage(img, x - s1 - w, y - s2 - (h / 2), Graphics.TOP
					| Graphics.LEFT);
			break;

		case Graphics.HCENTER | Graphics.BOTTOM:
			g.setClip(x - w / 2, y - h, w, h);
			g.drawImage(img, x - s1 - w / 2, y - s2 - h, Graphics.TOP
					| Graphics.LEFT);
			break;

		case Graphics.LEFT | Graphics.VCENTER:
			g.setClip(x, y - h / 2, w, h);
			g.drawImage(img, x - s1, y - s2 - h / 2, Graphics.TOP
					| Graphics.LEFT);
			break;

		case Graphics.HCENTER | Graphics.VCENTER:
			g.setClip(x - w / 2, y - h / 2, w, h);
			g.drawImage(img, x - s1 - w / 2, y - s2 - h / 2, Graphics.TOP
					| Graphics.LEFT);
			break;
		}

		g.setClip(dirtyX, dirtyY, dirtyW, dirtyH);
	}

	/**
	 * Prints total and free heap to standard output.
	 */
	private void printMemory() {
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();

		System.out.println(new StringBuffer().append("total").append(total)
				.toString());
		System.out.println(new StringBuffer().append("free").append(free)
				.toString());
	}

	/**
	 * Resets the clip to the full screen before filling, so an earlier narrow clip cannot limit
	 * the fill.
	 */
	private void fillScreen(Graphics g, int pColor) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(pColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	private void drawBlank(Graphics g, int viewX, int viewY, int viewW, int viewH) {
	}

	public void saveGame() {
		// The version is set before writing, and the menu checks it to tell whether a save exists.
		saveVersion = 1;

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);

			// Field order must match loadGame exactly: eight shorts, then level, damage, defense,
			// potions, chapter and mapLevel as bytes, then six position shorts, weapon, version
			// and ten item bytes.
			data.writeShort(experience);
			data.writeShort(maxHp);
			data.writeShort(maxMp);
			data.writeShort(maxSp);
			data.writeShort(hp);
			data.writeShort(mp);
			data.writeShort(sp);
			data.writeShort(power);

			// writeByte keeps only the low 8 bits, so these fields load back correctly only in the
			// range -128..127.
			data.writeByte(level);
			data.writeByte(damage);
			data.writeByte(defense);
			data.writeByte(potions);
			data.writeByte(chapter);

			data.writeByte(mapLevel);
			data.writeShort(camTileX);
			data.writeShort(camTileY);
			data.writeShort(cameraX);
			data.writeShort(cameraY);
			data.writeShort(heroX);
			data.writeShort(heroY);
			data.writeShort(weaponIndex);
			data.writeShort(saveVersion);

			for (loopI = 0; loopI <= 9; loopI++) {
				data.writeByte(itemCounts[loopI]);
			}

			byte[] tempData = bytes.toByteArray();

			data.close();
			data = null;
			bytes.close();
			bytes = null;
			RecordStore recordStore = null;

			// Creates the store when it is missing. The save always lives in record 1, added the
			// first time and overwritten later.
			recordStore = RecordStore.openRecordStore("kwing_promise", true);

			if (recordStore.getNumRecords() <= 0) {
				recordStore.addRecord(tempData, 0, tempData.length);
			} else {
				recordStore.setRecord(1, tempData, 0, tempData.length);
			}
			recordStore.closeRecordStore();

			tempData = null;
			recordStore = null;
			// Any exception is swallowed, so the caller cannot tell whether the save was written.
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns 1 after reading a save and 0 when the store has no record. If reading throws, it
	 * also returns 1, and fields read before the failure keep their new values.
	 */
	public byte loadGame() {

		try {
			byte[] tempData;

			RecordStore recordStore = null;
			recordStore = RecordStore.openRecordStore("kwing_promise", true);

			// Reads record 1 only, matching the single record that saveGame keeps.
			if (recordStore.getNumRecords() > 0) {
				tempData = recordStore.getRecord(1);

				recordStore.closeRecordStore();

				recordStore = null;
				ByteArrayInputStream bytes = new ByteArrayInputStream(tempData);
				DataInputStream data = new DataInputStream(bytes);

				experience = data.readShort();
				maxHp = data.readShort();
				maxMp = data.readShort();
				maxSp = data.readShort();
				hp = data.readShort();
				mp = data.readShort();
				sp = data.readShort();
				power = data.readShort();
				level = data.readByte();
				damage = data.readByte();
				defense = data.readByte();
				potions = data.readByte();
				chapter = data.readByte();
				mapLevel = data.readByte();

				camTileX = data.readShort();
				camTileY = data.readShort();
				cameraX = data.readShort();
				cameraY = data.readShort();
				heroX = data.readShort();
				heroY = data.readShort();
				weaponIndex = data.readShort();

				saveVersion = data.readShort();

				for (loopI = 0; loopI <= 9; loopI++) {
					itemCounts[loopI] = data.readByte();
				}

				data.close();
				data = null;
				bytes.close();
				bytes = null;

				tempData = null;
				System.gc();
				return 1;
			}
			
			// Reached only when there is no record. Fields and saveVersion stay as they were.
			recordStore.closeRecordStore();
			recordStore = null;
			return 0;
			
		} catch (Exception e) {

			return 1;
		}
	}

	/**
	 * Axis-aligned overlap test with strict comparisons, so boxes that only share an edge do not
	 * overlap. Example: (0,0,10,10) and (10,0,5,5) give false. A zero-sized box overlaps only when
	 * it lies strictly inside the other one.
	 */
	public static boolean rectsOverlap(int pX1, int pY1, int pW1, int pH1,
			int pX2, int pY2, int pW2, int pH2) {
		if (pX1 + pW1 > pX2) {
			if (pX1 < pX2 + pW2) {
				if (pY1 < pY2 + pH2) {
					if (pY1 + pH1 > pY2) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Draws one of five elliptical rings above the point (val1, val2). Ring 1 is the highest and
	 * smallest, 39 px up, and ring 5 the widest, at 8 px up.
	 */
	private void drawSwirl(Graphics g, int ring, int val1, int val2) {
		switch (ring) {
		case 1:
			g.setColor(216, 255, 0);
			g.drawArc(val1 + 10, val2 - 39, 10, 3, 0, 360);
			g.drawArc(val1 + 11, val2 - 39, 9, 2, 0, 360);
			break;

		case 2:
			g.setColor(132, 255, 0);
			g.drawArc(val1 + 5, val2 - 34, 20, 7, 120, 300);
			g.drawArc(val1 + 6, val2 - 34, 18, 6, 120, 300);
			g.drawArc(val1 + 7, val2 - 34, 16, 5, 120, 300);
			break;

		case 3:
			g.setColor(2, 240, 2);
			g.drawArc(val1 + 3, val2 - 26, 24, 7, 120, 300);
			g.drawArc(val1 + 4, val2 - 26, 22, 6, 120, 300);
			g.drawArc(val1 + 5, val2 - 26, 20, 5, 120, 300);
			break;

		case 4:
			g.setColor(2, 240, 2);
			g.drawArc(val1 + 1, val2 - 17, 29, 8, 120, 300);
			g.drawArc(val1 + 2, val2 - 17, 27, 7, 120, 300);
			g.drawArc(val1 + 3, val2 - 17, 25, 6, 120, 300);
			break;

		case 5:
			g.setColor(29, 152, 0);
			g.drawArc(val1 + 0, val2 - 8, 31, 8, 120, 300);
			g.drawArc(val1 + 1, val2 - 8, 29, 7, 120, 300);
			g.drawArc(val1 + 2, val2 - 7, 27, 5, 120, 300);
			break;
		}
	}

	/**
	 * After a level-up sets swirlTimer to 7, each frame decrements it first and draws a pattern
	 * keyed to the new value. Ring 1 appears alone at 6, the rings then sweep down, and ring 5 is
	 * alone at 0, seven frames in all, anchored 8 px left of and 32 px below the hero's origin.
	 */
	private void drawWaveEffect(Graphics g) {
		int heroXx = -8;
		int heroYx = 32;
		if (swirlTimer > 0) {
			swirlTimer--;
			switch (swirlTimer) {
			case 0:
				drawSwirl(g, 5, heroX + heroXx, heroY + heroYx);
				break;

			case 1:
				drawSwirl(g, 5, heroX + heroXx, heroY + heroYx);
				drawSwirl(g, 4, heroX + heroXx, heroY + heroYx);
				break;

			case 2:
				drawSwirl(g, 5, heroX + heroXx, heroY + heroYx);
				drawSwirl(g, 4, heroX + heroXx, heroY + heroYx);
				drawSwirl(g, 3, heroX + heroXx, heroY + heroYx);
				break;

			case 3:
				drawSwirl(g, 4, heroX + heroXx, heroY + heroYx);
				drawSwirl(g, 3, heroX + heroXx, heroY + heroYx);
				drawSwirl(g, 2, heroX + heroXx, heroY + heroYx);
				break;

			case 4:
				drawSwirl(g, 3, heroX + heroXx, heroY + heroYx);
				drawSwirl(g, 2, heroX + heroXx, heroY + heroYx);
				drawSwirl(g, 1, heroX + heroXx, heroY + heroYx);
				break;

			case 5:
				drawSwirl(g, 2, heroX + heroXx, heroY + heroYx);
				drawSwirl(g, 1, heroX + heroXx, heroY + heroYx);
				break;

			case 6:
				drawSwirl(g, 1, heroX + heroXx, heroY + heroYx);
				break;
			}
		}
	}

	/**
	 * Builds a looping MIDI player at volume 40 but does not start it; resumeMusic does that. Any
	 * failure is swallowed and leaves player unchanged.
	 */
	public void playMusic(String musicName) {
		try {
			player = Manager.createPlayer(getClass()
					.getResourceAsStream(musicName), "audio/midi");
			player.realize();
			player.prefetch();
			// A loop count of -1 repeats the track without end.
			player.setLoopCount(-1);
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			vc.setLevel(40);
		} catch (Exception exception) {
		}
	}

	/**
	 * Starts playback only when sound is on. Exceptions, including a null player, are ignored.
	 */
	public void resumeMusic() {
		if (musicOn) {
			try {
				player.start();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Errors, including a null player, are ignored, so it can be called every frame.
	 */
	public void stopMusic() {
		try {
			player.stop();
		} catch (Exception exception) {
		}
	}

	/**
	 * Three stages: logo1 until splashEndTime, logo2 for 3000 ms more, then a switch to the menu.
	 * Each image is loaded lazily on its first frame and dropped before the next stage loads into
	 * the same field.
	 */
	private void drawSplash(Graphics g) {
		switch (subState) {
		case 0:
			if (System.currentTimeMillis() < splashEndTime) {
				if (logoImage == null) {
					try {
						System.gc();
						logoImage = Image.createImage("/logo1.png");
					} catch (Exception exception) {
					}
				}
				try {
					g.setColor(0xffffff);
					g.fillRect(0, 0, screenWidth, screenHeight);
					// Centres the image, because >> binds looser than -, so this is (screenWidth -
					// width) / 2.
					g.drawImage(logoImage, screenWidth - logoImage.getWidth()
							>> 1, screenHeight - logoImage.getHeight() >> 1,
							Graphics.TOP | Graphics.LEFT);
				} catch (Exception exception1) {
				}
			} else {

				// Frees the first logo so the next stage finds logoImage null and loads its own.
				logoImage = null;
				System.gc();
				subState++;
			}
			return;
		}
		switch (subState) {
		case 1:
			// splashEndTime is fixed in the constructor, so this stage ends 6 s after
			// construction, however long the first stage took.
			if (System.currentTimeMillis() < splashEndTime + 3000L) {
				if (logoImage == null) {
					try {
						System.gc();
						logoImage = Image.createImage("/logo2.png");
					} catch (Exception exception2) {
					}
				}
				try {
					g.setColor(0xffffff);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(logoImage, screenWidth - logoImage.getWidth()
							>> 1, screenHeight - logoImage.getHeight() >> 1,
							Graphics.TOP | Graphics.LEFT);
				} catch (Exception exception2) {
				}
			} else {
				logoImage = null;
				System.gc();
				subState++;
			}
			return;
		}

		switch (subState) {
		case 2:
			try {
				logoImage = null;
				System.gc();
				screenState = STATE_MENU;
				// subState -1 makes drawMenu start on the press-any-key title page.
				subState = -1;
				menuIndex = 0;
			} catch (Exception exception3) {
			}
			break;
		}
	}

	/**
	 * Loads the play images in one try block, so the first failure leaves every later image null.
	 */
	private void loadImages() {
		try {
			numberImage = Image.createImage("/num.png");
			heroImage = Image.createImage("/hero.png");
			bloodBarImage = Image.createImage("/bloodbar.png");
			// logoImage holds interface.png from here on, and drawStatus draws it as the status
			// background.
			logoImage = Image.createImage("/interface.png");
			enemyImages[0] = Image.createImage("/npc.png");
			enemyImages[1] = Image.createImage("/enemy1.png");
			enemyImages[2] = Image.createImage("/enemy2.png");
			enemyImages[3] = Image.createImage("/enemy3.png");
			enemyImages[4] = Image.createImage("/enemy4.png");
			enemyImages[5] = Image.createImage("/enemy5.png");
			bossImages[0] = Image.createImage("/boss0.png");
			bossImages[1] = Image.createImage("/boss1.png");
			bossImages[2] = Image.createImage("/boss2.png");
			// Only bullet images 0 and 1 and explosion image 0 are loaded; the other array slots
			// stay null.
			bulletImages[0] = Image.createImage("/bullet0.png");
			bulletImages[1] = Image.createImage("/bullet1.png");
			explodeImages[0] = Image.createImage("/explode0.png");
		} catch (Exception exception) {
			System.out.println(exception);
		}
	}

	/**
	 * subState: -1 title page, 0 menu, 1 new game, 2 continue, 3 help, 4 about, 5 exit, 6 sound
	 * setting. Cases 1 and 2 load resources and leave for another screenState.
	 */
	private void drawMenu(Graphics g) {
		int numOptions = menuItems.length;

		switch (subState) {
		case -1:
			// Loaded lazily and only when titleImage is null, so both images come back after case
			// 1 or 2 has cleared them.
			if (titleImage == null) {
				try {
					System.gc();
					logoImage = Image.createImage("/choice.png");
					titleImage = Image.createImage("/title.png");
				} catch (Exception ignored) {
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(titleImage, 0, 0, Graphics.TOP
					| Graphics.LEFT);
			drawImageAligned(g, 10, 23, logoImage, 148, 0, 60, 146,
					Graphics.TOP | Graphics.LEFT);

			g.setColor(0xffffff);
			// frameTick runs 0..10 and the prompt is skipped only on the frame it wraps, so it
			// shows on 10 of every 11 frames.
			if (frameTick++ > 9) {
				frameTick = 0;
			} else {
				g.drawString("任意键继续", screenWidth / 2, screenHeight - 40,
						Graphics.TOP | Graphics.LEFT);

			}
			// Any key that is down moves on to the menu.
			if (lastKey != 8888) {
				frameTick = 0;
				subState = 0;
				lastKey = 8888;

			}

			break;
		// Same lazy load as the title page, for a return to the menu from elsewhere with the
		// images cleared.
		case 0:
			if (titleImage == null) {
				try {
					System.gc();
					logoImage = Image.createImage("/choice.png");
					titleImage = Image.createImage("/title.png");
				} catch (Exception exc) {
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			g.drawImage(titleImage, 0, 0, Graphics.TOP
					| Graphics.LEFT);

			g.setClip(0, 0, screenWidth, screenHeight);
			setSmallFont(g);
			int xOffset = 0;
			int yOffset = 6;

			if (animFrame == 4) {
				animFrame = 0;
			}

			if (animFrame == 0) {
				xOffset = 9;
			}

			if (animFrame == 1) {
				xOffset = 9;
			}

			if (animFrame == 2) {
				xOffset = 15;
				yOffset = 5;
			}

			if (animFrame == 3) {
				xOffset = 20;
			}

			drawImageAligned(g, 10, 80, logoImage, 0, 0, 74, 94,
					Graphics.TOP | Graphics.LEFT);

			// Highlights entry n by copying its 19 px row from the second column (x 74) of
			// choice.png over the plain menu at y 80 + 19n.
			drawImageAligned(g, 10, 80 + (menuIndex * 19), logoImage, 74,
					menuIndex * 19, 74, 19, Graphics.TOP | Graphics.LEFT);

			animFrame++;

			// Soft keys, fire and 5 all confirm the choice.
			switch (lastKey) {
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_SOFT_RIGHT:

			case KEY_5:
				// Entry n maps to subState n + 1, so the first entry starts a new game and the
				// fifth exits.
				subState = menuIndex + 1;
				lastKey = 8888;
				break;

			case KEY_UP:
				// Adding numOptions before % keeps the result positive. From 0, --menuIndex is -1
				// and (-1 + 5) % 5 = 4.
				menuIndex = (byte) ((--menuIndex + numOptions) % numOptions);
				lastKey = 8888;
				break;

			case KEY_DOWN:
				menuIndex = (byte) (++menuIndex % numOptions);
				lastKey = 8888;

				break;
			}
			break;

		// Title and menu images are released before loadImages, so both sets are never held at the
		// same time.
		case 1:
			stopMusic();
			titleImage = null;
			logoImage = null;
			System.gc();
			
			loadImages();

			screenState = STATE_INTRO;
			subState = 0;
			lastKey = 8888;
			break;

		case 2:

			// Runs each frame while this case shows. saveVersion 0 after the call means no record
			// was read, since a save always writes 1.
			loadGame();
			if (saveVersion == 0) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.drawString("没有存档", screenWidth / 3, screenHeight / 3,
						Graphics.LEFT | Graphics.TOP);
				g.drawString("返回", 145, 180 + hudOffset, Graphics.LEFT
						| Graphics.TOP);
				if (lastKey == KEY_SOFT_RIGHT) {
					screenState = STATE_MENU;
					subState = 0;
					lastKey = 8888;

				}

				break;
			} else {
				// Defaults are set first and loadGame then overwrites the saved fields. Fields
				// outside the save, such as stage and heroStep, keep these defaults.
				titleImage = null;
				logoImage = null;
				System.gc();
				
				loadImages();
				stage = 0;
				camTileX = 0;
				cameraX = 0;
				heroStep = 1;
				level = 1;
				experience = 0;
				hp = 100;
				mp = 100;
				sp = 50;
				maxHp = 100;
				maxMp = 100;
				maxSp = 50;
				damage = 5;
				defense = 1;
				heroX = 100;
				heroY = 160;
				chapter = 0;

				stage = 0;
				heroStep = 1;
				mapLevel = 0;

				for (int i = 0; i <= 9; i++) {
					itemCounts[i] = 0;
				}
				loadGame();
				try {
					// The tileset is the one the door into that map loads: map1 for 11..29, and
					// map0 for the start maps and 31 and up.
					if (mapLevel < 10 || mapLevel > 29) {
						mapImage = Image.createImage("/map0.png");
					}
					if (mapLevel < 30 && mapLevel > 10) {
						mapImage = Image.createImage("/map1.png");
					}
					backImages[0] = Image.createImage("/back00.png");
					bossImages[0] = Image.createImage("/boss0.png");

				} catch (Exception e3) {
					System.out.println(e3);
				}

				// No resetLevel call here, so the saved camera and hero positions are kept. Only
				// the pools are emptied.
				loadMap(mapLevel);
				for (int i = 0; i < 10; i++) {
					enemies[i][0] = 0;
				}

				for (int i = 0; i < 100; i++) {
					bullets[i][0] = 0;
				}

				for (int i = 0; i < 50; i++) {
					effects[i][0] = 0;
					objects[i][0] = 0;
				}

				screenState = STATE_GAME;
				subState = 0;

			}
			break;

		case 3:

			if (drawTextPage(g, helpText) != 0) {
				subState = 0;
			}
			break;

		case 4:

			if (drawTextPage(g, aboutText) != 0) {
				subState = 0;
			}
			break;

		// Ending the run loop makes run() destroy the application.
		case 5:
			stopMusic();
			running = false;
			break;

		case 6:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			setSmallFont(g);
			g.setColor(0xffffff);
			g.drawString("更改", 5, 186, Graphics.TOP | Graphics.LEFT);
			g.drawString("返回", 138, 186, Graphics.TOP | Graphics.LEFT);
			g.drawString("声音：", 46, 55, Graphics.TOP | Graphics.LEFT);

			if (musicOn) {
				g.drawString("开 ", 94, 55, Graphics.TOP | Graphics.LEFT);
			} else {
				// stopMusic is called on every frame that shows sound off.
				stopMusic();

				g.drawString("关 ", 94, 55, Graphics.TOP | Graphics.LEFT);
			}
			switch (lastKey) {
			case KEY_SOFT_RIGHT:
				screenState = STATE_MENU;
				subState = 0;
				lastKey = 8888;
				break;
			case KEY_SOFT_LEFT:
				musicOn = !musicOn;
				lastKey = 8888;
				break;
			}
			break;
		}
	}

	/**
	 * Pause menu of three entries drawn in white with the chosen one in red. Right soft key
	 * resumes. Confirm either resumes, saves and returns to the title menu, or opens help.
	 */
	private void drawPauseMenu(Graphics g) {
		int numOptions = pauseOptions.length;

		fillScreen(g, 0x000000);
		drawBlank(g, 48, 50, 84, 70);

		g.setColor(156, 113, 68);
		setSmallFont(g);
		for (loopI = 0; loopI < 3; loopI++) {
			g.setColor(0xffffff);
			if (loopI == optionIndex) {
				g.setColor(0xff0000);
			}
			g.drawString(pauseOptions[loopI], 58, 58 + (loopI * 17),
					Graphics.TOP | Graphics.LEFT);
		}

		switch (lastKey) {
		case KEY_SOFT_RIGHT:
			subState = 0;

			break;

		case KEY_SOFT_LEFT:

		case KEY_FIRE:

		case KEY_5:
			switch (optionIndex) {
			case 0:
				subState = 0;
				break;

			case 1:
				// Boss images are released before saving, and the title menu later loads its own
				// images.
				bossImages[0] = null;
				bossImages[1] = null;
				bossImages[2] = null;
				System.gc();
				saveGame();
				screenState = STATE_MENU;
				subState = 0;
				break;

			case 2:
				// subState 4 of drawGame is the help page, which returns to this menu when closed.
				subState = 4;
				break;

			case 3:
				subState = 4;
				break;
			}
			break;

		case KEY_UP:

			// Wraps the same way as the main menu: from 0, up goes to 2.
			optionIndex = (byte) ((--optionIndex + numOptions) % numOptions);
			break;

		case KEY_DOWN:

			optionIndex = (byte) (++optionIndex % numOptions);
			break;
		}
		// Clears every key, including ones this menu ignores.
		lastKey = 8888;
	}

	/**
	 * Starts a map over: resets vertical scroll and hero animation, moves the hero to the other
	 * vertical half, and empties all four pools. cameraX and heroX are left alone.
	 */
	private void resetLevel() {
		tileSheetColumn = 0;
		tileSheetRow = 0;
		camTileY = 0;
		cameraY = 0;
		jumpTicks = 0;
		heroFrame = 0;
		heroState = 0;
		heroAction = 0;
		// A hero above y 96 goes to y 128 with the camera scrolled to 165; any other hero goes to
		// y 32 with the camera at the top.
		if (heroY < 96) {
			heroY = 128;
			cameraY = 165;
		} else {
			heroY = 32;
			cameraY = 0;
		}

		for (int i = 0; i < 10; i++) {
			enemies[i][0] = 0;
		}

		for (int i = 0; i < 100; i++) {
			bullets[i][0] = 0;
		}

		for (int i = 0; i < 50; i++) {
			effects[i][0] = 0;
			objects[i][0] = 0;
		}
	}

	/**
	 * A one-page text screen. Closing it with the right soft key returns to the top of the menu.
	 */
	private void drawGameOver(Graphics g) {
		int keyDown = drawTextPage(g, "\n\n Game Over");

		if (keyDown != 0) {
			screenState = STATE_MENU;
			subState = 0;
			menuIndex = 0;

			lastKey = 8888;
		}
	}

	/**
	 * Shows the last story line wrapped at 10 characters per line, up to 27 lines.
	 */
	private void drawEnding(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setColor(0xffffff);

		// Lines are 18 px apart from y 10, so 27 lines would reach past the 208 px screen. Text
		// longer than what fits is clipped at the bottom.
		drawWrappedText(g, storyLines[2], 5, 10, 0, 27, 10);

		g.drawString("返回", 138, 186, Graphics.TOP | Graphics.LEFT);

		switch (lastKey) {
		case KEY_SOFT_RIGHT:
			screenState = STATE_MENU;
			heroX = 100;
			heroY = 80;

			subState = 0;
			menuIndex = 0;
			lastKey = 8888;
			break;
		}
	}

	/**
	 * subState 0 scrolls the opening text, 1 starts a new game, and 2 respawns after death, moved
	 * here by changeMap(2).
	 */
	private void drawIntro(Graphics g) {
		switch (subState) {
		case 0:
			fillScreen(g, 0x000000);
			drawBlank(g, 0, 0, screenWidth, screenHeight);

			setSmallFont(g);
			g.setColor(0xffffff);

			// The opening text scrolls up 1 px per frame from y 170. When introTimer reaches 0, a
			// new game starts unless introLocked is set.
			drawWrappedText(g, openingText, 3, introTimer--, 0, 27, 1000);

			// Reached after 170 frames, about 13.6 s at 80 ms per frame. The timer is set back to
			// 176 for the next showing.
			if (introTimer == 0) {
				stage = 0;
				heroStep = 1;


				if (introLocked == 0) {
					titleImage = null;
					System.gc();
					subState = 1;
					experience = 0;
					introTimer = 176;
				}
			}

			drawBlank(g, 0, screenHeight - 25, screenWidth, 25);
			g.setColor(0x000000);
			g.setClip(0, 0, screenWidth, screenHeight);
			// A black band over the bottom 20 px hides scrolled text behind the skip label.
			g.fillRect(0, screenHeight - 20, screenWidth, 20);
			g.setColor(0xffffff);
			g.drawString("跳过", 134, screenHeight - 20, Graphics.TOP | Graphics.LEFT);

			switch (lastKey) {
			case KEY_SOFT_RIGHT:
				if (introLocked == 0) {
					introTimer = 176;
					titleImage = null;
					System.gc();
					subState = 1;
				}
				lastKey = 8888;
				break;

			}
			break;

		// Loads the start tileset, background and all three boss images, then sets first-level
		// stats and map 0.
		case 1:
			try {
				mapImage = Image.createImage("/map0.png");
				backImages[0] = Image.createImage("/back00.png");
				bossImages[0] = Image.createImage("/boss0.png");
				bossImages[1] = Image.createImage("/boss1.png");
				bossImages[2] = Image.createImage("/boss2.png");
			} catch (Exception e3) {
				System.out.println(e3);
			}

			stage = 0;
			heroStep = 1;

			level = 1;
			experience = 0;
			hp = 100;
			mp = 100;
			sp = 50;
			maxHp = 100;
			maxMp = 100;
			maxSp = 50;
			damage = 5;
			defense = 1;
			heroX = 100;
			heroY = 160;

			cameraX = 0;
			chapter = 0;

			stage = 0;
			heroStep = 1;

			mapLevel = 0;

			for (int i = 0; i <= 9; i++) {
				itemCounts[i] = 0;
			}

			// resetLevel runs after heroY was set to 160, so the hero actually starts at y 32 with
			// cameraY 0.
			resetLevel();

			loadMap(mapLevel);


			screenState = STATE_GAME;
			subState = 0;

			break;

		// Respawn keeps level, experience and maximum stats and refills hp, mp and sp. It picks
		// the chapter's first map from the map of death.
		case 2:

			stage = 0;
			camTileX = 0;
			cameraX = 0;
			heroStep = 1;

			hp = maxHp;

			mp = maxMp;
			sp = maxSp;
			heroX = 120;
			heroY = 160;
			chapter = 0;

			stage = 0;
			heroStep = 1;

			try {
				mapImage = Image.createImage("/map0.png");

			} catch (Exception e3) {
				System.out.println(e3);
			}
			// Maps up to 15 restart at map 0 in chapter 0, 16..25 at map 1 in chapter 1, and above
			// 25 at map 2 in chapter 2. Example: dying on map 18 restarts on map 1.
			if (mapLevel <= 15) {
				mapLevel = 0;
				chapter = 0;
			} else if (mapLevel > 15 && mapLevel <= 25) {
				mapLevel = 1;
				chapter = 1;
			} else if (mapLevel > 25) {
				mapLevel = 2;
				chapter = 2;
			}
			loadMap(mapLevel);

			// As in a new game, heroY 160 becomes 32 here with cameraY 0.
			resetLevel();


			screenState = STATE_GAME;
			subState = 0;

			break;
		}
	}

	/**
	 * 0 goes to the next map, 1 to the previous one, and 2 handles death.
	 */
	private void changeMap(int updateType) {
		switch (updateType) {
		case 0:
			// Map 35 is the last. Going forward from it clears the boss images and switches to
			// STATE_ENDING.
			if (mapLevel < 35) {

				// mapLevel is raised before loadMap, so callers that want map n set mapLevel to n
				// - 1 first.
				mapLevel++;

				loadMap(mapLevel);

				resetLevel();
				screenState = STATE_GAME;
				subState = 0;
				// Reloads the first boss image when map 22 is entered.
				if (mapLevel == 22) {

					bossImages[0] = null;
					System.gc();

					try {
						bossImages[0] = Image.createImage("/boss0.png");

					} catch (Exception e3) {
						System.out.println(e3);
					}
				}
			}

			else {
				bossImages[0] = null;
				bossImages[1] = null;
				bossImages[2] = null;
				System.gc();
				screenState = STATE_ENDING;
				subState = 0;
			}
			break;

		case 1:

			// Leaves the tileset as it is, so going back uses whatever image is loaded.
			mapLevel--;

			loadMap(mapLevel);
			resetLevel();
			screenState = STATE_GAME;
			subState = 0;
			break;
		case 2:

			// Death costs a tenth of experience, rounded down, before the save. Example: 95
			// becomes 95 - 9 = 86.
			experience -= experience / 10;
			saveGame();


			screenState = STATE_INTRO;
			subState = 2;
			camTileX = 0;
			cameraX = 0;
			lastKey = 8888;
			break;
		}
	}

	/**
	 * subState 0 is play, 1 pause, 2 status, 3 dialog, 4 help, 5 magic flash and 6 chapter story.
	 * In play, the map draws first because drawTiles also spawns from events, and the HUD draws
	 * after the sprites.
	 */
	private void drawGame(Graphics g) {
		int flashColor = 0x000000;
		switch (subState) {
		case 0:
			// The double-tap window shrinks only during play frames.
			if (doubleTapTicks > 0) {
				doubleTapTicks--;
			}
			drawMap(g);
			updateEnemies(g);
			updateHero(g);
			updateObjects(g);
			updateBullets(g);

			drawEffects(g);
			drawHud(g);
			drawWaveEffect(g);

			// The right soft key opens the status screen and the left one opens the pause menu
			// with its cursor on the first entry.
			switch (lastKey) {
			case KEY_SOFT_RIGHT:
				subState = 2;
				lastKey = 8888;
				break;

			case KEY_SOFT_LEFT:
				optionIndex = 0;
				subState = 1;
				lastKey = 8888;
				break;
			}

			break;

		case 1:
			stopMusic();
			drawPauseMenu(g);
			break;

		case 2:
			drawStatus(g);
			break;

		case 3:
			drawDialog(g, dialogs[dialogRow][chapter]);
			break;

		case 4:
			if (drawTextPage(g, helpText) != 0) {
				subState = 1;
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			break;

		// Magic screen after weapon 1: enemies and hero keep updating over a plain background for
		// ten frames, red on five of them. On the last frame every active slot loses 10 hp and
		// play resumes.
		case 5:
			if (timer++ > 8) {
				subState = 0;
				timer = 0;
				for (int i = 0; i < 10; i++) {
					if (enemies[i][0] == 1) {
						// Applies to every active slot, talking characters included.
						enemies[i][4] = (short) (enemies[i][4] - 10);
						spawnEffect((short) 0, (short) 0, enemies[i][2],
								enemies[i][3]);
					}
				}
			}

			// timer has already been incremented at this point, so red shows at 2, 4, 6 and 8 and
			// on the final frame, where timer was just reset to 0.
			if (timer == 0 || timer == 2 || timer == 4 ||
					timer == 6 || timer == 8) {
				flashColor = 0xff0000;
			}
			fillScreen(g, flashColor);

			updateEnemies(g);
			updateHero(g);
			break;

		// The hero is pinned at (100, 80) while the story shows. drawChapterStory moves the hero
		// again when it finishes.
		case 6:
			drawChapterStory(g);
			heroX = 100;
			heroY = 80;
			break;
		}
	}

	/**
	 * Raises itemCounts[0] from 0 to 1 once, when a dialog from row 0 ends.
	 */
	private void updateQuestFlag() {
		if (dialogRow == 0) {
			if (itemCounts[0] == 0) {
				itemCounts[0]++;
			}
		}
	}

	/**
	 * Draws a two-line box over the bottom 40 px and pages through text in two-line pages. When
	 * the page index passes the end, the dialog closes and returns to play.
	 */
	private void drawDialog(Graphics g, String text) {

		int numRows = 2;
		int yOffset = (screenHeight - 40);
		int boxHeight = 38;
		int numCols = 176;
		int xOffset = 4;

		g.setClip(0, 0, screenWidth, screenHeight);

		setSmallFont(g);

		g.setColor(0x000000);
		g.fillRect(0, yOffset, numCols, boxHeight);

		g.setColor(0xffffff);
		g.drawRect(0, yOffset, numCols - 1, boxHeight - 1);

		g.setClip(0, 0, screenWidth, screenHeight);

		// yRed counts lines skipped so far and xx counts characters in the current line.
		int yRed = 0;
		int xx = 0;
		int ii;
		// skip the lines of the pages before the current one
		for (ii = 0; ii < text.length() && (yRed / numRows) < dialogPage; ii++) {
			xx++;
			// This skip must break lines exactly as drawWrappedText does (every textWrapWidth
			// characters or at '\n'). Otherwise a page would start mid-line. Two lines make a
			// page, so dialogPage 1 skips the first 20 characters of unbroken text.
			if ((xx >= textWrapWidth) || (text.charAt(ii) == '\n')) {
				yRed++;
				xx = 0;
			}
		}

		g.setColor(0xffffff);

		if (ii < text.length()) {
			drawWrappedText(g, text, xOffset, yOffset, ii, numRows,
					textWrapWidth);
		} else {
			// Closing resets the page for the next dialog and runs the quest check.
			dialogPage = 0;
			subState = 0;
			updateQuestFlag();
		}

		switch (lastKey) {
		case KEY_FIRE:
			// The fire key also sets keysPressed, which turns the page below.
			break;

		case KEY_DOWN:
			dialogPage++;
			break;

		case KEY_UP:
			if (dialogPage > 0) {
				dialogPage--;
			}
			break;
		}
		// 5 (or fire) turns one page per press, because keysPressed is cleared right after.
		if (keysPressed == KEY_ACTION) {
			dialogPage++;
		}
		keysPressed = 0;
		lastKey = 8888;
	}

	private void drawMap(Graphics g) {
		drawTiles(g);
	}

	/**
	 * Besides drawing the HUD, this does per-frame upkeep: sp regain, the hp-for-mp trade of
	 * weapon 2, and keys 9, 0 and 3. It must run exactly once per play frame.
	 */
	private void drawHud(Graphics g) {
		g.setColor(0x000000);
		g.drawImage(bloodBarImage, 0, screenHeight + hudOffset - 28, Graphics.TOP | Graphics.LEFT);

		drawNumber(g, 1, "" + potions, 168, screenHeight + hudOffset - 33 + 22);
		g.setColor(0x1CEB00);
		// Bars are 135 px at full. Example: hp 50 of 100 gives 135 * 50 / 100 = 67 px. A value of
		// zero or less draws no bar.
		g.fillRect(16, screenHeight + hudOffset - 28 + 17, 135 * mp / maxMp, 2);

		g.setColor(0xFF4E00);
		g.fillRect(16, screenHeight + hudOffset - 28 + 11, 135 * hp / maxHp, 2);

		g.setColor(0xffff00);
		// Regain is capped at 50 whatever maxSp is.
		if ((cooldowns[0] == 0) && !heroRunning && sp < 50) {
			sp++;
		}
		// With weapon 2, 1 mp is turned into 1 hp each frame while hp is below maximum and mp
		// lasts.
		if (weaponIndex == 2 && hp < maxHp && mp > 0) {
			hp++;
			mp--;
		}

		// Reached only when updateHero has left keysPressed set. It starts hurtTimer at 10, or
		// toggles flashState if the timer is running or the status screen is open.
		if (keysPressed == KEY_9) {
			if (hurtTimer <= 0 && subState != 2) {
				hurtTimer = 10;
			} else {
				flashState = (byte) (1 - flashState);
			}
			keysPressed = 0;
		}
		// flashFrame cycles 0, 1, 2 on each press of 0.
		if (keysTapped == KEY_0) {
			if (flashFrame++ >= 2) {
				flashFrame = 0;
			}
			keysTapped = 0;
		}
		// A potion gives 30 hp, capped at the maximum. Example: hp 85 of 100 becomes 100. With no
		// potions the press does nothing.
		if (keysTapped == KEY_3) {
			if (potions > 0) {
				hp = (short) (hp + 30);
				if (hp >= maxHp) {
					hp = maxHp;
				}
				potions--;
			}

			keysTapped = 0;
		}
	}

	/**
	 * Shows stats and the current weapon. Left and right cycle the weapon and up and down cycle
	 * armorIndex 0..3, one step per press because keysHeld is cleared after each step.
	 */
	private void drawStatus(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// logoImage holds interface.png here, loaded by loadImages.
		g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		setSmallFont(g);
		g.setColor(0x000000);
		drawNumber(g, 1, hp + "", 46, 15);
		drawNumber(g, 1, maxHp + "", 70, 15);
		drawNumber(g, 1, experience + "", 120, 15);
		drawNumber(g, 1, sp + "", 45, 30);
		drawNumber(g, 1, maxSp + "", 71, 30);
		drawNumber(g, 1, mp + "", 115, 30);
		drawNumber(g, 1, maxMp + "", 140, 30);
		drawNumber(g, 1, level + "", 60, 46);
		drawNumber(g, 1, damage + "", 92, 46);
		drawNumber(g, 1, defense + "", 131, 46);

		g.drawString(weaponTable[weaponIndex][0], 60, 85, Graphics.TOP
				| Graphics.LEFT);

		g.drawString(weaponTable[weaponIndex][1], 45, 150, Graphics.TOP
				| Graphics.LEFT);

		// Both soft keys go back to play.
		switch (lastKey) {
		case KEY_SOFT_RIGHT:
			subState = 0;
			lastKey = 8888;
			break;

		case KEY_SOFT_LEFT:
			subState = 0;
			lastKey = 8888;
			break;
		}

		// Switching on the whole mask means two directions held together change nothing.
		switch (keysHeld) {
		case KEY_LEFT:
			if (weaponIndex > 0) {
				weaponIndex--;
			} else {
				weaponIndex = (short) (weaponTable.length - 1);
			}
			keysHeld = 0;
			break;

		case KEY_RIGHT:
			if (weaponIndex < weaponTable.length - 1) {
				weaponIndex++;
			} else {
				weaponIndex = 0;
			}
			keysHeld = 0;
			break;

		case KEY_UP:
			if (armorIndex > 0) {
				armorIndex--;
			} else {
				armorIndex = 3;
			}
			keysHeld = 0;
			break;

		case KEY_DOWN:

			if (armorIndex < 3) {
				armorIndex++;
			} else {
				armorIndex = 0;
			}
			keysHeld = 0;
			break;

		}

	}

	/**
	 * Loads map mapNum from a resource into the three cell layers. When no tileset is loaded, it
	 * first frees background and enemy images.
	 */
	private void loadMap(int mapNum) {

		// Background images 1..4 and enemy images 0..4 are dropped before the map arrays are
		// allocated.
		if (mapImage == null) {
			for (int i = 1; i < 5; i++) {
				backImages[i] = null;
			}
			for (int i = 0; i < 5; i++) {
				enemyImages[i] = null;
			}
			System.gc();
		}

		InputStream mapStream = null;
		DataInputStream input = null;
		try {
			String mapNumStr;

			// Names are two digits: map 5 reads resource "05" and map 23 reads "23".
			if (mapNum < 10) {
				mapNumStr = "0" + mapNum;
			} else {
				mapNumStr = "" + mapNum;
			}

			// A name without a leading '/' is looked up relative to the package of
			// LeeMC.instance's class.
			mapStream = LeeMC.instance.getClass().getResourceAsStream(
					mapNumStr);

			input = new DataInputStream(mapStream);

			// Stored as signed bytes and converted to 0..255. Example: -56 becomes 200.
			mapCols = input.readByte();
			if (mapCols < 0) {
				mapCols = (short) (256 + mapCols);
			}
			mapRows = input.readByte();
			if (mapRows < 0) {
				mapRows = (short) (256 + mapRows);
			}

			// The map arrays are indexed [column][row].
			tileMap = new byte[mapCols][mapRows];
			blockMap = new byte[mapCols][mapRows];
			eventMap = new byte[mapCols][mapRows];

			// run-length encoded cells: -2 followed by a count repeats the last cell
			short rleCounter = 0;
			for (loopI = 0; loopI < mapCols; loopI++) {
				for (loopJ = 0; loopJ < mapRows; loopJ++) {

					if (rleCounter > 0) {
						rleCounter--;
					} else {
						byte tileId = input.readByte();
						if (tileId == -2) {
							// A -2 marker followed by count n fills this cell and the next n - 1
							// with the previous cell, n cells in all. Cells run column by column.
							rleCounter = (short) (input.readShort() - 1);
						} else {
							tileTemp[0] = tileId;
							tileTemp[1] = input.readByte();
							tileTemp[2] = input.readByte();
						}
					}
					tileMap[loopI][loopJ] = tileTemp[0];
					blockMap[loopI][loopJ] = tileTemp[1];
					eventMap[loopI][loopJ] = tileTemp[2];
				}
			}
			// The stream is closed only on success. Any error is swallowed and leaves the arrays
			// with the cells decoded before it.
			input.close();
			input = null;
			mapStream = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Draws a 12x13 tile window from the camera tile. Cells in view that carry an event also spawn
	 * it at their screen position. The camera must keep that window inside the map arrays.
	 */
	private void drawTiles(Graphics g) {
		camTileX = cameraX / 16;
		camTileY = cameraY / 16;

		// Example: cameraX 37 gives camTileX 2, and tile column 2 is drawn at x 32 - 37 = -5.
		for (int i = camTileX; i < camTileX + 12; i++) {
			for (int j = camTileY; j < camTileY + 13; j++) {
				// Example: index 19 is sheet row 2, column 3, so the tileset is shifted left 48 px
				// and up 32 px.
				tileSheetRow = tileMap[i][j] >> 3;

				tileSheetColumn = tileMap[i][j] - (tileSheetRow << 3);

				g.setClip(i * 16 - cameraX, j * 16 - cameraY, 16, 16);

				// Index 0 draws nothing, so that cell keeps whatever was painted there before.
				if (tileMap[i][j] != 0) {

					g.drawImage(mapImage, i * 16 - (tileSheetColumn << 4) - cameraX, j
							* 16 - (tileSheetRow << 4) - cameraY, Graphics.TOP | Graphics.LEFT);
				}

				// Event values 21..39 spawn enemies (enemyStats starts at type 21) and values 40
				// and up spawn objects, at the tile's current screen position.
				if (eventMap[i][j] > 20 && eventMap[i][j] < 40) {
					spawnEnemy(eventMap[i][j], i * 16 - cameraX, j * 16
							- cameraY);
					// -1 marks the event used, so each one fires at most once per loadMap.
					eventMap[i][j] = -1;
				}


				if (eventMap[i][j] >= 40) {
					spawnObject(eventMap[i][j], i * 16 - cameraX, j * 16
							- cameraY);
					eventMap[i][j] = -1;
				}
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Tests the single screen point (val1 + 14, val2) against blockMap, converted to world tiles.
	 * Example: val1 100 with cameraX 37 gives column (100 + 14 + 37) / 16 = 9.
	 */
	private boolean canMove(int val1, int val2) {
		int col = (val1 + 14 + cameraX) / 16;
		int row = (val2 + cameraY) / 16;

		if (col > 53 && row > 12) {
			return false;
		}
		try {
			// A point outside the map throws, which is caught and read as blocked.
			return blockMap[col][row] == 0;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Returns 0 when a probe box in the given facing overlaps an active enemy, otherwise -1.
	 * Movement and lunges go ahead only on -1. Types not listed keep the box size found for the
	 * last matched slot.
	 */
	private int checkHit(int direction, int x, int y) {
		int aa = 0;
		int bb = 0;

		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i][0] == 1) {
				if (enemies[i][1] == 30) {
					aa = 10;
					bb = 17;
				}
				if (enemies[i][1] == 31) {
					aa = 10;
					bb = 17;
				}
				if (enemies[i][1] == 21) {
					aa = 19;
					bb = 15;
				}
				if (enemies[i][1] == 22) {
					aa = 10;
					bb = 17;
				}

				if (enemies[i][1] == 38) {
					aa = 18;
					bb = 18;
				}

				if (direction == 1) {
					if (rectsOverlap(x, y, 20, 25, enemies[i][2],
							enemies[i][3] + bb, aa, 0)) {
						return 0;
					}
				}

				if (direction == 2) {
					if (rectsOverlap(x, y, 17, 16, enemies[i][2],
							enemies[i][3], 0, bb - 5)) {
						return 0;
					}
				}
				if (direction == 3) {
					if (rectsOverlap(x, y, 17, 16, enemies[i][2] + aa,
							enemies[i][3], 0, bb - 5)) {
						return 0;
					}
				}
				if (direction == 0) {
					if (rectsOverlap(x, y, 17, 20, enemies[i][2],
							enemies[i][3] - bb, aa, 0)) {
						return 0;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Runs the hero's action state machine for one frame: picks the sprite region, applies
	 * movement or camera scrolling, starts attacks, then draws the hero.
	 */
	private void updateHero(Graphics g) {
		// Death starts the respawn, but this frame still finishes and draws the hero.
		if (hp <= 0) {
			changeMap(2);
		}
		short xx = 0;
		int yy = 0;
		short ww = 20;
		int hh = 32;

		// Sprite row is facing * 38 px.
		if (heroFacing == 0) {
			yy = 0;
			hh = 38;
		}
		if (heroFacing == 1) {
			yy = 38;
			hh = 38;
		}
		if (heroFacing == 2) {
			yy = 76;
			hh = 38;
		}
		if (heroFacing == 3) {
			yy = 114;
			hh = 38;
		}

		switch (heroAction) {
		case 0:
			// The idle table gives one frame, so animIndex wraps back to 0 every time.
			short idleFrameCount = (short) (heroIdleFrames.length >> 3);
			if (frameTick++ > 2) {
				frameTick = 0;
				animIndex++;
			}
			if (animIndex > idleFrameCount - 1) {
				animIndex = 0;
			}


			xx = heroIdleFrames[(heroFacing * 2) + animIndex * 2];
			ww = heroIdleFrames[heroFacing * 2 + animIndex * 2 + 1];
			if (keysHeld != 0) {
				heroAction = 1;
			}
			if (keysPressed == KEY_ACTION) {
				heroAttack((byte) 1);
			}
			// Key 9 with weapon 0 costs 15 mp and fires attack row 5 (bullet type 4). With weapon
			// 1 it costs 40 mp and opens the magic screen.
			if (keysPressed == KEY_9) {
				if (weaponIndex == 0 && mp > 0) {
					mp = (short) (mp - 15);
					heroAttack((byte) 5);

				}
				if (weaponIndex == 1 && mp > 0) {
					mp = (short) (mp - 40);
					subState = 5;

				}
			}
			break;
		case 1:


			// Walking moves 4 px per frame. Running moves 6 px and drains 1 sp per frame, and
			// stops when sp reaches 0.
			if (!heroRunning) {
				moveSpeed = 4;
				short walkFrameCount = (short) (heroWalkFrames.length >> 3);
				if (frameTick++ > 1) {
					frameTick = 0;
					animIndex++;
				}
				if (animIndex > walkFrameCount - 1) {
					animIndex = 0;
				}

				xx = heroWalkFrames[heroFacing * 8 + animIndex * 2];
				ww = heroWalkFrames[heroFacing * 8 + animIndex * 2 + 1];
			} else {
				// Running always uses sprite row 38.
				yy = 38;
				hh = 38;
				moveSpeed = 6;
				short runFrameCount = (short) (heroRunFrames.length >> 3);
				if (frameTick++ >= 0) {
					frameTick = 0;
					animIndex++;
					if (sp > 0) {
						sp--;
					} else {
						heroRunning = false;
					}
				}
				if (animIndex > runFrameCount - 1) {
					animIndex = 0;
				}
				xx = heroRunFrames[heroFacing * 8 + animIndex * 2];
				ww = heroRunFrames[heroFacing * 8 + animIndex * 2 + 1];
			}

			// A single direction must be held: zero directions return to idle, and two at once
			// match no case.
			switch (keysHeld) {
			case 0:
				heroAction = 0;
				break;
			case KEY_LEFT:
				heroFacing = 3;
				if (canMove(heroX - 16, heroY + 34)) {
					if (checkHit(heroFacing, heroX, heroY) != 0) {
						// Near the left edge the camera scrolls instead, as long as more than 4 px
						// of scroll remain.
						if (heroX < 80 && cameraX > 4) {
							scrollMap(1);

						} else {
							if (heroX > 0) {
								heroX -= moveSpeed;
							}
						}

					}
				}
				break;

			case KEY_RIGHT:
				heroFacing = 2;
				if (canMove(heroX, heroY + 34)) {
					if (checkHit(heroFacing, heroX, heroY) != 0) {
						// Past x 88 the camera scrolls while the map's right edge is at least a
						// screen away. With 60 columns, scrolling stops once cameraX passes 59 *
						// 16 - 176 = 768.
						if (heroX > 176 - 88
								&& (tileMap.length - 1) * 16 - cameraX >= screenWidth) {
							scrollMap(0);
						} else {

							if (heroX < 155) {
								heroX += moveSpeed;
							}
						}

					}
				}
				break;

			case KEY_UP:
				heroFacing = 1;
				if (canMove(heroX - 5, heroY + 10)) {
					if (checkHit(heroFacing, heroX, heroY) != 0) {

						// Above y 80 the camera scrolls up while cameraY is above 4.
						if (heroY < 80 && cameraY > 4) {
							scrollMap(2);
						} else {

							if (heroY > 0) {
								heroY -= moveSpeed;
							}
						}
					}
				}
				break;
			case KEY_DOWN:

				heroFacing = 0;
				if (canMove(heroX - 5, heroY + 37)) {
					if (checkHit(heroFacing, heroX, heroY) != 0) {
						// Scrolls against a fixed 352 px map height, so scrolling down is allowed
						// while cameraY is at most 163.
						if (heroY > 88 && 352 - cameraY >= 189) {
							scrollMap(3);
						} else {
							if (heroY < 155) {
								heroY += moveSpeed;
							}
						}
					}
				}
				break;

			}

			// Attacking while walking starts row 1 and while running starts row 4, the lunge.
			if (keysPressed == KEY_ACTION) {
				if (!heroRunning) {
					heroAttack((byte) 1);
				} else {
					heroAttack((byte) 4);
				}

			}

			break;
		case 2:
			// attackTable row = attack index. Column 0 is the attack's length in ticks. Column 1 is
			// the pixels moved per tick while 2 or more ticks remain. Column 2 is the hero attack
			// frame. Column 3 is the follow-up attack.
			if (attackTicks >= 2) {
				// Each branch tests the tile ahead with the same probe points as walking.
				if (heroFacing == 1 && canMove(heroX - 5, heroY + 10)) {
					if (checkHit(heroFacing, heroX, heroY) != 0) {
						if (heroY > 0) {
							heroY -= attackTable[skillIndex][skillStep + 1];
						}
					}
				}
				if (heroFacing == 0 && canMove(heroX - 5, heroY + 38)) {
					if (checkHit(heroFacing, heroX, heroY) != 0) {
						if (heroY < 155) {
							heroY += attackTable[skillIndex][skillStep + 1];
						}
					}
				}
				if (heroFacing == 2 && canMove(heroX, heroY + 34)) {
					if (checkHit(heroFacing, heroX, heroY) != 0) {
						if (heroX < 155) {
							heroX += attackTable[skillIndex][skillStep + 1];
						}
					}
				}
				if (heroFacing == 3 && canMove(heroX - 16, heroY + 34)) {
					if (checkHit(heroFacing, heroX, heroY) != 0) {
						if (heroX > 0) {
							heroX -= attackTable[skillIndex][skillStep + 1];
						}
					}
				}
				

			}

			// Column 2 gives the frame number inside this facing's attack frames.
			xx = heroAttackFrames[heroFacing * 8
					+ attackTable[skillIndex][skillStep + 2] * 2];
			ww = heroAttackFrames[heroFacing * 8
					+ attackTable[skillIndex][skillStep + 2] * 2 + 1];

			// A row without a follow-up ends when the ticks run out and also ends running.
			if (attackTable[skillIndex][skillStep + 3] == 0) {
				if (attackTicks-- <= 0) {
					heroAction = 0;
					heroRunning = false;
				}
			} else {
				// A press once attackTicks falls below column 3 chains into the follow-up row.
				// Example: in row 1 that is after 4 of its 6 ticks, leading to row 2.
				if (attackTicks-- > 0) {
					if (keysPressed == KEY_ACTION
							&& attackTicks < attackTable[skillIndex][skillStep + 3]) {
						xx = heroAttackFrames[heroFacing * 8];
						ww = heroAttackFrames[heroFacing * 8 + 1];

						heroAttack(attackTable[skillIndex][skillStep + 3]);
					}
				} else {
					heroAction = 0;
				}
			}

			break;
		}
		drawImageAligned(g, heroX, heroY, heroImage, xx, yy,
				ww, hh, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Near a talking character the press opens dialog. Otherwise it loads the attack row, clears
	 * the press and fires a bullet of type attackIndex - 1.
	 */
	private void heroAttack(byte attackIndex) {
		if (characterNearby) {
			keysPressed = 0;
			dialogPage = 0;
			subState = 3;
		} else {
			skillIndex = attackIndex;
			skillStep = 0;
			attackTicks = (short) (attackTable[skillIndex][skillStep]);
			keysPressed = 0;
			heroAction = 2;
			// Attacks 1, 2, 4 and 5 fire bullet types 0, 1, 3 and 4.
			spawnBullet((short) 0, heroFacing,
					(short) (attackIndex - 1), (short) heroX, (short) heroY);
		}
	}

	/**
	 * Fills the first free bullet slot; when all 100 are busy the bullet is dropped. Velocity per
	 * frame goes into columns 5 and 6.
	 */
	private void spawnBullet(short sender, short dir, short bulletType, int fromX,
			int fromY) {
		short aa = 0;
		short bb = 0;
		int wXAxis = 0;
		int yAxis = fromY;
		int xAxis = fromX;


		// Hero shots move at 5 px per frame, or 7 for type 4. Downward ones add 4 more, so a
		// downward type 0 shot moves 9 px per frame.
		if (sender == 0) {
			wXAxis = 5;
			if (bulletType == 4) {
				wXAxis = 7;
			}
			switch (bulletType) {
			case 0:
				wXAxis = 5;

				break;
			}

			switch (dir) {
			case 0:
				bb = (short) (wXAxis + 4);
				xAxis += 2;

				break;

			case 1:
				bb = (short) -wXAxis;
				xAxis -= 4;

				break;

			case 2:
				xAxis += 5;

				aa = (short) (wXAxis);
				if (bulletType < 4) {
					bb = (short) (wXAxis);
				}
				break;

			case 3:

				aa = (short) -wXAxis;
				if (bulletType < 4) {
					bb = (short) wXAxis;
				}
				break;
			}
		}

		// Enemy shots move at 6 px for type 0 and 4 for type 1. Directions: 0 up, 1 right, 2 left,
		// 3 down, 4 up-right, 5 up-left, 6 down-right, 7 down-left.
		if (sender == 1) {
			switch (bulletType) {

			case 0:
				wXAxis = 6;
				break;
			case 1:
				wXAxis = 4;
				break;

			}

			switch (dir) {

			case 0:
				bb = (short) -wXAxis;

				break;
			case 1:

				aa = (short) wXAxis;

				break;

			case 2:

				aa = (short) -wXAxis;

				break;
			case 3:

				bb = (short) wXAxis;

				break;
			case 4:

				bb = (short) -wXAxis;

				aa = (short) wXAxis;

				break;
			case 5:

				bb = (short) -wXAxis;

				aa = (short) -wXAxis;

				break;
			case 6:

				bb = (short) wXAxis;

				aa = (short) wXAxis;

				break;
			case 7:

				bb = (short) wXAxis;

				aa = (short) -wXAxis;

				break;
			}
		}

		for (int i = 0; i < bullets.length; i++) {
			if (bullets[i][0] == 0) {
				bullets[i][0] = 1;
				bullets[i][1] = sender;
				bullets[i][2] = bulletType;
				bullets[i][3] = (short) xAxis;
				bullets[i][4] = (short) yAxis;
				bullets[i][5] = aa;
				bullets[i][6] = bb;
				bullets[i][7] = 0;
				bullets[i][8] = dir;
				break;
			}
		}
	}

	/**
	 * Moves the camera by moveSpeed in one of four directions (0 right, 1 left, 2 up, 3 down).
	 * Every active entity is shifted the opposite way so screen positions still match the world.
	 */
	private void scrollMap(int direction) {
		int adder1 = 0;
		int adder2 = 0;

		if (direction == 0) {
			adder1 = moveSpeed;
		}
		if (direction == 1) {
			adder1 = -moveSpeed;
		}
		if (direction == 2) {
			adder2 = -moveSpeed;
		}
		if (direction == 3) {
			adder2 = moveSpeed;
		}

		// Example: a right scroll while walking adds 4 to cameraX and subtracts 4 from each enemy
		// and bullet x.
		cameraX += adder1;
		cameraY += adder2;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i][0] == 1) {
				enemies[i][2] = (short) (enemies[i][2] - adder1);
				enemies[i][3] = (short) (enemies[i][3] - adder2);
			}
		}

		for (int i = 0; i < bullets.length; i++) {
			if (bullets[i][0] == 1) {
				bullets[i][3] = (short) (bullets[i][3] - adder1);
				bullets[i][4] = (short) (bullets[i][4] - adder2);
			}
		}

		// objects take the scroll offset as a one-frame velocity
		for (int i = 0; i < objects.length; i++) {
			// This loop uses objects.length for effects too, so both pools must stay the same length
			// (50).
			if (effects[i][0] == 1) {
				effects[i][2] = (short) (effects[i][2] - adder1);
				effects[i][3] = (short) (effects[i][3] - adder2);
			}
			if (objects[i][0] == 1) {
				objects[i][5] = (short) -adder1;
				objects[i][6] = (short) -adder2;
			}
		}

	}

	/**
	 * Type 0 plays three explosion frames, type 1 shows one fixed frame for three frames, and type
	 * 10 draws a number rising 2 px per frame.
	 */
	private void drawEffects(Graphics g) {
		short xx = 0;
		short yy = 0;
		short ww = 0;
		short hh = 0;
		for (int i = 0; i < effects.length; i++) {
			if (effects[i][0] == 1) {

				if (effects[i][1] == 0) {
					// Sets the slot free while drawing its last frame, so that frame still shows.
					short frameCount = (short) (effectSpriteTable[0].length >> 2);

					xx = effectSpriteTable[effects[i][1]][effects[i][5] * 4];
					yy = effectSpriteTable[effects[i][1]][effects[i][5] * 4 + 1];
					ww = effectSpriteTable[effects[i][1]][effects[i][5] * 4 + 2];
					hh = effectSpriteTable[effects[i][1]][effects[i][5] * 4 + 3];
					if (effects[i][5] == frameCount - 1) {
						effects[i][0] = 0;
					}
					effects[i][5]++;

				}
				// Frames 0..2 show and the slot is freed on the fourth call, where it still draws
				// once with the last region used.
				if (effects[i][1] == 1) {
					if (effects[i][5] < 3) {
						yy = 19;
						ww = 14;
						hh = 9;
						effects[i][5]++;
					} else {
						effects[i][0] = 0;
					}
				}

				// The counter check runs before drawing, so the number shows for five frames and
				// rises 10 px.
				if (effects[i][1] == 10) {
					if (effects[i][5]++ > 3) {
						effects[i][0] = 0;
					}
					effects[i][3] = (short) (effects[i][3] - 2);
					drawNumber(g, 0, effects[i][4] + "", effects[i][2],
							effects[i][3]);
				}

				if (effects[i][1] != 10) {
					drawImageAligned(g, effects[i][2], effects[i][3],
							explodeImages[effects[i][4]], xx, yy, ww, hh,
							Graphics.TOP | Graphics.LEFT);
				}

			}
		}
	}

	/**
	 * Takes the first free effect slot, shifted 10 px right and 10 px up from the point given;
	 * when all 50 are busy nothing spawns.
	 */
	private void spawnEffect(short type, short imageIndex, short x, short y) {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i][0] == 0) {
				effects[i][0] = 1;
				effects[i][1] = type;
				effects[i][2] = (short) (x + 10);
				effects[i][3] = (short) (y - 10);
				effects[i][4] = imageIndex;
				effects[i][5] = 0;
				break;
			}
		}
	}

	/**
	 * Moves each active bullet by its velocity, draws it and then tests for hits. A bullet freed
	 * this frame is still drawn once.
	 */
	private void updateBullets(Graphics g) {
		short xx = 0;
		short yy = 0;
		short ww = 0;
		short hh = 0;
		for (int i = 0; i < bullets.length; i++) {
			if (bullets[i][0] == 1) {
				bullets[i][3] = (short) (bullets[i][3] + bullets[i][5]);
				bullets[i][4] = (short) (bullets[i][4] + bullets[i][6]);

				if (bullets[i][1] == 0) {
					// Life is the frame count of its type minus one: type 0 (3 frames) is freed at
					// counter 2, and type 4 (8 frames) at 7.
					if (bullets[i][7] >= (bulletSpriteTable[bullets[i][2] * 4].length / 4) - 1) {
						bullets[i][0] = 0;
					}

					// The row is type*4 plus the facing it was fired in, so the table holds 5
					// bullet types of 4 facings each. Type 4 uses the 32-value rows, giving 8
					// frames.
					xx = bulletSpriteTable[bullets[i][2] * 4 + bullets[i][8]][bullets[i][7] * 4 + 0];
					yy = bulletSpriteTable[bullets[i][2] * 4 + bullets[i][8]][bullets[i][7] * 4 + 1];
					ww = bulletSpriteTable[bullets[i][2] * 4 + bullets[i][8]][bullets[i][7] * 4 + 2];
					hh = bulletSpriteTable[bullets[i][2] * 4 + bullets[i][8]][bullets[i][7] * 4 + 3];

					// Types 0..3 draw from bullet image 0 and type 4 from bullet image 1.
					if (bullets[i][2] < 4) {
						drawImageAligned(g, bullets[i][3],
								bullets[i][4], bulletImages[0], xx, yy, ww,
								hh, Graphics.TOP | Graphics.LEFT);
					} else {
						drawImageAligned(g, bullets[i][3],
								bullets[i][4], bulletImages[1], xx, yy, ww,
								hh, Graphics.TOP | Graphics.LEFT);
					}
					bullets[i][7]++;
				}

				// Enemy shots live for ten frames: the counter is raised first and the slot is
				// freed at 10.
				if (bullets[i][1] == 1) {
					bullets[i][7]++;

					if (bullets[i][7] > 9) {
						bullets[i][0] = 0;
					}

					// Fixed regions of bullet image 1: 6x6 at (32, 80) for type 0, and 8x8 at (32,
					// 70) for type 1.
					int angle = 6;
					int angleY = 6;
					int angleYFloat = 32;
					int wXAxisIceFly = 80;

					if (bullets[i][2] == 1) {
						angle = 8;
						angleY = 8;
						angleYFloat = 32;
						wXAxisIceFly = 70;

					}
					drawImageAligned(g, bullets[i][3],
							bullets[i][4],
							bulletImages[1], angleYFloat, wXAxisIceFly,
							angle, angleY, Graphics.TOP | Graphics.LEFT);

				}
				checkBulletHit(i);
			}
		}
	}

	/**
	 * A bullet in a blocked cell is freed. Hero shots damage enemies, and enemy shots hurt the
	 * hero and are freed on contact.
	 */
	private void checkBulletHit(int loopI) {
		int aa = 0;
		int bb = 0;
		int cc = 0;

		// The same single-point test that walking uses, at the bullet's position.
		if (!canMove(bullets[loopI][3], bullets[loopI][4])) {
			if (bullets[loopI][0] == 1) {
				bullets[loopI][0] = 0;
			}
		}

		if (bullets[loopI][1] == 0) {
			if (bullets[loopI][0] == 1) {
				for (int j = 0; j < enemies.length; j++) {
					// aa and bb keep their last values for types not listed. characterNearby is set
					// whenever a slot holds type 30 or 31, even an inactive one.
					if (enemies[j][1] == 30) {
						aa = 48;
						bb = 40;
						characterNearby = true;
					}

					if (enemies[j][1] == 31) {
						aa = 40;
						bb = 40;
						characterNearby = true;
					}
					if (enemies[j][1] == 21) {
						aa = 29;
						bb = 28;
					}

					if (enemies[j][1] == 22) {
						aa = 23;
						bb = 25;
					}

					if (enemies[j][1] == 23) {
						aa = 18;
						bb = 30;
					}

					if (enemies[j][1] == 24) {
						aa = 30;
						bb = 26;
					}

					if (enemies[j][1] == 25) {
						aa = 35;
						bb = 35;
					}

					if (enemies[j][1] == 26) {
						aa = 30;
						bb = 35;
					}

					if (enemies[j][1] == 27) {
						aa = 30;
						bb = 40;
					}

					if (enemies[j][1] == 28) {
						aa = 20;
						bb = 25;
					}

					if (enemies[j][1] == 29) {
						aa = 25;
						bb = 35;
					}

					// Enemies whose hp is already below 0 are skipped.
					if ((enemies[j][0] == 1) && (bullets[loopI][0] == 1)
							&& (enemies[j][4] >= 0)) {
						// A zero-sized probe 8 px right and 10 px down from the bullet must lie
						// strictly inside the enemy's box.
						if (rectsOverlap(bullets[loopI][3] + 8,
								bullets[loopI][4] + 10, cc, cc, enemies[j][2],
								enemies[j][3], aa, bb)) {
							// A hit does not free the bullet, so it can damage the same enemy on
							// every frame it stays inside. Each damaging hit also gives back 1 mp
							// up to the maximum.
							if (!characterNearby) {
								if (mp < maxMp) {
									mp = (short) (mp + 1);
								}
								enemies[j][4] = (short) (enemies[j][4] - damage);
								spawnEffect((short) 0, (short) 0,
										enemies[j][2], enemies[j][3]);

							}
						}
					}
				}
			}
		}

		if (bullets[loopI][1] == 1) {
			if (bullets[loopI][0] == 1) {
				if (rectsOverlap(bullets[loopI][3], bullets[loopI][4], cc, cc,
						heroX + 5, heroY, 20, 20)) {
					bullets[loopI][0] = 0;
					// Damage comes from column 3 of monsterTable for this bullet type, with no
					// defense applied.
					hp = (short) (hp - monsterTable[bullets[loopI][2]][3]);
				}
			}
		}
	}

	/**
	 * Takes the first free object slot; when all 50 are busy the object is dropped.
	 */
	private void spawnObject(short type, int x, int y) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i][0] == 0) {
				objects[i][0] = 1;
				objects[i][1] = type;
				objects[i][2] = (short) x;
				objects[i][3] = (short) y;
				objects[i][4] = 0;
				objects[i][5] = 0;
				objects[i][6] = 0;
				break;
			}
		}
	}

	/**
	 * Draws scenery objects in view and runs door objects: when the hero's 18x30 box overlaps a
	 * door, it sets the tileset and mapLevel and calls changeMap. Scroll velocity is applied last.
	 */
	private void updateObjects(Graphics g) {

		for (int i = 0; i < objects.length; i++) {
			if (objects[i][0] != 1) {
				continue;
			}

			// Types 40..59 are scenery drawn from objectSpriteTable[type - 40]. The columns are:
			// image index, source x, source y, width, height, left shift and down shift. The
			// anchor is the bottom-left corner.
			if (objects[i][2] >= -40 && objects[i][2] <= screenWidth + 6
					&& objects[i][3] > -16 && objects[i][2] <= 214
					&& objects[i][1] < 60) {
				drawImageAligned(g,
						objects[i][2] - objectSpriteTable[objects[i][1] - 40][5],
						objects[i][3] + objectSpriteTable[objects[i][1] - 40][6],
						backImages[objectSpriteTable[objects[i][1] - 40][0]],
						objectSpriteTable[objects[i][1] - 40][1],
						objectSpriteTable[objects[i][1] - 40][2],
						objectSpriteTable[objects[i][1] - 40][3],
						objectSpriteTable[objects[i][1] - 40][4],
						Graphics.LEFT | Graphics.BOTTOM);
			}
			// Types 15, 16, 17, 63, 64, 66 and 67 load a tileset before changeMap(0), which adds
			// one to mapLevel. Type 15 leads to map 0, 16 to map 11, 64 to map 11 and 67 to map
			// 31.
			if (objects[i][1] == 15) {

				if (rectsOverlap(objects[i][2], objects[i][3], 16, 16, heroX,
						heroY, 18, 30)) {

					try {
						mapImage = null;
						System.gc();
						mapImage = Image.createImage("/map0.png");
					} catch (Exception e3) {
						System.out.println(e3);
					}
					// -1 plus the increment in changeMap gives map 0.
					mapLevel = -1;
					changeMap(0);
				}
			}

			if (objects[i][1] == 16) {

				if (rectsOverlap(objects[i][2], objects[i][3], 16, 16, heroX,
						heroY, 18, 30)) {

					try {
						mapImage = null;
						System.gc();
						mapImage = Image.createImage("/map1.png");
					} catch (Exception e3) {
						System.out.println(e3);
					}
					mapLevel = 10;
					changeMap(0);
				}
			}

			if (objects[i][1] == 17) {

				if (rectsOverlap(objects[i][2], objects[i][3], 16, 16, heroX,
						heroY, 18, 30)) {

					try {
						mapImage = null;
						System.gc();
						mapImage = Image.createImage("/map2.png");
					} catch (Exception e3) {
						System.out.println(e3);
					}
					// No mapLevel change, so this door simply goes to the next map.
					changeMap(0);
				}
			}

			// Types 60 and 61 go forward and back without changing the tileset.
			if (objects[i][1] == 60) {

				g.drawImage(backImages[0], objects[i][2], objects[i][3] - 16,
						Graphics.TOP | Graphics.LEFT);
				if (rectsOverlap(objects[i][2], objects[i][3], 16, 16, heroX,
						heroY, 18, 30)) {
					changeMap(0);
				}
			}

			if (objects[i][1] == 61) {

				g.drawImage(backImages[0], objects[i][2], objects[i][3] - 16,
						Graphics.TOP | Graphics.LEFT);
				if (rectsOverlap(objects[i][2], objects[i][3], 16, 16, heroX,
						heroY, 18, 30)) {

					changeMap(1);
				}
			}

			if (objects[i][1] == 63) {
				g.drawImage(backImages[0], objects[i][2], objects[i][3] - 16,
						Graphics.TOP | Graphics.LEFT);
				if (rectsOverlap(objects[i][2], objects[i][3], 16, 16, heroX,
						heroY, 18, 30)) {

					try {
						mapImage = null;
						System.gc();
						mapImage = Image.createImage("/map1.png");
					} catch (Exception e3) {
						System.out.println(e3);
					}
					// From map 0 this leads to map 11; from any other map, to the next one.
					if (mapLevel == 0) {
						mapLevel = 10;
					}
					changeMap(0);
				}
			}
			if (objects[i][1] == 64) {
				g.drawImage(backImages[0], objects[i][2], objects[i][3] - 16,
						Graphics.TOP | Graphics.LEFT);
				if (rectsOverlap(objects[i][2], objects[i][3], 16, 16, heroX,
						heroY, 18, 30)) {

					try {
						mapImage = null;
						System.gc();
						mapImage = Image.createImage("/map0.png");
					} catch (Exception e3) {
						System.out.println(e3);
					}
					mapLevel = 10;
					changeMap(0);
				}
			}

			if (objects[i][1] == 66) {
				g.drawImage(backImages[0], objects[i][2], objects[i][3] - 16,
						Graphics.TOP | Graphics.LEFT);
				if (rectsOverlap(objects[i][2], objects[i][3], 16, 16, heroX,
						heroY, 18, 30)) {

					try {
						mapImage = null;
						System.gc();
						mapImage = Image.createImage("/map1.png");
					} catch (Exception e3) {
						System.out.println(e3);
					}

					// From map 1 this leads to map 21; from any other map, to the next one.
					if (mapLevel == 1) {
						mapLevel = 20;
					}
					changeMap(0);
				}
			}
			
			if (objects[i][1] == 67) {
				g.drawImage(backImages[0], objects[i][2], objects[i][3] - 16,
						Graphics.TOP | Graphics.LEFT);
				if (rectsOverlap(objects[i][2], objects[i][3], 16, 16, heroX,
						heroY, 18, 30)) {

					try {
						mapImage = null;
						System.gc();
						mapImage = Image.createImage("/map0.png");
					} catch (Exception e3) {
						System.out.println(e3);
					}
					mapLevel = 30;
					changeMap(0);
				}
			}
			
			
			// Applies the scroll velocity that scrollMap set this frame, then clears it, so an
			// object moves only on frames that scroll.
			objects[i][2] = (short) (objects[i][2] + objects[i][5]);
			objects[i][3] = (short) (objects[i][3] + objects[i][6]);
			objects[i][5] = 0;
			objects[i][6] = 0;
		}

	}

	/**
	 * Puts an enemy of the given type into the first free slot with type-based hp. Types outside
	 * 20..29 get 0 hp. Example: type 26 starts with 400.
	 */
	private void spawnEnemy(short type, int x, int y) {

		int eHp = 0;

		if (type == 20) {
			eHp = 25;
		}

		if (type == 21) {
			eHp = 25;
		}

		if (type == 22) {
			eHp = 40;
		}

		if (type == 23) {
			eHp = 55;
		}

		if (type == 24) {
			eHp = 60;
		}

		if (type == 25) {
			eHp = 65;
		}

		if (type == 26) {
			eHp = 400;
		}

		if (type == 27) {
			eHp = 800;
		}

		if (type == 28) {
			eHp = 1200;
		}

		if (type == 29) {
			eHp = 1400;
		}

		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i][0] == 0) {
				enemies[i][0] = 1;
				enemies[i][1] = type;
				enemies[i][2] = (short) x;
				enemies[i][3] = (short) y;
				enemies[i][4] = (short) eHp;
				// Starting values: column 5 set to 5, walk step 0, direction 1 (up), wander timer
				// 0, step timer 30, mode wandering.
				enemies[i][5] = 5;
				enemies[i][6] = 0;
				enemies[i][7] = 1;
				enemies[i][8] = 0;
				enemies[i][9] = 30;
				enemies[i][10] = 0;
				break;
			}
		}

	}

	/**
	 * Draws and updates every active slot. Talking characters (types 30..35) only draw and mark
	 * themselves as near. All other types draw a health bar, die below 0 hp, and either wander or
	 * attack.
	 */
	private void updateEnemies(Graphics g) {

		// characterNearby is rebuilt every frame from the characters the hero overlaps now.
		characterNearby = false;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i][0] != 1) {
				continue;
			}

			int xxx = 0;
			int ww = 0;
			int hh = 0;
			int q = 0;
			int r = 0;
			// types 30-35 are talking characters, the rest are enemies
			if (enemies[i][1] >= 30 && enemies[i][1] <= 35) {
				// Drawn only when roughly on screen. The sprite column is (type - 30) * 16 in
				// npc.png.
				if (enemies[i][2] >= -16 && enemies[i][2] <= 182
						&& enemies[i][3] > -16 && enemies[i][2] <= 214) {
					drawImageAligned(g, enemies[i][2], enemies[i][3],
							enemyImages[0], (enemies[i][1] - 30) * 16, 0,
							16, 33, Graphics.TOP | Graphics.LEFT);
				}

				// Overlapping a character sets the dialog row that the next action press will
				// open.
				if (rectsOverlap(enemies[i][2], enemies[i][3], 20, 20,
						heroX, heroY, 20, 20)) {
					characterNearby = true;
					dialogRow = (short) (enemies[i][1] - 30);
				}

			} else {
				g.setColor(0xff0000);

				// Bar is 25 px at full. Example: type 22 with 20 of 40 hp gives 25 * 20 / 40 = 12
				// px.
				g.fillRect(enemies[i][2], enemies[i][3] - 3, 25
						* enemies[i][4]
						/ enemyStats[enemies[i][1] - 21][8], 2);

				// Death needs hp below 0, so an enemy left at exactly 0 lives until it is hit
				// again.
				if (enemies[i][4] < 0) {
					enemies[i][0] = 0;

					// Gives column 4 of enemyStats as experience and checks for a level-up on
					// every kill.
					experience += enemyStats[enemies[i][1] - 21][4];
					checkLevelUp();
					if (enemies[i][1] >= 21 && enemies[i][1] <= 24) {
						spawnEffect((short) 0, (short) 0, enemies[i][2],
								enemies[i][3]);
					}
					// Defeating type 26 or 27 opens the chapter text. Type 28 switches to STATE_ENDING.
					if (enemies[i][1] >= 26 && enemies[i][1] < 28) {
						subState = 6;
					}

					else if (enemies[i][1] == 28) {
						screenState = STATE_ENDING;
					}

				}

				// Each type from 21 to 28 uses the same pattern with its own sprite: mode 0 walks
				// by enemyAI, and mode 1 attacks. Only the image, frame sizes and attack frame
				// differ between them.
				if (enemies[i][1] == 21) {
					if (enemies[i][10] == 0) {
						drawImageAligned(g, enemies[i][2],
								enemies[i][3], enemyImages[1], 24
										* walkFrameOffsets[enemies[i][6]],
								enemies[i][7] * 36, 24, 36, Graphics.TOP | Graphics.LEFT);
						enemyAI(i);
					}
					// Attack timer in column 9: values 6..12 show the attack frame, turn toward
					// the hero and hurt the hero on overlap. At 13 the timer restarts from 0. So
					// hits can land on 7 of every 13 frames.
					if (enemies[i][10] == 1) {
						// At the end of each attack cycle the enemy goes back to wandering, unless
						// the hero is still within its 30x28 box.
						if (enemies[i][9] > 12) {
							enemies[i][6] = 0;
							enemies[i][9] = 0;
							if (!rectsOverlap(enemies[i][2],
									enemies[i][3], 30, 28, heroX, heroY,
									10, 20)) {
								enemies[i][10] = 0;
							}
						}

						if (enemies[i][9] > 5) {
							enemies[i][6] = 3;
							if (enemies[i][7] == 0) {
								xxx = 28;
								ww = 6;
								hh = 10;
							}

							if (enemies[i][7] == 1) {
								ww = 4;
							}

							if (enemies[i][7] == 2
									|| enemies[i][7] == 3) {
								ww = 12;
							}

							// The vertical checks run last, so when the hero is off in both x and
							// y the enemy faces up or down.
							if (enemies[i][2] > heroX) {
								enemies[i][7] = 2;
							}

							if (enemies[i][2] < heroX) {
								enemies[i][7] = 3;
							}

							if (enemies[i][3] > heroY) {
								enemies[i][7] = 1;
							}

							if (enemies[i][3] < heroY) {
								enemies[i][7] = 0;
							}

							if (rectsOverlap(enemies[i][2],
									enemies[i][3], 20, 30, heroX, heroY,
									10, 20)) {
								spawnEffect((short) 0, (short) 0,
										enemies[i][2], enemies[i][3]);
								// Damage is column 0 minus defense, at least 1. Example: type 22
								// (2) against defense 1 takes 1 hp per frame.
								if (enemyStats[enemies[i][1] - 21][0]
										- defense > 0) {
									hp = (short) (hp - (enemyStats[enemies[i][1] - 21][0] - defense));
								} else if (enemyStats[enemies[i][1] - 21][0]
										- defense <= 0) {
									hp = (short) (hp - 1);
								}
							}
						}
						enemies[i][9]++;

						drawImageAligned(g, enemies[i][2],
								enemies[i][3], enemyImages[1], 24
										* (enemies[i][6]) + xxx,
								enemies[i][7] * 36, 24 + ww,
								36 + hh, Graphics.TOP | Graphics.LEFT);

					}
				}

				// Same attack logic as type 21, drawn from enemy image 2 with 25x33 frames.
				if (enemies[i][1] == 22) {
					if (enemies[i][10] == 0) {
						drawImageAligned(g, enemies[i][2],
								enemies[i][3], enemyImages[2], 25
										* walkFrameOffsets[enemies[i][6]],
								enemies[i][7] * 33, 25, 33, Graphics.TOP | Graphics.LEFT);
						enemyAI(i);
					}

					if (enemies[i][10] == 1) {
						if (enemies[i][9] > 12) {
							enemies[i][6] = 0;
							enemies[i][9] = 0;

							if (!rectsOverlap(enemies[i][2],
									enemies[i][3], 30, 28, heroX, heroY,
									10, 20)) {
								enemies[i][10] = 0;
							}
						}

						if (enemies[i][9] > 5) {
							enemies[i][6] = 3;
							if (enemies[i][2] > heroX) {
								enemies[i][7] = 2;
							}

							if (enemies[i][2] < heroX) {
								enemies[i][7] = 3;
							}

							if (enemies[i][3] > heroY) {
								enemies[i][7] = 1;
							}

							if (enemies[i][3] < heroY) {
								enemies[i][7] = 0;
							}

							if (rectsOverlap(enemies[i][2],
									enemies[i][3], 20, 30, heroX, heroY,
									10, 20)) {
								spawnEffect((short) 0, (short) 0,
										enemies[i][2], enemies[i][3]);
								if (enemyStats[enemies[i][1] - 21][0]
										- defense > 0) {
									hp = (short) (hp - (enemyStats[enemies[i][1] - 21][0] - defense));
								} else if (enemyStats[enemies[i][1] - 21][0]
										- defense <= 0) {
									hp = (short) (hp - 1);
								}
							}
						}
						enemies[i][9]++;

						drawImageAligned(g, enemies[i][2],
								enemies[i][3], enemyImages[2], 25
										* enemies[i][6] + xxx,
								enemies[i][7] * 33, 25, 33, Graphics.TOP | Graphics.LEFT);

					}
				}

				// Same attack logic, drawn from enemy image 3 with 20x37 walk frames and a 31 px
				// wide attack frame at x 60.
				if (enemies[i][1] == 23) {
					if (enemies[i][10] == 0) {
						drawImageAligned(g, enemies[i][2],
								enemies[i][3], enemyImages[3], 20
										* walkFrameOffsets[enemies[i][6]],
								enemies[i][7] * 37, 20, 37, Graphics.TOP | Graphics.LEFT);
						enemyAI(i);
					}

					if (enemies[i][10] == 1) {
						if (enemies[i][9] > 12) {
							enemies[i][6] = 0;
							enemies[i][9] = 0;
							if (!rectsOverlap(enemies[i][2],
									enemies[i][3], 30, 28, heroX, heroY,
									10, 20)) {
								enemies[i][10] = 0;
							}
						}

						if (enemies[i][9] > 5) {
							enemies[i][6] = 3;

							if (enemies[i][2] > heroX) {
								enemies[i][7] = 2;
							}

							if (enemies[i][2] < heroX) {
								enemies[i][7] = 3;
							}

							if (enemies[i][3] > heroY) {
								enemies[i][7] = 1;
							}

							if (enemies[i][3] < heroY) {
								enemies[i][7] = 0;
							}

							if (rectsOverlap(enemies[i][2],
									enemies[i][3], 20, 30, heroX, heroY,
									10, 20)) {
								spawnEffect((short) 0, (short) 0,
										enemies[i][2], enemies[i][3]);
								if (enemyStats[enemies[i][1] - 21][0]
										- defense > 0) {
									hp = (short) (hp - (enemyStats[enemies[i][1] - 21][0] - defense));
								} else if (enemyStats[enemies[i][1] - 21][0]
										- defense <= 0) {
									hp = (short) (hp - 1);
								}
							}
						}

						enemies[i][9]++;
						drawImageAligned(g, enemies[i][2],
								enemies[i][3], enemyImages[3], 60, enemies[i][7] * 37, 31, 37, Graphics.TOP | Graphics.LEFT);

					}
				}
				// Same attack logic, drawn from enemy image 4 with 28x36 walk frames and a 30 px
				// wide attack frame at x 84.
				if (enemies[i][1] == 24) {
					if (enemies[i][10] == 0) {
						drawImageAligned(g, enemies[i][2],
								enemies[i][3], enemyImages[4], 28
										* walkFrameOffsets[enemies[i][6]],
								enemies[i][7] * 36, 28, 36, Graphics.TOP | Graphics.LEFT);

						enemyAI(i);
					}

					if (enemies[i][10] == 1) {
						if (enemies[i][9] > 12) {
							enemies[i][6] = 0;
							enemies[i][9] = 0;
							if (!rectsOverlap(enemies[i][2],
									enemies[i][3], 30, 28, heroX, heroY,
									10, 20)) {
								enemies[i][10] = 0;
							}
						}

						if (enemies[i][9] > 5) {
							enemies[i][6] = 3;

							if (enemies[i][2] > heroX) {
								enemies[i][7] = 2;
							}

							if (enemies[i][2] < heroX) {
								enemies[i][7] = 3;
							}

							if (enemies[i][3] > heroY) {
								enemies[i][7] = 1;
							}

							if (enemies[i][3] < heroY) {
								enemies[i][7] = 0;
							}

							if (rectsOverlap(enemies[i][2],
									enemies[i][3], 20, 30, heroX, heroY,
									10, 20)) {
								spawnEffect((short) 0, (short) 0,
										enemies[i][2], enemies[i][3]);
								if (enemyStats[enemies[i][1] - 21][0]
										- defense > 0) {
									hp = (short) (hp - (enemyStats[enemies[i][1] - 21][0] - defense));
								} else if (enemyStats[enemies[i][1] - 21][0]
										- defense <= 0) {
									hp = (short) (hp - 1);
								}
							}
						}

						enemies[i][9]++;
						drawImageAligned(g, enemies[i][2],
								enemies[i][3], enemyImages[4], 84, enemies[i][7] * 36, 30, 36, Graphics.TOP | Graphics.LEFT);

					}
				}

				// Same attack logic, drawn from enemy image 5 with 25x33 frames.
				if (enemies[i][1] == 25) {
					if (enemies[i][10] == 0) {
						drawImageAligned(g, enemies[i][2],
								enemies[i][3], enemyImages[5], 25
										* walkFrameOffsets[enemies[i][6]],
								enemies[i][7] * 33, 25, 33, Graphics.TOP | Graphics.LEFT);
						enemyAI(i);
					}
					if (enemies[i][10] == 1) {
						if (enemies[i][9] > 12) {
							enemies[i][6] = 0;
							enemies[i][9] = 0;
							if (!rectsOverlap(enemies[i][2],
									enemies[i][3], 30, 28, heroX, heroY,
									10, 20)) {
								enemies[i][10] = 0;
							}
						}

						if (enemies[i][9] > 5) {
							enemies[i][6] = 3;

							if (enemies[i][2] > heroX) {
								enemies[i][7] = 2;
							}

							if (enemies[i][2] < heroX) {
								enemies[i][7] = 3;
							}

							if (enemies[i][3] > heroY) {
								enemies[i][7] = 1;
							}

							if (enemies[i][3] < heroY) {
								enemies[i][7] = 0;
							}

							if (rectsOverlap(enemies[i][2],
									enemies[i][3], 20, 30, heroX, heroY,
									10, 20)) {
								spawnEffect((short) 0, (short) 0,
										enemies[i][2], enemies[i][3]);
								if (enemyStats[enemies[i][1] - 21][0]
										- defense > 0) {
									hp = (short) (hp - (enemyStats[enemies[i][1] - 21][0] - defense));
								} else if (enemyStats[enemies[i][1] - 21][0]
										- defense <= 0) {
									hp = (short) (hp - 1);
								}
							}
						}

						enemies[i][9]++;
						drawImageAligned(g, enemies[i][2],
								enemies[i][3], enemyImages[5], 25
										* (enemies[i][6]) + xxx,
								enemies[i][7] * 33, 25, 33, Graphics.TOP | Graphics.LEFT);
					}
				}

				// First boss, using boss image 0 with 29x33 frames.
				if (enemies[i][1] == 26) {
					if (enemies[i][10] == 0) {
						drawImageAligned(g, enemies[i][2],
								enemies[i][3], bossImages[0], 29
										* walkFrameOffsets[enemies[i][6]],
								enemies[i][7] * 33, 29, 33, Graphics.TOP | Graphics.LEFT);
						enemyAI(i);
					}

					if (enemies[i][10] == 1) {
						if (enemies[i][9] > 12) {
							enemies[i][6] = 0;
							enemies[i][9] = 0;
							if (!rectsOverlap(enemies[i][2],
									enemies[i][3], 30, 28, heroX, heroY,
									10, 20)) {
								enemies[i][10] = 0;
							}
						}

						if (enemies[i][9] > 5) {
							enemies[i][6] = 3;
							if (enemies[i][7] == 0) {
								ww = 0;
								hh = 0;
							}

							if (enemies[i][7] == 2
									|| enemies[i][7] == 2) {
								q = 0;
								r = 0;
								ww = 11;
								hh = 0;
							}

							if (enemies[i][2] > heroX) {
								enemies[i][7] = 2;
							}

							if (enemies[i][2] < heroX) {
								enemies[i][7] = 3;
							}

							if (enemies[i][3] > heroY) {
								enemies[i][7] = 1;
							}

							if (enemies[i][3] < heroY) {
								enemies[i][7] = 0;
							}

							if (rectsOverlap(enemies[i][2],
									enemies[i][3], 20, 30, heroX, heroY,
									10, 20)) {
								spawnEffect((short) 0, (short) 0,
										enemies[i][2], enemies[i][3]);
								if (enemyStats[enemies[i][1] - 21][0]
										- defense > 0) {
									hp = (short) (hp - (enemyStats[enemies[i][1] - 21][0] - defense));
								} else if (enemyStats[enemies[i][1] - 21][0]
										- defense <= 0) {
									hp = (short) (hp - 1);
								}
							}
						}

						enemies[i][9]++;
						drawImageAligned(g, enemies[i][2],
								enemies[i][3], bossImages[0], 29
										* enemies[i][6] + q,
								enemies[i][7] * 33 + r, 29 + ww, 33 + hh,
								Graphics.TOP | Graphics.LEFT);

					}
				}

				// Second boss, using boss image 1 with 30x41 frames and a fixed attack frame at x
				// 90.
				if (enemies[i][1] == 27) {
					if (enemies[i][10] == 0) {
						drawImageAligned(g, enemies[i][2],
								enemies[i][3], bossImages[1], 30
										* walkFrameOffsets[enemies[i][6]],
								enemies[i][7] * 41, 30, 41, Graphics.TOP | Graphics.LEFT);
						enemyAI(i);
					}

					if (enemies[i][10] == 1) {
						if (enemies[i][9] > 12) {
							enemies[i][6] = 0;
							enemies[i][9] = 0;
							if (!rectsOverlap(enemies[i][2],
									enemies[i][3], 30, 28, heroX, heroY,
									10, 20)) {
								enemies[i][10] = 0;
							}
						}

						if (enemies[i][9] > 5) {
							enemies[i][6] = 3;
							if (enemies[i][7] == 0) {
								q = 0;
								r = 0;
							}

							if (enemies[i][7] == 2
									|| enemies[i][7] == 2) {
								q = 0;
								r = 0;
								ww = 11;
								hh = 0;
							}
							if (enemies[i][2] > heroX) {
								enemies[i][7] = 2;
							}

							if (enemies[i][2] < heroX) {
								enemies[i][7] = 3;
							}

							if (enemies[i][3] > heroY) {
								enemies[i][7] = 1;
							}

							if (enemies[i][3] < heroY) {
								enemies[i][7] = 0;
							}

							if (rectsOverlap(enemies[i][2],
									enemies[i][3], 20, 30, heroX, heroY,
									10, 20)) {
								spawnEffect((short) 0, (short) 0,
										enemies[i][2], enemies[i][3]);
								if (enemyStats[enemies[i][1] - 21][0]
										- defense > 0) {
									hp = (short) (hp - (enemyStats[enemies[i][1] - 21][0] - defense));
								} else if (enemyStats[enemies[i][1] - 21][0]
										- defense <= 0) {
									hp = (short) (hp - 1);
								}
							}
						}

						enemies[i][9]++;
						drawImageAligned(g, enemies[i][2],
								enemies[i][3], bossImages[1], 90, enemies[i][7] * 41, 30, 41, Graphics.TOP | Graphics.LEFT);

					}
				}

				// Third boss, using boss image 2 with 18x36 walk frames and a 31 px wide attack
				// frame at x 53.
				if (enemies[i][1] == 28) {
					if (enemies[i][10] == 0) {
						drawImageAligned(g, enemies[i][2],
								enemies[i][3], bossImages[2], 18
										* walkFrameOffsets[enemies[i][6]],
								enemies[i][7] * 36, 18, 36, Graphics.TOP | Graphics.LEFT);
						enemyAI(i);
					}

					if (enemies[i][10] == 1) {
						if (enemies[i][9] > 12) {
							enemies[i][6] = 0;
							enemies[i][9] = 0;
							if (!rectsOverlap(enemies[i][2],
									enemies[i][3], 30, 28, heroX, heroY,
									10, 20)) {
								enemies[i][10] = 0;
							}
						}

						if (enemies[i][9] > 5) {
							enemies[i][6] = 3;
							if (enemies[i][7] == 0) {
								q = 0;
								r = 0;
							}

							if (enemies[i][7] == 2
									|| enemies[i][7] == 2) {
								q = 0;
								r = 0;
								ww = 11;
								hh = 0;
							}

							if (enemies[i][2] > heroX) {
								enemies[i][7] = 2;
							}

							if (enemies[i][2] < heroX) {
								enemies[i][7] = 3;
							}

							if (enemies[i][3] > heroY) {
								enemies[i][7] = 1;
							}

							if (enemies[i][3] < heroY) {
								enemies[i][7] = 0;
							}

							if (rectsOverlap(enemies[i][2],
									enemies[i][3], 20, 30, heroX, heroY,
									10, 20)) {
								spawnEffect((short) 0, (short) 0,
										enemies[i][2], enemies[i][3]);
								if (enemyStats[enemies[i][1] - 21][0]
										- defense > 0) {
									hp = (short) (hp - (enemyStats[enemies[i][1] - 21][0] - defense));
								} else if (enemyStats[enemies[i][1] - 21][0]
										- defense <= 0) {
									hp = (short) (hp - 1);
								}
							}
						}

						enemies[i][9]++;
						drawImageAligned(g, enemies[i][2],
								enemies[i][3], bossImages[2], 53,
								enemies[i][7] * 36, 31, 36, Graphics.TOP | Graphics.LEFT);

					}
				}

			}
		}
	}

	/**
	 * Wandering for one enemy: picks a new random direction every 26 frames, steps 3 px every
	 * third frame, and reverses when a tile blocks. It switches to attack mode when the hero comes
	 * close.
	 */
	private void enemyAI(int i) {
		if (enemies[i][8] < 25) {
			enemies[i][8]++;
		} else {
			enemies[i][8] = 0;
			// Math.abs of the smallest int stays negative, but its remainder by 4 is 0, so the
			// result is always 0..3.
			enemies[i][7] = (short) (Math.abs(random.nextInt()) % 4);
		}

		// On the frame a new direction is picked the enemy does not move.
		if (enemies[i][8] != 0) {
			if (enemies[i][9] < 2) {
				enemies[i][9]++;
			} else {
				enemies[i][9] = 0;

				// Step timer values 0, 1 and 2: the move happens on 2, so 3 px every three frames,
				// 1 px per frame on average.
				if (enemies[i][6]++ >= walkFrameOffsets.length - 1) {
					enemies[i][6] = 0;
				}

				// The direction checks run in sequence, so a direction reversed by a blocked step
				// can move in that same frame.
				if (enemies[i][7] == 3) {
					if (canMove(enemies[i][2] + 3,
							enemies[i][3])) {
						enemies[i][2] += 3;
					} else {
						enemies[i][7] = 2;
					}
				}
				if (enemies[i][7] == 2) {
					if (canMove(enemies[i][2] - 3,
							enemies[i][3])) {
						enemies[i][2] -= 3;
					} else {
						enemies[i][7] = 3;
					}
				}
				if (enemies[i][7] == 0) {
					if (canMove(enemies[i][2], enemies[i][3] + 30)) {
						enemies[i][3] += 3;
					} else {
						enemies[i][7] = 1;
					}
				}

				if (enemies[i][7] == 1) {
					if (canMove(enemies[i][2], enemies[i][3] - 3)) {
						enemies[i][3] -= 3;
					} else {
						enemies[i][7] = 0;
					}
				}

			}
		}

		// Switches to attack mode when the hero enters a 30x30 box starting 5 px above the enemy.
		if (rectsOverlap(enemies[i][2], enemies[i][3] - 5, 30, 30, heroX, heroY,
				10, 20)) {
			enemies[i][10] = 1;
		}

	}

	/**
	 * Runs after each kill: either one level-up, or otherwise a 1 in 6 chance of a potion while
	 * fewer than 9 are held. Either outcome opens a message dialog.
	 */
	private void checkLevelUp() {
		// Level 1 needs 10 experience, level 2 needs 30 and level 3 needs 60. At most one level is
		// gained per kill.
		if (experience >= (5 * (level + 1)) *
				level) {
			// Maximum hp, mp and sp grow by a tenth, rounded down, while maxHp is below 900.
			// Example: 100, then 110, then 121.
			if (maxHp < 900) {
				maxHp = (short) (maxHp + (maxHp / 10));
				maxMp = (short) (maxMp + (maxMp / 10));
				maxSp = (short) (maxSp + (maxSp / 10));
			}

			level++;
			damage += 5;
			defense++;
			power += 2;
			// Dialog row 6 is the level-up message, and the swirl plays behind it.
			dialogRow = 6;
			dialogPage = 0;
			subState = 3;
			swirlTimer = 7;
		} else {
			// random % 6 == 1 is true for one value out of six.
			if (potions < 9) {
				if (Math.abs(random.nextInt()) % 6 == 1) {
					potions++;

					dialogRow = 7;

					dialogPage = 0;
					subState = 3;
				}
			}
		}

	}

	/**
	 * Grows a black band down the screen by 8 px per frame, 27 frames for 208 px, then shows the
	 * chapter's story. A key moves on to the next chapter's first map.
	 */
	private void drawChapterStory(Graphics g) {
		int i;
		// The band is drawn over the last frame without clearing, so the earlier picture stays
		// visible below it.
		if (fadeHeight <= screenHeight) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, fadeHeight);
			fadeHeight += 8;
		} else {
			fillScreen(g, 0x000000);
			g.setColor(0xffffff);
			drawWrappedText(g, storyLines[chapter], 5, 10, 0, 27, 10);

			g.setColor(0x000000);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, screenHeight + hudOffset - 20, screenWidth, 30);
			g.setColor(0xffffff);
			g.drawString("任意键继续", 10, screenHeight + hudOffset - 20, Graphics.TOP | Graphics.LEFT);
			// Any key that is down continues: the chapter advances, and item slots 0..4 each gain
			// one.
			if (lastKey != 8888) {
				fadeHeight = 0;
				chapter++;
				for (i = 0; i < 5; i++) {
					itemCounts[i]++;
				}

				lastKey = 8888;
				// The map number becomes the new chapter number, so chapter 1 starts on map 1 with
				// the map0 tileset.
				mapLevel = (short) chapter;

				mapImage = null;
				try {
					mapImage = Image.createImage("/map0.png");
				} catch (Exception exception1) {
				}
				loadMap(mapLevel);
				// heroY is set after resetLevel here, so the hero starts at y 160 with cameraY 0.
				resetLevel();
				camTileX = 0;
				camTileY = 0;
				cameraX = 0;
				cameraY = 0;
				heroX = 100;
				heroY = 160;

				subState = 0;
			}
		}
	}

}
