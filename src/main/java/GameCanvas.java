/*
 * Runs a small tile-map game on a 128 by 128 screen. A thread started in the constructor ticks and
 * repaints in passes of at least 30 ms. gameState picks logo, title, main menu, loading or play;
 * within play, screenState picks world, status menu, script, dialog, effect, change message, map
 * change or game over. Key events store currentKey and go to the current state's handler, while
 * world scripts read currentKey during the tick. loadLevel fills static tile images, ground and
 * object layers, and the mob and npc tables from resource files; objectLayer cells hold tile
 * numbers or the negative ids that key those tables. Each map's script lines,
 * "conditions@commands#", are tried in rotation, and their dialogs, effects, changes and map loads
 * return to the script state when done.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can run its own loop thread; gameFont below takes the
 * unqualified font constant this class inherits.
 */
public final class GameCanvas extends FullCanvas implements Runnable, FontConfig {
	// set when the game is hidden during play; the status screen opens on return
	public boolean resumeToStatus;
	/**
	 * Shared font for every string drawn here and for the width measurements in layoutText and
	 * paintCenterText, so the measured line breaks match what is drawn.
	 */
	private static Font gameFont = font;
	// keys of objects removed from maps, as map id + object id
	private static Hashtable removedObjects = new Hashtable();
	// tile values changed by scripts, as map id + hex column + hex row
	private static Hashtable tileOverrides = new Hashtable();
	// game loop thread and state
	private static boolean running = true;
	/**
	 * Started by the constructor; its run loop ends once the main menu's exit entry clears
	 * running, which also makes paint draw nothing.
	 */
	private static Thread gameThread;
	/**
	 * Last key code from keyPressed. keyReleased sets -128, and endDialog and handleAnyKey reset
	 * it to 0 so one press is not read twice. Each world tick passes it to the hero and to the
	 * script K condition, so a held key keeps acting until it is released.
	 */
	public static int currentKey = 0;
	/**
	 * True while a key handler runs on the event thread; run() skips tick and repaint for that
	 * pass so state the handler is changing is not also updated or drawn.
	 */
	private static boolean keyBusy = false;
	/**
	 * Top-level mode: 0 logo, 1 title, 3 main menu, 4 in game, 5 loading. paint, tick and
	 * keyPressed each switch on it.
	 */
	private static byte gameState;
	/**
	 * In-game sub-screen while gameState is 4: 0 world, 1 status menu, 2 script running, 3 dialog,
	 * 4 screen effect, 5 change message, 7 map change, 11 game over. updateScreen, paintScreen and
	 * handleScreenKey dispatch on it, and each handles only the values it needs.
	 */
	private static byte screenState;
	/**
	 * Tick counter reset on most state changes. On the logo it times the wait; while loading it is
	 * the progress bar width in pixels, set to 60, 90 and 108 against a 108-pixel frame.
	 */
	private int timer;
	/**
	 * Map being played; set by the new-game entry, by loadGame or by the script R command before
	 * loadLevel reads it.
	 */
	private static byte mapId;
	/**
	 * Sheet ids and per-sheet tile lists read from allitems.bin by readLevelItems and handed to
	 * loadImages.
	 */
	private byte[] levelImageIds;
	private short[][] levelTileIds;
	/**
	 * Ground lookup: a nonzero ground byte b uses entry (b - 1) * 2 as its tileImages index; byte
	 * 0 is drawn black.
	 */
	public static short[] groundTiles;
	/**
	 * Object lookup: a positive object-layer byte b uses entry b - 1 as its tileImages index.
	 */
	public static short[] objectTiles;
	/**
	 * Per spawn id: entry -id - 4 is one more than the image group of that object, so id -4 reads
	 * entry 0.
	 */
	public static byte[] objectTypes;
	public static short[][][][] animFrames = {{{{15, -7, -8, 16, 0, -14}}, {{17, 0, -14, 18, 8, -6}},
			{{19, 11, -24, 20, 0, -14}}, {{21, 1, -14, 22, -2, -6}},
			{{15, -7, -8, 16, 0, -14}, {23, 0, -14}, {15, -7, -8, 16, 0, -14}, {24, 1, -14, 19, -3, -22}},
			{{17, 0, -14, 18, 8, -6}, {25, 1, -14, 26, 14, -10}, {17, 0, -14, 18, 8, -6}, {27, 0, -14, 28, -2, -10}},
			{{19, 11, -24, 20, 0, -14}, {19, 7, -28, 29, -3, -16, 30, 1, -4}, {19, 11, -24, 20, 0, -14},
			{31, 14, -21, 32, 1, -16, 33, -2, -4}},
			{{21, 1, -14, 22, -2, -6}, {34, -2, -16, 30, -3, -2, 18, 1, -9}, {35, -1, -14, 22, -3, -5},
			{36, 1, -16, 37, 1, -2, 38, -2, -14}},
			{{16, 0, -14, 15, -8, -5}, {31, 1, -28, 39, 2, -14}, {40, 1, -13, 41, -7, -17, 15, -15, -5},
			{16, 0, -14, 15, -8, -5}, {31, 1, -28, 39, 2, -14}, {40, 1, -13, 41, -7, -17, 15, -15, -5},
			{16, 0, -14, 15, -8, -5}, {31, 1, -28, 39, 2, -14}, {15, -15, -5, 41, -8, -15, 40, 1, -13, 42, -3, -17}},
			{{17, 0, -14, 18, 8, -6}, {31, 10, -27, 43, -1, -14}, {44, 8, -15, 45, -1, -14, 28, 13, -5},
			{17, 0, -14, 18, 8, -6}, {31, 10, -27, 43, -1, -14}, {44, 8, -15, 45, -1, -14, 28, 13, -5},
			{17, 0, -14, 18, 8, -6}, {31, 10, -27, 43, -1, -14}, {44, 8, -18, 45, -1, -14, 28, 13, -5, 46, 0, 2}},
			{{47, 1, -8, 20, 0, -14}, {32, 1, -17, 30, 3, -3, 26, 15, -11}, {48, -1, -15, 41, -9, -23},
			{47, 1, -8, 49, 0, -14}, {29, 1, -17, 50, 1, -3, 51, -13, -11}, {52, -1, -15, 44, 7, -24},
			{47, 1, -8, 20, 0, -14}, {53, 1, -16, 54, 23, -46, 55, -13, -30}},
			{{21, 1, -14, 47, -13, -7}, {31, -3, -27, 56, 0, -14}, {57, 0, -13, 58, 15, -3, 59, -4, -17},
			{35, 1, -14, 28, 14, -6}, {31, 11, -26, 60, 0, -14}, {61, 0, -13, 62, -13, -3, 63, 3, -17},
			{21, 1, -14, 47, -13, -7}, {64, 0, -14, 63, 10, -4, 65, -9, -4}},
			{{31, 1, -28, 39, 2, -14}, {66, -7, -11, 67, 2, -15}, {66, -7, -12, 67, 2, -16}, {66, -7, -11, 67, 2, -15}},
			{{31, 10, -27, 43, -1, -14}, {18, 6, -12, 68, -1, -15}, {18, 6, -13, 68, -1, -16},
			{18, 6, -12, 68, -1, -15}}, {{47, 1, -8, 20, 0, -14}, {69, 0, -13}, {69, 0, -14}, {69, 0, -13}},
			{{21, 1, -14, 47, -13, -7}, {70, 0, -15}, {70, 0, -16}, {70, 0, -15}},
			{{31, 1, -28, 39, 2, -14, 71, -2, -1, 72, 4, -1, 73, -6, -6, 74, 9, -6},
			{31, 1, -28, 39, 2, -14, 75, -5, -9, 76, 9, -9, 77, -8, -18, 78, 12, -18},
			{31, 1, -28, 39, 2, -14, 79, -1, -20, 80, 7, -20, 81, -4, -25, 82, 10, -25},
			{31, 1, -28, 39, 2, -14, 83, 5, -29, 84, 4, -26, 81, 2, -29, 85, 1, -26, 81, 1, -29, 84, 5, -26}},
			{{31, 13, -26, 43, 2, -14, 71, -2, -1, 72, 4, -1, 73, -6, -6, 74, 9, -6},
			{43, 2, -14, 31, 13, -27, 75, -5, -9, 76, 9, -9, 77, -8, -18, 78, 12, -18},
			{31, 13, -26, 43, 2, -14, 79, -1, -20, 80, 7, -20, 81, -4, -25, 82, 10, -25},
			{31, 13, -26, 43, 2, -14, 83, 5, -29, 84, 4, -26, 81, 2, -29, 85, 1, -26, 81, 1, -29, 84, 5, -26}},
			{{31, 2, -26, 56, 4, -15, 71, -2, -1, 72, 4, -1, 73, -6, -6, 74, 9, -6},
			{31, 2, -26, 56, 4, -14, 75, -5, -9, 76, 9, -9, 77, -8, -18, 78, 12, -18},
			{31, 2, -26, 56, 4, -14, 79, -1, -20, 80, 7, -20, 81, -4, -25, 82, 10, -25},
			{31, 2, -26, 56, 4, -14, 83, 5, -29, 84, 4, -26, 81, 2, -29, 85, 1, -26, 81, 1, -29, 84, 5, -26}},
			{{20, 3, -14, 71, -2, -1, 72, 4, -1, 73, -6, -6, 74, 9, -6},
			{20, 3, -14, 75, -5, -9, 76, 9, -9, 77, -8, -18, 78, 12, -18},
			{20, 3, -14, 79, -1, -20, 80, 7, -20, 81, -4, -25, 82, 10, -25},
			{20, 3, -14, 83, 5, -29, 84, 4, -26, 81, 2, -29, 85, 1, -26, 81, 1, -29, 84, 5, -26}},
			{{21, 0, -14}, {20, 0, -14}, {17, 0, -14}, {21, 0, -14}, {86, 0, -14}, {86, 0, -14}}},
			{{{87, -6, -15, 88, 6, -15}}}, {{{89, -1, -16}}, {{90, -1, -16}}}, {{{91, -1, -16}}, {{92, -1, -16}}},
			{{{93, -1, -16}}, {{94, -1, -16}}, {{95, -4, -16, 96, 4, -16}}, {{97, -4, -16, 98, 4, -16}}},
			{{{99, 0, -16}}, {{100, 0, -16}}, {{101, 0, -16}}}, {{{102, 0, -10}, {103, 0, -10}, {104, 0, -10}}},
			{{{105, 0, 0}}},
			{{{106, -1, -12, 107, -4, -5}, {108, -1, -11, 107, -3, -5}},
			{{109, -1, -12, 110, 3, -5}, {111, -1, -11, 110, 2, -5}},
			{{106, -1, -12, 107, -4, -5}, {106, -1, -13, 107, -4, -6}},
			{{109, -1, -12, 110, 3, -5}, {109, -1, -13, 110, 3, -6}},
			{{106, -1, -12}, {112, -1, -14, 113, -3, -4, 114, 5, -4}, {115, -1, -11, 116, -2, -3, 117, 3, -3}}},
			{{{118, -3, -13}, {119, -3, -13}}, {{120, -3, -13}, {121, -3, -13}}, {{118, -3, -13}, {118, -3, -14}},
			{{120, -3, -13}, {120, -3, -14}},
			{{118, -3, -13}, {118, -3, -13, 122, -11, -20, 123, -2, -21, 124, -11, -12, 125, -12, -6},
			{122, -12, -13, 123, -12, -4, 124, -4, -11, 126, 4, -13, 123, 5, -4, 123, -5, -4},
			{122, -8, -8, 123, -8, -4, 124, -4, -7, 126, 1, -7, 123, 1, -4}},
			{{120, -3, -13}, {120, -3, -13, 127, 5, -21, 127, 6, -15, 127, -2, -21, 128, 6, -6},
			{127, 7, -14, 129, -11, -11, 130, 0, -12, 131, -9, -3, 131, 2, -3, 131, 9, -3},
			{127, 5, -9, 129, -7, -6, 131, -5, -3, 131, 5, -3}}},
			{{{132, 2, -10, 133, 0, -24, 134, -9, -22, 135, -5, -5}},
			{{136, -1, -10, 137, 1, -24, 138, 10, -21, 139, 5, -5}},
			{{132, 2, -10, 133, 0, -24, 134, -9, -22, 135, -5, -5},
			{140, 2, -10, 133, 0, -23, 134, -9, -21, 135, -5, -4},
			{132, 2, -10, 133, 0, -24, 134, -9, -22, 135, -5, -5},
			{141, 2, -10, 133, 0, -23, 134, -9, -21, 135, -5, -4, 142, -6, -9, 142, -6, -9}},
			{{136, -1, -10, 137, 1, -24, 138, 10, -21, 139, 5, -5},
			{143, -1, -10, 137, 1, -23, 138, 11, -20, 139, 6, -4, 144, 7, -9},
			{136, -1, -10, 137, 1, -24, 138, 10, -21, 139, 5, -5},
			{145, -1, -10, 137, 1, -23, 138, 11, -20, 139, 6, -4, 146, 7, -9}},
			{{132, 2, -10, 133, 0, -24, 134, -9, -22, 135, -5, -5}, {147, -21, -9, 148, -3, -9, 133, -6, -21}},
			{{136, -1, -10, 137, 1, -24, 138, 10, -21, 139, 5, -5}, {137, 4, -21, 149, 18, -9, 150, 1, -9}},
			{{132, 2, -10, 133, 0, -24, 134, -9, -22, 135, -5, -5},
			{151, 2, -9, 152, -11, -24, 133, -1, -21, 135, -7, -8},
			{151, 2, -10, 152, -11, -25, 133, -1, -22, 135, -7, -9},
			{151, 2, -9, 152, -11, -24, 133, -1, -21, 135, -7, -8}},
			{{136, -1, -10, 137, 1, -24, 138, 10, -21, 139, 5, -5},
			{138, 12, -24, 153, -1, -9, 137, 3, -22, 139, 7, -8}, {138, 12, -25, 153, -1, -10, 137, 3, -23, 139, 7, -9},
			{138, 12, -24, 153, -1, -9, 137, 3, -22, 139, 7, -8}},
			{{132, 2, -10, 133, 0, -24, 134, -9, -22, 135, -5, -5},
			{154, 2, -9, 133, -1, -21, 134, -9, -19, 135, -5, -3, 155, -6, -8},
			{156, 2, -9, 133, 0, -16, 134, -6, -13, 135, -3, -3, 155, -4, -6, 157, 8, -7, 157, 11, -6, 157, 12, -5, 158,
			8, -3, 159, 1, -4},
			{133, 1, -7, 155, -6, -3, 157, 8, -7, 157, 11, -6, 157, 12, -5, 158, 8, -3, 159, 1, -4, 156, 3, -5},
			{160, 1, -7, 155, -6, -3, 157, 6, -5, 158, 4, -3, 159, 1, -4, 161, 2, -4}},
			{{136, -2, -10, 137, 0, -24, 162, 9, -22, 139, 5, -5},
			{163, -2, -9, 137, 1, -21, 162, 9, -19, 139, 5, -3, 164, 6, -8},
			{165, -2, -9, 137, 0, -16, 162, 6, -13, 139, 3, -3, 164, 4, -6, 166, -8, -7, 166, -11, -6, 166, -12, -5,
			167, -8, -3, 168, -1, -4},
			{137, -1, -7, 164, 6, -3, 166, -8, -7, 166, -11, -6, 166, -12, -5, 167, -8, -3, 168, -1, -4, 165, -3, -5},
			{169, -1, -7, 164, 6, -3, 166, -6, -5, 167, -4, -3, 168, -1, -4, 170, -2, -4}}},
			{{{171, -1, -18}, {172, -1, -17}}, {{173, -1, -18}, {174, -1, -17}}, {{171, -1, -18}, {171, -1, -20}},
			{{173, -1, -18}, {173, -1, -20}},
			{{171, -1, -18}, {175, -10, -16, 176, 2, -17, 177, 8, -14, 178, -3, -9, 179, 7, -8},
			{179, 6, -6, 180, 2, -12, 177, 5, -8, 181, -7, -6, 182, -8, -15, 183, -2, -5}},
			{{173, 1, -18}, {184, 10, -16, 185, -2, -17, 186, -8, -14, 187, 3, -9, 188, -7, -8},
			{188, -6, -6, 189, -2, -12, 186, -5, -8, 190, 7, -6, 191, 8, -15, 192, 2, -5}}}};

	// intro
	public Image logoImage; //logo
	/**
	 * Picture that slides horizontally in updateTitle; released when a key leaves the title.
	 */
	public Image titleImage;//开场动画
	/**
	 * 0 while the title slides, 1 once it has settled and a key press is accepted.
	 */
	public byte titleStep = 0;
	/**
	 * Per-tick x steps for the title. Their running sum peaks at 98 and is 86 after all 24 steps,
	 * so updateTitle then snaps x to the centre, 64, and sets titleStep to 1.
	 */
	public byte[] titleOffsets = {10,10,10,9,9,9,7,7,7,5,5,5,3,2,-5,-3,-2,-2,-3,-5,4,4,4,-4};//开场动画参数
	/**
	 * Starts at -1 so the first update reads offset 0.
	 */
	public byte titleIndex = -1;
	public byte titleX = 0;

	// main menu
	private static final String[] helpTexts = { "左软键确认", "右软键返回", "游戏中左软键调出菜单", "方向键控制方向",
	  "5键攻击，对话", "7键快捷吃药" };
	private static final String[] aboutTexts = { "示例公司-中国地区发行商", "www.publisher.example",
	  "000-00000000-000", "support@publisher.example" };
	/**
	 * Entry positions are the values readMenuKey returns: handleMainMenu acts on 0 (new game), 1
	 * (continue) and 4 (exit), while 2 and 3 only open a page.
	 */
	private String[] menuItems = { "新游戏", "继续", "帮助", "关于", "退出" };
	/**
	 * Highlighted entry, wrapping between 0 and 4.
	 */
	public byte menuIndex = 0;
	/**
	 * -1 shows the list, 0 the help page, 1 the about page; while a page is open only -7 returns
	 * to the list.
	 */
	public byte menuPage = -1;
	/**
	 * 1 makes initLevel start a fresh game on mapId; 0 rebuilds the hero and objects from what
	 * loadGame read.
	 */
	public byte loadMode = 1;

	/**
	 * Decoded sheets indexed by the id in SpriteData.imageIds; loadImages drops a sheet right
	 * after cutting its tiles when it is given a tile list.
	 */
	public static Image[] sheetImages;
	/**
	 * Cut tiles indexed by sprite number; a null entry is a sprite drawn from another tile with a
	 * transform, see paintMap.
	 */
	public static Image[] tileImages;
	// role
	public static Tower hero;
	/**
	 * Bar background loaded in enterPlay and released by leaveGame.
	 */
	public Image hudImage;
	/**
	 * Mobs and props keyed by String.valueOf of their negative id, the same number written into
	 * their objectLayer cell.
	 */
	public static Hashtable mobs;
	public static Hashtable npcs;
	/**
	 * World pixel point the view centres on; paintMap clamps a copy of it so the view stays inside
	 * the map.
	 */
	private static int cameraX;
	private static int cameraY;
	/**
	 * Prefixes used by paintMessage: index 0 before Tower.dropAmount, index 1 before
	 * Tower.lastItemName.
	 */
	private static final String[] messageLabels = { "金钱+", "得到：", "习得 " };

	// status screen
	private static final String[] pauseItems = { "状态", "物品", "退出" };
	/**
	 * -1 shows the list; otherwise it holds the chosen pauseIndex, 0 for status and 1 for items,
	 * while choosing 2 leaves the game at once.
	 */
	public byte pausePage = -1;
	public byte pauseIndex = 0;
	/**
	 * Selected potion row, wrapping across SpriteData.itemInfo.
	 */
	public byte itemIndex = 0;
	/**
	 * True while the use-potion question is shown; it then takes every key until -6 uses the
	 * potion or -7 cancels.
	 */
	public boolean confirmPotion = false;
	/**
	 * Index 6 joins current and maximum values; index 7 spaces an item name from its count.
	 */
	private String[] statusLabels = { "等级：", "经验：", "生命：", "法力：", "说明：", "吃药吗？", "/", "              " };

	/**
	 * Ticks updateScript waits before running more commands; set by the P command, so "P0A" waits
	 * 10 ticks.
	 */
	public int scriptDelay = 0;

	// screen effects
	public byte effectType = -1;
	/**
	 * Text sets for timed effects: set 0 is revealed by effect 2 and set 5 by effect 15; other
	 * effects keep storyIndex at -1 and show no text.
	 */
	private static final String[][] storyTexts = { { "千年之神笼罩人类", "受神之眷顾的人们", "却堕入黑暗",
			"当邪恶的魔王带来", "了毁灭与灾难", "七日之火", "大地上只剩下", "女神的叹息……" },
			new String[0], new String[0], new String[0], new String[0],
			{ "游戏结束", "未完待续……" } };
	/**
	 * Circle diameter for effects 0, 12, 3 and 11, and a tick count for effects 7 to 9.
	 */
	public int effectSize = 0;
	/**
	 * Growth per tick for effects 0 and 12. It is raised before each use, so from 6 the diameter
	 * goes 7, 15, 24 and so on, passing 370 on the 22nd tick at 385.
	 */
	public int effectStep = 6;
	/**
	 * Overlay level. Effects 1 and 13 drop it from 255 by 5 a tick, 51 ticks in all; effects 4 to
	 * 6, 10, 14 and 15 raise it from 0 by 4 until it reaches 60, then reveal text.
	 */
	public int alpha = 255;
	/**
	 * Ticks between revealed characters; static, and set to 1 by every startEffect.
	 */
	public static int textDelay = 4;
	/**
	 * Reveal position: lines before textLine are drawn whole, and textLine only up to textChar
	 * characters.
	 */
	public int textLine = 0;
	public int textChar = 0;
	/**
	 * Countdown to the next character. It runs from textDelay down past 0 to -1, so a delay of 1
	 * reveals one character every 2 ticks.
	 */
	public int textTick = textDelay;
	/**
	 * Set once the last line is fully shown, or at once when storyIndex is -1.
	 */
	public boolean textDone = false;
	/**
	 * Whether the circle of effects 3 and 11 is still widening.
	 */
	public boolean growing = true;
	/**
	 * Ticks the finished text stays up before the effect ends: more than 10, or more than 20 for
	 * effect 15.
	 */
	public int holdTimer;
	public int storyIndex = 0;

	// dialog
	private byte dialogType = 0;
	/**
	 * Sides set by the D command for the two speakers; 0 draws that speaker's pages in the left
	 * frame with text at x 3, any other value in the right frame at x 31.
	 */
	private byte firstSpeakerSide = 0;
	private byte secondSpeakerSide = 0;
	/**
	 * Index into mapTexts chosen by the D command.
	 */
	private byte dialogTextIndex = 0;
	/**
	 * Number of pages: counted by layoutText for type 0 and fixed at 2 for type 15.
	 */
	public byte pageCount;
	/**
	 * Pages from layoutText, each a two-slot String array whose second slot may be null.
	 */
	public Vector pages = new Vector();
	/**
	 * One "0" or "1" per page naming the speaker, which picks the frame side.
	 */
	public Vector pageSpeakers = new Vector();
	/**
	 * Page shown; type 15 uses it as its step: 0 heal notice, 1 save prompt, 2 saved message.
	 */
	public byte pageIndex = 0;
	/**
	 * Full text of the current dialog; layoutText reads and then clears it, while type 1 keeps it
	 * for drawing.
	 */
	public String dialogText;
	/**
	 * All strings of the loaded map, read by loadStrings and indexed by the D command.
	 */
	public String[] mapTexts;
	/**
	 * Type 15 strings: 0 heal notice, 1 question, 2 and 3 the two soft-key choices, 4 saved
	 * message.
	 */
	private static final String[] saveDialogTexts = { "血气完全恢复！", "要存储吗？", "确定", "返回", "保存成功！" };

	// item and money changes
	public byte changeSign = -1;
	/**
	 * 0 item, 1 hit points, 15 money; it picks both the update in the G command and the text in
	 * showChange.
	 */
	public byte changeType = -1;
	/**
	 * Item row, hit point amount or money amount of the last change.
	 */
	public int changeValue = -1;
	/**
	 * Item count of an item change.
	 */
	public short changeAmount = -1;
	public String changeMessage;

	// scripts
	private String[] scriptLines;
	/**
	 * One counter per script line across all maps, indexed through eventIndex; a line's counter
	 * rises each time its commands reach '#', and E conditions compare counters.
	 */
	private static byte[] eventCounters;
	/**
	 * Map of the line that is running. runScripts sets it only when it starts a line, so a line
	 * that changes map with R still counts against the map it began on.
	 */
	private byte scriptMapId;
	/**
	 * Unrun rest of the running line; commands are cut off its front by skipScript until '#' is
	 * reached.
	 */
	private String currentScript;
	/**
	 * Result of the last condition token; '&' and '|' read it to combine tokens.
	 */
	private boolean conditionMet;
	private boolean scriptDone;
	/**
	 * Line currently running; eventIndex turns it into its counter slot.
	 */
	private static short currentScriptIndex;
	/**
	 * Line runScripts tries first on the next tick, so lines are tried in rotation and a line that
	 * keeps matching does not keep the others from running.
	 */
	private static short nextScriptIndex;
	/**
	 * First and last line of the loaded map, set by loadMapTexts to 0 and the line count minus 1.
	 */
	private static short firstScriptIndex;
	private static short lastScriptIndex;
	// per map: string count and offset in mapdata.text.bin
	public static short[] textOffsets = { 10, 997, 4, 2050, 1, 2099, 1, 2143, 2, 2466, 3, 2693, 1, 2698, 1, 2801, 4, 3951 };
	// per map: offset and line count in script.bin
	public static final int[] scriptOffsets = { 0, 8, 382, 9, 617, 5, 789, 5, 919, 8, 1139, 9, 1394, 6, 1541, 7, 1731, 2 };
	// per map: offset in allitems.bin
	public static final short[] itemOffsets = { 0, 97, 223, 338, 445, 538, 617, 727, 852 };

	// role save
	public static byte[] saveBuffer;
	/**
	 * Hero attribute and value arrays read by loadGame and applied by initLevel, which then clears
	 * them.
	 */
	public static int[] savedAttrs;
	public static int[] savedValues;
	/**
	 * One row per saved object: id, pixel x, pixel y, state, direction.
	 */
	public static int[][] savedNpcs;
	public static int[][] savedMobs;

	// map layers
	public static byte[][] mapData;
	/**
	 * Object layer: 0 is free, positive values are tile numbers, -1 marks the hero, -4 down to
	 * -127 mark objects by id, and -128 is a blocked cell that draws nothing. isBlocked counts any
	 * nonzero cell as occupied.
	 */
	public static byte[][] objectLayer;
	/**
	 * Map size in tiles, from the header of mapdata.map.
	 */
	public static byte mapWidth;
	public static byte mapHeight;
	/**
	 * View size in tiles; drawing covers two more in each direction so partly visible tiles are
	 * filled.
	 */
	public static byte viewTilesX;
	public static byte viewTilesY;
	/**
	 * Map size in pixels, 16 per tile, used to clamp the view.
	 */
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	private byte drawTilesX;
	private byte drawTilesY;
	/**
	 * Width and height of each map, two bytes per map, from the header of mapdata.map.
	 */
	private byte[] mapSizes = null;
	/**
	 * Map whose object layer is being read, for the tileOverrides lookup.
	 */
	private static byte loadingMapId;
	/**
	 * World pixel at the view's top-left after clamping; paintMap sets it each frame and subtracts
	 * it from world positions to get screen positions.
	 */
	public static int scrollX;
	public static int scrollY;

	/**
	 * Shows this canvas and starts the loop thread at once, so the logo image and gameState 0 are
	 * set before the thread starts ticking.
	 */
	public GameCanvas(Midlet midlet) {
		this.timer = 0;
		this.logoImage = SpriteData.loadImage("miglogo");
		gameState = 0;
		Display.getDisplay(midlet).setCurrent(this);
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Picks the painter for the current gameState; the logo is centred on the 128-pixel screen
	 * with anchor 3, horizontal and vertical centre.
	 */
	public final void paint(Graphics graphics) {
		if (!running)
			return;
		graphics.setFont(gameFont);
		switch (gameState) {
		case 0:
			graphics.drawImage(logoImage, 64, 64, 3);
			break;
		case 1:
			paintTitle(graphics);
			break;
		case 3:
			paintMenu(graphics);
			break;
		case 4:
			paintScreen(graphics);
			break;
		case 5:
			paintLoading(graphics);
			break;
		}
	}

	/**
	 * Advances one frame of the current mode. The logo stays until the counter passes 30, then its
	 * image is released before the title loads.
	 */
	private void tick() {
		switch (gameState) {
		case 0:
			this.timer++;
			if (this.timer > 30) {
				this.logoImage = null;
				System.gc();
				enterTitle();
			}
			break;
		case 1:
			updateTitle();
			break;
		case 4:
			updateScreen();
			break;
		// The whole load happens inside this one tick: initLevel reads everything and then
		// switches to play.
		case 5:
			initLevel();
			break;
		}
	}

	/**
	 * Each pass ticks, repaints and waits for the paint to finish, then sleeps the rest of 30 ms;
	 * a pass that took longer does not sleep.
	 */
	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (!keyBusy) {
				tick();
				repaint();
				serviceRepaints();
			}
			long elapsed = System.currentTimeMillis() - start;
			if (elapsed < 30L)
				try {
					Thread.sleep(30L - elapsed);
				} catch (InterruptedException interruptedException) {
					interruptedException.printStackTrace();
				}
		}
	}

	/**
	 * Runs on the event thread; keyBusy stays raised for the whole handler so the loop thread
	 * skips its tick meanwhile.
	 */
	public final void keyPressed(int key) {
		keyBusy = true;
		currentKey = key;
		switch (gameState) {
		case 1:
			handleTitleKey(currentKey);
			break;
		case 3:
			handleMainMenu(currentKey);
			break;
		case 4:
			handleScreenKey(currentKey);
			break;
		}
		keyBusy = false;
	}

	/**
	 * -128 means no key; handlers test for it so only a press, not a release, advances.
	 */
	public final void keyReleased(int key) {
		currentKey = -128;
	}

	/**
	 * Hiding the canvas during free play or a running script flags a return to the status screen.
	 */
	public final void hideNotify() {
		if (4 == gameState && (0 == screenState || 2 == screenState))
			resumeToStatus = true;
	}

	/**
	 * On return after such a hide, play waits on the status screen until -7 resumes it.
	 */
	public final void showNotify() {
		if (resumeToStatus) {
			enterStatusScreen();
			resumeToStatus = false;
		}
	}

	private void enterTitle() {
		// intro screen
		this.titleImage = SpriteData.loadImage("title");
		this.titleIndex = -1;
		this.titleX = 0;
		gameState = 1;
	}

	/**
	 * Any press ends the title, but only once the slide has settled.
	 */
	private void handleTitleKey(int key) {
		if (key != -128) {
			if (this.titleStep == 1) {
				this.titleImage = null;
				enterMainMenu();
			}
		}
	}

	private void updateTitle() {
		switch (this.titleStep) {
		case 0:
			this.titleIndex += 1;
			if (this.titleIndex < this.titleOffsets.length)
				this.titleX += this.titleOffsets[this.titleIndex];
			if ((this.titleIndex == this.titleOffsets.length - 1) && (this.titleX != 64)) {
				this.titleX = 64;
				this.titleStep = 1;
			}
			break;
		}
	}

	/**
	 * Step 1 falls through to case 0, so the prompt is drawn together with the settled title.
	 */
	private void paintTitle(Graphics graphics) {
		clearScreen(graphics);
		switch (this.titleStep) {
		case 1:
			graphics.setColor(16777215);
			graphics.drawString("按任意键继续...", 64, 123, 33);
		case 0:
			graphics.setColor(255);
			graphics.drawImage(this.titleImage, this.titleX, 64, 3);
			break;
		}
	}

	/**
	 * leaveGame also ends here, so menuPage is reset to the list each time.
	 */
	private void enterMainMenu() {
		System.gc();
		this.timer = 0;
		this.menuPage = -1;
		gameState = 3;
	}

	private void paintMenu(Graphics graphics) {
		clearScreen(graphics);
		graphics.setColor(16777215);
		if (this.menuPage == 0) {
			for (int line = 0; line < helpTexts.length; line++)
				graphics.drawString(helpTexts[line], 64, 24 + 15 * line, 17);
			return;
		} else if (this.menuPage == 1) {
			for (int line = 0; line < aboutTexts.length; line++)
				graphics.drawString(aboutTexts[line], 64, 32 + 15 * line, 17);
			return;
		}

		for (int item = 0; item < 5; item++) {
			graphics.setColor(16777215);
			if (item == this.menuIndex) {
				graphics.setColor(255);
			}
			graphics.drawString(this.menuItems[item], 64, 30 + 15 * item, 33);
		}
	}

	// returns the chosen menu entry, or -1
	private int readMenuKey(int key) {
		// While a page is open every key but -7 is swallowed and nothing is chosen.
		if (this.menuPage != -1) {
			if (key == -7) {
				this.menuPage = -1;
			}
			return -1;
		}
		switch (key) {
		// -6 is the left soft key: it returns the highlighted index and, for 2 or 3, also opens
		// the matching page.
		case -6:
			if (this.menuIndex == 2)
				this.menuPage = 0;
			else if (this.menuIndex == 3) {
				this.menuPage = 1;
			}
			return this.menuIndex;
		// -2 and 8 move down, -1 and 2 move up, wrapping within the five entries.
		case -2:
		case KEY_NUM8:
			this.menuIndex++;
			if (this.menuIndex > 4) {
				this.menuIndex = 0;
			}
			break;
		case -1:
		case KEY_NUM2:
			this.menuIndex--;
			if (this.menuIndex < 0) {
				this.menuIndex = 4;
			}
			break;
		}
		return -1;
	}

	/**
	 * Continue clears the per-map changes first; when no save can be read it starts a new game on
	 * map 0 instead.
	 */
	private void handleMainMenu(int key) {
		switch (readMenuKey(key)) {
		case 0:
			mapId = 0;
			enterLoading((byte) 1);
			break;
		case 1:
			removedObjects.clear();
			tileOverrides.clear();
			if (loadGame()) {
				enterLoading((byte) 0);
			} else {
				mapId = 0;
				enterLoading((byte) 1);
			}
			break;
		case 4:
			// Stops the loop and paint before the app exits.
			running = false;
			Midlet.exitApp();
			break;
		}
	}

	// transform
	private void enterLoading(byte mode) {
		// Map sizes are read here, before the loading tick, because readMapLayers needs them.
		System.gc();
		this.timer = 0;
		this.loadMode = mode;
		gameState = 5;
		loadMapHeader();
	}

	/**
	 * A new game loads the map with its objects and starts fresh counters. A loaded game builds
	 * the hero first and loads with entry 1, which empties the layer's object cells, then
	 * restoreObjects respawns the saved ones.
	 */
	private void initLevel() {
		if (this.loadMode == 1) {
			removedObjects.clear();
			tileOverrides.clear();
			loadLevel(mapId, 0);
			// 255 counters are more than the 59 lines that the per-map counts in scriptOffsets add
			// up to.
			eventCounters = new byte[255];
			for (int i = eventCounters.length - 1; i > -1; i--) {
				eventCounters[i] = 0;
			}
			// Starting camera point in world pixels, the middle of tile (7, 16).
			setCamera(120, 264);
		} else {
			// savedValues[1] is the level and savedAttrs 1, 2 and 6 are x, y and direction;
			// setAttrs and setValues then overwrite what createHero built with the full saved
			// arrays.
			createHero(savedValues[1], savedAttrs[1], savedAttrs[2], savedAttrs[6]);
			loadLevel(mapId, 1);
			hero.setAttrs(savedAttrs);
			hero.setValues(savedValues);
			setCamera(savedAttrs[1], savedAttrs[2]);
			// The hero's cell is marked only after loadLevel has built the new object layer.
			placeHero();
			setCamera(hero.attrs[1], hero.attrs[2]);
			restoreObjects();
			savedAttrs = null;
			savedValues = null;
		}
		enterPlay();
	}

	// respawns the npcs and mobs of a loaded save
	private void restoreObjects() {
		// Fresh tables replace those readMapLayers made. Saved pixel positions are turned back
		// into tiles, so x 120 gives tile 7, and spawnMapObject recentres it at 7 * 16 + 8 = 120.
		mobs = new Hashtable();
		npcs = new Hashtable();
		for (int i = 0; i < savedNpcs.length; i++) {
			spawnMapObject(mapId, savedNpcs[i][0], savedNpcs[i][1] >> 4, savedNpcs[i][2] / 16);
			getNpc(savedNpcs[i][0]).setDirection(savedNpcs[i][4]);
		}
		for (int i = 0; i < savedMobs.length; i++) {
			spawnMapObject(mapId, savedMobs[i][0], savedMobs[i][1] >> 4, savedMobs[i][2] / 16);
			Mob mob;
			(mob = getMob(savedMobs[i][0])).setTarget(mob.attrs[1], mob.attrs[2]);
			mob.changeState(savedMobs[i][3], 0);
			mob.setDirection(savedMobs[i][4]);
		}
	}

	/**
	 * The bar fills with timer; loadLevel sets it to 60 and 90 and repaints mid-load.
	 */
	private void paintLoading(Graphics graphics) {
		clearScreen(graphics);
		graphics.setColor(16777215);
		graphics.drawRect(10, 102, 108, 10);
		graphics.drawString("请等候", 64, 78, 65);
		graphics.setColor(255);
		graphics.fillRect(12, 104, this.timer, 7);
	}

	private void enterPlay() {
		this.timer = 0;
		this.hudImage = SpriteData.loadImage("UI_Up");
		startGame();
		gameState = 4;
	}

	/**
	 * Stats grow with level: base = level squared / 5 + level + 7. For level 10 that is 100 / 5 +
	 * 10 + 7 = 37, so the hit point base is 18, attack base 14 and magic base 5, giving 66 hit
	 * points and 20 magic.
	 */
	private static void createHero(int level, int tileX, int tileY, int direction) {
		int levelSquared = level * level;
		int base = levelSquared / 5;
		base += level;
		base += 7;

		int hpBase = base * 50 / 100;
		int attackBase = base * 40 / 100;
		int mpBase = base * 15 / 100;

		// Position is the tile's centre in pixels: tile (3, 5) gives (56, 88).
		int[] attrs = { 0, tileX * 16 + 8, tileY * 16 + 8,
				tileX * 16 + 8, tileY * 16 + 8, 0,
				direction, 0 };

		// Index 1 is the level, 3 money (changed by the G command), 4 and 5 current hit points and
		// magic, 6 and 7 their maxima; the status screen shows index 14 as experience.
		int[] stats = { -1, level, attackBase,
				2000, hpBase * 2 + 30, mpBase * 4,
				hpBase * 2 + 30, mpBase * 4, level / 6 + 80,
				level / 5 + 8, hpBase, hpBase / 2,
				mpBase * 4, mpBase * 4, 0,
				3 * level * level, -1, -1,
				-1, 0, 0,
				200 };

		hero = new Tower();
		hero.setAttrs(attrs);
		hero.setValues(stats);
	}

	/**
	 * Marks the hero's cell with -1 so paintMap draws the hero there and isBlocked treats it as
	 * occupied.
	 */
	private static void placeHero() {
		setObjectAt(hero.attrs[1], hero.attrs[2], (byte)-1);
	}

	/**
	 * Releases all level data and returns to the main menu; the static removal and override tables
	 * stay until a new game or continue clears them.
	 */
	private void leaveGame() {
		tileImages = null;
		mapData = null;
		objectLayer = null;
		sheetImages = null;
		hero = null;
		scriptLines = null;
		mobs = null;
		npcs = null;
		this.hudImage = null;
		enterMainMenu();
		System.gc();
	}

	/**
	 * Only states with per-tick work are listed; 11 breaks out to the game-over countdown.
	 */
	private void updateScreen() {
		switch (screenState) {
		default:
			return;
		case 0:
			updateGameWorld(currentKey);
			return;
		case 2:
			updateScript();
			return;
		case 4:
			updateTransition(currentKey);
			return;
		case 7:
			loadNextMap();
			return;
		case 11:
			break;
		}
		updateBlackout();
	}

	/**
	 * Game over draws the hero alone on black.
	 */
	private void paintScreen(Graphics graphics) {
		switch (screenState) {
		default:
			return;
		case 0:
			paintGame(graphics);
			return;
		case 1:
			paintStatusScreen(graphics);
			return;
		case 2:
			paintScript(graphics);
			return;
		case 3:
			paintDialogScreen(graphics);
			return;
		case 4:
			paintEffect(graphics);
			return;
		case 5:
			paintChangeMessage(graphics);
			return;
		case 7:
			paintLoadingBar(graphics);
			return;
		case 11:
			break;
		}
		paintHero(graphics);
	}

	/**
	 * States not listed ignore key events; effect 2 reads currentKey from the tick instead.
	 */
	private void handleScreenKey(int key) {
		switch (screenState) {
		default:
			return;
		case 0:
			handleWorldKey(key);
			return;
		case 1:
			handleStatusMenuKey(key);
			return;
		case 3:
			handleDialogKey(key);
			return;
		case 5:
			handleAnyKey(key);
			return;
		}
	}

	private void startGame() {
		this.timer = 0;
		screenState = 0;
	}

	private void paintGame(Graphics graphics) {
		// world
		paintWorld(graphics);
		paintHealthBar(graphics);
		paintMessage(graphics);
	}

	/**
	 * Shows the first queued Tower message while it is queued. Codes are stored as strings: 1 for
	 * money, 2 for an item; other codes draw nothing.
	 */
	private void paintMessage(Graphics graphics) {
		if (Tower.messages.size() != 0) {
			String message = null;
			switch (Integer.parseInt((String) Tower.messages.firstElement())) {
			case 1:
				message = messageLabels[0] + Tower.dropAmount;
				break;
			case 2:
				message = messageLabels[1] + Tower.lastItemName;
				break;
			default:
			}
			if (message != null) {
				paintFrame(graphics, 2);
				graphics.setColor(16777215);
				graphics.drawString(message, 64, 70, 65);
			}
		}
	}

	private void paintWorld(Graphics graphics) {
		clearScreen(graphics);
		paintMap(graphics, cameraX, cameraY);
	}

	/**
	 * Scripts are checked first; when one starts, screenState leaves 0 and the hero and mobs do
	 * not move that tick.
	 */
	private void updateGameWorld(int key) {
		runScripts();
		if (screenState == 0) {
			updateHero(key);
			updateMobs(key);
			setCamera(hero.attrs[1], hero.attrs[2]);
		}
	}

	/**
	 * A mob whose updateAi returns 1 is taken off the board: its cell is cleared, its state set to
	 * 5 and it leaves the table, so it is neither drawn nor saved.
	 */
	private static void updateMobs(int key) {
		Enumeration keys = mobs.keys();
		while (keys.hasMoreElements()) {
			String id = (String) keys.nextElement();
			Mob mob = (Mob) mobs.get(id);
			if (mob.attrs[5] != 5 && mob.updateAi() == 1) {
				setObjectAt(mob.attrs[1], mob.attrs[2], (byte)0);

				mob.attrs[5] = 5;

				mobs.remove(id);
			}
		}
	}

	/**
	 * A result of 1 from the hero's update ends the game.
	 */
	private void updateHero(int key) {
		if (hero.update(key) == 1)
			enterGameOver();
	}

	/**
	 * Only the left soft key acts here, pausing into the status screen.
	 */
	private void handleWorldKey(int key) {
		switch (key) {
		case -6:
			enterStatusScreen();
			break;
		}
	}

	/**
	 * Bars are 20 pixels at full and round up any remainder: 7 of 66 hit points is 140 / 66 = 2
	 * with a remainder, so 3 pixels are drawn.
	 */
	private void paintHealthBar(Graphics graphics) {
		if (hero == null) {
			return;
		}
		int hpWidth = hero.values[4] * 20 / hero.values[6];
		int mpWidth = hero.values[5] * 20 / hero.values[7];
		if (hero.values[4] * 20 % hero.values[6] > 0)
			hpWidth++;
		if (hero.values[5] * 20 % hero.values[7] > 0)
			mpWidth++;
		graphics.drawImage(this.hudImage, 0, 0, 0);
		graphics.setColor(267386880);
		graphics.fillRect(34, 4, hpWidth, 3);
		graphics.setColor(20443);
		graphics.fillRect(37, 10, mpWidth, 3);
	}

	/**
	 * The hero is shown alone for 9 ticks before updateBlackout returns to the menu.
	 */
	private void enterGameOver() {
		this.timer = 0;
		screenState = 11;
	}

	private static void releaseImages() {
		tileImages = null;
		sheetImages = null;
	}

	private void updateBlackout() {
		this.timer += 1;
		if (this.timer > 8) {
			releaseImages();
			leaveGame();
		}
	}

	private void paintHero(Graphics graphics) {
		clearScreen(graphics);
		hero.draw(graphics, 64, 64);
	}

	/**
	 * Opens the status list; play resumes through startGame when -7 is pressed on the list.
	 */
	private void enterStatusScreen() {
		this.timer = 0;
		screenState = 1;
		this.pausePage = -1;
	}

	/**
	 * Level is shown as values[1] minus 9, so the starting level 10 reads as 1.
	 */
	private void paintStatusScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);
		switch (this.pausePage) {
		case -1:
			for (int item = 0; item < pauseItems.length; item++) {
				graphics.setColor(16777215);
				if (item == this.pauseIndex) {
					graphics.setColor(65280);
				}
				graphics.drawString(pauseItems[item], 64, 30 + item * 15, 17);
			}
			break;
		case 0:
			graphics.setColor(255);
			graphics.drawString(pauseItems[0], 64, 18, 17);

			graphics.setColor(16777215);
			graphics.drawString(this.statusLabels[0] + (hero.values[1] - 9), 10, 50, 0);
			graphics.drawString(this.statusLabels[1] + hero.values[14], 10, 66, 0);
			graphics.drawString(this.statusLabels[2] + hero.values[4] + this.statusLabels[6] + hero.values[6], 10, 82, 0);
			graphics.drawString(this.statusLabels[3] + hero.values[5] + this.statusLabels[6] + hero.values[7], 10, 98, 0);
			break;
		case 1:
			graphics.setColor(255);
			graphics.drawString(pauseItems[1], 64, 18, 17);
			for (int item = 0; item < SpriteData.itemInfo.length; item++) {
				graphics.setColor(16777215);
				if (item == this.itemIndex) {
					graphics.setColor(65280);
				}
				graphics.drawString(SpriteData.itemInfo[item][0] + this.statusLabels[7] +
				SpriteData.potionCounts[item], 20, 50 + item * 15, 0);
			}
			graphics.setColor(255);
			graphics.drawLine(5, 87, 123, 87);
			graphics.setColor(16777215);
			graphics.drawString(this.statusLabels[4] + SpriteData.itemInfo[this.itemIndex][1], 5, 90, 0);
			if (this.confirmPotion) {
				paintFrame(graphics, 2);
				graphics.setColor(16777215);
				graphics.drawString(this.statusLabels[5], 64, 70, 65);
			}
		}
	}

	/**
	 * The question comes first. -7 on the list resumes play and on a page returns to the list; the
	 * same key then reaches the switch below, where -7 matches no case.
	 */
	private void handleStatusMenuKey(int key) {
		if (this.confirmPotion) {
			switch (key) {
			case -6:
				this.confirmPotion = false;
				hero.usePotion(this.itemIndex);
				break;
			case -7:
				this.confirmPotion = false;
			}
			return;
		}
		if (key == -7) {
			if (this.pausePage == -1)
				startGame();
			else
				this.pausePage = -1;
		}
		switch (this.pausePage) {
		case -1:
			switch (key) {
			case -6:
				this.pausePage = this.pauseIndex;
				// Entry 2 leaves the game at once rather than opening a page.
				if (this.pausePage == 2) {
					this.pausePage = -1;
					leaveGame();
				}
				break;
			case -2:
			case KEY_NUM8:
				this.pauseIndex++;
				if (this.pauseIndex > pauseItems.length - 1) {
					this.pauseIndex = 0;
				}
				break;
			case -1:
			case KEY_NUM2:
				this.pauseIndex--;
				if (this.pauseIndex < 0) {
					this.pauseIndex = ((byte)(pauseItems.length - 1));
				}
				break;
			}
			break;
		case 1:
			switch (key) {
			case -6:
				// A potion with no stock cannot be chosen.
				if (SpriteData.potionCounts[this.itemIndex] <= 0) break;
				this.confirmPotion = true;
				break;
			case -2:
			case KEY_NUM8:
				this.itemIndex++;
				if (this.itemIndex <= SpriteData.itemInfo.length - 1) break;
				this.itemIndex = 0;
				break;
			case -1:
			case KEY_NUM2:
				this.itemIndex--;
				if (this.itemIndex >= 0) break;
				this.itemIndex = ((byte)(SpriteData.itemInfo.length - 1));
			}
			break;
		}
	}

	/**
	 * In this state updateScript continues the current line each tick.
	 */
	private void enterScript() {
		this.timer = 0;
		screenState = 2;
	}

	private void endScript() {
		startGame();
	}

	/**
	 * A positive delay counts down first. executeScript returns true only when no line is left,
	 * for example on the call after '#' was reached, and play then resumes.
	 */
	private void updateScript() {
		if (this.scriptDelay == 0) {
			if (executeScript()) {
				endScript();
			}
		} else if (this.scriptDelay > 0)
			this.scriptDelay -= 1;
	}

	/**
	 * Background behind the script state follows the last effectType: white for 0 and 12, the -6
	 * object above the hero for 1 and 2, nothing for 3, the hero alone for 13, black for 6 and 14,
	 * and the map otherwise.
	 */
	private void paintScript(Graphics graphics) {
		if (this.effectType != 0 && this.effectType != 12) {
			if (this.effectType != 1 && this.effectType != 2) {
				if (this.effectType == 3) {
					return;
				}
				if (this.effectType == 13) {
					clearScreen(graphics);
					hero.draw(graphics, 80, 80);
					return;
				}
				if (this.effectType != 6 && this.effectType != 14) {
					paintWorld(graphics);
					return;
				}
				clearScreen(graphics);
				return;
			}
			clearScreen(graphics);
			RingEffect npc = getNpc(-6);
			SpriteData.drawAnimFrame(graphics, npc.attrs[0], 0, 64, 53, npc.attrs[7]);
			hero.draw(graphics, 64, 67);
			return;
		}
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 128, 128);
	}

	/**
	 * Sets the start values each effect's update and paint expect, then enters screenState 4.
	 * Types 0 and 12 grow a white circle, 1 and 13 fade from white, 2 reveals story text, 3 and 11
	 * grow and shrink a circle, 4 to 6, 10, 14 and 15 darken and may show text, and 7 to 9 flash.
	 */
	private void startEffect(int type) {
		this.timer = 0;
		this.effectType = ((byte)type);
		this.storyIndex = -1;
		textDelay = 1;
		if (this.effectType != 0 && this.effectType != 12) {
			if (this.effectType == 1 || this.effectType == 13) {
				this.alpha = 255;
			} else if (this.effectType == 2) {
				this.storyIndex = 0;
				textDelay = 1;
				resetText();
			} else if (this.effectType == 3 || this.effectType == 11) {
				this.effectSize = 0;
				this.growing = true;
			} else if (this.effectType == 4 || this.effectType == 5 || this.effectType == 6
					|| this.effectType == 10 || this.effectType == 14 || this.effectType == 15) {
				if (this.effectType == 15) {
					// Effect 15 shows story set 5 and leaves the game when it ends.
					this.storyIndex = 5;
				}
				this.holdTimer = 0;
				this.alpha = 0;
				resetText();
			} else if (this.effectType == 7 || this.effectType == 8 || this.effectType == 9) {
				this.effectSize = 0;
			}
		} else {
			this.effectSize = 0;
			this.effectStep = 6;
		}
		screenState = 4;
	}

	/**
	 * Effect 15 returns to the main menu; any other effect resumes the script that started it.
	 */
	private void finishEffect() {
		if (this.effectType == 15) {
			leaveGame();
			return;
		}
		enterScript();
	}

	/**
	 * key is used only by effect 2, where any press after the text ends the effect.
	 */
	private void updateTransition(int key) {
		if (this.effectType == 0 || this.effectType == 12) {
			this.effectSize += ++this.effectStep;
			if (this.effectSize > 370) {
				this.effectSize = 0;
				finishEffect();
			}
			return;
		}

		if (this.effectType == 1 || this.effectType == 13) {
			if (this.alpha > 0) {
				this.alpha -= 5;
				// Effect 1 makes the -6 object exist at tile (7, 7) during the fade; the
				// containsId test keeps it from being spawned twice.
				if ((this.effectType == 1) && !containsId(npcs, -6))
					spawnMapObject(mapId, -6, 7, 7);
			}
			else {
				finishEffect();
			}
		} else if (this.effectType == 2) {
			if (this.textDone) {
				if (key != -128) {
					finishEffect();
				}
			}
			else {
				advanceText();
			}
		} else if ((this.effectType == 3) || (this.effectType == 11)) {
			if (!this.growing)
				this.effectSize -= 2;
			else {
				this.effectSize += 2;
			}
			// When the circle passes 60 it starts shrinking and, hidden under it, effect 3 removes
			// -6 and effect 11 removes -5. With steps of 2 the widest is 62, and it drops below 0
			// after 32 more ticks.
			if (this.effectSize > 60) {
				this.growing = false;
				if (this.effectType == 3)
					npcs.remove(String.valueOf(-6));
				else if (this.effectType == 11) {
					removeObject(mapId, -5);
				}
			}

			if (this.effectSize < 0) {
				this.growing = true;
				finishEffect();

				// Effect 3 also removes -5 at the end, after finishEffect has switched back to the
				// script state.
				if (this.effectType == 3) {
					removeObject(mapId, -5);
				}
			}
		} else if ((this.effectType == 4) || (this.effectType == 5) || (this.effectType == 6) || (this.effectType == 10) || (this.effectType == 14) || (this.effectType == 15)) {
			if (this.textDone) {
				// The finished text holds for more than 10 ticks, or more than 20 for the ending.
				if (this.holdTimer++ > (this.effectType == 15 ? 20 : 10)) {
					this.holdTimer = 0;
					finishEffect();
				}
			} else {
				if (this.alpha < 60) {
					this.alpha += 4;
				} else {
					advanceText();
				}
			}
		} else if ((this.effectType == 7) || (this.effectType == 8) || (this.effectType == 9)) {
			// The screen flashes black on every other tick and the effect ends after 12 ticks.
			if (this.effectSize++ > 10) {
				this.effectSize = 0;
				finishEffect();
			}
		}
	}

	/**
	 * Draws each effect over its background; effect 12 centres its circle on the hero's screen
	 * position and effect 0 on (64, 53).
	 */
	private void paintEffect(Graphics graphics) {
		if ((this.effectType == 0) || (this.effectType == 12)) {
			paintWorld(graphics);
			int x = 0;
			int y = 0;
			if (this.effectType == 0) {
				x = 64;
				y = 53;
			} else if (this.effectType == 12) {
				x = hero.attrs[1] - cameraX + 64;
				y = hero.attrs[2] - cameraY + 64;
			}
			graphics.setColor(16777215);
			graphics.fillArc(x - this.effectSize / 2, y - this.effectSize / 2, this.effectSize, this.effectSize, 0, 360);
		}
		else if ((this.effectType == 1) || (this.effectType == 13)) {
			clearScreen(graphics);
			if (this.alpha < 255) {
				if (this.effectType == 1) {
					RingEffect npc = getNpc(-6);
					SpriteData.drawAnimFrame(graphics, npc.attrs[0], 0, 64, 53, npc.attrs[7]);
					hero.draw(graphics, 64, 67);
				} else if (this.effectType == 13) {
					hero.draw(graphics, 80, 80);
				}
			}
			// The same level goes into all four ARGB bytes: at 255 this is opaque white, and it
			// darkens and thins as alpha falls.
			SpriteData.fillRectPolygon(0, 0, 128, 128, graphics, this.alpha << 24 | this.alpha << 16 | this.alpha << 8 | this.alpha);
		}
		else if (this.effectType == 2) {
			clearScreen(graphics);
			RingEffect npc = getNpc(-6);
			SpriteData.drawAnimFrame(graphics, npc.attrs[0], 0, 64, 53, npc.attrs[7]);
			hero.draw(graphics, 64, 67);
			paintCenterText(graphics, 16777215, 20);
		} else if ((this.effectType == 3) || (this.effectType == 11)) {
			if (this.effectType == 3) {
				clearScreen(graphics);
				if (containsId(npcs, -6)) {
					RingEffect npc = getNpc(-6);
					SpriteData.drawAnimFrame(graphics, npc.attrs[0], 0, 64, 53, npc.attrs[7]);
				}
				graphics.setColor(16777215);
				graphics.fillArc(64 - this.effectSize / 2, 38 - this.effectSize / 2, this.effectSize, this.effectSize, 0, 360);
				hero.draw(graphics, 64, 67);
			} else if (this.effectType == 11) {
				paintWorld(graphics);

				graphics.setColor(16777215);
				graphics.fillArc(96 - this.effectSize / 2, 74 - this.effectSize / 2, this.effectSize, this.effectSize, 0, 360);
			}
		}
		else if ((this.effectType == 4) || (this.effectType == 5) || (this.effectType == 6) || (this.effectType == 10) || (this.effectType == 14) || (this.effectType == 15)) {
			SpriteData.fillRectPolygon(0, 0, 128, 128, graphics, this.alpha << 24);
			// -1 has no text, as in advanceText: type 10 and types 4, 5, 6 and 14 only darken.
			if (this.storyIndex != -1)
				paintCenterText(graphics, 16777215, 40);
		}
		else if ((this.effectType == 7) || (this.effectType == 8) || (this.effectType == 9)) {
			paintWorld(graphics);

			paintHealthBar(graphics);
			if (this.effectSize % 2 == 0)
				clearScreen(graphics);
		}
	}

	/**
	 * Restarts the reveal at the first character of the first line.
	 */
	private void resetText() {
		this.textDone = false;
		this.textLine = 0;
		this.textChar = 0;
		this.textTick = textDelay;
	}

	// reveals the story text one character at a time
	private void advanceText() {
		if (this.storyIndex == -1) {
			this.textDone = true;
			return;
		}
		if (this.textTick >= 0) {
			this.textTick--;
			if (this.textTick < 0) {
				this.textTick = textDelay;
				this.textChar++;
				// At the end of a line it moves to the next; past the last line it pins the
				// position at the end of that line, so paintCenterText shows all of it.
				if (this.textChar >= storyTexts[this.storyIndex][this.textLine].length()) {
					this.textChar = 0;
					this.textLine++;
					if (this.textLine >= storyTexts[this.storyIndex].length) {
						this.textLine = storyTexts[this.storyIndex].length - 1;
						this.textChar = storyTexts[this.storyIndex][this.textLine].length();
						this.textDone = true;
					}
				}
			}
		}
	}

	/**
	 * Each line is centred by the width of its full text, so characters do not shift as they
	 * appear; an 80-pixel line starts at x 24.
	 */
	private void paintCenterText(Graphics graphics, int color, int top) {
		graphics.setColor(color);
		for (int line = 0; line <= this.textLine; line++) {
			String text;
			if (line < this.textLine) {
				text = storyTexts[this.storyIndex][line];
			} else {
				text = storyTexts[this.storyIndex][line].substring(0, this.textChar);
			}
			graphics.drawString(text, (128 - gameFont.stringWidth(storyTexts[this.storyIndex][line])) / 2,
					top + line * gameFont.getHeight(), 20);
		}
	}

	/**
	 * Clearing effectType makes the script and dialog screens after the load draw the plain map.
	 */
	private void enterMapChange() {
		this.effectType = -1;
		this.timer = 0;
		screenState = 7;
	}

	private void finishMapChange() {
		enterScript();
	}

	/**
	 * Loads the whole map in one tick and sets the bar to full; paintLoadingBar sees 108 and
	 * resumes the rest of the line on the new map.
	 */
	private void loadNextMap() {
		loadLevel(mapId, 0);
		this.timer = 108;
	}

	private void paintLoadingBar(Graphics graphics) {
		clearScreen(graphics);
		if (this.timer == 108)
			finishMapChange();
		clearScreen(graphics);

		graphics.setColor(16777215);

		graphics.drawRect(10, 102, 108, 10);
		graphics.setColor(16777215);

		graphics.drawString("请等候", 64, 78, 65);
		graphics.setColor(255);

		graphics.fillRect(12, 104, this.timer, 7);
	}

	/**
	 * Type 0 splits its text into pages 88 pixels wide; type 15 first refills hit points and magic
	 * to their maxima. Sprite frames stay frozen while the dialog is up.
	 */
	private void startDialog() {
		this.timer = 0;
		this.dialogText = this.mapTexts[this.dialogTextIndex];
		switch (this.dialogType) {
		case 0:
			layoutText(this.dialogText, 88);
			break;
		case 15:
			if (hero != null) {
				hero.values[4] = hero.values[6];
				hero.values[5] = hero.values[7];
			}
			this.pageIndex = 0;
			this.pageCount = 2;
			break;
		}
		freezeFrames();
		screenState = 3;
	}

	/**
	 * Clears the key so the press that closed the dialog is not read by the script, then resumes
	 * the script.
	 */
	private void endDialog() {
		this.pages = null;
		this.pageSpeakers = null;
		this.pageIndex = 0;
		currentKey = 0;
		enterScript();
		unfreezeFrames();
		System.gc();
	}

	private void paintDialogScreen(Graphics graphics) {
		if (this.effectType != 0 && this.effectType != 12) {
			if (this.effectType != 1 && this.effectType != 2 && this.effectType != 3) {
				if (this.effectType == 13) {
					clearScreen(graphics);
					hero.draw(graphics, 80, 80);
				} else {
					paintWorld(graphics);
				}
			} else {
				clearScreen(graphics);
				if (containsId(npcs, -6)) {
					RingEffect npc = getNpc(-6);
					SpriteData.drawAnimFrame(graphics, npc.attrs[0], 0, 64, 53, npc.attrs[7]);
				}
				hero.draw(graphics, 64, 67);
			}
		} else {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 128, 128);
		}
		paintDialog(graphics, this.dialogType);
	}

	/**
	 * -128 is the released state, so only a pressed key advances. Type 15 goes from the heal
	 * notice to the save prompt (-6 saves and, once the save is written, shows the result page,
	 * -7 closes) and then to the saved message.
	 */
	private void handleDialogKey(int key) {
		switch (this.dialogType) {
		// Type 0: each press turns a page, and the press past the last page ends the dialog.
		case 0:
			if (key != -128) {
				this.pageIndex++;
				if (this.pageIndex >= this.pageCount) {
					break;
				}
			}
			return;
		// Type 1 is a single message that any press closes.
		case 1:
			if (key != -128) {
				break;
			}
			return;
		case 15:
			if (this.pageIndex == 0 && key != -128) {
				this.pageIndex++;
				return;
			}
			if (this.pageIndex == 1) {
				if (key == -6) {
					if (saveGame()) {
						this.pageIndex++;
					}
					return;
				}
				if (key == -7) {
					break;
				}
				return;
			}
			if (this.pageIndex == 2 && key != -128) {
				break;
			}
			return;
		default:
			return;
		}
		endDialog();
	}

	// splits the text into pages of two lines; '*' breaks a page, '#' also switches the speaker
	private void layoutText(String text, int width) {
		// speakerToggle flips at each '#'; lineSpeaker lags one page behind it, so the page that
		// ends at a '#' still belongs to the earlier speaker.
		boolean speakerToggle = false;
		boolean lineSpeaker = false;
		boolean more = true;
		int start = 0;
		int end = 0;
		int lineCount = -1;
		String[] lines = new String[2];
		this.pageCount = 0;
		this.pageIndex = 0;
		if (this.pages == null || this.pageSpeakers == null) {
			this.pages = new Vector();
			this.pageSpeakers = new Vector();
		}
		this.pages.removeAllElements();
		this.pageSpeakers.removeAllElements();
		while (more) {
			boolean breakHit = false;
			// Grows end one character at a time while the text fits in width; a '*' or '#' stops
			// the line early.
			while (gameFont.stringWidth(text.substring(start, end)) < width) {
				end++;
				// Running past the end of the text sets more to false, making this the last line.
				if (end > text.length()) {
					more = false;
					break;
				}
				if (end >= text.length() || text.charAt(end) != '*' && text.charAt(end) != '#') {
					continue;
				}
				breakHit = true;
				if (text.charAt(end) == '#') {
					speakerToggle = !speakerToggle;
				}
				break;
			}
			// Without a marker the last step made the line too wide or ran past the end, so end
			// steps back one.
			if (!breakHit) {
				end--;
			}
			lineCount++;
			// Lines are cut from dialogText, the same string as text when startDialog is the
			// caller.
			lines[lineCount % 2] = this.dialogText.substring(start, end);
			// A page is stored after two lines, at the end, or at a marker. At a marker end steps
			// over the marker, and a lone first line resets lineCount so the next page starts
			// again in slot 0.
			if (lineCount % 2 == 1 || !more || breakHit) {
				if (breakHit) {
					end++;
					if (lineCount % 2 == 0) {
						lineCount--;
					}
				}
				if (lineSpeaker) {
					this.pageSpeakers.addElement("1");
				} else {
					this.pageSpeakers.addElement("0");
				}
				this.pages.addElement(lines);
				lineSpeaker = speakerToggle;
				// A new array for each page, since pages keeps a reference to the stored one.
				lines = new String[2];
			}
			start = end;
		}
		this.pageCount = (byte) this.pages.size();
		this.dialogText = null;
	}

	/**
	 * The caller's colour is saved and put back at the end.
	 */
	private void paintDialog(Graphics graphics, int type) {
		int color = graphics.getColor();
		if (type == 1) {
			// Type 1 text longer than 9 characters is split: the first 9 centred at x 64, the rest
			// centred at x 39 on the line below.
			if (this.dialogText.length() > 9) {
				paintFrame(graphics, 3);
				graphics.setColor(16777215);
				graphics.drawString(this.dialogText.substring(0, 9), 64, 61, 65);
				graphics.drawString(this.dialogText.substring(9), 39, 77, 65);
			} else {
				paintFrame(graphics, 2);
				graphics.setColor(16777215);
				graphics.drawString(this.dialogText, 64, 70, 65);
			}
			return;
		}
		if (type == 15) {
			if (this.pageIndex == 0) {
				paintFrame(graphics, 2);
				graphics.setColor(16777215);
				graphics.drawString(saveDialogTexts[0], 64, 68, 65);
			} else if (this.pageIndex == 1) {
				paintFrame(graphics, 3);
				graphics.setColor(16777215);
				graphics.drawString(saveDialogTexts[1], 64, 61, 65);

				graphics.setColor(255);
				graphics.drawString(saveDialogTexts[2], 39, 77, 65);
				graphics.drawString(saveDialogTexts[3], 89, 77, 65);
			} else {
				if (this.pageIndex != 2) {
					return;
				}
				paintFrame(graphics, 2);
				graphics.setColor(16777215);
				graphics.drawString(saveDialogTexts[4], 64, 70, 65);
			}
			return;
		}
		String[] lines = (String[]) this.pages.elementAt(this.pageIndex);
		int speaker;
		int textX;
		// Frame side and text x come from the page's speaker: speaker 0 follows firstSpeakerSide,
		// speaker 1 secondSpeakerSide, and side 0 means left.
		if ((speaker = Integer.parseInt((String) this.pageSpeakers.elementAt(this.pageIndex))) == 0 && this.firstSpeakerSide == 0
				|| speaker != 0 && this.secondSpeakerSide == 0) {
			textX = 3;
			paintFrame(graphics, 0);
		} else {
			textX = 31;
			paintFrame(graphics, 1);
		}
		graphics.setColor(16777215);
		for (int line = 0; line < lines.length; line++) {
			if (lines[line] != null) {
				// Lines start 2 pixels inside the frame, one font height apart.
				graphics.drawString(lines[line], textX, 98 + line * gameFont.getHeight() + 2, 20);
			}
		}
		graphics.setColor(color);
	}

	/**
	 * Kinds 2 and 3 are centred boxes 16 and 32 pixels tall, so kind 3 sits at y (128 - 32) / 2 =
	 * 48. Kinds 0 and 1 are 100-wide boxes at the bottom, at x 0 or 28.
	 */
	private static void paintFrame(Graphics graphics, int kind) {
		int x = 0;
		int y = 0;
		int height = 0;
		switch (kind) {
		case 2:
		case 3:
			height = 16 * (kind - 1);
			x = 16;
			y = (128 - height) / 2;
			graphics.setColor(1981770);
			graphics.fillRoundRect(x, y, 96, height, 10, 10);

			graphics.setColor(0);
			graphics.setStrokeStyle(0);
			graphics.drawRoundRect(x, y, 96, height, 10, 10);
			break;
		case 0:
		case 1:
			x = 28 * kind;
			y = 97;
			height = 30;
			graphics.setColor(1981770);
			graphics.fillRoundRect(x, y, 100, height, 10, 10);

			graphics.setColor(0);
			graphics.setStrokeStyle(0);
			graphics.drawRoundRect(x, y, 100, height, 10, 10);
		}
	}

	/**
	 * Builds the text for the G command from the change fields: an item name with its count, hit
	 * points or money, after '+' when changeSign is 0 and '-' otherwise.
	 */
	private void showChange() {
		this.timer = 0;

		String sign = "-";
		if (this.changeSign == 0)
			sign = "+";
		if (this.changeType == 0) {
			this.changeMessage = SpriteData.itemInfo[this.changeValue][0] + sign + this.changeAmount;
		} else if (this.changeType == 1) {
			this.changeMessage = "生命" + sign + this.changeValue;
		} else if (this.changeType == 15) {
			this.changeMessage = "金钱" + sign + this.changeValue;
		}

		screenState = 5;
	}

	private void paintChangeMessage(Graphics graphics) {
		paintFrame(graphics, 2);
		graphics.setColor(16777215);
		graphics.drawString(this.changeMessage, 64, 70, 65);
	}

	/**
	 * Any press closes the change message, resumes the script and clears the key.
	 */
	private void handleAnyKey(int key) {
		if (key != -128) {
			enterScript();
			currentKey = 0;
		}
	}

	/**
	 * The lines must be loaded before their index range is taken from them.
	 */
	private void loadMapTexts(int map) {
		loadScript(map);
		firstScriptIndex = 0;
		lastScriptIndex = (short)(this.scriptLines.length - 1);
		nextScriptIndex = firstScriptIndex;
		this.mapTexts = loadStrings("/res/mapdata.text.bin", map);
	}

	// reads the map's script lines, each ending with '#'
	private void loadScript(int map) {
		StringBuffer buffer = new StringBuffer();
		try {
			InputStream is = getClass().getResourceAsStream("/res/script.bin");
			DataInputStream in;
			(in = new DataInputStream(is)).skip(scriptOffsets[2 * map]);
			this.scriptLines = new String[scriptOffsets[2 * map + 1]];
			for (int line = 0; line < this.scriptLines.length; line++) {
				char c;
				// Reads one byte per character up to '#', which is added back so the stored line
				// keeps its terminator.
				while ((c = (char) in.read()) != '#') {
					buffer.append(c);
				}
				this.scriptLines[line] = buffer.toString() + '#';
				buffer.delete(0, buffer.length());
			}
			in.close();
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	private String[] loadStrings(String path, int map) {
		// textOffsets holds per map its string count and the byte where the next map's strings
		// start, so map m starts at entry 2m - 1: map 1 reads 4 strings from byte 997, while map 0
		// reads 10 from byte 0.
		String[] ret = new String[textOffsets[(2 * map)]];
		long offset = 0L;
		if (map > 0) {
			offset = textOffsets[(2 * map - 1)];
		}
		try {
			InputStream is = getClass().getResourceAsStream(path);
			DataInputStream in;
			(in = new DataInputStream(is)).skip(offset);
			for (int i = 0; i < ret.length; i++) {
				// Each string has the two-byte length prefix that readUTF expects.
				ret[i] = in.readUTF();
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	// starts the first script whose condition holds
	private void runScripts() {
		// Nothing is tried until a map's scripts are loaded.
		if (this.scriptLines == null)
			return;
		this.scriptMapId = mapId;
		// A matching line is started and the scan stops; lines before nextScriptIndex wait for a
		// later tick.
		for (int index = nextScriptIndex; index <= lastScriptIndex; index++) {
			if (checkCondition(index)) {
				currentScriptIndex = (short) index;
				nextScriptIndex = (short) (index + 1);
				if (nextScriptIndex > lastScriptIndex) {
					nextScriptIndex = firstScriptIndex;
				}
				this.currentScript = this.scriptLines[index];
				// The condition part up to '@' is dropped, leaving only the commands.
				skipScript(this.currentScript.indexOf('@') + 1);
				enterScript();
				return;
			}
			if (index == lastScriptIndex) {
				nextScriptIndex = firstScriptIndex;
			}
		}
	}

	// runs script commands up to the next one not chained with '&'
	private boolean executeScript() {
		// Returns true only when no line is running; otherwise it runs commands and returns false,
		// leaving updateScript or another screen in charge.
		if (this.currentScript == null) {
			return true;
		}
		this.scriptDone = false;
		// chained starts true so the first command always runs; after that only commands prefixed
		// by '&' run in the same call. In "S02&P05#" both run together, while in "S02P05#" P05
		// waits until the script resumes.
		boolean chained = true;
		while (true) {
			char command;
			try {
				command = this.currentScript.charAt(0);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
			// '#' ends the line: its counter rises and currentScript is cleared, so the next
			// updateScript call returns true.
			if (command == '#') {
				eventCounters[eventIndex(currentScriptIndex)]++;
				this.currentScript = null;
				break;
			}
			if (command != '&' && !chained) {
				return false;
			}
			chained = false;
			if (command == '&') {
				chained = true;
				skipScript(1);
				continue;
			}
			int length;
			switch (command) {
			case 'A': {
				// place the hero or an object
				int id = parseHex(this.currentScript, 1, 2);
				int tileX = parseHex(this.currentScript, 3, 4);
				int tileY = parseHex(this.currentScript, 5, 6);
				int direction = parseHex(this.currentScript, 7, 7);
				// The hero is created at level 10 the first time and moved afterwards; other ids
				// are spawned if absent and moved otherwise.
				if (id == 0) {
					if (hero == null) {
						createHero(10, tileX, tileY, direction);
						placeHero();
						setCamera(hero.attrs[1], hero.attrs[2]);
					} else {
						hero.setPosition(tileX * 16 + 8, tileY * 16 + 8);
						hero.setTarget(hero.attrs[1], hero.attrs[2]);
						hero.setFacing(direction);
						placeHero();
						setCamera(hero.attrs[1], hero.attrs[2]);
					}
				} else {
					// Ids are stored negated, so script id 5 is object -5.
					if (!containsId(npcs, -id) && !containsId(mobs, -id)) {
						spawnMapObject(mapId, -id, tileX, tileY);
						if (containsId(npcs, -id)) {
							getNpc(-id).setDirection(direction);
						} else if (containsId(mobs, -id)) {
							getMob(-id).setDirection(direction);
						}
					} else if (containsId(npcs, -id)) {
						RingEffect npc;
						(npc = getNpc(-id)).setPosition(tileX * 16 + 8, tileY * 16 + 8);
						npc.setDirection(direction);
					} else if (containsId(mobs, -id)) {
						Mob mob;
						(mob = getMob(-id)).setPosition(tileX * 16 + 8, tileY * 16 + 8);
						mob.setTarget(mob.attrs[1], mob.attrs[2]);
						mob.setDirection(direction);
					}
				}
				length = 8;
				break;
			}
			case 'B': {
				// change a map tile
				int tileX = parseHex(this.currentScript, 1, 2);
				int tileY = parseHex(this.currentScript, 3, 4);
				int value;
				// B: tile x, tile y, value, with FF standing for -128, a blocked empty cell. The
				// change is remembered per map in tileOverrides.
				if ((value = parseHex(this.currentScript, 5, 6)) == 255) {
					value = -128;
				}
				putMarker(mapId, tileX, tileY, (byte) value);
				length = 7;
				break;
			}
			case 'C': {
				// turn or animate the hero or an object
				int mode = parseHex(this.currentScript, 1, 1);
				int id = parseHex(this.currentScript, 2, 3);
				if (mode == 0) {
					int direction = parseHex(this.currentScript, 4, 4);
					if (id == 0) {
						if (direction == 15) {
							int facing;
							direction = (facing = hero.attrs[6]) != 0 && facing != 2 ? facing != 1 && facing != 3 ? 0 : facing - 1 : facing + 1;
						}
						hero.setFacing(direction);
					} else if (containsId(mobs, -id)) {
						if (direction == 15) {
							int facing = hero.attrs[6];
							getMob(-id).setDirection(facing != 0 && facing != 2 ? facing != 1 && facing != 3 ? 0 : facing - 1 : facing + 1);
						} else {
							getMob(-id).setDirection(direction);
						}
					} else if (containsId(npcs, -id)) {
						if (direction == 15) {
							int facing = hero.attrs[6];
							getNpc(-id).setDirection(facing != 0 && facing != 2 ? facing != 1 && facing != 3 ? 0 : facing - 1 : facing + 1);
						} else {
							getNpc(-id).setDirection(direction);
						}
					}
				} else if (mode == 1) {
					int action = parseHex(this.currentScript, 4, 4);
					if (id == 0) {
						hero.setState(action);
					} else {
						Mob mob;
						if ((mob = getMob(-id)) != null) {
							mob.changeState(action, 0);
						}
					}
				}
				length = 5;
				break;
			}
			case 'D':
				// show a dialog
				this.dialogType = (byte) parseHex(this.currentScript, 1, 1);
				this.firstSpeakerSide = (byte) parseHex(this.currentScript, 2, 3);
				this.secondSpeakerSide = (byte) parseHex(this.currentScript, 4, 5);
				this.dialogTextIndex = (byte) parseHex(this.currentScript, 6, 7);
				startDialog();
				length = 8;
				break;
			case 'G':
				// give or take items, hit points or money
				this.changeSign = (byte) parseHex(this.currentScript, 1, 1);
				this.changeType = (byte) parseHex(this.currentScript, 2, 2);
				if (this.changeType == 0) {
					parseHex(this.currentScript, 3, 3);
					this.changeValue = parseHex(this.currentScript, 4, 5);
					this.changeAmount = (short) parseHex(this.currentScript, 6, 6);
					if (this.changeSign == 0) {
						Tower.addPotion(this.changeValue, this.changeAmount);
					}
				} else if (this.changeType == 1) {
					int percent = parseHex(this.currentScript, 4, 4);
					this.changeValue = (byte) parseHex(this.currentScript, 5, 6);
					if (percent == 1) {
						this.changeValue = hero.values[4] * this.changeValue / 100;
					}
					if (this.changeSign == 0) {
						hero.values[4] += this.changeValue;
						if (hero.values[4] > hero.values[6]) {
							hero.values[4] = hero.values[6];
						}
					} else {
						hero.values[4] -= this.changeValue;
						if (hero.values[4] < 0) {
							hero.values[4] = 0;
						}
					}
				} else if (this.changeType == 15) {
					this.changeValue = parseHex(this.currentScript, 3, 6);
					if (this.changeSign == 0) {
						hero.values[3] += this.changeValue;
					} else {
						hero.values[3] -= this.changeValue;
						if (hero.values[3] < 0) {
							hero.values[3] = 0;
						}
					}
				}
				showChange();
				length = 7;
				break;
			case 'L': {
				// remove an object
				int id = parseHex(this.currentScript, 1, 2);
				// L: removes object -id and records it so it is not respawned on this map.
				removeObject(mapId, -id);
				length = 5;
				break;
			}
			case 'P':
				// wait
				this.scriptDelay = parseHex(this.currentScript, 1, 2);
				length = 3;
				break;
			case 'R':
				// change map
				mapId = (byte) parseHex(this.currentScript, 1, 2);
				enterMapChange();
				length = 3;
				break;
			case 'S':
				// screen effect
				startEffect(parseHex(this.currentScript, 1, 2));
				length = 3;
				break;
			case 'T': {
				// move the hero vertically
				int distance = parseHex(this.currentScript, 1, 2);
				setObjectAt(hero.attrs[1], hero.attrs[2], (byte) 0);
				if (hero.attrs[6] == 2) {
					hero.attrs[2] += distance;
				} else if (hero.attrs[6] == 3) {
					hero.attrs[2] -= distance;
				}
				hero.setTarget(hero.attrs[1], hero.attrs[2]);
				placeHero();
				setCamera(hero.attrs[1], hero.attrs[2]);
				length = 3;
				break;
			}
			default:
				continue;
			}
			skipScript(length);
		}
		if (this.currentScript == null) {
			this.scriptDone = true;
		}
		this.conditionMet = false;
		return false;
	}

	// evaluates the condition part of a script line, up to '@'
	private boolean checkCondition(int index) {
		String condition;
		// The condition is the text up to and including '@'; tokens are read and cut from its
		// front, each setting conditionMet.
		if ((condition = this.scriptLines[index].substring(0, this.scriptLines[index].indexOf('@') + 1)) != "" && condition != null) {
			char c;
			while ((c = condition.charAt(0)) != '@') {
				int length;
				switch (c) {
				// '&' continues only if the previous token held, so "a&b" needs both.
				case '&':
					if (this.conditionMet) {
						length = 1;
						break;
					}
					return false;
				case 'C': {
					// hero inside an area or next to an object
					if (parseHex(condition, 1, 1) == 0) {
						int heroX = hero.attrs[1];
						int heroY = hero.attrs[2];
						int left = parseHex(condition, 2, 3) * 16;
						int top = parseHex(condition, 4, 5) * 16;
						int right = parseHex(condition, 6, 7) * 16 + 16;
						int bottom = parseHex(condition, 8, 9) * 16 + 16;
						this.conditionMet = SpriteData.isInsideRect(heroX, heroY, left, top, right, bottom);
					} else {
						parseHex(condition, 2, 3);
						int id = parseHex(condition, 4, 5);
						boolean pickup = false;
						int objectY = 0;
						int objectX = 0;
						if (containsId(npcs, -id)) {
							RingEffect npc;
							objectX = (npc = getNpc(-id)).attrs[1];
							objectY = npc.attrs[2];
							if (npc.attrs[0] == 7) {
								pickup = true;
							}
						} else if (containsId(mobs, -id)) {
							Mob mob;
							objectX = (mob = getMob(-id)).attrs[1];
							objectY = mob.attrs[2];
						}
						if (Math.abs(hero.attrs[1] - objectX) < 16 && Math.abs(hero.attrs[2] - objectY) < 16) {
							this.conditionMet = true;
							if (pickup) {
								removeObject(mapId, -id);
							}
						} else {
							this.conditionMet = false;
						}
					}
					length = 10;
					break;
				}
				case 'E': {
					// event counter equals a value
					int counter = parseHex(condition, 1, 2);
					int value = parseHex(condition, 3, 3);
					this.conditionMet = eventCounters[counter] == value;
					length = 4;
					break;
				}
				case 'H': {
					// object present
					this.conditionMet = false;
					// H mode 1: object -id is still present; digit 2 is not read.
					int mode = parseHex(condition, 1, 1);
					int id = parseHex(condition, 3, 4);
					if (mode != 0 && mode == 1 && (containsId(npcs, -id) || containsId(mobs, -id))) {
						this.conditionMet = true;
					}
					length = 5;
					break;
				}
				case 'K':
					// key pressed
					this.conditionMet = matchKey(parseHex(condition, 1, 2), currentKey);
					length = 3;
					break;
				case 'L': {
					// object gone
					int id = parseHex(condition, 1, 2);
					this.conditionMet = !containsId(mobs, -id) && !containsId(npcs, -id);
					length = 3;
					break;
				}
				case '|':
					// '|' accepts as soon as the part before it held; otherwise the part after
					// decides.
					if (this.conditionMet) {
						return true;
					}
					length = 1;
					break;
				default:
					continue;
				}
				condition = condition.substring(length, condition.length());
			}
			return this.conditionMet;
		}
		throw new NullPointerException("Script condition error!");
	}

	/**
	 * Key is the two-digit map plus id, so map 3 and id -5 give "03-5"; the object's cell is
	 * cleared. Id -127 is not recorded, so it returns when its map reloads.
	 */
	private void removeObject(int map, int id) {
		String mapKey;
		if ((mapKey = String.valueOf(map)).length() == 1) {
			mapKey = "0" + mapKey;
		}
		String key = mapKey + id;
		if (containsId(mobs, id)) {
			Mob mob = getMob(id);
			removeMob(id);
			setObjectAt(mob.attrs[1], mob.attrs[2], (byte)0);
			removedObjects.put(key, mob);
			return;
		}
		if (containsId(npcs, id)) {
			RingEffect npc = getNpc(id);
			removeNpc(id);
			setObjectAt(npc.attrs[1], npc.attrs[2], (byte)0);
			if (id != -127) {
				removedObjects.put(key, npc);
			}
		}
	}

	/**
	 * readMapLayers checks this to skip respawning removed objects.
	 */
	private static boolean isRemoved(int map, byte id) {
		String mapKey = String.valueOf(map);
		if (mapKey.length() == 1) {
			mapKey = "0" + mapKey;
		}
		String key = mapKey + id;
		return removedObjects.containsKey(key);
	}

	private static void removeNpc(int id) {
		npcs.remove(String.valueOf(id));
	}

	private static void removeMob(int id) {
		mobs.remove(String.valueOf(id));
	}

	/**
	 * Every table is keyed by the id's decimal string, so -5 is "-5".
	 */
	private static boolean containsId(Hashtable hashtable, int id) {
		return hashtable.containsKey(String.valueOf(id));
	}

	private static RingEffect getNpc(int id) {
		return (RingEffect) npcs.get(String.valueOf(id));
	}

	private static Mob getMob(int id) {
		return (Mob) mobs.get(String.valueOf(id));
	}

	/**
	 * Reads characters from..to inclusive as hex, and bad digits give 0; parseHex("A0a", 1, 2) is
	 * 10.
	 */
	private static int parseHex(String s, int from, int to) {
		try {
			return Integer.parseInt(s.substring(from, to + 1), 16);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void skipScript(int count) {
		this.currentScript = this.currentScript.substring(count, this.currentScript.length());
	}

	// digit 0-9, soft keys 14/15 and '*'/'#' as 16/17
	private static boolean matchKey(int code, int key) {
		// Codes 0-9 match that number key, and 2, 4, 5, 6 and 8 also match the keys -1, -3, -5, -4
		// and -2. Codes 14 and 15 match 8 - code, that is -6 and -7, the soft keys.
		if ((0 <= code) && (code <= 9)) {
			if ((code == key - KEY_NUM0) || ((code == 5) && (key == -5)) || ((code == 2) && (key == -1)) || ((code == 4) && (key == -3)) || ((code == 6) && (key == -4)) || ((code == 8) && (key == -2))) {
				return true;
			}
		} else if ((14 <= code) && (code <= 15)) {
			if (8 - code == key) {
				return true;
			}
		} else if ((16 <= code) && (code <= 17) && (((code == 16) && (key == KEY_STAR)) || ((code == 17) && (key == KEY_POUND)))) {
			return true;
		}
		return false;
	}

	/**
	 * Key is the map in two decimal digits then column and row in two hex digits each: map 2, tile
	 * (10, 3) gives "020a03". The value is stored as a decimal string and written to the live
	 * object layer.
	 */
	private void putMarker(int map, int tileX, int tileY, byte value) {
		String mapKey = String.valueOf(map);
		String xKey = Integer.toHexString(tileX);
		String yKey = Integer.toHexString(tileY);
		if (mapKey.length() == 1) {
			mapKey = "0" + mapKey;
		}
		if (xKey.length() == 1) {
			xKey = "0" + xKey;
		}
		if (yKey.length() == 1) {
			yKey = "0" + yKey;
		}
		String key = mapKey + xKey + yKey;
		tileOverrides.put(key, String.valueOf(value));
		setObjectTile(tileX, tileY, value);
	}

	private static boolean hasMarker(int map, int tileX, int tileY) {
		String mapKey = String.valueOf(map);
		String xKey = Integer.toHexString(tileX);
		String yKey = Integer.toHexString(tileY);

		if (mapKey.length() == 1)
			mapKey = "0" + mapKey;
		if (xKey.length() == 1)
			xKey = "0" + xKey;
		if (yKey.length() == 1) {
			yKey = "0" + yKey;
		}

		String key = mapKey + xKey + yKey;

		return tileOverrides.containsKey(key);
	}

	/**
	 * Called only after hasMarker has found the key.
	 */
	private static byte getMarkerValue(int map, int tileX, int tileY) {
		String mapKey = String.valueOf(map);
		String xKey = Integer.toHexString(tileX);
		String yKey = Integer.toHexString(tileY);

		if (mapKey.length() == 1) {
			mapKey = "0" + mapKey;
		}
		if (xKey.length() == 1) {
			xKey = "0" + xKey;
		}
		if (yKey.length() == 1) {
			yKey = "0" + yKey;
		}
		String key = mapKey + xKey + yKey;

		return (byte) Integer.parseInt((String) tileOverrides.get(key));
	}

	// global event counter index of a script line of the current map
	private int eventIndex(int index) {
		int offset = 0;
		for (int map = 0; map < this.scriptMapId; map++) {
			offset += scriptOffsets[(2 * map + 1)];
		}
		return offset + index;
	}

	/**
	 * Stops sprite animation frames while a dialog is up; endDialog undoes it.
	 */
	private static void freezeFrames() {
		Tower.framesFrozen = true;
		Mob.framesFrozen = true;
	}

	private static void unfreezeFrames() {
		Tower.framesFrozen = false;
		Mob.framesFrozen = false;
	}

	private static void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	/**
	 * Releases the previous level, then loads shared images, the level's sheet list, the tiles its
	 * object types need, the map layers and finally the scripts and texts. Repaints at 60 and 90
	 * move the loading bar during the busy tick. loadMapHeader must have run so mapSizes is set.
	 */
	private void loadLevel(int level, int entry) {
		sheetImages = null;
		tileImages = null;
		mobs = null;
		npcs = null;
		mapData = null;
		objectLayer = null;
		this.scriptLines = null;
		this.dialogText = null;
		this.mapTexts = null;
		groundTiles = null;
		objectTypes = null;
		objectTiles = null;
		System.gc();

		// One sheet fewer than offset entries, since each sheet ends where the next offset begins.
		sheetImages = new Image[SpriteData.imageOffsets.length - 1];
		tileImages = new Image[SpriteData.spriteRects.length];

		loadCommonImages();
		loadLevelItems(level);
		loadImages(this.levelImageIds, this.levelTileIds);

		this.timer = 60;
		repaint();
		serviceRepaints();

		buildSpriteData();

		readMapLayers(level, entry);

		this.timer = 90;
		repaint();
		serviceRepaints();

		loadMapTexts(level);
	}

	/**
	 * allitems.bin at the map's offset holds: a short count of sheet-id bytes, a short count of
	 * tile lists each with its own short count of shorts, then ground tiles, object tiles and
	 * object types, each after a short count.
	 */
	private void readLevelItems(int level) {
		InputStream is = "".getClass().getResourceAsStream("/res/allitems.bin");
		DataInputStream in = new DataInputStream(is);
		try {
			in.skip(itemOffsets[level]);

			this.levelImageIds = new byte[in.readShort()];
			for (int i = 0; i < this.levelImageIds.length; i++) {
				this.levelImageIds[i] = in.readByte();
			}
			this.levelTileIds = new short[in.readShort()][];
			for (int i = 0; i < this.levelTileIds.length; i++) {
				this.levelTileIds[i] = new short[in.readShort()];
				for (int j = 0; j < this.levelTileIds[i].length; j++) {
					this.levelTileIds[i][j] = in.readShort();
				}
			}
			groundTiles = new short[in.readShort()];
			for (int i = 0; i < groundTiles.length; i++) {
				groundTiles[i] = in.readShort();
			}
			objectTiles = new short[in.readShort()];
			for (int i = 0; i < objectTiles.length; i++) {
				objectTiles[i] = in.readShort();
			}
			objectTypes = new byte[in.readShort()];
			for (int i = 0; i < objectTypes.length; i++)
				objectTypes[i] = in.readByte();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadLevelItems(int level) {
		readLevelItems(level);
	}

	private void loadCommonImages() {
		loadImages(Midlet.imageGroups[0], null);
	}

	// collects the sheets and tiles used by the level's object types
	private void buildSpriteData() {
		// Merges the image groups of every object type so a sheet shared by several types is
		// loaded once with the union of their tiles; object type t uses imageGroups[t - 1] and
		// tileGroups[t - 1].
		Vector ids = new Vector();
		Vector tileLists = new Vector();
		for (int i = 0; i < objectTypes.length; i++) {
			for (int j = 0; j < Midlet.imageGroups[objectTypes[i] - 1].length; j++) {
				String id = String.valueOf(Midlet.imageGroups[objectTypes[i] - 1][j]);
				if (!ids.contains(id)) {
					ids.addElement(id);
					Vector tiles = new Vector();
					for (int k = 0; k < Midlet.tileGroups[objectTypes[i] - 1][j].length; k++) {
						tiles.addElement(String.valueOf(Midlet.tileGroups[objectTypes[i] - 1][j][k]));
					}
					tileLists.addElement(tiles);
				} else {
					int indexOf = ids.indexOf(id);
					Vector tiles = (Vector) tileLists.elementAt(indexOf);
					for (int k = 0; k < Midlet.tileGroups[objectTypes[i] - 1][j].length; k++) {
						if (!tiles.contains(String.valueOf(Midlet.tileGroups[objectTypes[i] - 1][j][k]))) {
							tiles.addElement(String.valueOf(Midlet.tileGroups[objectTypes[i] - 1][j][k]));
						}
					}
					// Removing and reinserting at the same index keeps ids and tileLists aligned.
					tileLists.removeElementAt(indexOf);
					tileLists.insertElementAt(tiles, indexOf);
				}
			}
		}
		byte[] imageIds = new byte[ids.size()];
		short[][] tileIds = new short[ids.size()][];
		for (int i = 0; i < imageIds.length; i++) {
			imageIds[i] = (byte) Integer.parseInt((String) ids.elementAt(i));
			Vector tiles = (Vector) tileLists.elementAt(i);
			tileIds[i] = new short[tiles.size()];
			for (int j = 0; j < tiles.size(); j++) {
				tileIds[i][j] = (short) Integer.parseInt((String) tiles.elementAt(j));
			}
		}
		loadImages(imageIds, tileIds);
	}

	// loads the wanted sheets from mapdata.spg and cuts their tiles out
	private void loadImages(byte[] imageIds, short[][] tileIds) {
		// Reads mapdata.spg once in sheet order, taking each wanted sheet not yet loaded and
		// skipping the bytes of the others; sheet k spans imageOffsets[k] to imageOffsets[k + 1].
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/mapdata.spg"));
		boolean loaded = false;
		try {
			for (int sheet = 0; sheet < sheetImages.length; sheet++) {
				int wanted = 0;
				while (wanted < imageIds.length) {
					if (SpriteData.imageIds[sheet] != imageIds[wanted] || sheetImages[SpriteData.imageIds[sheet]] != null) {
						wanted++;
						continue;
					}
					loaded = true;
					byte[] data = new byte[(int) (SpriteData.imageOffsets[sheet + 1] - SpriteData.imageOffsets[sheet])];
					for (int i = 0; i < data.length; i++) {
						data[i] = in.readByte();
					}
					Runtime.getRuntime().freeMemory();
					sheetImages[SpriteData.imageIds[sheet]] = Image.createImage(data, 0, data.length);
					if (tileIds != null) {
						for (int i = 0; i < tileIds[wanted].length; i++) {
							if (sheetImages[SpriteData.imageIds[sheet]] != null && tileImages[tileIds[wanted][i]] == null) {
								short tile = tileIds[wanted][i];
								short transform = 0;
								// A two-entry rect points to another sprite plus a transform, so
								// that base sprite is cut; a six-entry rect has x, y, width and
								// height at 1 to 4 and its own transform at 5.
								if (SpriteData.spriteRects[tile].length == 2) {
									transform = SpriteData.spriteRects[tile][1];
									tile = SpriteData.spriteRects[tile][0];
									if (tileImages[tile] != null) {
										continue;
									}
								} else if (SpriteData.spriteRects[tile].length == 6) {
									transform = SpriteData.spriteRects[tile][5];
								}
								Runtime.getRuntime().freeMemory();
								// Each tile is drawn into a new image of its own size.
								tileImages[tile] = DirectUtils.createImage(SpriteData.spriteRects[tile][3], SpriteData.spriteRects[tile][4], 0);
								SpriteData.drawSpritePart(tileImages[tile].getGraphics(), sheetImages[SpriteData.imageIds[sheet]],
										SpriteData.spriteRects[tile][1], SpriteData.spriteRects[tile][2],
										SpriteData.spriteRects[tile][3], SpriteData.spriteRects[tile][4], 0, 0, 0, transform);
							}
						}
						// The sheet is released once its tiles are cut; sheets loaded without a
						// tile list stay.
						sheetImages[SpriteData.imageIds[sheet]] = null;
					}
					break;
				}
				// Skipping unwanted sheets keeps the stream at the start of the next sheet.
				if (!loaded) {
					in.skip(SpriteData.imageOffsets[sheet + 1] - SpriteData.imageOffsets[sheet]);
				} else {
					loaded = false;
				}
			}
		} catch (IOException e) {
			return;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes one record in the order loadGame reads it: map, hero attributes and values, event
	 * counters, removal keys, tile overrides, potion counts, then each npc and mob as key, x, y,
	 * state and direction. Returns true only after the record is stored.
	 */
	private static boolean saveGame() {
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore("RMSName", true)).getNumRecords() == 0) {
				// A one-byte first record makes record 1 exist so setRecord can overwrite it.
				store.addRecord(new byte[] { 0 }, 0, 1);
			}
		} catch (Exception e) {
		}
		if (store == null) {
			return false;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(bytes)).writeInt(mapId);
			out.writeShort(hero.attrs.length);
			for (int i = 0; i < hero.attrs.length; i++) {
				out.writeInt(hero.attrs[i]);
			}
			out.writeShort(hero.values.length);
			for (int i = 0; i < hero.values.length; i++) {
				out.writeInt(hero.values[i]);
			}
			out.writeShort(eventCounters.length);
			out.write(eventCounters, 0, eventCounters.length);
			out.writeShort(removedObjects.size());
			Enumeration removedKeys = removedObjects.keys();
			while (removedKeys.hasMoreElements()) {
				out.writeUTF((String) removedKeys.nextElement());
			}
			out.writeShort(tileOverrides.size());
			Enumeration overrideKeys = tileOverrides.keys();
			while (overrideKeys.hasMoreElements()) {
				String key = (String) overrideKeys.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) tileOverrides.get(key));
			}
			for (int i = 0; i < SpriteData.potionCounts.length; i++) {
				out.writeByte(SpriteData.potionCounts[i]);
			}
			// Object counts are written as single bytes and positions as shorts.
			out.writeByte(npcs.size());
			Enumeration npcKeys = npcs.keys();
			while (npcKeys.hasMoreElements()) {
				String key = (String) npcKeys.nextElement();
				out.writeUTF(key);
				out.writeShort(((RingEffect) npcs.get(key)).attrs[1]);
				out.writeShort(((RingEffect) npcs.get(key)).attrs[2]);
				out.writeByte(((RingEffect) npcs.get(key)).attrs[5]);
				out.writeByte(((RingEffect) npcs.get(key)).attrs[6]);
			}
			out.writeByte(mobs.size());
			Enumeration mobKeys = mobs.keys();
			while (mobKeys.hasMoreElements()) {
				String key = (String) mobKeys.nextElement();
				out.writeUTF(key);
				out.writeShort(((Mob) mobs.get(key)).attrs[1]);
				out.writeShort(((Mob) mobs.get(key)).attrs[2]);
				out.writeByte(((Mob) mobs.get(key)).attrs[5]);
				out.writeByte(((Mob) mobs.get(key)).attrs[6]);
			}
			saveBuffer = bytes.toByteArray();
			store.setRecord(1, saveBuffer, 0, saveBuffer.length);
			System.gc();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the record saveGame wrote, in the same order, into the saved arrays, counters and
	 * tables; any read error returns false and the menu starts a new game.
	 */
	private static boolean loadGame() {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("RMSName", true)).getNumRecords() > 0) {
				saveBuffer = store.getRecord(1);
			}
			store.closeRecordStore();
			if (saveBuffer == null) {
				return false;
			}
			ByteArrayInputStream bytes = new ByteArrayInputStream(saveBuffer);
			DataInputStream in;
			mapId = (byte) (in = new DataInputStream(bytes)).readInt();
			savedAttrs = new int[in.readShort()];
			for (int i = 0; i < savedAttrs.length; i++) {
				savedAttrs[i] = in.readInt();
			}
			savedValues = new int[in.readShort()];
			for (int i = 0; i < savedValues.length; i++) {
				savedValues[i] = in.readInt();
			}
			eventCounters = new byte[in.readShort()];
			in.read(eventCounters, 0, eventCounters.length);
			short removedCount = in.readShort();
			removedObjects.clear();
			for (int i = 0; i < removedCount; i++) {
				String key = in.readUTF();
				// Only keys are kept, which is all isRemoved checks.
				removedObjects.put(key, "");
			}
			short overrideCount = in.readShort();
			tileOverrides.clear();
			for (int i = 0; i < overrideCount; i++) {
				String key = in.readUTF();
				String value = in.readUTF();
				tileOverrides.put(key, value);
			}
			System.out.println("");
			for (int i = 0; i < SpriteData.potionCounts.length; i++) {
				SpriteData.potionCounts[i] = in.readByte();
			}
			byte npcCount;
			// Rows hold id, x, y, state and direction, as restoreObjects reads them.
			savedNpcs = new int[npcCount = in.readByte()][5];
			for (int i = 0; i < npcCount; i++) {
				savedNpcs[i][0] = Integer.parseInt(in.readUTF());
				savedNpcs[i][1] = in.readShort();
				savedNpcs[i][2] = in.readShort();
				savedNpcs[i][3] = in.readByte();
				savedNpcs[i][4] = in.readByte();
			}
			byte mobCount;
			savedMobs = new int[mobCount = in.readByte()][5];
			for (int i = 0; i < mobCount; i++) {
				savedMobs[i][0] = Integer.parseInt(in.readUTF());
				savedMobs[i][1] = in.readShort();
				savedMobs[i][2] = in.readShort();
				savedMobs[i][3] = in.readByte();
				savedMobs[i][4] = in.readByte();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void clearScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);
	}

	/**
	 * Reads the map sizes and sets an 8 by 8 tile view drawn 10 tiles each way.
	 */
	public void loadMapHeader() {
		readMapSizes("/res/mapdata.map");
		viewTilesX = 8;
		viewTilesY = 8;
		this.drawTilesX = (byte) (viewTilesX + 2);
		this.drawTilesY = (byte) (viewTilesY + 2);
	}

	// reads the ground and object layers of a map and spawns its objects
	private void readMapLayers(int map, int entry) {
		// mapdata.map holds one count byte, two size bytes per map, then per map a ground layer
		// and an object layer of width * height bytes each, row by row.
		loadingMapId = (byte) map;
		InputStream is = "".getClass().getResourceAsStream("/res/mapdata.map");
		byte value = 126;
		mapWidth = this.mapSizes[2 * map];
		mapHeight = this.mapSizes[2 * map + 1];
		mapPixelWidth = mapWidth * 16;
		mapPixelHeight = mapHeight * 16;
		mapData = new byte[mapHeight][mapWidth];
		objectLayer = new byte[mapHeight][mapWidth];
		int offset = 0;
		for (int m = 1; m <= map; m++) {
			offset += 2 * this.mapSizes[2 * (m - 1)] * this.mapSizes[2 * (m - 1) + 1];
		}
		// Skips the header and the two layers of every earlier map: for map 1 after a 20 by 15 map
		// 0 in a 9-map file that is 2 * 300 + 1 + 18 = 619 bytes.
		int skip = offset + (1 + this.mapSizes.length);
		try {
			is.skip(skip);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (int row = 0; row < mapData.length; row++) {
			for (int col = 0; col < mapData[0].length; col++) {
				try {
					mapData[row][col] = (byte) is.read();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		mobs = new Hashtable();
		npcs = new Hashtable();
		for (int row = 0; row < objectLayer.length; row++) {
			for (int col = 0; col < objectLayer[0].length; col++) {
				try {
					value = (byte) is.read();
				} catch (Exception e) {
					e.printStackTrace();
				}
				objectLayer[row][col] = value;
				// A script change to this cell replaces the stored value.
				if (hasMarker(loadingMapId, col, row)) {
					objectLayer[row][col] = getMarkerValue(loadingMapId, col, row);
				}
				// Object ids -4 to -127 spawn their object unless it was removed on this map;
				// loading a save, entry 1, empties them all and restoreObjects respawns the saved
				// ones.
				if (value <= -4 && value > -128) {
					if (entry != 1 && !isRemoved(map, value)) {
						spawnMapObject(map, value, col, row);
					} else {
						objectLayer[row][col] = 0;
					}
				}
			}
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the header is read, and the stream is closed afterwards.
	 */
	private void readMapSizes(String path) {
		InputStream is = path.getClass().getResourceAsStream(path);
		try {
			byte count = (byte) is.read();
			this.mapSizes = new byte[count * 2];
			for (int i = 0; i < count; i++) {
				this.mapSizes[2 * i] = (byte) is.read();
				this.mapSizes[2 * i + 1] = (byte) is.read();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clamps the centre so the 128-pixel view stays inside the map, then draws the ground over the
	 * visible tiles and the object layer over two extra rows.
	 */
	private void paintMap(Graphics graphics, int x, int y) {
		Image[] tiles;
		if ((tiles = tileImages) == null) {
			return;
		}
		if (y < 64) {
			y = 64;
		}
		if (y > mapPixelHeight - 64) {
			y = mapPixelHeight - 64;
		}
		if (x < 64) {
			x = 64;
		}
		if (x > mapPixelWidth - 64) {
			x = mapPixelWidth - 64;
		}
		// A map no wider than 64 pixels is centred instead.
		if (mapPixelWidth <= 64) {
			x = mapPixelWidth >>> 1;
		}
		if (mapPixelHeight <= 64) {
			y = mapPixelHeight >>> 1;
		}
		scrollY = y - 64;
		scrollX = x - 64;
		// Tile and sub-tile offsets: a scroll of 40 gives first tile 2 and offset 8, so drawing
		// starts at x -8.
		int startRow = scrollY >> 4;
		int startCol = scrollX >> 4;
		int offsetY = scrollY % 16;
		int offsetX = scrollX % 16;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 64, 64);
		// ground layer
		int endCol = startCol + this.drawTilesX;
		int endRow = startRow + this.drawTilesY;
		for (int row = startRow; row < endRow; row++) {
			if (row >= 0) {
				if (row >= mapHeight) {
					break;
				}
				for (int col = startCol; col < endCol; col++) {
					if (col >= 0) {
						if (col >= mapWidth) {
							break;
						}
						int px = ((col - startCol) << 4) - offsetX;
						int py = ((row - startRow) << 4) - offsetY;
						if (mapData[row][col] != 0) {
							byte tile = mapData[row][col];
							// A sprite with no image of its own is drawn from its base tile with
							// the stored transform.
							short image = groundTiles[(tile - 1) << 1];
							if (tiles[image] == null) {
								short transform = SpriteData.spriteRects[image][1];
								SpriteData.drawSpritePart(graphics, tiles[SpriteData.spriteRects[image][0]], 0, 0, 16, 16, px, py, 0, transform);
							} else {
								graphics.drawImage(tiles[groundTiles[(tile - 1) << 1]], px, py, 0);
							}
						} else {
							graphics.setColor(0);
							graphics.fillRect(px, py, 16, 16);
						}
					}
				}
			}
		}
		// object layer, with the hero, mobs and npcs
		int objectEndCol = startCol + this.drawTilesX;
		int objectEndRow = startRow + this.drawTilesY + 2;
		for (int row = startRow; row < objectEndRow; row++) {
			if (row >= 0) {
				if (row >= mapHeight) {
					// Past the last map row nothing is left to draw, so the method ends.
					return;
				}
				for (int col = startCol; col < objectEndCol; col++) {
					if (col >= 0) {
						if (col >= mapWidth) {
							break;
						}
						int px = ((col - startCol) << 4) - offsetX;
						int py = ((row - startRow) << 4) - offsetY;
						if (objectLayer[row][col] > 0) {
							short image = objectTiles[objectLayer[row][col] - 1];
							if (tiles[image] == null) {
								short transform = SpriteData.spriteRects[image][1];
								SpriteData.drawSpritePart(graphics, tiles[SpriteData.spriteRects[image][0]], 0, 0, 16, 16, px, py, 0, transform);
							} else {
								// These two sprites are drawn 15 pixels above their cell.
								if (image == 229 || image == 210) {
									py -= 15;
								}
								graphics.drawImage(tiles[image], px, py, 0);
							}
						} else if (objectLayer[row][col] != -128 && objectLayer[row][col] != 0) {
							// Negative cells name their occupant, drawn when its row is reached,
							// so occupants of lower rows are drawn over higher ones.
							String id = String.valueOf(objectLayer[row][col]);
							if (objectLayer[row][col] == -1) {
								int screenX = hero.attrs[1] - scrollX;
								int screenY = hero.attrs[2] - scrollY;
								hero.draw(graphics, screenX, screenY);
							} else if (mobs.containsKey(id)) {
								Mob mob;
								int screenX = (mob = (Mob) mobs.get(id)).attrs[1] - scrollX;
								int screenY = mob.attrs[2] - scrollY;
								// Sprites more than 20 pixels off screen are skipped.
								if (screenX > -20 && screenX < 148 && screenY > -20 && screenY < 148) {
									mob.draw(graphics, screenX, screenY);
								}
							} else if (npcs.containsKey(id)) {
								RingEffect npc;
								int screenX = (npc = (RingEffect) npcs.get(id)).attrs[1] - scrollX;
								int screenY = npc.attrs[2] - scrollY;
								if (screenX > -20 && screenX < 148 && screenY > -20 && screenY < 148) {
									npc.draw(graphics, screenX, screenY);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Converts pixels to a cell by dividing by 16; cells outside the map count as blocked, as does
	 * any nonzero cell.
	 */
	public static boolean isBlocked(int x, int y) {
		int row = y / 16;
		int col = x / 16;
		if (row >= 0 && col >= 0 && row <= objectLayer.length - 1 && col <= objectLayer[0].length - 1) {
			if (objectLayer[row][col] == 0) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Takes pixels: (56, 88) sets row 5, column 3.
	 */
	public static void setObjectAt(int x, int y, byte value) {
		objectLayer[y / 16][x / 16] = value;
	}

	/**
	 * Takes tile coordinates, unlike setObjectAt.
	 */
	private static void setObjectTile(int x, int y, byte dataValue) {
		objectLayer[y][x] = dataValue;
	}

	/**
	 * Id -127 always becomes a prop; otherwise SpriteData.spawnTable[map][-id - 4] decides, one
	 * entry making a prop and four a mob.
	 */
	private void spawnMapObject(int map, int id, int tileX, int tileY) {
		int x = tileX * 16 + 8;
		int y = tileY * 16 + 8;

		if (id == -127) {
			spawnProp((byte) id, x, y);
			return;
		}
		int index = -id - 4;
		if (SpriteData.spawnTable[map][index].length == 1) {
			spawnProp((byte) id, x, y);
			return;
		}
		if (SpriteData.spawnTable[map][index].length == 4) {
			spawnMob((byte) id, x, y, SpriteData.spawnTable[map][index]);
		}
	}

	/**
	 * spriteInfo holds type, level, initial state and direction; the type picks its row of
	 * SpriteData.spriteMeta. The mob's cell is marked with its id so paintMap can look it up.
	 */
	private static void spawnMob(byte spawnId, int x, int y, byte[] spriteInfo) {
		byte type = spriteInfo[0];
		byte typeKind = SpriteData.spriteMeta[type][0];
		byte sightX = SpriteData.spriteMeta[type][1];
		byte sightY = SpriteData.spriteMeta[type][2];
		byte attackWidth = SpriteData.spriteMeta[type][3];
		byte attackReach = SpriteData.spriteMeta[type][4];
		byte spawnLevel = spriteInfo[1];
		byte initialState = spriteInfo[2];
		byte initialDirection = spriteInfo[3];
		// Image group is objectTypes[-id - 4] - 1, stored as attrs[0].
		byte image = (byte)(objectTypes[(-spawnId - 4)] - 1);

		int[] attrs = { image, x, y,
				x, y, initialState,
				initialDirection, 0 };

		int[] stats = { spawnId, typeKind, spawnLevel,
				0, 0, 0,
				0, 0, 0,
				0, 0, 0,
				0, 0, sightX,
				sightY, 0, 0,
				0, 0, 0,
				attackWidth, attackReach };

		Mob mob = new Mob();
		mob.setAttrs(attrs);
		mob.setStats(stats);
		mob.initFromLevel(spawnLevel);

		mobs.put(String.valueOf(spawnId), mob);

		setObjectAt(mob.attrs[1], mob.attrs[2], spawnId);
	}

	/**
	 * A prop holds only its image, position and id, and marks its cell with the id.
	 */
	private static void spawnProp(byte id, int x, int y) {
		byte image = (byte)(objectTypes[(-id - 4)] - 1);

		int[] attrs = { image, x, y,
				x, y, 0,
				0, 0 };

		int[] stats = { id, 0, 0,
				0 };

		RingEffect npc = new RingEffect();
		npc.setAttrs(attrs);
		npc.setStats(stats);

		npcs.put(String.valueOf(id), npc);

		setObjectAt(npc.attrs[1], npc.attrs[2], id);
	}
}
