/*
 * Runs a tile-sliding puzzle game on a full-screen canvas, covering the splash screens, the menus,
 * level play, saved progress and high scores. A single thread, started in the constructor, loops
 * over handleKey, updateGame and a synchronous repaint about every 40 ms. The keyPressed and
 * keyReleased callbacks only record the key and raise flags for that loop. The inMenu flag chooses
 * between the menu system, keyed by menuId and driven through setMenu and handleMenuInput, and the
 * play state machine held in state. Levels are read from /map.dat into grid arrays; their static
 * parts are drawn once into boardImage, while actors and changing tiles are drawn every frame.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Drawing width and height. They are either the sizes Slyder forces or the canvas size, and
     * they are fixed in the constructor.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Play state used while inMenu is false: 0 loads the level, 1 shows a tip page, 2 waits for a
     * move and 3 animates one. 4 counts down after a cleared level, 5 and 6 follow the loss of the
     * player actor, 7 ends the run, and 8 and 9 show two one-off text pages.
     */
    private int state;
    /**
     * True while menus are shown. paint, updateGame and handleKey each branch on it before
     * anything else.
     */
    private boolean inMenu;
    /**
     * Table of 69 text slots read from textFile. In menus, slots 0 to 56 are loaded; in play, only
     * slots 50 to 68 are. Which indices can be drawn therefore depends on inMenu.
     */
    private String[] texts;
    private Thread gameThread;
    /**
     * Cleared by hideNotify and set by showNotify. While it is false, the loop skips input,
     * updates and painting but keeps cycling.
     */
    public volatile boolean running;
    /**
     * Loop condition of run. stopGame clears it, after which run calls Slyder.exitApp.
     */
    private volatile boolean threadRunning;
    /**
     * Timestamp shared by several timers: the splash screen delays, the 2 s delays of states 4 and
     * 5, the 4 s title hold and the 2 s window of the cheat sequence. Each timer overwrites it
     * when it starts, so only one of them can run at a time.
     */
    private long stateTime;
    /**
     * Last key code from keyPressed or keyReleased. The -6 and -7 soft keys are already exchanged
     * here when Slyder.softKeySwap is set.
     */
    private int keyCode;
    /**
     * Canvas game action derived from keyCode by mapKeyCode. With the private key table, an
     * unmapped key gives 0.
     */
    private int gameAction;
    /**
     * Raised by the key callbacks and cleared by handleKey, so each press or release is acted on
     * once, in the loop thread.
     */
    private boolean keyPressedFlag;
    private boolean keyReleasedFlag;
    /**
     * True while the arrow keys pan the view instead of moving the actors. FIRE toggles it in
     * state 2, only on boards that do not fit the screen.
     */
    private boolean scrollMode;
    /**
     * View offsets saved when scroll mode starts. A value of -1 in both marks that nothing is
     * saved.
     */
    private int savedViewX = -1;
    private int savedViewY = -1;
    /**
     * Game mode chosen in menu 23, either 24 or 25. It selects the level table, the progress slots
     * and the source of the title. Mode 25 also turns each board by a random quarter turn and
     * keeps high scores.
     */
    private int levelType;
    /**
     * Number of steps in mode 24, taken from the first byte of /map.dat.
     */
    private int levelCount;
    /**
     * Number of steps in mode 25. It comes from the second byte of /map.dat and is also the length
     * of the file's step-to-map table.
     */
    private int maxSteps;
    /**
     * One-based step within the current mode. In mode 24 it is also the map index.
     */
    private int currentStep;
    /**
     * Frame counter inside one tile step. Three ticks make one step, after which moveSprites
     * resolves the actors' new cells.
     */
    private int offsetTicks;
    /**
     * Direction of the move the player started. moveSprites uses it to choose the scan order for
     * collisions.
     */
    private int moveDirection;
    /**
     * Column of the goal sprite: 0 to 2 while it animates, and 3 while pickups remain.
     */
    private int animFrame;
    private long lastAnimTime;
    /**
     * moveCount counts the moves of the current attempt. score counts the same moves but survives
     * step changes in mode 25, and the high score table ranks it with lower values first.
     */
    private int moveCount;
    private int score;
    /**
     * True when the level was restarted with startLevel(true) rather than loaded. It suppresses
     * the cleared-level text and the title slide in state 4.
     */
    private boolean fromStart;
    private Random random;
    private String levelTitle;
    private String levelSubtitle;
    private String tipText;
    /**
     * Continuation text of tips 8 and 10. paintIntro appends it to tipText once and then empties
     * it.
     */
    private String pendingText = "";
    private int tipIndex;
    /**
     * Vertical title position in hundredths of a pixel, so 1500 means y 15. slideSpeed is the
     * change per frame, also in hundredths.
     */
    private int slideOffset;
    private int slideSpeed;
    /**
     * True while the level title is shown or sliding. Cheat keys are ignored during this time.
     */
    private boolean isPlayingIntro;
    private boolean hasTitle;
    private boolean slideIn;
    private String labelSeparator;
    private Image bgImage;
    private Image spritesImage;
    private Image lightsImage;
    private Image hudIcon;
    /**
     * Index in actors of a kind 1 actor. resetBoard's backward scan leaves the lowest such index
     * here, and the view scrolling and the visibility tests follow this actor.
     */
    private int playerIndex;
    /**
     * Direction currently applied to the actors, taken either from the key or from an arrow tile.
     * moveView scrolls along it.
     */
    private int pendingMove;
    private boolean isNokia3650;
    private Actor currentActor;
    /**
     * False while a move runs, while the player is off screen, or in scroll mode. The HUD light
     * shows its value.
     */
    private boolean showArrows;
    /**
     * One-shot flag for the pages of states 8 and 9. It is set when a page opens and cleared after
     * that page's sound and save have run. Until then it blocks the confirm keys.
     */
    private boolean isCompleted;
    private boolean startSoundPending;
    /**
     * Set by hideNotify. On its next pass, run either opens the pause menu or stops the sound.
     */
    private boolean pendingReload;
    /**
     * Read during field initialisation, before the constructor body runs.
     */
    private final int canvasHeight = getHeight();
    private int rightEdge;
    private int upArrowX;
    private int upArrowY;
    private int downArrowX;
    private int downArrowY;
    private int labelY;
    private int arrowHalfW;
    private int arrowHalfH;
    private int iconHalfW;
    private int iconHalfH;
    private int cellSize;
    private boolean cheatsOn = false;
    /**
     * Position in the about-screen key sequence, from 0 to 8. cheatsOn flips when the ninth key of
     * the sequence arrives.
     */
    private byte cheatStep = 0;
    /**
     * Shows the cheat status line on the about screen. It is cleared two seconds after the last
     * cheat key.
     */
    public static boolean cheatsEnabled;
    private Graphics graphics;
    /**
     * Number of tile rows and columns that fit the play area, plus two. They bound the per-frame
     * cell loops of drawBoard and give the minimum size of boardImage.
     */
    private final int visibleRows;
    private final int visibleCols;
    /**
     * Scroll of the board on screen, in pixels. viewOffsetY includes the 15-pixel HUD bar, so an
     * unscrolled board has 15.
     */
    public int viewOffsetX;
    public int viewOffsetY;
    /**
     * Centring margin used when the board is smaller than the play area, and 0 otherwise. It is
     * already drawn into boardImage.
     */
    public int boardOffsetX;
    public int boardOffsetY;
    private int boardRows;
    private int boardCols;
    /**
     * First row and column drawn each frame. updateViewIndices derives them from the view offsets.
     */
    private int firstVisibleRow;
    private int firstVisibleCol;
    /**
     * Board size in pixels, at 16 pixels per cell.
     */
    private int boardPixelW;
    private int boardPixelH;
    /**
     * Pixels added to the view each frame while a scroll-mode arrow is held. keyReleased resets
     * both to 0.
     */
    private int dragX;
    private int dragY;
    /**
     * Kind 1 actors that have not yet finished. The level is cleared when this reaches 0.
     */
    private int playerCount;
    /**
     * Number of goal tiles (8) on the board. When it is 0, collecting the last pickup clears the
     * level.
     */
    private int goalCount;
    /**
     * Pickups (tile 11) not yet collected.
     */
    private int remainingCount;
    /**
     * Direction set by an arrow tile, applied once all actors stop. 0 means no turn is pending.
     */
    private int pendingTurn;
    private boolean boardScrollable;
    /**
     * horizontalWalls[row][col] is the top edge of cell (row, col), with row running up to
     * boardRows for the bottom border. verticalWalls[col][row] is the left edge of the cell and is
     * indexed column first.
     */
    private boolean[][] horizontalWalls;
    private boolean[][] verticalWalls;
    /**
     * 1 where a cell has floor. A moving actor that ends a step on a 0 cell or off the board is
     * killed.
     */
    private int[][] floor;
    /**
     * One entry per wall junction: -1 for no walls, otherwise the packed offset of the corner
     * sprite.
     */
    private int[][] corners;
    /**
     * Optional cell mask drawn over the actors. It is null when the map has none.
     */
    private int[][] overlay;
    /**
     * Actors of the level, in map order. actorGrid refers to them by index plus 1.
     */
    private Actor[] actors;
    /**
     * Occupancy grid: 0 for an empty cell, otherwise the actor's index plus 1. moveSprites
     * rebuilds it after each step.
     */
    private int[][] actorGrid;
    /**
     * Tile code for each cell: 8 is a goal, 10 stops actors, and 11 is a pickup that becomes 17
     * once taken. Tiles 9 and 16 call die on the actor, and 16 becomes 18 after use. Codes 12 to
     * 15 are arrows pointing up, down, left and right, which become 19 to 22 once triggered.
     */
    private int[][] tiles;
    /**
     * Indices of the actors drawBoard draws last. The array has one slot per kind 1 actor.
     */
    private int[] topLayer;
    private Image tileImage;
    private Image vWallImage;
    private Image hWallImage;
    private Image cornersImage;
    private Image goalImage;
    /**
     * Pre-rendered background, floor, walls and static tiles. It has a 5-pixel border on each side
     * so that walls at the board's edge fit.
     */
    private Image boardImage;
    /**
     * Number of menu rows that fit between the title and the soft key bar.
     */
    private int visibleItems;
    private int lineHeight;
    /**
     * Text indices of the current menu's rows. handleMenuInput dispatches on the value of the
     * selected row.
     */
    private int[] menuItems;
    private int menuCount;
    /**
     * Visible window of the menu: rows from menuFirst up to, but not including, menuLast.
     */
    private int menuFirst;
    private int menuLast;
    private int menuSelection;
    private int softKey1Label;
    private int softKey2Label;
    /**
     * Current menu or screen; it also serves as the text index of the menu's title. It is -1
     * before the first frame, and values of 100 and above are splash and title screens.
     */
    private int menuId;
    /**
     * Menu that the -7 key returns to from several submenus. A value of -1 marks a return into
     * play or the end of a game, which changes the labels menu 2 shows.
     */
    private int returnMenu;
    public static boolean musicOn;
    public static boolean soundOn;
    public static boolean optionFlag2;
    public static boolean optionFlag3;
    /**
     * Set two seconds after the title screen appears. From then on, any key leaves the title and
     * the prompt blinks.
     */
    private boolean titleReady;
    private String playerName;
    /**
     * Toggles between 0 and 1 every 200 ms to blink the title prompt.
     */
    private int blinkPhase;
    private long blinkTime;
    public boolean puzzleSaved;
    public boolean challengeSaved;
    private int introTextY;
    private int introImgY1;
    private int introImgY2;
    private int introImgY3;
    private int introImgY4;
    private int introSecondLineY;
    /**
     * First wrapped line shown on text pages. The wrapper lowers maxScrollLine to this value once
     * the last line fits.
     */
    private int scrollLine;
    /**
     * Highest value scrollLine may take; stays at 100 until the wrapper finds the end of the text.
     */
    private int maxScrollLine;
    private Font fontBold;
    private Font fontMain;
    private Font fontSmall;
    private Image logoImage;
    private Image titleImage;
    private Image arrowsImage;
    private Image flagsImage;
    private Image pauseArrowImage;
    /**
     * Menu opened after a language is chosen: 0 when coming from the title, 3 when coming from
     * options. With 0, the -7 key does nothing in menu 42.
     */
    private int languageReturnMenu;
    /**
     * Step that starts once menu 40 is confirmed.
     */
    private int pendingLevel;
    public static String tipFile;
    public static String textFile;
    public static String levelFile;
    /**
     * Pixel width in fontMain of each character code below 255, cached for the word-wrap routines.
     */
    public byte[] charWidths;
    /**
     * Insertion point in the name, from 0 to 8. nameLength is the current length of the name.
     */
    private int cursorPos;
    private int nameLength;
    /**
     * Digit of the last key typed, or -1 after a reset. Pressing the same digit again while
     * composing cycles the letter.
     */
    private int lastDigit;
    /**
     * Index into the digit's letter list for the next press.
     */
    private int letterCycle;
    /**
     * True while the character at cursorPos can still be replaced by another press of the same
     * digit.
     */
    private boolean composing;
    private long lastTypeTime;
    private StringBuffer nameBuffer;
    /**
     * High score names and scores, sorted ascending, with highScoreCount entries up to a maximum
     * of 5.
     */
    public String[] highScoreNames;
    public int[] highScores;
    /**
     * Option bytes saved in slyder.dat. Byte 0 is music, 1 is sound, 2 and 3 are option flags, 5
     * and 6 unlock steps 51 and 101 of mode 24, and 7 is the language index.
     */
    public byte[] flags;
    public byte highScoreCount;
    /**
     * Five ints saved in slydergame.dat: the mode 24 step, the mode 25 step, the mode 25 score,
     * and the saved flags of modes 24 and 25.
     */
    public int[] progress;
    /**
     * Last record id used. Each save rebuilds its store with a single record.
     */
    private int recordId;
    private static Sound themeSound;
    private static Sound evilRollerSound;
    private static Sound fallSound;
    private static Sound gameOverSound;
    private static Sound hitWallSound;
    private static Sound levelStartSound;
    private static Sound pointSound;
    private static Sound levelSucceedSound;
    private static Sound vatSound;
    /**
     * Sound last started by playSound, which stopSound stops. Tone 10 does not set it.
     */
    private static Sound currentSound;

    /**
     * Sets up screen metrics, fonts and saved settings, then starts the game loop thread in menu
     * mode. The first pass of the loop moves from menu -1 into the splash chain.
     */
    public GameScreen() {

        // When Slyder.forcedWidth or Slyder.forcedHeight is -1, the canvas size is used instead.
        if (Slyder.forcedWidth != -1) {
            this.screenWidth = Slyder.forcedWidth;
        } else {
            this.screenWidth = getWidth();
        }
        if (Slyder.forcedHeight != -1) {
            this.screenHeight = Slyder.forcedHeight;
        } else {
            this.screenHeight = this.canvasHeight;
        }
        // Fixed HUD positions. rightEdge is where the move counter ends, the two scroll arrows sit
        // side by side 10 pixels above the bottom, and labelY is 33 pixels above the bottom.
        this.rightEdge = this.screenWidth - 5;
        this.upArrowY = this.screenHeight - 10;
        this.downArrowX = (this.screenWidth >> 1) + 1;
        this.downArrowY = this.screenHeight - 10;
        this.labelY = this.screenHeight - 33;
        this.isNokia3650 = false;


        // A platform name with this prefix makes mapKeyCode use its private key table instead of
        // getGameAction.
        if (System.getProperty("microedition.platform").startsWith("Nokia3650")) {
            this.isNokia3650 = true;
        }
        // One extra row and column covers a partly shown cell at each end. A 176 x 208 screen
        // gives (193 / 16) + 2 = 14 rows and 11 + 2 = 13 columns.
        this.visibleRows = ((this.screenHeight - 15) / 16) + 2;
        this.visibleCols = (this.screenWidth / 16) + 2;
        this.random = new Random(System.currentTimeMillis());
        this.gameThread = new Thread(this);
        this.labelSeparator = ": ";

        // -1 matches no play state. initState sets menuId to -1, so the first update goes into the
        // splash chain.
        this.state = -1;
        this.scrollMode = false;
        initState();
        // initState leaves inMenu and threadRunning false, so this branch enters menu mode and
        // starts run.
        if (!this.inMenu && !this.threadRunning) {
            this.inMenu = true;
            this.threadRunning = true;
            this.running = true;
            this.gameThread.start();
        }
    }

    /**
     * Saves options and progress, then ends the loop. run calls Slyder.exitApp once the current
     * frame finishes.
     */
    private void stopGame() {
        saveOptions();
        saveProgress();
        this.threadRunning = false;
    }

    /**
     * Lets the loop resume input, updates and painting.
     */
    final public void showNotify() {
        this.running = true;
    }

    /**
     * Pauses the loop and asks run to handle the interruption on its next pass.
     */
    final public void hideNotify() {
        this.running = false;
        this.pendingReload = true;
    }

    /**
     * Leaves play for pause menu 7. The sound is stopped, the actor images and the in-game text
     * set are freed, and menu texts 0 to 56 are loaded. The board data stays in place, so
     * enterGame can resume the game.
     */
    private void openPauseMenu() {
        stopSound();
        Actor.releaseImages();
        System.gc();
        releaseTextsNow();
        loadTexts(textFile);
        this.inMenu = true;
        setMenu(7);
    }

    /**
     * Switches from menus to play without touching the level. The soft key labels follow the play
     * state, the in-game text set replaces the menu set, and actor images freed by the pause menu
     * are loaded again. Callers that start a new level call setLevel or startLevel after it.
     */
    private void enterGame() {
        this.inMenu = false;
        this.scrollLine = 0;
        this.maxScrollLine = 100;
        // The labels depend on the state. State 6 offers restart and quit, the text states 1, 7, 8
        // and 9 show label 60, and every other state shows label 58 for the pause key.
        if (this.state == 6) {
            // softKey1Label and softKey2Label are text indices for the two soft key labels; -1
            // hides a label.
            this.softKey1Label = 54;
            this.softKey2Label = 55;
        } else if (this.state != 7 && this.state != 1 && this.state != 9 && this.state != 8) {
            this.softKey1Label = 58;
            this.softKey2Label = -1;
        } else {
            this.softKey1Label = 60;
            this.softKey2Label = -1;
        }
        // From here until loadTexts runs again, text slots 0 to 49 are null.
        releaseTexts();
        loadMenuTexts(textFile);
        this.logoImage = null;
        System.gc();
        // actors is null before the first level, so nothing is loaded in that case.
        if (this.actors != null) {
            for (int i1 = this.actors.length - 1; i1 >= 0; i1--) {
                Actor.loadImage(this.actors[i1].kind);
            }
        }
    }

    /**
     * Loads the shared sprite sheets and derives the arrow and HUD icon metrics from them. If one
     * load fails, the try ends and the later images stay null; the drawing helpers skip null
     * images.
     */
    private void loadImages() {
        Actor.init();
        try {
            this.lightsImage = Image.createImage("/red_green_light.png");
            this.hudIcon = Image.createImage("/hud_icon.png");
            this.spritesImage = Image.createImage("/sprites.png");
            this.arrowsImage = Image.createImage("/arrows.png");
            this.goalImage = Image.createImage("/goal.png");
            this.flagsImage = Image.createImage("/flags.png");
            this.pauseArrowImage = Image.createImage("/pause_arrow.png");
            // The arrow sheet holds four arrows in a 2 x 2 grid, so half its width and height is
            // one arrow. The up arrow ends one pixel left of the centre, and downArrowX starts one
            // pixel right of it.
            if (this.arrowsImage != null) {
                this.arrowHalfW = this.arrowsImage.getWidth() >> 1;
                this.arrowHalfH = this.arrowsImage.getHeight() >> 1;
                this.upArrowX = ((this.screenWidth >> 1) - this.arrowHalfW) - 1;
            }
            // The HUD icon sheet holds two icons side by side. iconHalfH keeps the full height.
            if (this.hudIcon != null) {
                this.iconHalfW = this.hudIcon.getWidth() >> 1;
                this.iconHalfH = this.hudIcon.getHeight();
            }
        } catch(Exception exception) {
        }
    }

    /**
     * Replaces texts with a new 69-slot array and reads the first 57 strings of the file into
     * slots 0 to 56, then builds two composed texts. On a read error, the slots read so far are
     * kept and the rest stay null.
     */
    private void loadTexts(String file_name) {
        DataInputStream dis = null;
        this.texts = new String[69];
        try {
            dis = new DataInputStream(getClass().getResourceAsStream(file_name));
            for (int index = 0; index <= 56; index++) {
                this.texts[index] = dis.readUTF();
            }
            // Slot 37 becomes the about text: labels 51, 52 and 53, each followed by
            // Slyder.appName, Slyder.vendor and Slyder.version, and then the text originally in
            // the slot.
            this.texts[37] = this.texts[51] + Slyder.appName + "  " + this.texts[52] + Slyder.vendor + "  " + this.texts[53] + Slyder.version + "   " + this.texts[37];
            // The first '#' in slot 38 is replaced by levelCount, so "# levels" with 150 becomes
            // "150 levels". levelCount must therefore be read before this runs. Without a '#',
            // substring throws and the catch leaves slot 38 as it was read.
            int hashPos = this.texts[38].indexOf('#');
            String before = this.texts[38].substring(0, hashPos);
            String after = this.texts[38].substring(hashPos + 1, this.texts[38].length());
            this.texts[38] = before + this.levelCount + after;
        } catch(Exception exception) {
        } finally {
            try {
                System.gc();
                if (dis != null) {
                    dis.close();
                }
            } catch(Exception exception1) {
            }
        }
    }

    /**
     * Reads the in-game text set. The first 50 strings are skipped and the next 19 fill slots 50
     * to 68, leaving slots 0 to 49 null. The file therefore holds at least 69 strings, of which
     * loadTexts uses only the first 57.
     */
    private void loadMenuTexts(String filename) {
        DataInputStream dis = null;
        this.texts = new String[69];
        try {
            dis = new DataInputStream(getClass().getResourceAsStream(filename));
            for (int i1 = 0; i1 < 50; i1++) {
                dis.readUTF();
            }
            for (int i1 = 50; i1 < 69; i1++) {
                this.texts[i1] = dis.readUTF();

            }
        } catch(Exception exception) {
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception exception1) {
            }
        }
    }

    /**
     * Nulls every slot and then the array itself. A new text set is read right after, and
     * drawIndexedText draws nothing while the array is null.
     */
    private void releaseTexts() {
        int length = this.texts.length;
        for (int index = 0; index < length; index++) {
            this.texts[index] = null;
        }
        this.texts = null;
        System.gc();
    }

    /**
     * Clears the texts the same way on the way into menus, just before loadTexts reads the menu
     * set.
     */
    private void releaseTextsNow() {
        int length = this.texts.length;
        for (int index = 0; index < length; index++) {
            this.texts[index] = null;
        }
        this.texts = null;
        System.gc();
    }

    /**
     * Strings are read in order, so tip n is the string after n skipped ones. Tips 8 and 10 are
     * followed by a continuation that goes into pendingText. On a read failure, tipText keeps
     * its old value.
     */
    private void loadTip(int tip_index, String filename) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream(filename));
            for (int i2 = 0; i2 < tip_index; i2++) {
                dis.readUTF();
            }
            this.tipText = dis.readUTF();
            if (tip_index == 8 || tip_index == 10) {
                this.pendingText = dis.readUTF();
            }
        } catch(Exception exception) {
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch(Exception exception1) {
            }
        }
    }

    /**
     * Starts a fresh attempt at the given step. Counters and score are reset, and the level loads
     * on the next update through state 0. continueGame restores a saved score afterwards.
     */
    private void setLevel(int step) {
        this.currentStep = step;
        this.moveCount = 0;
        this.score = 0;
        this.scrollMode = false;
        this.isCompleted = false;
        this.startSoundPending = false;
        startLevel(false);
    }

    /**
     * Moves to the next step, or ends the run in state 7 with sound 1 once the current mode's
     * limit is reached. Mode 24 compares the step with levelCount and mode 25 with maxSteps; with
     * maxSteps 30, finishing step 30 ends the run.
     */
    private void nextStep() {
        boolean isLastLevel = false;
        if (this.levelType == 24) {
            if (this.currentStep >= this.levelCount) {
                isLastLevel = true;
            }
        } else if (this.currentStep >= this.maxSteps) {
            isLastLevel = true;
        }
        // Text pages start again at their first line.
        this.scrollLine = 0;
        this.maxScrollLine = 100;
        if (isLastLevel) {
            this.isPlayingIntro = false;
            this.state = 7;
            this.softKey1Label = 60;
            this.softKey2Label = -1;
            playSound(1);
        } else {
            this.currentStep++;
            startLevel(false);
        }
    }

    /**
     * Goes back one step for the cheat key. At step 1 it does nothing.
     */
    private void previousStep() {
        if (this.currentStep > 1) {
            this.currentStep--;
            startLevel(false);
        }
    }

    /**
     * Enters state 5 after the player actor is lost. Two seconds later, updateGame moves on to the
     * retry prompt of state 6.
     */
    private void beginLevelEnd() {
        this.state = 5;
        this.softKey1Label = 58;
        this.softKey2Label = -1;
        this.stateTime = System.currentTimeMillis();
    }

    /**
     * With false, sets state 0 so that the next update loads the map for currentStep. With true,
     * restarts the loaded level in place: resetBoard restores the start position, the title slides
     * in from above, and play resumes in state 2 without reading the map again.
     */
    private void startLevel(boolean is_game_restarting) {
        this.offsetTicks = 0;
        this.moveCount = 0;
        this.pendingTurn = 0;
        this.lastAnimTime = System.currentTimeMillis();
        this.fromStart = is_game_restarting;
        this.scrollMode = false;
        if (is_game_restarting) {
            Actor.releaseAscensionImage();
            Actor.loadImage(1);
            resetBoard();
            this.slideSpeed = 10;
            this.isPlayingIntro = true;
            this.slideIn = true;
            // The title starts above the screen, at -7 or -15 pixels, because slideOffset is in
            // hundredths of a pixel.
            if (this.hasTitle) {
                this.slideOffset = -700;
            } else {
                this.slideOffset = -1500;
            }
            this.showArrows = true;
            this.state = 2;
            this.softKey1Label = 58;
            this.softKey2Label = -1;
        } else {
            this.state = 0;
            this.softKey1Label = -1;
            this.softKey2Label = -1;
        }
    }

    /**
     * Decides whether the step opens with a tip page. The steps listed below get their tip, a
     * background and state 1. Every other step goes straight to state 2 with the start sound
     * pending.
     */
    private void initLevelIntro() {
        this.tipIndex = 0;
        // Tip indices skip 9 and 11 because loadTip reads those as the continuations of tips 8 and
        // 10.
        switch(this.currentStep) {
            case 1:
                this.tipIndex = 0;
                break;
            case 2:
                this.tipIndex = 1;
                break;
            case 4:
                this.tipIndex = 2;
                break;
            case 6:
                this.tipIndex = 3;
                break;
            case 9:
                this.tipIndex = 4;
                break;
            case 13:
                this.tipIndex = 5;
                break;
            case 15:
                this.tipIndex = 6;
                break;
            case 18:
                this.tipIndex = 7;
                break;
            case 20:
                this.tipIndex = 8;
                break;
            case 23:
                this.tipIndex = 10;
                break;
            case 25:
                this.tipIndex = 12;
                break;
            default:
                this.startSoundPending = true;
                this.state = 2;
                this.softKey1Label = 58;
                this.softKey2Label = -1;
                break;
        }
        // state is still 0 here only when a tip was chosen, because the default branch has already
        // moved it to 2.
        if (this.state == 0) {
            loadBackground();
            loadTip(this.tipIndex, tipFile);
            this.scrollLine = 0;
            this.maxScrollLine = 100;
            int titleSpace;
            if (this.hasTitle) {
                titleSpace = 5;
            } else {
                titleSpace = 16;
            }
            // Tip text starts under the title. With a 13-pixel font and a title this is 15 + 5 +
            // 13 + 7 = 40. Up to four images sit in the left column, 18 pixels apart.
            this.introTextY = 15 + titleSpace + this.fontMain.getHeight() + 7;
            this.introImgY1 = this.introTextY;
            this.introImgY2 = this.introImgY1 + 18;
            this.introImgY3 = this.introImgY2 + 18;
            this.introImgY4 = this.introImgY3 + 18;
            // The title is parked at y 15 with no slide speed and stays there until the player
            // leaves the tip page.
            this.slideOffset = 1500;
            this.slideIn = false;
            this.showArrows = true;
            this.state = 1;
            this.softKey1Label = 60;
            this.softKey2Label = -1;
        }
    }

    /**
     * Scrolls the view by 6 pixels per frame while the player moves toward an edge of a board
     * larger than the play area. Scrolling starts once the player is past the middle of the screen
     * along the move. It stops at limits that leave a 5-pixel margin on the sides and below, and
     * 20 pixels at the top.
     */
    private void moveView(final int direction) {
        int playerX = actors[playerIndex].pixelX + viewOffsetX + boardOffsetX;
        int playerY = actors[playerIndex].pixelY + viewOffsetY + boardOffsetY;
        switch (direction) {
            default:
                break;
            case UP:
                // For UP, the view moves down until viewOffsetY reaches 20, which is 5 pixels of
                // margin under the 15-pixel HUD.
                if (boardPixelH + 10 >= this.screenHeight - 15 && playerY - 15 <= (this.screenHeight - 15) >> 1) {
                    viewOffsetY += 6;
                    if (this.viewOffsetY > 20) {
                        this.viewOffsetY = 20;
                    }
                }
                break;
            case LEFT:
                if (boardPixelW + 10 >= this.screenWidth
                        && playerX <= this.screenWidth >> 1) {
                    viewOffsetX += 6;
                    if (this.viewOffsetX > 5) {
                        this.viewOffsetX = 5;
                    }
                }
                break;
            case RIGHT:
                if (boardPixelW + 10 >= this.screenWidth
                        && this.screenWidth - playerX <= this.screenWidth >> 1) {
                    // The lower limit shows the far edge plus 5 pixels. For a 176-pixel screen and
                    // a 240-pixel board this is 176 - 240 - 5 = -69.
                    viewOffsetX -= 6;
                    if (this.viewOffsetX < (this.screenWidth
                            - this.boardPixelW) - 5) {
                        this.viewOffsetX = (this.screenWidth
                                - this.boardPixelW) - 5;
                    }
                }
                break;
            case DOWN:
                if (boardPixelH + 10 >= this.screenHeight - 15
                        && this.screenHeight - 15 - playerY <= (this.screenHeight
                        - 15) >> 1) {
                    viewOffsetY -= 6;
                    // With a 208-pixel screen and a 288-pixel board, the lowest viewOffsetY is 193
                    // - 288 + 10 = -85.
                    if (this.viewOffsetY < ((this.screenHeight - 15)
                            - this.boardPixelH) + 10) {
                        this.viewOffsetY = ((this.screenHeight - 15)
                                - this.boardPixelH) + 10;
                    }
                }
                break;
        }
        // Updates the first visible cells so drawBoard's loops follow the new offsets.
        updateViewIndices();
    }

    /**
     * Starts a move. Every actor is told to move in the given direction, and state 3 runs until
     * they all stop. Each move adds one to both the move count and the score.
     */
    private void beginMove(final int direction) {
        this.moveDirection = direction;
        this.pendingMove = direction;
        this.showArrows = false;
        this.offsetTicks = 0;
        this.state = 3;
        this.softKey1Label = 58;
        this.softKey2Label = -1;
        this.moveCount++;
        this.score++;

        // All actors slide together, not only the player.
        for (int j1 = this.actors.length - 1; j1 >= 0; j1--) {
            this.actors[j1].move(this.moveDirection);
        }

        // On the first step, tile effects on the starting cells are skipped, so a tile is not
        // triggered again by an actor leaving it.
        moveSprites(true);
    }

    /**
     * Advances every actor by one frame and, every third frame, resolves the next cell through
     * moveSprites. When a move in state 3 has ended, it either applies a pending arrow turn or
     * returns to state 2.
     */
    private void updateSprites() {
        this.currentActor = null;
        int spritesMoveCount = 0;
        int idleCount = 0;
        int spritesCount = this.actors.length;
        this.offsetTicks++;

        try {
            for (int i3 = 0; i3 < spritesCount; i3++) {
                this.currentActor = this.actors[i3];
                this.currentActor.update(this.offsetTicks);
                if (this.currentActor.isMoving()) {
                    spritesMoveCount++;
                }
                if (this.currentActor.isIdle()) {
                    idleCount++;
                }
            }
        } catch(Exception ignored) {
        }

        // A tile step lasts three frames, about 120 ms at the 40 ms frame time.
        if (this.offsetTicks == 3) {
            this.offsetTicks = 0;
            moveSprites(false);
        }
        // While nothing moves, the step counter is held at 0, so the next move starts aligned with
        // a step.
        if (spritesMoveCount == 0) {
            this.offsetTicks = 0;
        }

        // A move has ended once no actor is moving.
        if (this.state == 3 && spritesMoveCount == 0) {
            if (this.pendingTurn > 0) {
                // An arrow turn waits until every actor is idle and the step counter is 0. Then
                // all actors move in the new direction and the turn is cleared, so it runs once.
                if (idleCount == spritesCount && this.offsetTicks == 0) {
                    for (int j3 = 0; j3 < spritesCount; j3++) {
                        this.actors[j3].move(this.pendingTurn);
                    }
                    this.pendingMove = this.pendingTurn;
                    this.pendingTurn = 0;
                    moveSprites(true);
                }
            } else {
                // Back to waiting for input. Triggered arrows become plain arrows again for the
                // next move.
                this.showArrows = true;
                this.state = 2;
                this.softKey1Label = 58;
                this.softKey2Label = -1;
                convertTiles();
            }
        }
    }

    /**
     * Turns triggered arrow tiles 19 to 22 back into arrows 12 to 15, so they can fire again on
     * the next move.
     */
    private void convertTiles() {
        for (int row = 0; row < this.boardRows; row++) {
            for (int col = 0; col < this.boardCols; col++) {
                switch (this.tiles[row][col]) {
                    case 19:
                        this.tiles[row][col] = 12;
                        break;
                    case 20:
                        this.tiles[row][col] = 13;
                        break;
                    case 21:
                        this.tiles[row][col] = 14;
                        break;
                    case 22:
                        this.tiles[row][col] = 15;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Animates the title in hundredths of a pixel. While sliding in, the speed grows by 25 each
     * frame until the title reaches y 15, where it holds for 4 seconds. Setting slideSpeed to 10
     * then starts the slide out, which ends isPlayingIntro once the title is above the top.
     */
    private void updateMotion() {
        // From -1500 at speed 10, the speeds 35, 60 and 85 give positions -1465, -1405 and -1320,
        // and so on until the position passes 1500.
        if (this.slideIn) {
            this.slideSpeed += 25;
            this.slideOffset += this.slideSpeed;
            if (this.slideOffset / 100 >= 15) {
                this.slideOffset = 1500;
                this.slideIn = false;
                this.slideSpeed = 0;
                this.stateTime = System.currentTimeMillis();
            }
        } else if (this.slideSpeed != 0 && this.state != 1) {
            int topLimit = 0;
            if (this.hasTitle) {
                topLimit = -7;
            } else {
                topLimit = -15;
            }
            this.slideSpeed += 25;
            this.slideOffset -= this.slideSpeed;
            if (this.slideOffset / 100 <= topLimit) {
                this.isPlayingIntro = false;
            }
        } else {
            // Setting slideSpeed here is what starts the slide out on the next frame.
            if (System.currentTimeMillis() - this.stateTime > 4000L) {
                this.slideSpeed = 10;
                return;
            }
        }
    }

    /**
     * Runs one logic step per frame. In menus, only the menu timers run. In play, the title slide,
     * the goal animation and the current state are advanced.
     */
    private void updateGame() {
        if (this.inMenu) {
            updateTimers();
            return;
        }
        if (this.isPlayingIntro) {
            updateMotion();
        }
        // The goal animates only once every pickup is taken, advancing one frame every 175 ms
        // through columns 0, 1 and 2.
        if (this.goalCount > 0 && this.remainingCount == 0
                && System.currentTimeMillis() - this.lastAnimTime >= 175L) {
            this.animFrame++;
            if (this.animFrame >= 3) {
                this.animFrame = 0;
            }
            this.lastAnimTime = System.currentTimeMillis();
        }
        switch (this.state) {
            default:
                break;
            // Loads the map, places the actors and sets up the title slide. In mode 24, steps 51
            // and 101 first show the one-off pages 8 and 9 the first time they are reached, which
            // is recorded in flags[5] and flags[6]. Other mode 24 steps may open a tip page, and
            // mode 25 goes straight to play.
            case 0:
                loadLevel();
                resetBoard();
                this.slideSpeed = 10;
                this.isPlayingIntro = true;
                this.slideIn = true;
                if (this.hasTitle) {
                    this.slideOffset = -700;
                } else {
                    this.slideOffset = -1500;
                }
                if (this.levelType == 24) {
                    if (this.currentStep == 51 && flags[5] == 0) {
                        flags[5] = 1;
                        this.isPlayingIntro = false;
                        this.isCompleted = true;
                        this.softKey1Label = 60;
                        this.softKey2Label = -1;
                        this.state = 8;
                        loadBackground();
                    } else if (this.currentStep == 101 && flags[6] == 0) {
                        flags[6] = 1;
                        this.isPlayingIntro = false;
                        this.isCompleted = true;
                        this.softKey1Label = 60;
                        this.softKey2Label = -1;
                        this.state = 9;
                        loadBackground();
                    } else {
                        initLevelIntro();
                    }
                } else {
                    this.startSoundPending = true;
                    this.state = 2;
                    this.softKey1Label = 58;
                    this.softKey2Label = -1;
                }
                this.showArrows = true;
                this.keyPressedFlag = false;
                this.keyReleasedFlag = false;
                break;
            // Waiting for input: the start tune plays once, idle actors keep animating, and on
            // large boards a held scroll key pans the view. The HUD light goes off while the
            // player is off screen.
            case 2:
                if (this.startSoundPending) {
                    playSound(4);
                    this.startSoundPending = false;
                }
                updateSprites();
                if (this.boardScrollable) {
                    applyViewDrag();
                    boolean playerVisible = false;
                    int playerX = this.actors[this.playerIndex].pixelX
                            + this.viewOffsetX + this.boardOffsetX;
                    int playerY = this.actors[this.playerIndex].pixelY
                            + this.viewOffsetY + this.boardOffsetY;
                    // The player counts as visible when its 16-pixel cell lies fully inside the
                    // screen and below the HUD bar.
                    if (playerX >= 0 && playerX + 16 <= this.screenWidth && playerY >= 15
                            && playerY + 16 <= this.screenHeight) {
                        playerVisible = true;
                    }
                    if (!playerVisible) {
                        this.showArrows = false;
                    } else {
                        this.showArrows = true;
                    }
                }
                break;
            // The view follows the player only while the player is moving.
            case 3:
                updateSprites();
                if (this.boardScrollable) {
                    if (this.actors[this.playerIndex].isMoving()) {
                        moveView(this.pendingMove);
                    }
                }
                break;
            // After a cleared level, a freshly loaded level first lets its title slide in, and
            // nextStep follows 2 seconds after the slide ends. A level restarted in place waits
            // those 2 seconds straight away.
            case 4:
                updateSprites();
                if (!this.fromStart && this.slideIn) {
                    updateMotion();
                } else if (System.currentTimeMillis() - this.stateTime >= 2000L) {
                    nextStep();
                }
                break;
            // Two seconds after the player is lost, the retry prompt of state 6 appears with
            // labels 54 and 55.
            case 5:
                updateSprites();
                if (System.currentTimeMillis() - this.stateTime >= 2000L) {
                    this.state = 6;
                    this.softKey1Label = 54;
                    this.softKey2Label = 55;
                }
                break;
            case 6:
                updateSprites();
                break;
            // The one-off pages play their tune and save only on their first frame.
            case 8:
            case 9:
                if (this.isCompleted) {
                    playSound(8);
                    this.isCompleted = false;
                    saveOptions();
                    saveProgress();
                }
                break;
        }
    }

    /**
     * Runs on the event thread and only records the key and raises a flag for the loop to act on.
     */
    public final void keyPressed(int key_code) {
        keyCode = key_code;
        // When Slyder.softKeySwap is set, the two soft keys are exchanged here, so the rest of the
        // code can treat -6 as the first soft key.
        if (Slyder.softKeySwap) {
            if (keyCode == -6) {
                keyCode = -7;
            } else if (keyCode == -7) {
                keyCode = -6;
            }
        }
        mapKeyCode();
        // Raised last, so that the game loop never takes the flag with the previous key.
        keyPressedFlag = true;
    }

    /**
     * Records the released key in the same way. handleKey uses it to stop scroll-mode panning.
     */
    public final void keyReleased(int key_code) {
        keyCode = key_code;
        if (Slyder.softKeySwap) {
            if (keyCode == -6) {
                keyCode = -7;
            } else if (keyCode == -7) {
                keyCode = -6;
            }
        }
        mapKeyCode();
        keyReleasedFlag = true;
    }

    /**
     * Turns keyCode into gameAction. On the platform detected in the constructor, a fixed table is
     * used and any other key gives 0. Elsewhere, getGameAction decides, and if it throws, the
     * previous action is kept.
     */
    private void mapKeyCode() {
        if (isNokia3650) {
            if (keyCode == -1 || keyCode == '2' || keyCode == '9') {
                gameAction = UP;
                return;
            }
            if (keyCode == -2 || keyCode == '4' || keyCode == '7') {
                gameAction = DOWN;
                return;
            }
            if (keyCode == -3 || keyCode == '3') {
                gameAction = LEFT;
                return;
            }
            if (keyCode == -4 || keyCode == '8') {
                gameAction = RIGHT;
                return;
            }
            if (keyCode == -5 || keyCode == '5') {
                gameAction = FIRE;
                return;
            }
            gameAction = 0;
        } else {
            try {
                gameAction = getGameAction(keyCode);
            } catch(Exception ignored) {
            }
        }
    }

    /**
     * Acts once on the latest press and release. In menus, handleMenuInput runs and the about
     * screen watches for the cheat sequence. In play, the key is interpreted according to the play
     * state. Only the newest key is kept, so several presses within one frame count as one.
     */
    private void handleKey() {
        if (keyPressedFlag) {
            keyPressedFlag = false;
            // Key code -10 is dropped before any handling.
            if (keyCode == -10) {
                return;
            }
            if (inMenu) {
                handleMenuInput();
                // key sequence on the about screen toggles the cheats
                if (menuId == 5) {
                    // The sequence is '*', '#', '7', '5', '9', '3', '3', '7', '#', with each key
                    // pressed within 2 s of the previous one. Any other key, or a longer pause,
                    // resets cheatStep, and the final '#' flips cheatsOn.
                    if (keyCode == '*' && this.cheatStep == 0) {
                        this.cheatStep = 1;
                        this.stateTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - this.stateTime <= 2000L) {
                        switch (keyCode) {
                            default:
                                this.cheatStep = 0;
                                break;
                            case '#':
                                if (this.cheatStep == 1) {
                                    this.cheatStep++;
                                } else if (this.cheatStep == 8) {
                                    this.cheatStep = 0;
                                    this.cheatsOn = !this.cheatsOn;
                                    cheatsEnabled = true;
                                    this.stateTime = System.currentTimeMillis();
                                } else {
                                    this.cheatStep = 0;
                                }
                                break;
                            case '3':
                                if (this.cheatStep == 5) {
                                    this.cheatStep++;
                                } else if (this.cheatStep == 6) {
                                    this.cheatStep++;
                                } else {
                                    this.cheatStep = 0;
                                }
                                break;
                            case '5':
                                if (this.cheatStep == 3) {
                                    this.cheatStep++;
                                } else {
                                    this.cheatStep = 0;
                                }
                                break;
                            case '7':
                                if (this.cheatStep == 2) {
                                    this.cheatStep++;
                                } else if (this.cheatStep == 7) {
                                    this.cheatStep++;
                                } else {
                                    this.cheatStep = 0;
                                }
                                break;
                            case '9':
                                if (this.cheatStep == 4) {
                                    this.cheatStep++;
                                } else {
                                    this.cheatStep = 0;
                                }
                                break;
                        }
                        this.stateTime = System.currentTimeMillis();
                    } else {
                        this.cheatStep = 0;
                    }
                }
            } else {

                // No keys are read while the level is loading.
                if (this.state == 0) {
                    return;
                }

                // During play, soft key -6 opens the pause menu. In states 1, 6, 7, 8 and 9 it
                // is the confirm key instead and is handled below.
                if (keyCode == -6 && this.state != 6 && this.state != 1 && this.state != 8 && this.state != 9 && this.state != 7) {

                    openPauseMenu();

                } else {
                    // With cheats on, '*' and '#' step backward and forward once the title has
                    // finished.
                    if (this.cheatsOn && !this.isPlayingIntro) {
                        if (keyCode == '*') {
                            previousStep();
                            return;
                        }
                        if (keyCode == '#') {
                            nextStep();
                            return;
                        }
                    }
                    switch (this.state) {
                        default:
                            break;

                        // FIRE toggles scroll mode on boards larger than the screen. Entering
                        // scroll mode saves the view; leaving it restores the saved view only when
                        // the player is off screen, otherwise the panned view stays.
                        case 2:
                        {
                            boolean playerVisible = false;
                            int playerX = this.actors[this.playerIndex].pixelX
                                    + this.viewOffsetX + this.boardOffsetX;
                            int playerY = this.actors[this.playerIndex].pixelY
                                    + this.viewOffsetY + this.boardOffsetY;
                            if (playerX >= 0 && playerX + 16 <= this.screenWidth && playerY >= 15
                                    && playerY + 16 <= this.screenHeight) {
                                playerVisible = true;
                            }
                            if (gameAction == FIRE
                                    && this.boardScrollable) {
                                this.scrollMode = !this.scrollMode;
                            }

                            if (scrollMode) {
                                if (savedViewX == -1 && savedViewY == -1) {
                                    savedViewX = viewOffsetX;
                                    savedViewY = viewOffsetY;
                                }
                            } else {
                                if (savedViewX != -1 && savedViewY != -1) {
                                    if (!playerVisible) {
                                        viewOffsetX = savedViewX;
                                        viewOffsetY = savedViewY;
                                    }
                                    // Leaving scroll mode stops any panning and clears the saved
                                    // view.
                                    dragX = dragY = 0;
                                    updateViewIndices();
                                    savedViewX = savedViewY = -1;
                                }
                            }
                            // Outside scroll mode, an arrow starts a move. In scroll mode it sets
                            // a pan of 6 pixels per frame that lasts until the key is released; UP
                            // sets dragY to 6, which moves the board down to show its top.
                            if (!scrollMode) {
                                switch (gameAction) {
                                    default:
                                        break;
                                    case UP:
                                        beginMove(UP);
                                        break;
                                    case LEFT:
                                        beginMove(LEFT);
                                        break;
                                    case RIGHT:
                                        beginMove(RIGHT);
                                        break;
                                    case DOWN:
                                        beginMove(DOWN);
                                        break;
                                }
                            } else {
                                switch (gameAction) {
                                    default:
                                        break;
                                    case UP:
                                        dragX = 0;
                                        dragY = 6;
                                        break;
                                    case LEFT:
                                        dragX = 6;
                                        dragY = 0;
                                        break;
                                    case RIGHT:
                                        dragX = -6;
                                        dragY = 0;
                                        break;
                                    case DOWN:
                                        dragX = 0;
                                        dragY = -6;
                                        break;
                                }
                            }
                            break;
                        }
                        // On the retry prompt, -6 or FIRE restarts the level in place, and -7
                        // opens the quit confirmation.
                        case 6:
                            if (keyCode == -6 || gameAction == FIRE) {
                                startLevel(true);
                            }
                            if (keyCode == -7) {
                                Actor.releaseImages();
                                System.gc();
                                releaseTextsNow();
                                loadTexts(textFile);
                                this.inMenu = true;
                                setMenu(9);
                                // This must come after setMenu(9), which sets returnMenu to 7.
                                // With -1, the -7 key in menu 9 goes back into the game rather
                                // than to the pause menu.
                                returnMenu = -1;
                            }
                            break;
                        case 7:
                            // At the end of the run in mode 25, a score that makes the table leads
                            // to name entry. Otherwise the mode's progress is reset and saved;
                            // mode 25 then shows the high scores and mode 24 returns to the main
                            // menu.
                            if (keyCode == -6 || gameAction == FIRE) {
                                openPauseMenu();

                                if (levelType == 25) {
                                    if (isNewHighScore()) {
                                        setMenu(21);
                                    } else {
                                        resetLevelProgress(this.levelType);
                                        saveOptions();
                                        saveProgress();
                                        returnMenu = -1;
                                        setMenu(2);
                                    }
                                } else {
                                    resetLevelProgress(this.levelType);
                                    saveOptions();
                                    saveProgress();
                                    setMenu(0);
                                }
                            }
                            break;
                        case 1:
                        case 8:
                        case 9:
                            // On text pages, -6 or FIRE starts play with the title held for 4
                            // seconds, and other keys scroll the text. isCompleted prevents
                            // leaving a state 8 or 9 page before its first frame has run.
                            if (!this.isCompleted && (keyCode == -6 || gameAction == FIRE)) {
                                this.tipText = null;
                                this.isPlayingIntro = true;
                                this.slideSpeed = 0;
                                this.showArrows = true;
                                this.startSoundPending = true;
                                this.state = 2;
                                this.softKey1Label = 58;
                                this.softKey2Label = -1;
                                this.stateTime = System.currentTimeMillis();
                                saveOptions();
                                saveProgress();
                            } else {
                                // On text pages, up and down scroll one line at a time. scrollLine
                                // is the first line shown, and maxScrollLine is the last start
                                // line the wrapper allows.
                                switch (gameAction) {
                                    case UP:
                                        this.scrollLine--;
                                        if (this.scrollLine <= 0) {
                                            this.scrollLine = 0;
                                            this.maxScrollLine = 100;
                                        }
                                        break;
                                    case DOWN:
                                        this.scrollLine++;
                                        if (this.scrollLine >= this.maxScrollLine) {
                                            this.scrollLine = this.maxScrollLine;
                                        }
                                        break;
                                }
                            }


                            break;
                    }
                }
            }
        }
        // In states 2 and 3, releasing a direction key stops scroll-mode panning.
        if (keyReleasedFlag) {
            keyReleasedFlag = false;
            if (!this.inMenu && (this.state == 2 || this.state == 3)) {
                if (isNokia3650) {
                    switch (gameAction) {
                        default:
                            break;
                        case UP:
                        case LEFT:
                        case RIGHT:
                        case DOWN:
                            dragX = dragY = 0;
                            break;
                    }
                } else {
                    switch (gameAction) {
                        default:
                            break;
                        case UP:
                        case LEFT:
                        case RIGHT:
                        case DOWN:
                            dragX = dragY = 0;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws either the current menu or the play screen. In play, the board or a text page is drawn
     * first, then the title, the 15-pixel HUD bar, and the state's text and soft key labels.
     */
    final public void paint(Graphics graphics) {
        this.graphics = graphics;
        if (this.inMenu) {
            paintScreen(this.graphics);
            return;
        }
        boolean flag = false;
        switch (this.state) {
            case 0:
                // State 0 shows only text 56 at labelY, and nothing while the pause menu (menu 7)
                // is set.
                if (menuId != 7) {
                    this.graphics.setFont(this.fontMain);
                    drawIndexedText(this.graphics, 56, this.screenWidth >> 1, this.labelY, 0xffffff, 17);
                }
                return;

            case 1:
                paintIntro(this.graphics);
                break;

            // Pages 8 and 9 tile the background image. flag makes the default branch below draw
            // their text and buttons.
            case 8:
            case 9:
                if (this.bgImage != null) {
                    for (int blockX = 0; blockX < this.screenWidth; blockX += this.cellSize) {
                        for (int blockY = 0; blockY < this.screenHeight; blockY += this.cellSize) {
                            this.graphics.drawImage(this.bgImage, blockX, blockY, 20);
                        }

                    }

                }
                flag = true;
                break;
            default:
                drawBoard(this.graphics);
                break;
        }
        this.graphics.setFont(this.fontMain);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Text 65 is shown over a cleared level unless that level was restarted in place.
        if (this.state == 4 && !this.fromStart) {
            drawTextByIndex(65, this.fontMain, true, 5, 22, this.screenWidth - 10, (this.screenHeight - 20) - 20, false, this.graphics);
        } else if (this.isPlayingIntro) {
            if (this.hasTitle) {
                drawTextBlock(this.levelTitle, this.fontMain, true, 5, 22, this.screenWidth - 10, true, this.graphics);
            } else {
                drawOutlinedText(this.graphics, this.levelTitle, this.screenWidth >> 1, slideOffset / 100 + 2, 0xffffff, true, 17);
                drawOutlinedText(this.graphics, this.levelSubtitle, this.screenWidth >> 1, slideOffset / 100 + 16, 0xffffff, true, 17);
            }
        }
        // The HUD bar is two 7-pixel bands inside a double black frame, 15 pixels in total, which
        // is why the play area starts at y 15.
        this.graphics.setColor(0x55aa);
        this.graphics.fillRect(0, 0, this.screenWidth, 7);
        this.graphics.setColor(0x66cc);
        this.graphics.fillRect(0, 7, this.screenWidth, 7);
        this.graphics.setColor(0);
        this.graphics.drawRect(0, 0, this.screenWidth, 14);
        this.graphics.drawRect(1, 1, this.screenWidth - 2, 12);
        switch (this.state) {

            // States 4 and 5 show their headline, text 62 or 61, and the pause arrow at the corner
            // of the -6 key.
            case 4:
                drawIndexedText(this.graphics, 62, this.screenWidth >> 1, 3, 0xffffff, 17);
                if (this.pauseArrowImage != null) {
                    if (!Slyder.softKeySwap) {
                        this.graphics.drawImage(this.pauseArrowImage, 5, this.screenHeight - 2, 36);
                    } else {
                        this.graphics.drawImage(this.pauseArrowImage, this.screenWidth - 5, this.screenHeight - 2, 40);
                    }
                }
                return;

            case 5:
                drawIndexedText(this.graphics, 61, this.screenWidth >> 1, 3, 0xffffff, 17);
                if (this.pauseArrowImage != null) {
                    if (!Slyder.softKeySwap) {
                        this.graphics.drawImage(this.pauseArrowImage, 5, this.screenHeight - 2, 36);
                    } else {
                        this.graphics.drawImage(this.pauseArrowImage, this.screenWidth - 5, this.screenHeight - 2, 40);
                    }
                }
                return;
            // Retry prompt with text 57 and both soft key labels.
            case 6:
                drawOutlinedText(this.graphics, texts[57], this.screenWidth >> 1, 3, 0xffffff, true, 17);
                paintButtons(this.graphics);
                return;

            case 7:
                drawIndexedText(this.graphics, 63, this.screenWidth >> 1, 3, 0xffffff, 17);
                drawTextByIndex(68, this.fontMain, true, 5, 20, this.screenWidth - 10, (this.screenHeight - 20) - 20, false, this.graphics);
                paintButtons(this.graphics);
                return;
            default:
                // The one-off pages 8 and 9 draw their text 66 or 67 here, with scroll arrows, and
                // then their buttons.
                if (flag) {
                    if (this.state == 8) {
                        drawTextByIndex(66, this.fontMain, true, 5, 30, this.screenWidth - 10, (this.screenHeight - 30) - 20, true, this.graphics);
                    } else {
                        drawTextByIndex(67, this.fontMain, true, 5, 30, this.screenWidth - 10, (this.screenHeight - 30) - 20, true, this.graphics);
                    }
                    paintButtons(this.graphics);
                }
                // The pause arrow is shown in the states where -6 opens the pause menu.
                if (this.pauseArrowImage != null && (this.state == 2 || this.state == 0 || this.state == 3)) {
                    if (!Slyder.softKeySwap) {
                        this.graphics.drawImage(this.pauseArrowImage, 5, this.screenHeight - 2, 36);
                    } else {
                        this.graphics.drawImage(this.pauseArrowImage, this.screenWidth - 5, this.screenHeight - 2, 40);
                    }
                }
                this.graphics.setFont(this.fontMain);
                // Mode 24 shows the step number on the left, while mode 25 shows the score next to
                // its icon. Both show the move count at the right edge, with the light at frame 6
                // when a move can be made and at frame 0 otherwise.
                if (this.levelType == 24) {
                    if (null != this.texts[64]) {
                        drawOutlinedText(this.graphics, this.texts[64] + this.labelSeparator + this.currentStep, 3, 3, 0xffffff, true, 20);
                    } else {
                        drawOutlinedText(this.graphics, " " + this.labelSeparator + this.currentStep, 3, 3, 0xffffff, true, 20);
                    }
                    String moves = String.valueOf(this.moveCount);
                    // The moves text is measured so that the light and the right half of the HUD
                    // icon sit just left of it, each anchored by its right edge.
                    int movesWidth = this.fontMain.stringWidth(moves) + 3;
                    if (scrollMode || !showArrows) {
                        drawImageAligned(this.graphics, this.lightsImage, 0, 0, 6, 5, (this.rightEdge - (movesWidth + 4)), 7, 10);
                    } else {
                        drawImageAligned(this.graphics, this.lightsImage, 6, 0, 6, 5, (this.rightEdge - (movesWidth + 4)), 7, 10);
                    }
                    drawOutlinedText(this.graphics, moves, this.rightEdge, 3, 0xffffff, true, 24);
                    drawImageAligned(this.graphics, this.hudIcon, this.iconHalfW, 0, this.iconHalfW, this.iconHalfH, this.rightEdge - movesWidth, 7, 10);
                    return;
                } else {
                    String scoreText = String.valueOf(this.score);
                    drawImageAligned(this.graphics, this.hudIcon, 0, 0, this.iconHalfW, this.iconHalfH, 3, 7, 6);
                    drawOutlinedText(this.graphics, scoreText, 3 + this.iconHalfW + 3, 3, 0xffffff, true, 20);
                    String moves = String.valueOf(this.moveCount);
                    int movesWidth = this.fontMain.stringWidth(moves);
                    if (scrollMode || !showArrows) {
                        drawImageAligned(this.graphics, this.lightsImage, 0, 0, 6, 5, (this.rightEdge - (movesWidth + 4)), 7, 10);
                    } else {
                        drawImageAligned(this.graphics, this.lightsImage, 6, 0, 6, 5, (this.rightEdge - (movesWidth + 4)), 7, 10);
                    }
                    drawOutlinedText(this.graphics, moves, this.rightEdge, 3, 0xffffff, true, 24);
                    drawImageAligned(this.graphics, this.hudIcon, this.iconHalfW, 0, this.iconHalfW, this.iconHalfH, this.rightEdge - movesWidth, 7, 10);
                }

                break;
        }
    }

    /**
     * Draws a tip page: the tiled background, the wrapped tip text at x 26, and the step's example
     * images in the left column. For steps 20 and 23 the images are also offset by the scroll
     * position.
     */
    private void paintIntro(Graphics graphics) {


        graphics.setFont(this.fontMain);
        if (bgImage != null) {
            for (int blockX = 0; blockX < this.screenWidth; blockX += this.cellSize) {
                for (int blockY = 0; blockY < this.screenHeight; blockY += this.cellSize) {
                    graphics.drawImage(this.bgImage, blockX, blockY, 20);
                }
            }
        }
        // For tips 8 and 10, the continuation is joined once, after measuring where it will start.
        // The two spaces force a line break in the wrapper, so introSecondLineY is where the
        // continuation's first line lands.
        if (this.pendingText != "") {
            this.introSecondLineY = measureTextHeight(this.tipText, this.fontMain, 26, this.introTextY, (this.screenWidth - 26) - 5, (this.screenHeight - 20) - this.introTextY);
            this.tipText += "  " + this.pendingText;
            this.pendingText = "";
        }
        drawWrappedText(this.tipText, this.fontMain, false, 26, this.introTextY, (this.screenWidth - 26) - 5, (this.screenHeight - 20) - this.introTextY, true, true, graphics);
        graphics.setClip(0, 26, this.screenWidth, this.screenHeight);
        // Pixels scrolled: each line is the font height plus 2.
        int scrollPixels = scrollLine * (this.fontMain.getHeight() + 2);
        switch (this.currentStep) {
            default:
                break;

            case 1:
                Actor.drawFrame(graphics, 1, 5, this.introImgY1);
                drawImageClipped(graphics, this.goalImage, 0, 0, 16, 16, 5, this.introImgY2);
                break;

            case 13:
                drawImageClipped(graphics, this.spritesImage, 32, 0, 16, 16, 5, this.introImgY1);
                break;

            case 15:
                drawImageClipped(graphics, this.spritesImage, 48, 0, 16, 16, 5, this.introImgY1);
                break;

            case 18:
                drawImageClipped(graphics, this.spritesImage, 0, 48, 16, 16, 5, this.introImgY1);
                break;

            case 6:
                drawImageClipped(graphics, this.spritesImage, 16, 0, 16, 16, 5, this.introImgY1);
                break;

            case 2:
                drawImageClipped(graphics, this.spritesImage, 0, 0, 16, 16, 5, this.introImgY1);
                break;

            case 4:
                Actor.drawFrame(graphics, 3, 5, this.introImgY1);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                break;

            case 9:
                Actor.drawFrame(graphics, 2, 5, this.introImgY1);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                break;

            // Steps 20 and 23 have scrolling text, so their images move with it and are hidden
            // once they pass above the text's top.
            case 20:
                if (this.introImgY1 - scrollPixels >= this.introTextY) {
                    Actor.drawFrame(graphics, 5, 5, this.introImgY1 - scrollPixels);
                }
                if (this.introSecondLineY - scrollPixels >= this.introTextY) {
                    Actor.drawFrame(graphics, 4, 5, this.introSecondLineY - scrollPixels);
                }
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                break;

            case 23:
                if (this.introImgY1 - scrollPixels >= this.introTextY) {
                    Actor.drawFrame(graphics, 7, 5, this.introImgY1 - scrollPixels);
                }
                if (this.introSecondLineY - scrollPixels >= this.introTextY) {
                    Actor.drawFrame(graphics, 6, 5, this.introSecondLineY - scrollPixels);
                }
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                break;

            case 25:
                drawImageClipped(graphics, this.spritesImage, 48, 16, 16, 16, 5, this.introImgY1);
                drawImageClipped(graphics, this.spritesImage, 0, 16, 16, 16, 5, this.introImgY2);
                drawImageClipped(graphics, this.spritesImage, 32, 16, 16, 16, 5, this.introImgY3);
                drawImageClipped(graphics, this.spritesImage, 16, 16, 16, 16, 5, this.introImgY4);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                break;
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        paintButtons(graphics);


    }

    /**
     * The game loop. Each pass first handles any interruption flagged by hideNotify. When running,
     * it then reads input, updates and repaints synchronously, and sleeps for the rest of a 40 ms
     * frame. Exceptions within a frame are swallowed so the loop continues.
     */
    public final void run() {
        long stime = 0L;
        long startTime = 0L;

        while (threadRunning) {

            // Set by hideNotify. A game in progress goes to the pause menu; otherwise only
            // the sound is stopped. If this happens before the first menu is set, the thread ends
            // without calling Slyder.exitApp.
            if (pendingReload) {

                if (menuId == -1) {
                    musicOn = false;
                    return;
                }

                if (!inMenu) {
                    openPauseMenu();
                } else {
                    stopSound();
                }
                pendingReload = false;
            }
            try {
                if (running) {
                    startTime = System.currentTimeMillis();

                    handleKey();


                    updateGame();

                    if (isShown()) {
                        repaint();
                        serviceRepaints();
                    }
                }

                // Frames are padded to 40 ms: a pass that takes 15 ms sleeps 25 ms, and one that
                // takes 40 ms or more does not sleep.
                int elapsed = (int) (System.currentTimeMillis() - startTime);
                if (elapsed < 40) {
                    stime = 40 - elapsed;
                } else {
                    stime = 0L;
                }
            } catch(Exception exception) {
            }

            try {

                Thread.sleep(stime);
            } catch(Exception exception4) {
            }
        }
        // Reached once stopGame has cleared threadRunning.
        Slyder.exitApp();
        gameThread = null;
    }

    /**
     * Selects the files of the language that loadOptions restored into languageIndex; an unknown
     * index falls back to English. Menu 42 changes the language later.
     */
    private void loadLanguage() {
        textFile = null;
        tipFile = null;

        switch (Slyder.languageIndex) {

            case 1:
                textFile = "/fr.utf";
                tipFile = "/tip_fr.utf";
                levelFile = "/lvl_fr.utf";
                break;

            case 2:
                textFile = "/it.utf";
                tipFile = "/tip_it.utf";
                levelFile = "/lvl_it.utf";
                break;

            case 3:
                textFile = "/de.utf";
                tipFile = "/tip_de.utf";
                levelFile = "/lvl_de.utf";
                break;

            case 4:
                textFile = "/es.utf";
                tipFile = "/tip_es.utf";
                levelFile = "/lvl_es.utf";
                break;

            default:
                Slyder.languageIndex = 0;
                textFile = "/en.utf";
                tipFile = "/tip_en.utf";
                levelFile = "/lvl_en.utf";
                break;
        }
        // Reads the menu text set of the chosen language.
        loadTexts(textFile);
    }

    /**
     * Puts a loaded board back in its starting position. Collected pickups and used tiles are
     * restored, goals and pickups are counted, actors are placed at their start cells, and the
     * view is aimed at the player. It runs both after loading and on a restart.
     */
    private void resetBoard() {
        this.remainingCount = 0;
        this.goalCount = 0;
        for (int row = 0; row < this.boardRows; row++) {
            for (int col = 0; col < this.boardCols; col++) {
                this.actorGrid[row][col] = 0;
                // Tile 17 falls through to 11, so a collected pickup is restored and also counted.
                // Tile 18 goes back to 16, and triggered arrows go back to plain arrows.
                switch (this.tiles[row][col]) {
                    case 8:
                        this.goalCount++;
                        break;
                    case 17:
                        this.tiles[row][col] = 11;
                    case 11:
                        this.remainingCount++;
                        break;
                    case 18:
                        this.tiles[row][col] = 16;
                        break;
                    case 19:
                        this.tiles[row][col] = 12;
                        break;
                    case 20:
                        this.tiles[row][col] = 13;
                        break;
                    case 21:
                        this.tiles[row][col] = 14;
                        break;
                    case 22:
                        this.tiles[row][col] = 15;
                        break;
                    default:
                        break;
                }
            }
        }
        // Goal frame 3 is shown while pickups remain.
        if (this.remainingCount > 0) {
            this.animFrame = 3;
        } else {
            this.animFrame = 0;
        }

        this.currentActor = null;
        this.playerCount = 0;
        // Because the scan runs backward, playerIndex ends at the lowest-indexed kind 1 actor.
        for (int j1 = this.actors.length - 1; j1 >= 0; j1--) {
            this.currentActor = this.actors[j1];
            this.currentActor.placeAtStart();
            this.actorGrid[this.currentActor.tileRow][this.currentActor.tileCol] = j1 + 1;
            if (this.currentActor.kind == 1) {
                this.playerCount++;
                this.playerIndex = j1;
            }
        }
        // One slot per kind 1 actor, for the actors that drawBoard draws on top.
        this.topLayer = new int[this.playerCount];
        int px = this.actors[this.playerIndex].pixelX + this.boardOffsetX;
        int py = this.actors[this.playerIndex].pixelY + this.boardOffsetY;
        // The view stays unscrolled if the player's cell fits. Otherwise it shifts so that cell
        // ends at the right edge: px 200 on a 176-pixel screen gives -40.
        if (px + 16 <= this.screenWidth && px >= 0) {
            this.viewOffsetX = 0;
        } else {
            this.viewOffsetX = this.screenWidth - (px + 16);
        }
        // Vertically, the unscrolled offset is 15, below the HUD. Otherwise the player's cell is
        // placed at the bottom edge.
        if (py + 16 <= this.screenHeight - 15 && py >= 0) {
            this.viewOffsetY = 15;
        } else {
            this.viewOffsetY = this.screenHeight - (py + 16);
        }
        this.dragX = 0;
        this.dragY = 0;
        this.firstVisibleRow = 0;
        this.firstVisibleCol = 0;
        this.pendingTurn = 0;
        updateViewIndices();
    }

    /**
     * Drops all board arrays and actors so the next map can be loaded into the freed memory.
     */
    private void releaseBoard() {
        this.horizontalWalls = null;
        this.verticalWalls = null;
        this.overlay = null;
        this.tiles = null;
        this.actorGrid = null;
        this.floor = null;
        this.corners = null;
        if (this.actors != null) {
            for (int i1 = this.actors.length - 1; i1 >= 0; i1--) {
                this.actors[i1] = null;
            }
            this.actors = null;
        }
        System.gc();
    }

    /**
     * Loads the map of currentStep and prepares it for drawing. The arrays are read and, in mode
     * 25, turned; the board is then centred or made scrollable, wall junctions are classified, and
     * the static layer is drawn into boardImage. Images needed only for that drawing are freed
     * before the actor images are loaded.
     */
    private void loadLevel() {
        releaseBoard();
        this.boardImage = null;
        Actor.releaseImages();
        System.gc();
        readMap();
        if (this.levelType == 25) {
            // Math.abs of nextInt() % 4 is 0 to 3, giving a turn of 0, 90, 180 or 270 degrees.
            rotateBoard(Math.abs(this.random.nextInt() % 4) * 90);
        }
        this.boardPixelW = this.boardCols * 16;
        this.boardPixelH = this.boardRows * 16;
        // The board scrolls when its width reaches the screen width, or its height reaches the
        // area below the HUD bar.
        this.boardScrollable = this.boardPixelW >= this.screenWidth || this.boardPixelH >= this.screenHeight - 15;
        // A smaller board is centred: 8 columns on a 176-pixel screen give (176 - 128) >> 1 = 24.
        if (this.boardPixelW < this.screenWidth) {
            this.boardOffsetX = (this.screenWidth - this.boardPixelW) >> 1;
        } else {
            this.boardOffsetX = 0;
        }
        if (this.boardPixelH < this.screenHeight - 15) {
            this.boardOffsetY = (this.screenHeight - this.boardPixelH - 15) >> 1;
        } else {
            this.boardOffsetY = 0;
        }
        // Junction (row, col) is the corner shared by up to four cells. It checks the wall
        // segments that meet there from above, below, left and right; segments beyond the border
        // count as absent.
        this.corners = new int[this.boardRows + 1][this.boardCols + 1];
        for (int row = 0; row <= this.boardRows; row++) {
            for (int col = 0; col <= this.boardCols; col++) {
                boolean wallRight = false;
                boolean wallLeft = false;
                boolean wallDown = false;
                boolean wallUp = false;
                if (row > 0) {
                    wallUp = this.verticalWalls[col][row - 1];
                }
                if (row < this.boardRows) {
                    wallDown = this.verticalWalls[col][row];
                }
                if (col > 0) {
                    wallLeft = this.horizontalWalls[row][col - 1];
                }
                if (col < this.boardCols) {
                    wallRight = this.horizontalWalls[row][col];
                }
                // The 16 possible combinations map to corner sprite codes 0 to 14, with -1 meaning
                // no wall.
                if (wallUp && wallDown && wallLeft && wallRight) {
                    this.corners[row][col] = 14;
                } else if (wallUp && wallDown && wallRight) {
                    this.corners[row][col] = 7;
                } else if (wallUp && wallDown && wallLeft) {
                    this.corners[row][col] = 8;
                } else if (wallLeft && wallRight && wallDown) {
                    this.corners[row][col] = 9;
                } else if (wallLeft && wallRight && wallUp) {
                    this.corners[row][col] = 10;
                } else if (wallUp && wallDown) {
                    this.corners[row][col] = 4;
                } else if (wallUp && wallLeft) {
                    this.corners[row][col] = 5;
                } else if (wallUp && wallRight) {
                    this.corners[row][col] = 6;
                } else if (wallDown && wallLeft) {
                    this.corners[row][col] = 11;
                } else if (wallDown && wallRight) {
                    this.corners[row][col] = 12;
                } else if (wallLeft && wallRight) {
                    this.corners[row][col] = 13;
                } else if (wallUp) {
                    this.corners[row][col] = 0;
                } else if (wallDown) {
                    this.corners[row][col] = 1;
                } else if (wallLeft) {
                    this.corners[row][col] = 2;
                } else if (wallRight) {
                    this.corners[row][col] = 3;
                } else {
                    this.corners[row][col] = -1;
                }
                // store the corner sprite offset as (x << 16 | y)
                if (this.corners[row][col] != -1) {
                    // Codes index a sheet of 6 x 6 pieces, four per row. Code 7 gives x 18 and y
                    // 6, stored as 18 << 16 | 6.
                    int cornerX = this.corners[row][col] % 4 * 6;
                    int cornerY = this.corners[row][col] / 4 * 6;
                    this.corners[row][col] = cornerX << 16 | cornerY;
                }
            }
        }
        // renderBoardImage needs the walls and corners computed above. The images it used are
        // released before the actor images are loaded, so both sets are never held at once.
        renderBoardImage();
        releaseBoardImages();
        System.gc();
        for (int i1 = this.actors.length - 1; i1 >= 0; i1--) {
            Actor.loadImage(this.actors[i1].kind);
        }
    }

    /**
     * Parses one map from /map.dat into the board arrays and actors, then loads the level title.
     * The file starts with the mode 24 and mode 25 step counts, followed by a table of maxSteps
     * map indices for mode 25 and a table of 16-bit map offsets. Each map holds its size, three
     * bit planes, its objects and an optional overlay plane. A read error is swallowed, keeping
     * whatever was read so far.
     */
    private void readMap() {
        DataInputStream stream = null;
        int mapIndex = this.currentStep;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream("/map.dat"));
            this.levelCount = stream.readByte() & 0xff;
            this.maxSteps = stream.readByte() & 0xff;
            // In mode 25 the step indexes the table to find the map. For step 3 with maxSteps 20,
            // it skips 2 bytes, reads the map index, and skips the other 17. Mode 24 skips the
            // table and uses the step as the map index.
            if (this.levelType == 25) {
                stream.skipBytes(this.currentStep - 1);
                mapIndex = stream.readByte() & 0xff;
                stream.skipBytes(this.maxSteps - this.currentStep);
            } else {
                stream.skipBytes(this.maxSteps);
            }
            // Offset entries are 2 bytes per map and count from the start of the file, so the
            // stream is reopened and skipped forward to the offset.
            stream.skipBytes((mapIndex - 1) * 2);
            int mapOffset = stream.readShort() & 0xffff;
            stream.close();
            (stream = new DataInputStream(getClass().getResourceAsStream("/map.dat"))).skipBytes(mapOffset);
            // One byte holds the rows in its high nibble and the columns in its low nibble, so
            // boards are at most 15 x 15. For example, 0x9A gives 9 rows and 10 columns.
            int size = stream.readByte() & 0xff;
            this.boardRows = size >> 4;
            this.boardCols = size & 0xf;
            this.floor = new int[this.boardRows][this.boardCols];
            int cellCount = this.boardRows * this.boardCols;
            int row = 0;
            int col = 0;
            // Bit planes are read most significant bit first, row by row, and the last byte may be
            // only partly used: 9 x 10 = 90 cells take 12 bytes, with the last byte using 2 bits.
            for (int bit = 0; bit < cellCount; bit += 8) {
                int bits = stream.readByte() & 0xff;
                for (int k = 0; k < 8 && bit + k != cellCount; k++) {
                    this.floor[row][col] = isBitSet(bits, k) ? 1 : 0;
                    if (++col == this.boardCols) {
                        col = 0;
                        row++;
                    }
                }
            }
            // An extra row of horizontal segments covers the bottom border.
            this.horizontalWalls = new boolean[this.boardRows + 1][this.boardCols];
            int hWallCount = (this.boardRows + 1) * this.boardCols;
            row = 0;
            col = 0;
            for (int bit = 0; bit < hWallCount; bit += 8) {
                int bits = stream.readByte() & 0xff;
                for (int k = 0; k < 8 && bit + k != hWallCount; k++) {
                    this.horizontalWalls[row][col] = isBitSet(bits, k);
                    col++;
                    if (col == this.boardCols) {
                        col = 0;
                        row++;
                    }
                }
            }
            // Vertical segments are stored column by column, with an extra column for the right
            // border, matching the [col][row] indexing.
            this.verticalWalls = new boolean[this.boardCols + 1][this.boardRows];
            int vWallCount = (this.boardCols + 1) * this.boardRows;
            int first = 0;
            int second = 0;
            for (int bit = 0; bit < vWallCount; bit += 8) {
                int bits = stream.readByte() & 0xff;
                for (int k = 0; k < 8 && bit + k != vWallCount; k++) {
                    this.verticalWalls[first][second] = isBitSet(bits, k);
                    second++;
                    if (second == this.boardRows) {
                        second = 0;
                        first++;
                    }
                }
            }
            int objectCount = stream.readByte() & 0xff;
            int actorCount = 0;
            int[][] entries = new int[objectCount][3];
            this.tiles = new int[this.boardRows][this.boardCols];
            this.actorGrid = new int[this.boardRows][this.boardCols];
            for (int k = 0; k < objectCount; k++) {
                // Each object is a 16-bit word: the top 6 bits hold the type minus 1, followed by
                // 5 bits of row and 5 of column. For 0x0C45, this gives type 3 + 1 = 4 at row 2,
                // column 5.
                int word = stream.readShort() & 0xffff;
                int type = (word >> 10) + 1;
                int objRow = word >> 5 & 0x1f;
                int objCol = word & 0x1f;
                // Types 8 to 16 are tiles; every other type becomes an actor.
                switch (type) {
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        this.tiles[objRow][objCol] = type;
                        break;
                    default:
                        entries[actorCount][0] = type;
                        entries[actorCount][1] = objRow;
                        entries[actorCount][2] = objCol;
                        actorCount++;
                        break;
                }
            }
            // Actors are created in file order. actorGrid stores each index plus 1, so that 0 can
            // mean empty.
            this.actors = new Actor[actorCount];
            for (int k = 0; k < actorCount; k++) {
                int type = entries[k][0];
                int objRow = entries[k][1];
                int objCol = entries[k][2];
                this.actors[k] = new Actor(objRow, objCol, type);
                this.actorGrid[objRow][objCol] = k + 1;
            }
            // A positive byte here means an overlay plane follows, laid out like the floor plane.
            if (stream.readByte() > 0) {
                this.overlay = new int[this.boardRows][this.boardCols];
                row = 0;
                col = 0;
                for (int bit = 0; bit < cellCount; bit += 8) {
                    int bits = stream.readByte() & 0xff;
                    for (int k = 0; k < 8 && bit + k != cellCount; k++) {
                        this.overlay[row][col] = isBitSet(bits, k) ? 1 : 0;
                        if (++col == this.boardCols) {
                            col = 0;
                            row++;
                        }
                    }
                }
            } else {
                this.overlay = null;
            }
        } catch (Exception exception) {
        } finally {
            try {
                stream.close();
            } catch (Exception exception1) {
            }
        }
        // The title follows the map index, which in mode 25 differs from the step.
        loadLevelTitle(mapIndex);
    }

    /**
     * In mode 24, reads the level-th string of levelFile as the title. Other modes use text 59, or
     * "MAP " when that slot is missing, followed by the step number.
     */
    private void loadLevelTitle(int level) {
        DataInputStream stream = null;
        if (this.levelType == 24) {
            try {
                stream = new DataInputStream(getClass().getResourceAsStream(levelFile));
                for (int k = 1; k < level; k++) {
                    stream.readUTF();
                }
                this.levelTitle = "";
                this.hasTitle = true;
                this.levelTitle = stream.readUTF();
            } catch (Exception exception) {
            } finally {
                try {
                    stream.close();
                } catch (Exception exception1) {
                }
            }
            return;
        }
        if (null == this.texts[59]) {
            this.texts[59] = "MAP ";
        }
        this.levelTitle = this.texts[59] + this.currentStep;
        this.hasTitle = true;
    }

    /**
     * Creates boardImage and loads any drawing images that are missing. boardImage is at least the
     * size of the visible grid, so the whole visible area is covered, plus 5 pixels on each side
     * for the border walls.
     */
    private void loadBoardImages() {
        try {
            // A 6 x 5 board with 14 rows and 13 columns visible still gets a 13 x 14 cell image,
            // 218 x 234 pixels.
            int rows = this.boardRows < this.visibleRows ? this.visibleRows : this.boardRows;
            this.boardImage = Image.createImage((this.boardCols < this.visibleCols ? this.visibleCols : this.boardCols) * 16 + 10, rows * 16 + 10);
            if (this.vWallImage == null) {
                this.vWallImage = Image.createImage("/v.png");
            }
            if (this.hWallImage == null) {
                this.hWallImage = Image.createImage("/h.png");
            }
            if (this.cornersImage == null) {
                this.cornersImage = Image.createImage("/corners.png");
            }
            if (this.bgImage == null) {
                this.bgImage = Image.createImage("/bg.png");
                this.cellSize = this.bgImage.getWidth();
            }
            if (this.tileImage == null) {
                this.tileImage = Image.createImage("/tile.png");
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Loads the background tile used by text pages, which is freed after each board render.
     * cellSize is the tile's width and serves as the tiling step in both directions.
     */
    private void loadBackground() {
        try {
            if (this.bgImage == null) {
                this.bgImage = Image.createImage("/bg.png");
                this.cellSize = this.bgImage.getWidth();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Frees the images used only while rendering boardImage; loadBoardImages loads them again for
     * the next board.
     */
    private void releaseBoardImages() {
        this.vWallImage = null;
        this.hWallImage = null;
        this.cornersImage = null;
        this.bgImage = null;
        this.tileImage = null;
    }

    // pre-renders background, floor, static tiles, walls and corners
    private void renderBoardImage() {
        // Everything is drawn 5 pixels in from the image's edge and shifted by the board's
        // centring margin. drawBoard then draws the image at the view offset minus 5.
        loadBoardImages();
        Graphics g = this.boardImage.getGraphics();
        int width = this.boardImage.getWidth();
        int height = this.boardImage.getHeight();
        if (this.bgImage != null) {
            for (int bx = 0; bx < width; bx += this.cellSize) {
                for (int by = 0; by < height; by += this.cellSize) {
                    g.drawImage(this.bgImage, bx, by, 20);
                }
            }
        }
        // The loops run one past the last row and column, so the bottom and right wall segments
        // and their junctions are drawn too.
        int x = 5 + this.boardOffsetX;
        for (int col = 0; col <= this.boardCols; col++) {
            int y = 5 + this.boardOffsetY;
            for (int row = 0; row <= this.boardRows; row++) {
                if (col < this.boardCols && row < this.boardRows && this.floor[row][col] > 0 && this.tileImage != null) {
                    g.drawImage(this.tileImage, x, y, 20);
                }
                if (col < this.boardCols && row < this.boardRows) {
                    int srcY = -1;
                    int srcX = -1;
                    // Tiles 9, 10 and 16 are drawn only into this static image. Their sprites are
                    // the first three 16-pixel cells of the sprite sheet.
                    switch (this.tiles[row][col]) {
                        case 9:
                            srcX = 0;
                            srcY = 0;
                            break;
                        case 10:
                            srcX = 16;
                            srcY = 0;
                            break;
                        case 16:
                            srcX = 32;
                            srcY = 0;
                            break;
                        default:
                            break;
                    }
                    if (srcX >= 0 || srcY >= 0) {
                        g.setClip(x, y, 16, 16);
                        if (this.spritesImage != null) {
                            g.drawImage(this.spritesImage, x - srcX, y - srcY, 20);
                        }
                        g.setClip(0, 0, width, height);
                    }
                }
                // Segments are offset by 2 pixels so they straddle the cell edge, and each
                // junction piece is 6 x 6, centred on the corner.
                if (col < this.boardCols && this.horizontalWalls[row][col] && this.hWallImage != null) {
                    g.drawImage(this.hWallImage, x + 2, y - 2, 20);
                }
                if (row < this.boardRows && this.verticalWalls[col][row] && this.vWallImage != null) {
                    g.drawImage(this.vWallImage, x - 2, y + 2, 20);
                }
                int corner;
                if ((corner = this.corners[row][col]) >= 0) {
                    int cornerX = corner >> 16;
                    int cornerY = corner & 0xffff;
                    g.setClip(x - 2, y - 2, 6, 6);
                    if (this.cornersImage != null) {
                        g.drawImage(this.cornersImage, x - cornerX - 2, y - cornerY - 2, 20);
                    }
                    g.setClip(0, 0, width, height);
                }
                y += 16;
            }
            x += 16;
        }
    }

    /**
     * Tests bit k counted from the most significant bit: for 0xA0, bits 0 and 2 are set. Any k
     * outside 0 to 7 gives false.
     */
    private static boolean isBitSet(int value, int bit) {
        switch (bit) {
            case 0:
                return (value & 0x80) != 0;
            case 1:
                return (value & 0x40) != 0;
            case 2:
                return (value & 0x20) != 0;
            case 3:
                return (value & 0x10) != 0;
            case 4:
                return (value & 8) != 0;
            case 5:
                return (value & 4) != 0;
            case 6:
                return (value & 2) != 0;
            case 7:
                return (value & 1) != 0;
            default:
                return false;
        }
    }

    /**
     * Turns the loaded board clockwise by the given angle. The cell grids are rotated, the wall
     * planes swapped and flipped, direction tiles and orientation-dependent actor kinds remapped,
     * and actor start cells updated from the rotated occupancy grid. An angle of 0 leaves
     * everything unchanged.
     */
    private void rotateBoard(int angle) {
        if (angle != 0) {
            this.floor = rotate(this.floor, angle);
            this.actorGrid = rotate(this.actorGrid, angle);
            this.tiles = rotate(this.tiles, angle);
            if (this.overlay != null) {
                this.overlay = rotate(this.overlay, angle);
            }
            // A half turn keeps the board's size, so each wall plane is simply reversed in both
            // directions.
            if (angle == 180) {
                this.horizontalWalls = rotateWalls(this.horizontalWalls, angle, false);
                this.verticalWalls = rotateWalls(this.verticalWalls, angle, false);
            } else {
                // A quarter turn swaps rows with columns, so vertical segments become horizontal
                // ones and the other way round.
                int rows = this.boardRows;
                this.boardRows = this.boardCols;
                this.boardCols = rows;
                boolean[][] oldHorizontal = this.horizontalWalls;
                this.horizontalWalls = rotateWalls(this.verticalWalls, angle, false);
                this.verticalWalls = rotateWalls(oldHorizontal, angle, true);
            }
            // Arrow tiles turn with the board. After 90 degrees, up (12) points right (15), down
            // (13) points left (14), left points up and right points down.
            for (int row = 0; row < this.boardRows; row++) {
                for (int col = 0; col < this.boardCols; col++) {
                    switch (this.tiles[row][col]) {
                        case 12:
                            if (angle == 90) {
                                this.tiles[row][col] = 15;
                                break;
                            }
                            if (angle == 180) {
                                this.tiles[row][col] = 13;
                                break;
                            }
                            if (angle == 270) {
                                this.tiles[row][col] = 14;
                            }
                            break;
                        case 13:
                            if (angle == 90) {
                                this.tiles[row][col] = 14;
                                break;
                            }
                            if (angle == 180) {
                                this.tiles[row][col] = 12;
                                break;
                            }
                            if (angle == 270) {
                                this.tiles[row][col] = 15;
                            }
                            break;
                        case 14:
                            if (angle == 90) {
                                this.tiles[row][col] = 12;
                                break;
                            }
                            if (angle == 180) {
                                this.tiles[row][col] = 15;
                                break;
                            }
                            if (angle == 270) {
                                this.tiles[row][col] = 13;
                            }
                            break;
                        case 15:
                            if (angle == 90) {
                                this.tiles[row][col] = 13;
                                break;
                            }
                            if (angle == 180) {
                                this.tiles[row][col] = 14;
                                break;
                            }
                            if (angle == 270) {
                                this.tiles[row][col] = 12;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Kinds 4 and 5, and kinds 6 and 7, are exchanged on quarter turns.
            this.currentActor = null;
            int length = this.actors.length;
            for (int k = 0; k < length; k++) {
                this.currentActor = this.actors[k];
                switch (this.currentActor.kind) {
                    case 4:
                        if (angle != 90 && angle != 270) {
                            break;
                        }
                        this.currentActor.setKind(5);
                        break;
                    case 5:
                        if (angle != 90 && angle != 270) {
                            break;
                        }
                        this.currentActor.setKind(4);
                        break;
                    case 6:
                        if (angle != 90 && angle != 270) {
                            break;
                        }
                        this.currentActor.setKind(7);
                        break;
                    case 7:
                        if (angle != 90 && angle != 270) {
                            break;
                        }
                        this.currentActor.setKind(6);
                        break;
                    default:
                        break;
                }
            }
            // Start cells are read back from the rotated actorGrid, which still holds each index
            // plus 1.
            for (int row = 0; row < this.boardRows; row++) {
                for (int col = 0; col < this.boardCols; col++) {
                    int index;
                    if ((index = this.actorGrid[row][col] - 1) >= 0) {
                        this.actors[index].setStartPosition(row, col);
                    }
                }
            }
        }
    }

    /**
     * Returns a new grid turned clockwise by 90, 180 or 270 degrees. For 90 degrees, cell (row,
     * col) moves to (col, rows - 1 - row), so in a 2 x 3 grid the top-left cell ends at the top
     * right of the 3 x 2 result.
     */
    private static int[][] rotate(int[][] source, int angle) {
        int length = source.length;
        int length1 = source[0].length;
        int[][] result;
        if (angle == 180) {
            result = new int[length][length1];
        } else {
            result = new int[length1][length];
        }
        for (int row = 0; row < length; row++) {
            for (int col = 0; col < length1; col++) {
                switch (angle) {
                    case 90:
                        result[col][length - row - 1] = source[row][col];
                        break;
                    case 180:
                        result[length - row - 1][length1 - col - 1] = source[row][col];
                        break;
                    case 270:
                        result[length1 - col - 1][row] = source[row][col];
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Rotates one wall plane into an array of the same dimensions; for quarter turns the caller
     * passes in the other plane. flipRows chooses the axis that is reversed. At 90 degrees, the
     * old horizontal plane becomes vertical with its rows reversed: a line at y r becomes a line
     * at x rows - r. The old vertical plane has its columns reversed instead.
     */
    private static boolean[][] rotateWalls(boolean[][] source, int angle, boolean flipRows) {
        int length = source.length;
        int length1 = source[0].length;
        boolean[][] result = new boolean[length][length1];
        for (int row = 0; row < length; row++) {
            for (int col = 0; col < length1; col++) {
                switch (angle) {
                    case 90:
                        if (flipRows) {
                            result[row][col] = source[length - row - 1][col];
                            break;
                        }
                        result[row][col] = source[row][length1 - col - 1];
                        break;
                    case 180:
                        result[length - row - 1][length1 - col - 1] = source[row][col];
                        break;
                    case 270:
                        if (flipRows) {
                            result[row][col] = source[row][length1 - col - 1];
                            break;
                        }
                        result[row][col] = source[length - row - 1][col];
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Applies a held scroll-mode pan, clamped to the same limits as moveView. An axis scrolls only
     * when its centring margin is 5 or less, meaning the board nearly fills or overflows the
     * screen in that direction.
     */
    private void applyViewDrag() {
        if (this.dragX == 0 && this.dragY == 0) {
            return;
        }
        if (this.boardOffsetX <= 5) {
            this.viewOffsetX += this.dragX;
            if (this.viewOffsetX > 5) {
                this.viewOffsetX = 5;
            } else if (this.viewOffsetX < this.screenWidth - this.boardPixelW - 5) {
                this.viewOffsetX = this.screenWidth - this.boardPixelW - 5;
            }
        }
        if (this.boardOffsetY <= 5) {
            this.viewOffsetY += this.dragY;
            if (this.viewOffsetY > 20) {
                this.viewOffsetY = 20;
            } else if (this.viewOffsetY < this.screenHeight - 15 - this.boardPixelH + 10) {
                this.viewOffsetY = this.screenHeight - 15 - this.boardPixelH + 10;
            }
        }
        updateViewIndices();
    }

    /**
     * The first visible cell is the offset divided by 16, ignoring the sign. viewOffsetX -69 gives
     * column 4, and viewOffsetY 15 gives row 0; positive offsets up to the margins also give 0.
     */
    private void updateViewIndices() {
        this.firstVisibleCol = Math.abs(this.viewOffsetX / 16);
        this.firstVisibleRow = Math.abs((this.viewOffsetY - 15) / 16);
    }

    /**
     * Called when a kind 1 actor finishes the level. When the last one does, state 4 starts, the
     * next step is stored and saved, and sound 2 plays; a level that was loaded rather than
     * restarted also slides its title in.
     */
    private void onGoalReached(Actor actor) {
        actor.fall();
        this.playerCount--;
        if (this.playerCount == 0) {
            this.stateTime = System.currentTimeMillis();
            this.state = 4;
            this.softKey1Label = 58;
            this.softKey2Label = -1;
            storeProgress(this.levelType);
            saveProgress();
            playSound(2);
            if (!this.fromStart) {
                this.slideOffset = -700;
                this.slideSpeed = 10;
                this.slideIn = true;
            }
        }
    }

    /**
     * Resolves one tile step for all actors. A moving actor on a cell without floor, or off the
     * board, is killed, and the level is lost if it is the player. The others get the tile and
     * wall effects of their cell. A new occupancy grid is then built from the active actors, and
     * collisions are checked for each moving actor.
     */
    private void moveSprites(boolean firstStep) {
        this.currentActor = null;
        // The grid is built fresh from the active actors' cells and replaces actorGrid after the
        // loop.
        int[][] grid = new int[this.boardRows][this.boardCols];
        int length = this.actors.length;
        for (int k = 0; k < length; k++) {
            this.currentActor = this.actors[k];
            int row = this.currentActor.tileRow;
            int col = this.currentActor.tileCol;
            if (row >= 0 && col >= 0 && row < this.boardRows && col < this.boardCols) {
                if (this.floor[row][col] == 0) {
                    if (this.currentActor.isMoving()) {
                        this.currentActor.die(9);
                        if (this.currentActor.kind == 1) {
                            playSound(6);
                            beginLevelEnd();
                        }
                    }
                } else {
                    if (this.currentActor.isMoving()) {
                        // Waiting actors have their tile effects skipped, as on the first step;
                        // only the wall check applies to them.
                        if (this.currentActor.isWaiting()) {
                            applyTile(this.currentActor, true);
                        } else {
                            applyTile(this.currentActor, firstStep);
                        }
                    }
                    if (this.currentActor.active) {
                        grid[row][col] = k + 1;
                    }
                }
            } else if (this.currentActor.isMoving()) {
                this.currentActor.die(9);
                if (this.currentActor.kind == 1) {
                    playSound(6);
                    beginLevelEnd();
                }
            }
        }
        this.actorGrid = grid;
        // resolve collisions starting from the side the move goes to
        int rowStart = 0;
        int rowEnd = this.boardRows;
        int rowStep = 1;
        int colStart = 0;
        int colEnd = this.boardCols;
        int colStep = 1;
        // Scanning from the leading side lets the front actor settle first. An actor behind it
        // then finds a stopped neighbour and lands against it, instead of waiting on a moving one.
        // UP and LEFT keep the top-left order, which already starts at the leading side.
        if (this.moveDirection == DOWN) {
            rowStart = this.boardRows - 1;
            rowEnd = -1;
            rowStep = -1;
        } else if (this.moveDirection == RIGHT) {
            colStart = this.boardCols - 1;
            colEnd = -1;
            colStep = -1;
        }
        for (int row = rowStart; row != rowEnd; row += rowStep) {
            for (int col = colStart; col != colEnd; col += colStep) {
                int index;
                if ((index = grid[row][col] - 1) >= 0) {
                    this.currentActor = this.actors[index];
                    if (this.currentActor.isMoving()) {
                        checkCollision(this.currentActor);
                    }
                }
            }
        }
    }

    /**
     * Applies the cell's tile to an actor, unless skipTileEffect is set, and then stops the actor
     * at a wall on the edge it is moving through. Hitting a wall sets pendingScore and calls land;
     * if Actor.scored is then set, the wall sound plays and the flag is cleared.
     */
    private void applyTile(Actor actor, boolean skipTileEffect) {
        int row = actor.tileRow;
        int col = actor.tileCol;
        int dirX = actor.velocityX;
        int dirY = actor.velocityY;
        if (!skipTileEffect) {
            switch (this.tiles[row][col]) {
                // The goal ends the level for a kind 1 actor, but only once every pickup is taken.
                case 8:
                    if (this.remainingCount == 0 && actor.kind == 1) {
                        onGoalReached(actor);
                    }
                    break;
                case 9:
                    actor.die(9);
                    if (actor.kind == 1) {
                        playSound(6);
                        beginLevelEnd();
                    }
                    break;
                case 10:
                    actor.land();
                    if (Actor.scored) {
                        playSound(7);
                        Actor.scored = false;
                    }
                    break;
                // Only kind 1 actors collect pickups, and a collected pickup becomes 17. On a
                // board without goals, the last pickup also ends the level.
                case 11:
                    if (actor.kind == 1) {
                        this.remainingCount--;
                        this.tiles[row][col] = 17;
                        if (this.remainingCount == 0 && this.goalCount == 0) {
                            onGoalReached(actor);
                        }
                    }
                    break;
                // Arrow tiles record the turn for updateSprites and switch to their triggered
                // codes, which are drawn differently until convertTiles restores them.
                case 12:
                    this.tiles[row][col] = 19;
                    this.pendingTurn = UP;
                    break;
                case 13:
                    this.tiles[row][col] = 20;
                    this.pendingTurn = DOWN;
                    break;
                case 14:
                    this.tiles[row][col] = 21;
                    this.pendingTurn = LEFT;
                    break;
                case 15:
                    this.tiles[row][col] = 22;
                    this.pendingTurn = RIGHT;
                    break;
                // Tile 16 calls die(10) on any actor and becomes 18. The level is lost if that
                // actor is the player.
                case 16:
                    actor.die(10);
                    this.tiles[row][col] = 18;
                    if (actor.kind == 1) {
                        playSound(5);
                        beginLevelEnd();
                    }
                    break;
                default:
                    break;
            }
        }
        // The wall checked is the edge in the travel direction. dirX moves across columns and dirY
        // across rows.
        if (actor.isMoving()) {
            if (dirX < 0) {
                if (this.verticalWalls[col][row]) {
                    actor.pendingScore = true;
                    actor.land();
                    if (Actor.scored) {
                        playSound(7);
                        Actor.scored = false;
                        return;
                    }
                }
            } else if (dirX > 0) {
                if (this.verticalWalls[col + 1][row]) {
                    actor.pendingScore = true;
                    actor.land();
                    if (Actor.scored) {
                        playSound(7);
                        Actor.scored = false;
                        return;
                    }
                }
            } else if (dirY < 0) {
                if (this.horizontalWalls[row][col]) {
                    actor.pendingScore = true;
                    actor.land();
                    if (Actor.scored) {
                        playSound(7);
                        Actor.scored = false;
                        return;
                    }
                }
            } else if (dirY > 0 && this.horizontalWalls[row + 1][col]) {
                actor.pendingScore = true;
                actor.land();
                if (Actor.scored) {
                    playSound(7);
                    Actor.scored = false;
                }
            }
        }
    }

    /**
     * Looks only at the neighbouring cell in the direction of travel; at the board edge there is
     * none. When nothing is ahead, a waiting actor moves on.
     */
    private void checkCollision(Actor actor) {
        int row = actor.tileRow;
        int col = actor.tileCol;
        int dirX = actor.velocityX;
        int dirY = actor.velocityY;
        int index = -1;
        // index stays -1 at the board's edge or when the actor has no velocity.
        if (dirX < 0 && col > 0) {
            index = this.actorGrid[row][col - 1] - 1;
        } else if (dirX > 0 && col < this.boardCols - 1) {
            index = this.actorGrid[row][col + 1] - 1;
        } else if (dirY < 0 && row > 0) {
            index = this.actorGrid[row - 1][col] - 1;
        } else if (dirY > 0 && row < this.boardRows - 1) {
            index = this.actorGrid[row + 1][col] - 1;
        }
        if (index >= 0) {
            Actor other;
            if ((other = this.actors[index]).active) {
                // A moving neighbour may still clear the way, so the actor waits and is checked
                // again on the next step.
                if (other.isMoving()) {
                    actor.startWaiting();
                    return;
                }
                switch (other.kind) {
                    // A kind 2, 6 or 7 actor running into the player kills it, unless the player
                    // is already hurt, in which case the runner just lands. Any other kind lands
                    // against the player.
                    case 1:
                        switch (actor.kind) {
                            case 2:
                            case 6:
                            case 7:
                                if (!other.isHurt()) {
                                    playSound(9);
                                    other.die(11);
                                    actor.bump();
                                    beginLevelEnd();
                                } else {
                                    actor.land();
                                }
                                if (Actor.scored) {
                                    playSound(7);
                                    Actor.scored = false;
                                    return;
                                }
                                break;
                            default:
                                actor.land();
                                if (Actor.scored) {
                                    playSound(7);
                                    Actor.scored = false;
                                    return;
                                }
                                break;
                        }
                        break;
                    // The same meeting seen from the other side: the player running into kind 2, 6
                    // or 7 loses the level unless it is already hurt. Any other kind lands against
                    // the stopped actor.
                    case 2:
                    case 6:
                    case 7:
                        if (actor.kind == 1) {
                            if (!actor.isHurt()) {
                                playSound(9);
                                actor.die(11);
                                other.bump();
                                beginLevelEnd();
                            }
                        } else {
                            actor.land();
                        }
                        if (Actor.scored) {
                            playSound(7);
                            Actor.scored = false;
                            return;
                        }
                        break;
                    default:
                        actor.land();
                        if (Actor.scored) {
                            playSound(7);
                            Actor.scored = false;
                            return;
                        }
                        break;
                }
            }
        } else if (actor.isWaiting()) {
            actor.startMoving();
        }
    }

    /**
     * Draws the play area each frame. boardImage goes down first at the view offset, then the
     * changing tiles of the visible cells. Actors follow in layers: fallen ones, then ordinary
     * ones, then the overlay plane, and finally ascending actors, which appear above the overlay.
     */
    private void drawBoard(Graphics graphics) {
        // The limits clamp the visible window to the board. The loops run one past it only to
        // advance x and y.
        int lastRow = this.firstVisibleRow + this.visibleRows;
        int lastCol = this.firstVisibleCol + this.visibleCols;
        if (lastRow > this.boardRows) {
            lastRow = this.boardRows;
        }
        if (lastCol > this.boardCols) {
            lastCol = this.boardCols;
        }
        if (this.boardImage != null) {
            // boardImage already includes the centring margin and has a 5-pixel border, hence the
            // minus 5.
            graphics.drawImage(this.boardImage, this.viewOffsetX - 5, this.viewOffsetY - 5, 20);
        }
        int x = this.viewOffsetX + this.boardOffsetX + this.firstVisibleCol * 16;
        this.currentActor = null;
        for (int col = this.firstVisibleCol; col <= lastCol; col++) {
            int y = this.viewOffsetY + this.boardOffsetY + this.firstVisibleRow * 16;
            for (int row = this.firstVisibleRow; row <= lastRow; row++) {
                if (col < lastCol && row < lastRow) {
                    int srcY = -1;
                    int srcX = -1;
                    int tile;
                    switch (tile = this.tiles[row][col]) {
                        case 8:
                            // The goal uses goalImage, with animFrame as its column. Pickups,
                            // arrows and triggered arrows come from rows 0, 1 and 2 of the sprite
                            // sheet.
                            srcX = this.animFrame * 16;
                            srcY = 0;
                            break;
                        case 11:
                            srcX = 48;
                            srcY = 0;
                            break;
                        case 12:
                            srcX = 48;
                            srcY = 16;
                            break;
                        case 13:
                            srcX = 0;
                            srcY = 16;
                            break;
                        case 14:
                            srcX = 32;
                            srcY = 16;
                            break;
                        case 15:
                            srcX = 16;
                            srcY = 16;
                            break;
                        case 19:
                            srcX = 48;
                            srcY = 32;
                            break;
                        case 20:
                            srcX = 0;
                            srcY = 32;
                            break;
                        case 21:
                            srcX = 32;
                            srcY = 32;
                            break;
                        case 22:
                            srcX = 16;
                            srcY = 32;
                            break;
                        default:
                            break;
                    }
                    if (srcX >= 0 || srcY >= 0) {
                        graphics.setClip(x, y, 16, 16);
                        if (tile == 8) {
                            if (this.goalImage != null) {
                                graphics.drawImage(this.goalImage, x - srcX, y - srcY, 20);
                            }
                        } else if (this.spritesImage != null) {
                            graphics.drawImage(this.spritesImage, x - srcX, y - srcY, 20);
                        }
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    }
                }
                y += 16;
            }
            x += 16;
        }
        int topCount = 0;
        for (int k = this.actors.length - 1; k >= 0; k--) {
            this.currentActor = this.actors[k];
            if (this.currentActor.isFallen()) {
                this.currentActor.draw(graphics, this.viewOffsetX + this.boardOffsetX, this.viewOffsetY + this.boardOffsetY);
            }
        }
        for (int k = this.actors.length - 1; k >= 0; k--) {
            this.currentActor = this.actors[k];
            if (this.currentActor.isAscending()) {
                this.topLayer[topCount++] = k;
            } else if (!this.currentActor.isFallen()) {
                this.currentActor.draw(graphics, this.viewOffsetX + this.boardOffsetX, this.viewOffsetY + this.boardOffsetY);
            }
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Overlay cells use the sprite at (0, 48).
        if (this.overlay != null) {
            int ox = this.viewOffsetX + this.boardOffsetX + this.firstVisibleCol * 16;
            for (int col = this.firstVisibleCol; col <= lastCol; col++) {
                int oy = this.viewOffsetY + this.boardOffsetY + this.firstVisibleRow * 16;
                for (int row = this.firstVisibleRow; row <= lastRow; row++) {
                    if (col < lastCol && row < lastRow) {
                        if (this.overlay[row][col] > 0) {
                            graphics.setClip(ox, oy, 16, 16);
                            if (this.spritesImage != null) {
                                graphics.drawImage(this.spritesImage, ox, oy - 48, 20);
                            }
                        }
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    }
                    oy += 16;
                }
                ox += 16;
            }
        }
        for (int k = 0; k < topCount; k++) {
            this.currentActor = this.actors[this.topLayer[k]];
            this.currentActor.draw(graphics, this.viewOffsetX + this.boardOffsetX, this.viewOffsetY + this.boardOffsetY);
        }
    }

    /**
     * Prepares the fonts, the character width table and empty score and progress tables, then
     * loads the saved options and progress. Music and sound default to on when Slyder.soundPresent
     * is set and are forced off without it, whatever was saved.
     */
    private void initState() {
        this.menuItems = new int[10];
        this.menuId = -1;
        this.fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.fontMain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Only character codes 0 to 254 are cached.
        this.charWidths = new byte[255];
        for (int k = 0; k < 255; k++) {
            this.charWidths[k] = (byte) this.fontMain.charWidth((char) k);
        }
        this.flags = new byte[8];
        this.highScores = new int[5];
        this.highScoreNames = new String[5];
        this.playerName = null;
        this.highScoreCount = 0;
        this.puzzleSaved = false;
        this.challengeSaved = false;
        this.progress = new int[5];
        for (int k = 0; k < 5; k++) {
            this.progress[k] = 0;
        }
        this.titleReady = false;
        this.blinkPhase = 0;
        if (Slyder.soundPresent) {
            musicOn = true;
        }
        if (Slyder.soundPresent) {
            soundOn = true;
        }
        this.cheatsOn = false;
        cheatsEnabled = false;
        this.cheatStep = 0;
        loadOptions();
        loadProgress();
        if (!Slyder.soundPresent) {
            musicOn = false;
        }
        if (!Slyder.soundPresent) {
            soundOn = false;
        }
        // Rows fit between y 30 and the 20-pixel soft key bar. With a 13-pixel font, lineHeight is
        // 15, and a 208-pixel screen gives (208 - 50) / 15 = 10 rows.
        int listHeight = this.screenHeight - 30 - 20;
        this.lineHeight = this.fontMain.getHeight() + 2;
        this.visibleItems = listHeight / this.lineHeight;
    }

    /**
     * Handles one key in menu mode. On the title screen, any key moves on. Elsewhere, -7 goes
     * back, other non-confirm keys scroll or type, and -6 or FIRE activates the selected row of
     * menu menuId.
     */
    private void handleMenuInput() {
        // Leaving the title frees its images and stops the theme. Language selection comes first
        // when Slyder.languageSelect is set.
        if (this.menuId == 103 && this.titleReady) {
            this.logoImage = null;
            this.titleImage = null;
            System.gc();
            if (Slyder.languageSelect) {
                this.languageReturnMenu = 0;
                setMenu(42);
            } else {
                setMenu(0);
            }
            this.stateTime = System.currentTimeMillis();
            stopSound();
            return;
        }
        // This branch handles keys other than confirm. In name entry the 5 key may report FIRE, so
        // there it is treated as a digit instead.
        if (this.keyCode != -6 && (this.gameAction != FIRE || this.menuId == 21 && this.keyCode == KEY_NUM5)) {
            if (this.keyCode == -7) {
                switch (this.menuId) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 10:
                    case 23:
                    case 24:
                    case 25:
                    case 29:
                    case 40:
                        setMenu(this.returnMenu);
                        break;
                    // In the quit confirmation, returnMenu 7 leads back to the pause menu. The -1
                    // set when it was opened from the retry prompt returns to play instead.
                    case 9:
                        if (this.returnMenu != 7) {
                            enterGame();
                            break;
                        }
                        setMenu(this.returnMenu);
                        break;
                    case 21:
                        // In name entry, -7 deletes a character. With the name empty, it gives up,
                        // resets the mode's progress and returns to the main menu.
                        if (this.nameBuffer.length() > 0) {
                            deleteChar();
                            if (this.nameBuffer.length() == 0) {
                                this.softKey1Label = -1;
                                this.softKey2Label = 33;
                            }
                            break;
                        }
                        resetLevelProgress(this.levelType);
                        saveProgress();
                        setMenu(0);
                        break;
                    case 31:
                    case 32:
                        setMenu(4);
                        break;
                    // There is no going back from language selection when it was opened from the
                    // title.
                    case 42:
                        if (this.languageReturnMenu != 0) {
                            setMenu(this.languageReturnMenu);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            switch (this.menuId) {
                case 0:
                case 3:
                case 4:
                case 6:
                case 7:
                case 10:
                case 23:
                case 24:
                case 25:
                case 42:
                    // Menus 24 and 25 stay on their first row when nothing is saved; the other row
                    // is then drawn greyed.
                    if (this.menuId == 25) {
                        if (!this.challengeSaved) {
                            return;
                        }
                    } else if (this.menuId == 24 && !this.puzzleSaved) {
                        return;
                    }
                    switch (this.gameAction) {
                        // Selection wraps around. UP on the first row jumps to the last and shows
                        // the final page, so 6 rows with 4 visible show rows 2 to 5. DOWN on the
                        // last row returns to the top.
                        case UP:
                            if (this.menuSelection > 0) {
                                this.menuSelection--;
                                if (this.menuSelection < this.menuFirst) {
                                    this.menuFirst--;
                                    this.menuLast--;
                                }
                                break;
                            }
                            this.menuSelection = this.menuCount - 1;
                            this.menuLast = this.menuCount;
                            this.menuFirst = this.menuLast - this.visibleItems;
                            if (this.menuFirst < 0) {
                                this.menuFirst = 0;
                            }
                            break;
                        case DOWN:
                            if (this.menuSelection < this.menuCount - 1) {
                                this.menuSelection++;
                                if (this.menuSelection >= this.menuLast) {
                                    this.menuFirst++;
                                    this.menuLast++;
                                }
                                break;
                            }
                            this.menuSelection = 0;
                            this.menuFirst = 0;
                            this.menuLast = this.menuFirst + this.visibleItems;
                            if (this.menuLast > this.menuCount) {
                                this.menuLast = this.menuCount;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                // The high score list has no selection; UP and DOWN move the window one row at a
                // time.
                case 2:
                    switch (this.gameAction) {
                        case UP:
                            if (this.menuFirst > 0) {
                                this.menuFirst--;
                                this.menuLast--;
                            }
                            break;
                        case DOWN:
                            if (this.menuLast < this.menuCount) {
                                this.menuFirst++;
                                this.menuLast++;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                // Text pages scroll one line at a time. maxScrollLine is reset at the top so that
                // the wrapper can find the end of the text again.
                case 5:
                case 31:
                case 32:
                    switch (this.gameAction) {
                        case UP:
                            this.scrollLine--;
                            if (this.scrollLine <= 0) {
                                this.scrollLine = 0;
                                this.maxScrollLine = 100;
                            }
                            break;
                        case DOWN:
                            this.scrollLine++;
                            if (this.scrollLine >= this.maxScrollLine) {
                                this.scrollLine = this.maxScrollLine;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                // Digits and cursor keys edit the name. The soft keys show labels 19 and 18 once
                // the name has characters, and only label 33 while it is empty.
                case 21:
                    handleNameKey();
                    if (this.nameBuffer.length() == 0) {
                        this.softKey1Label = -1;
                        this.softKey2Label = 33;
                        return;
                    }
                    this.softKey1Label = 19;
                    this.softKey2Label = 18;
                    break;
                default:
                    break;
            }
            return;
        }
        switch (this.menuId) {
            case 0:
            case 7:
                // In the main and pause menus, rows 2 to 5 and 9 open the menu with the same
                // number. Row 1 opens mode selection, 6 the exit menu, 8 resumes play, and 50
                // restarts the level in place. Rows 2 to 5 also reset the cheat sequence.
                switch (this.menuItems[this.menuSelection]) {
                    case 1:
                        stopSound();
                        setMenu(23);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        cheatsEnabled = false;
                        this.cheatStep = 0;
                        setMenu(this.menuItems[this.menuSelection]);
                        break;
                    case 6:
                        setMenu(6);
                        break;
                    case 8:
                        enterGame();
                        break;
                    case 9:
                        setMenu(this.menuItems[this.menuSelection]);
                        break;
                    case 50:
                        enterGame();
                        startLevel(true);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (this.menuItems[this.menuSelection]) {
                    // Switching music or sound off stops what is playing; switching either on
                    // plays tone 10 as a sample. Row 41 opens language selection.
                    case 12:
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopSound();
                            break;
                        }
                        playSound(10);
                        break;
                    case 13:
                        soundOn = !soundOn;
                        if (!soundOn) {
                            stopSound();
                            break;
                        }
                        playSound(10);
                        break;
                    case 41:
                        this.languageReturnMenu = 3;
                        setMenu(42);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                setMenu(this.menuItems[this.menuSelection]);
                break;
            // In the exit menu, row 48 asks the platform to open Slyder.unityExitUrl before
            // quitting, row 54 quits, and row 55 goes back.
            case 6:
                switch (this.menuItems[this.menuSelection]) {
                    case 48:
                        try {
                            Slyder.instance.platformRequest(Slyder.unityExitUrl);
                        } catch (Exception exception) {
                        }
                        stopGame();
                        break;
                    case 54:
                        stopGame();
                        break;
                    case 55:
                        setMenu(this.returnMenu);
                        break;
                    default:
                        break;
                }
                break;
            // Confirming quit stores the current mode's progress and, in mode 24, sets the unlock
            // flag of step 50 or 100 if that step was just cleared. It then returns to the main
            // menu.
            case 9:
                if (this.keyCode != -6 && this.gameAction != FIRE) {
                    break;
                }
                this.inMenu = true;
                storeProgress(this.levelType);
                saveProgress();
                if (this.levelType == 24) {
                    if (this.currentStep == 50 && this.state == 4) {
                        if (this.flags[5] == 0) {
                            this.flags[5] = 1;
                        }
                    } else if (this.currentStep == 100 && this.state == 4 && this.flags[6] == 0) {
                        this.flags[6] = 1;
                    }
                    saveOptions();
                }
                setMenu(0);
                break;
            case 10:
                // Starting points of mode 24: steps 1, 51 or 101. Steps 51 and 101 need their
                // unlock flag, otherwise menu 29 is shown. When a save exists, menu 40 asks for
                // confirmation first.
                switch (this.menuItems[this.menuSelection]) {
                    case 26:
                        if (this.puzzleSaved) {
                            this.pendingLevel = 1;
                            setMenu(40);
                            break;
                        }
                        enterGame();
                        setLevel(1);
                        repaint();
                        serviceRepaints();
                        break;
                    case 27:
                        if (this.flags[5] == 1) {
                            if (this.puzzleSaved) {
                                this.pendingLevel = 51;
                                setMenu(40);
                                break;
                            }
                            enterGame();
                            setLevel(51);
                            repaint();
                            serviceRepaints();
                            break;
                        }
                        setMenu(29);
                        break;
                    case 28:
                        if (this.flags[6] == 1) {
                            if (this.puzzleSaved) {
                                this.pendingLevel = 101;
                                setMenu(40);
                                break;
                            }
                            enterGame();
                            setLevel(101);
                            repaint();
                            serviceRepaints();
                            break;
                        }
                        setMenu(29);
                        break;
                    default:
                        break;
                }
                break;
            // Accepting a non-empty name puts it in the table, resets the mode's progress, and
            // shows the high scores with returnMenu -1.
            case 21:
                if (this.nameBuffer.length() > 0) {
                    this.playerName = this.nameBuffer.toString();
                    insertHighScore();
                    this.returnMenu = -1;
                    resetLevelProgress(this.levelType);
                    saveProgress();
                    setMenu(2);
                }
                break;
            // Mode selection stores 24 or 25 as levelType, which is also the number of the menu
            // opened next.
            case 23:
                this.levelType = this.menuItems[this.menuSelection];
                setMenu(this.menuItems[this.menuSelection]);
                break;
            case 24:
                setMenu(this.menuItems[this.menuSelection]);
                break;
            // In mode 25, a new game (10) asks for confirmation when a save exists, and continue
            // (11) resumes.
            case 25:
                switch (this.menuItems[this.menuSelection]) {
                    case 10:
                        if (this.challengeSaved) {
                            this.pendingLevel = 1;
                            setMenu(40);
                            break;
                        }
                        setMenu(10);
                        break;
                    case 11:
                        setMenu(11);
                        break;
                    default:
                        break;
                }
                break;
            // Confirmation accepted: the chosen step starts.
            case 40:
                enterGame();
                setLevel(this.pendingLevel);
                repaint();
                serviceRepaints();
                break;
            // Rows 44 to 47 select the French, Italian, German and Spanish files, and any other
            // row selects English. The row number becomes Slyder.languageIndex, which matches the
            // numbering in loadLanguage because the rows are listed in that order.
            case 42:
                switch (this.menuItems[this.menuSelection]) {
                    case 44:
                        textFile = "/fr.utf";
                        tipFile = "/tip_fr.utf";
                        levelFile = "/lvl_fr.utf";
                        break;
                    case 45:
                        textFile = "/it.utf";
                        tipFile = "/tip_it.utf";
                        levelFile = "/lvl_it.utf";
                        break;
                    case 46:
                        textFile = "/de.utf";
                        tipFile = "/tip_de.utf";
                        levelFile = "/lvl_de.utf";
                        break;
                    case 47:
                        textFile = "/es.utf";
                        tipFile = "/tip_es.utf";
                        levelFile = "/lvl_es.utf";
                        break;
                    default:
                        textFile = "/en.utf";
                        tipFile = "/tip_en.utf";
                        levelFile = "/lvl_en.utf";
                        break;
                }
                Slyder.languageIndex = this.menuSelection;
                // The text set, level title and tip are reloaded so the new language shows at
                // once.
                loadTexts(textFile);
                loadLevelTitle(this.currentStep);
                loadTip(this.tipIndex, tipFile);
                setMenu(this.languageReturnMenu);
                break;
            default:
                break;
        }
    }

    /**
     * Time-driven steps of menu mode. The start-up chain runs -1, 104, 102, 101, 103, with two
     * seconds on each screen, loading sounds, the level count and the language along the way. Menu
     * 5 expires the cheat status, and name entry commits letters when their time runs out.
     */
    private void updateTimers() {
        switch (this.menuId) {
            // First frame after the constructor.
            case -1:
                setMenu(104);
                this.stateTime = System.currentTimeMillis();
                return;
            case 5:
                if (System.currentTimeMillis() - this.stateTime >= 2000L) {
                    cheatsEnabled = false;
                    this.cheatStep = 0;
                }
                break;
            case 21:
                updateNameEntry();
                return;
            case 101:
                if (System.currentTimeMillis() - this.stateTime >= 2000L) {
                    loadImages();
                    setMenu(103);
                    this.stateTime = System.currentTimeMillis();
                    playSound(0);
                    return;
                }
                break;
            case 102:
                if (System.currentTimeMillis() - this.stateTime >= 2000L) {
                    setMenu(101);
                    this.stateTime = System.currentTimeMillis();
                    return;
                }
                break;
            // Two seconds after the title appears, the images load and the prompt starts blinking
            // every 200 ms. Keys leave the title only once titleReady is set.
            case 103:
                if (!this.titleReady && System.currentTimeMillis() - this.stateTime >= 2000L) {
                    loadImages();
                    this.titleReady = true;
                    this.blinkTime = System.currentTimeMillis();
                }
                if (this.titleReady && System.currentTimeMillis() - this.blinkTime >= 200L) {
                    if (++this.blinkPhase == 2) {
                        this.blinkPhase = 0;
                    }
                    this.blinkTime = System.currentTimeMillis();
                    return;
                }
                break;
            // levelCount must be read before loadLanguage, because loadTexts inserts it into text
            // 38.
            case 104:
                if (System.currentTimeMillis() - this.stateTime >= 2000L) {
                    loadSounds();
                    DataInputStream stream = null;
                    try {
                        stream = new DataInputStream(getClass().getResourceAsStream("/map.dat"));
                        this.levelCount = stream.readByte() & 0xff;
                    } catch (Exception exception) {
                    } finally {
                        try {
                            stream.close();
                        } catch (Exception exception1) {
                        }
                    }
                    loadLanguage();
                    setMenu(102);
                    this.stateTime = System.currentTimeMillis();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the screen for menuId. List menus share a title, rows, soft keys and scroll arrows.
     * Text pages wrap a text with scroll arrows, and splash screens show a centred logo on white.
     */
    private void paintScreen(Graphics graphics) {
        switch (this.menuId) {
            case 0:
            case 3:
            case 4:
            case 7:
            case 10:
            case 23:
            case 24:
            case 25:
                paintBackground(graphics, true);
                paintMenuTitle(graphics);
                paintMenuItems(graphics);
                paintButtons(graphics);
                paintScrollArrows(graphics, this.menuFirst > 0, this.menuLast < this.menuCount);
                return;
            case 2:
            {
                paintBackground(graphics, true);
                paintMenuTitle(graphics);
                // With no high scores, text 35 is shown in place of the list.
                if (this.menuLast <= 0) {
                    graphics.setFont(this.fontMain);
                    drawIndexedText(graphics, 35, this.screenWidth >> 1, this.screenHeight >> 1, 0xffffff, 33);
                }
                graphics.setFont(this.fontMain);
                for (int row = this.menuFirst; row < this.menuLast; row++) {
                    int y = 30 + this.lineHeight * (row - this.menuFirst);
                    drawOutlinedText(graphics, this.highScoreNames[row], 10, y, 0xffffff, true, 20);
                    drawOutlinedText(graphics, "" + this.highScores[row], this.screenWidth - 10, y,
                            0xffffff, true, 24);
                }
                paintButtons(graphics);
                paintScrollArrows(graphics, this.menuFirst > 0, this.menuLast < this.menuCount);
                return;
            }
            case 5:
                paintBackground(graphics, true);
                paintMenuTitle(graphics);
                drawTextByIndex(37, this.fontMain, true, 5, 30, this.screenWidth - 10, this.screenHeight - 30 - 20, true, graphics);
                paintButtons(graphics);
                // The cheat status is shown for two seconds after the sequence completes.
                if (this.menuId == 5 && cheatsEnabled) {
                    graphics.setFont(this.fontMain);
                    String status = this.cheatsOn ? "ON" : "OFF";
                    drawOutlinedText(graphics, "CHEATS " + status, 3, this.screenHeight - 2, 0xffffff, false,
                            36);
                    return;
                }
                break;
            case 6:
                paintBackground(graphics, true);
                graphics.setFont(this.fontMain);
                drawIndexedText(graphics, 30, this.screenWidth >> 1, 6, 0xffffff, 17);
                paintMenuItems(graphics);
                paintButtons(graphics);
                return;
            case 9:
                paintBackground(graphics, true);
                drawIndexedText(graphics, 20, this.screenWidth >> 1, this.screenHeight >> 1, 0xffffff, 33);
                paintButtons(graphics);
                break;
            case 21:
                paintBackground(graphics, true);
                paintNameEntry(graphics, 20, (this.screenHeight >> 1) - 5);
                paintButtons(graphics);
                return;
            case 29:
                paintBackground(graphics, true);
                paintMenuTitle(graphics);
                drawTextByIndex(34, this.fontMain, true, 5, 30, this.screenWidth - 10, this.screenHeight - 30 - 20, true, graphics);
                paintButtons(graphics);
                return;
            case 31:
                paintBackground(graphics, true);
                paintMenuTitle(graphics);
                drawTextByIndex(39, this.fontMain, false, 5, 30, this.screenWidth - 10, this.screenHeight - 30 - 20, true, graphics);
                paintButtons(graphics);
                return;
            case 32:
                paintBackground(graphics, true);
                paintMenuTitle(graphics);
                drawTextByIndex(38, this.fontMain, false, 5, 30, this.screenWidth - 10, this.screenHeight - 30 - 20, true, graphics);
                paintButtons(graphics);
                return;
            case 40:
                paintBackground(graphics, true);
                drawTextByIndex(40, this.fontMain, true, 5, 30, this.screenWidth - 10, this.screenHeight - 30 - 20, true, graphics);
                paintButtons(graphics);
                return;
            case 42:
                paintBackground(graphics, true);
                paintMenuTitle(graphics);
                paintMenuItems(graphics);
                paintButtons(graphics);
                paintScrollArrows(graphics, this.menuFirst > 0, this.menuLast < this.menuCount);
                return;
            case 100:
            case 101:
            case 102:
            case 104:
                paintBackground(graphics, false);
                if (this.logoImage != null) {
                    graphics.drawImage(this.logoImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
                    return;
                }
                break;
            // The title image is loaded here if setMenu(103) failed to load it. Once titleReady is
            // set, prompt text 49 blinks between black and white.
            case 103:
                paintBackground(graphics, false);
                try {
                    if (this.titleImage == null) {
                        this.titleImage = Image.createImage("/title.png");
                    }
                } catch (Exception exception) {
                }
                if (this.titleImage != null) {
                    graphics.drawImage(this.titleImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
                }
                if (this.titleReady) {
                    graphics.setFont(this.fontBold);
                    if (this.blinkPhase == 0) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(0xffffff);
                    }
                    graphics.drawString(this.texts[49], this.screenWidth >> 1, this.screenHeight - 2, 33);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears to white on the splash screens and to black elsewhere. When striped is true, it then
     * paints the menu backdrop: a fill with 3-pixel stripes every 6 pixels, and a 20-pixel soft
     * key bar at the bottom.
     */
    private void paintBackground(Graphics graphics, boolean striped) {
        if (this.menuId != 101 && this.menuId != 102 && this.menuId != 100 && this.menuId != 104) {
            graphics.setColor(0);
        } else {
            graphics.setColor(0xffffff);
        }
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (striped) {
            graphics.setColor(15829258);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(14252550);
            for (int y = 0; y < this.screenHeight - 20; y += 6) {
                graphics.fillRect(0, y, this.screenWidth, 3);
            }
            graphics.setColor(0);
            graphics.fillRect(0, this.screenHeight - 20, this.screenWidth, 20);
            graphics.setColor(755385);
            graphics.fillRect(0, this.screenHeight - 18, this.screenWidth, 18);
        }
    }

    /**
     * menuId also indexes the title text, so menu numbers line up with text slots.
     */
    private void paintMenuTitle(Graphics graphics) {
        graphics.setFont(this.fontBold);
        drawIndexedText(graphics, this.menuId, this.screenWidth >> 1, 6, 0xffffff, 17);
    }

    /**
     * Draws the visible rows from y 30, one lineHeight apart. The options menu shows each
     * setting's label on the left and its on or off text on the right. Other menus centre the
     * label, highlight the selected row, and grey out rows in menus 24 and 25 when there is no
     * save.
     */
    private void paintMenuItems(Graphics graphics) {
        if (this.texts == null) {
            return;
        }
        int flagX = (this.screenWidth >> 1) - 50;
        String value = null;
        graphics.setFont(this.fontMain);
        for (int row = this.menuFirst; row < this.menuLast; row++) {
            String label = this.texts[this.menuItems[row]];
            int y = 30 + this.lineHeight * (row - this.menuFirst);
            if (this.menuId == 3) {
                int color;
                if (row == this.menuSelection) {
                    color = 576742;
                } else {
                    color = 0xffffff;
                }
                switch (this.menuItems[row]) {
                    case 12:
                        value = this.texts[musicOn ? 14 : 15];
                        break;
                    case 13:
                        value = this.texts[soundOn ? 14 : 15];
                        break;
                    default:
                        break;
                }
                if (this.menuItems[row] == 41) {
                    drawOutlinedText(graphics, label, this.screenWidth >> 1, y, color, true, 17);
                } else {
                    drawOutlinedText(graphics, label, 10, y, color, true, 20);
                    drawOutlinedText(graphics, value, this.screenWidth - 10, y, color, true, 24);
                }
            } else {
                // The exit row has Slyder.unityExitLink appended to its label.
                if (this.menuId == 6 && this.menuItems[row] == 48) {
                    label = label.concat(Slyder.unityExitLink);
                }
                if (row == this.menuSelection) {
                    drawOutlinedText(graphics, label, this.screenWidth >> 1, y, 576742, true, 17);
                } else if (this.menuId == 24 && !this.puzzleSaved) {
                    drawOutlinedText(graphics, label, this.screenWidth >> 1, y, 10066329, true, 17);
                } else if (this.menuId == 25 && !this.challengeSaved) {
                    drawOutlinedText(graphics, label, this.screenWidth >> 1, y, 10066329, true, 17);
                } else {
                    drawOutlinedText(graphics, label, this.screenWidth >> 1, y, 0xffffff, true, 17);
                }
                // The flag strip stacks one 14 x 11 flag per row, 11 pixels apart, and the row
                // number picks the flag.
                if (this.menuId == 42 && this.flagsImage != null) {
                    graphics.setClip(flagX, y, 14, 11);
                    graphics.drawImage(this.flagsImage, flagX, y - 11 * row, 20);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                }
            }
        }
    }

    /**
     * softKey1Label labels the -6 key and softKey2Label the -7 key. When Slyder.softKeySwap is
     * set, they switch sides. Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    private void paintButtons(Graphics graphics) {
        graphics.setFont(this.fontMain);
        int leftX;
        int rightX;
        int leftAnchor;
        int rightAnchor;
        if (Slyder.softKeySwap) {
            leftX = this.screenWidth - 3;
            rightX = 3;
            leftAnchor = 40;
            rightAnchor = 36;
        } else {
            leftX = 3;
            rightX = this.screenWidth - 3;
            leftAnchor = 36;
            rightAnchor = 40;
        }
        if (this.softKey1Label >= 0) {
            drawIndexedText(graphics, this.softKey1Label, leftX, this.screenHeight - 2, 644351, leftAnchor);
        }
        if (this.softKey2Label >= 0) {
            drawIndexedText(graphics, this.softKey2Label, rightX, this.screenHeight - 2, 644351, rightAnchor);
        }
    }

    /**
     * Draws the up and down arrows side by side. The sheet's right column holds the up arrows and
     * its left column the down arrows; the top row is used when scrolling that way is possible,
     * and the bottom row otherwise.
     */
    private void paintScrollArrows(Graphics graphics, boolean canScrollUp, boolean canScrollDown) {
        if (canScrollUp) {
            drawImageClipped(graphics, this.arrowsImage, this.arrowHalfW, 0, this.arrowHalfW, this.arrowHalfH, this.upArrowX, this.upArrowY);
        } else {
            drawImageClipped(graphics, this.arrowsImage, this.arrowHalfW, this.arrowHalfH, this.arrowHalfW, this.arrowHalfH, this.upArrowX, this.upArrowY);
        }
        if (canScrollDown) {
            drawImageClipped(graphics, this.arrowsImage, 0, 0, this.arrowHalfW, this.arrowHalfH, this.downArrowX, this.downArrowY);
            return;
        }
        drawImageClipped(graphics, this.arrowsImage, 0, this.arrowHalfH, this.arrowHalfW, this.arrowHalfH, this.downArrowX, this.downArrowY);
    }

    /**
     * Draws the width x height part of the image found at (srcX, srcY) at position (x, y), by
     * clipping to the target area and offsetting the whole image. A null image is skipped.
     */
    private void drawImageClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y) {
        if (image != null) {
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, -srcX + x, -srcY + y, 20);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
    }

    /**
     * Like drawImageClipped, but with an anchor. RIGHT (8) or HCENTER (1) shifts the part left by
     * its full or half width, and BOTTOM (0x20) or VCENTER (2) shifts it up the same way. A 6 x 5
     * light at (100, 7) with anchor 10 is drawn at (94, 5). Parts starting right of the screen are
     * skipped.
     */
    private void drawImageAligned(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
        if (image != null) {
            int clipX = x;
            int clipY = y;
            if ((anchor & 8) != 0) {
                clipX = x - width;
                x -= width;
            } else if ((anchor & 1) != 0) {
                clipX = x - (width >> 1);
                x -= width >> 1;
            }
            if ((anchor & 0x20) != 0) {
                clipY = y - height;
                y -= height;
            } else if ((anchor & 2) != 0) {
                clipY = y - (height >> 1);
                y -= height >> 1;
            }
            if (clipX < this.screenWidth) {
                graphics.setClip(clipX, clipY, width, height);
                graphics.drawImage(image, -srcX + x, -srcY + y, 20);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
        }
    }

    /**
     * Draws the text in slot index, outlined, if that slot is loaded. Slots outside the current
     * text set are null and draw nothing.
     */
    private void drawIndexedText(Graphics graphics, int index, int x, int y, int color, int anchor) {
        if (this.texts != null && this.texts[index] != null && index >= 0 && index < 69) {
            drawOutlinedText(graphics, this.texts[index], x, y, color, true, anchor);
        }
    }

    /**
     * The outline is four black copies of the text, each offset one pixel diagonally, with the
     * text drawn in color on top. Null text draws nothing.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, boolean outlined, int anchor) {
        if (text == null) {
            return;
        }
        if (outlined) {
            graphics.setColor(0);
            graphics.drawString(text, x - 1, y - 1, anchor);
            graphics.drawString(text, x + 1, y + 1, anchor);
            graphics.drawString(text, x + 1, y - 1, anchor);
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Switches to a menu. It fills menuItems and menuCount, sets the soft key labels and the
     * return menu, loads logos for splash screens, and finally sets menuId and the visible window.
     * Several cases read the old menuId before it is replaced at the end. Some values start play
     * instead: 10 in mode 25, 11 and 50.
     */
    private void setMenu(int menu) {
        this.menuFirst = 0;
        this.menuSelection = 0;
        switch (menu) {
            case 0:
            {
                this.logoImage = null;
                System.gc();
                int count = 0;
                this.menuItems[count++] = 1;
                this.menuItems[count++] = 2;
                // The options row appears only when there is sound or a language choice to set.
                if (Slyder.soundPresent || Slyder.languageSelect) {
                    this.menuItems[count++] = 3;
                }
                this.menuItems[count++] = 4;
                this.menuItems[count++] = 5;
                this.menuItems[count++] = 6;
                this.menuCount = count;
                this.softKey1Label = 16;
                this.softKey2Label = -1;
                break;
            }
            // returnMenu -1 here means the list was reached from the end of a game, so label 0
            // replaces label 17. returnMenu is then reset to 0.
            case 2:
                this.menuCount = this.highScoreCount;
                this.softKey1Label = -1;
                if (this.returnMenu == -1) {
                    this.softKey2Label = 0;
                } else {
                    this.softKey2Label = 17;
                }
                this.returnMenu = 0;
                break;
            case 3:
                this.menuCount = 0;
                if (Slyder.soundPresent) {
                    this.menuItems[this.menuCount++] = 12;
                }
                if (Slyder.soundPresent) {
                    this.menuItems[this.menuCount++] = 13;
                }
                if (Slyder.languageSelect) {
                    this.menuItems[this.menuCount++] = 41;
                }
                this.softKey1Label = 16;
                this.softKey2Label = 17;
                // Returning from language selection keeps the earlier returnMenu, so options still
                // lead back to the main or pause menu.
                if (this.menuId != 42) {
                    this.returnMenu = this.menuId;
                }
                break;
            case 4:
                this.menuCount = 0;
                this.menuItems[this.menuCount++] = 32;
                this.menuItems[this.menuCount++] = 31;
                this.softKey1Label = 16;
                this.softKey2Label = 17;
                // Returning from a help page keeps the earlier returnMenu in the same way.
                if (this.menuId != 31 && this.menuId != 32) {
                    this.returnMenu = this.menuId;
                }
                break;
            case 5:
                this.softKey1Label = -1;
                this.softKey2Label = 17;
                this.returnMenu = 0;
                this.scrollLine = 0;
                this.maxScrollLine = 100;
                break;
            case 6:
                this.menuCount = 0;
                this.menuItems[this.menuCount++] = 54;
                this.menuItems[this.menuCount++] = 55;
                if (Slyder.unityExitEnabled) {
                    this.menuItems[this.menuCount++] = 48;
                }
                this.softKey1Label = 16;
                this.softKey2Label = -1;
                this.returnMenu = 0;
                break;
            // Pause menu rows: resume, restart, options when available, help, and quit.
            case 7:
            {
                int count = 0;
                this.menuItems[count++] = 8;
                this.menuItems[count++] = 50;
                if (Slyder.soundPresent || Slyder.languageSelect) {
                    this.menuItems[count++] = 3;
                }
                this.menuItems[count++] = 4;
                this.menuItems[count++] = 9;
                this.menuCount = count;
                this.softKey1Label = 16;
                this.softKey2Label = -1;
                break;
            }
            // Quit confirmation. When it is opened from the retry prompt, handleKey overrides
            // returnMenu afterwards.
            case 9:
                this.softKey1Label = 54;
                this.softKey2Label = 55;
                this.returnMenu = 7;
                break;
            // Mode 24 lists three starting points; mode 25 starts step 1 at once.
            case 10:
                if (this.levelType == 24) {
                    this.menuCount = 0;
                    this.menuItems[this.menuCount++] = 26;
                    this.menuItems[this.menuCount++] = 27;
                    this.menuItems[this.menuCount++] = 28;
                    this.softKey1Label = 16;
                    this.softKey2Label = 17;
                    this.returnMenu = 24;
                    break;
                }
                enterGame();
                setLevel(1);
                repaint();
                serviceRepaints();
                break;
            case 11:
                continueGame(this.levelType);
                repaint();
                serviceRepaints();
                break;
            case 21:
                resetNameEntry();
                this.softKey1Label = -1;
                this.softKey2Label = 33;
                break;
            case 23:
                this.menuCount = 0;
                this.menuItems[this.menuCount++] = 24;
                this.menuItems[this.menuCount++] = 25;
                this.softKey1Label = 16;
                this.softKey2Label = 17;
                this.returnMenu = 0;
                break;
            // With a save, row 11, which continues, comes first and is selected; without one, row
            // 10 comes first.
            case 24:
            case 25:
                if (this.puzzleSaved && menu == 24) {
                    this.menuCount = 0;
                    this.menuItems[this.menuCount++] = 11;
                    this.menuItems[this.menuCount++] = 10;
                } else if (this.challengeSaved && menu == 25) {
                    this.menuCount = 0;
                    this.menuItems[this.menuCount++] = 11;
                    this.menuItems[this.menuCount++] = 10;
                } else {
                    this.menuCount = 0;
                    this.menuItems[this.menuCount++] = 10;
                    this.menuItems[this.menuCount++] = 11;
                }
                this.softKey1Label = 16;
                this.softKey2Label = 17;
                this.returnMenu = 23;
                break;
            case 29:
                this.softKey1Label = -1;
                this.softKey2Label = 17;
                this.returnMenu = 10;
                this.scrollLine = 0;
                this.maxScrollLine = 100;
                break;
            case 31:
                this.softKey1Label = -1;
                this.softKey2Label = 17;
                this.scrollLine = 0;
                this.maxScrollLine = 100;
                break;
            case 32:
                this.softKey1Label = -1;
                this.softKey2Label = 17;
                this.scrollLine = 0;
                this.maxScrollLine = 100;
                break;
            // Confirmation screen shown before a new start when a save exists. -7 returns to the
            // menu that opened it.
            case 40:
                this.softKey1Label = 54;
                this.softKey2Label = 55;
                this.scrollLine = 0;
                this.maxScrollLine = 100;
                this.returnMenu = this.menuId;
                break;
            case 42:
                this.menuCount = 0;
                this.menuItems[this.menuCount++] = 43;
                this.menuItems[this.menuCount++] = 44;
                this.menuItems[this.menuCount++] = 45;
                this.menuItems[this.menuCount++] = 46;
                this.menuItems[this.menuCount++] = 47;
                this.softKey1Label = 16;
                if (this.menuId == 3) {
                    this.softKey2Label = 17;
                } else {
                    this.softKey2Label = -1;
                }
                // The current language is preselected, with the window scrolled to show it:
                // language 4 with 3 visible rows gives menuFirst 2.
                this.menuSelection = Slyder.languageIndex;
                this.menuFirst = this.menuSelection >= this.visibleItems ? this.menuSelection - this.visibleItems + 1 : 0;
                break;
            case 50:
                this.softKey1Label = 54;
                this.softKey2Label = 55;
                this.inMenu = false;
                break;
            case 100:
                this.logoImage = null;
                System.gc();
                try {
                    this.logoImage = Image.createImage("/java_logo.png");
                } catch (Exception exception) {
                }
                break;
            case 101:
                this.logoImage = null;
                System.gc();
                try {
                    this.logoImage = Image.createImage("/dhlogo.png");
                } catch (Exception exception) {
                }
                break;
            case 102:
                this.logoImage = null;
                System.gc();
                try {
                    this.logoImage = Image.createImage("/salogo.png");
                } catch (Exception exception) {
                }
                break;
            case 103:
                this.logoImage = null;
                System.gc();
                try {
                    this.titleImage = Image.createImage("/title.png");
                } catch (Exception exception) {
                }
                break;
            case 104:
                this.logoImage = null;
                System.gc();
                try {
                    this.logoImage = Image.createImage("/iplay_logo.png");
                } catch (Exception exception) {
                }
                break;
            default:
                break;
        }
        this.menuId = menu;
        // The window shows as many rows as fit, starting at menuFirst.
        this.menuLast = this.menuCount < this.visibleItems ? this.menuFirst + this.menuCount : this.menuFirst + this.visibleItems;
    }

    /**
     * Wraps a text slot into a box, with slots 65 and 68 drawn outlined. A missing slot or font
     * draws nothing.
     */
    private void drawTextByIndex(int index, Font font, boolean centered, int x, int y, int width, int height, boolean withArrows, Graphics graphics) {
        if (null != this.texts && index < 69 && this.texts[index] != null) {
            if (null == font) {
                return;
            }
            boolean outlined = false;
            if (index == 68 || index == 65) {
                outlined = true;
            }
            drawWrappedText(this.texts[index], font, centered, x, y, width, height, outlined, withArrows, graphics);
        }
    }

    // word-wraps the text into the box, skipping the first scrollLine lines
    private void drawWrappedText(String text, Font font, boolean centered, int x, int y, int width, int height, boolean outlined, boolean withArrows,
            Graphics graphics) {
        // Wraps the text greedily, word by word, using the cached widths plus 3 pixels per space,
        // and draws at most height / lineStep lines. Two spaces in a row end a line early, which
        // callers use to start a new paragraph.
        int lineStep = font.getHeight() + 2;
        int linesDrawn = 0;
        int linesSkipped = 0;
        int maxLines = height / lineStep;
        graphics.setFont(font);
        char[] chars = text.toCharArray();
        int length = text.length();
        int pos = 0;
        int wordStart = 0;
        int lineY = y;
        int lineWidth = 0;
        int stayOnLine = 0;
        while (pos < length && linesDrawn < maxLines) {
            int lineStart = wordStart;
            while (true) {
                int wordWidth = 0;
                wordStart = pos;
                // A word runs to the next space. The width sum starts after wordStart, so the
                // separating space itself is not measured.
                while (++pos < length && chars[pos] != ' ') {
                    if (pos >= length) {
                        pos = length;
                        break;
                    }
                    wordWidth += this.charWidths[chars[pos]];
                }
                // A word that would overflow is pushed back to start the next line. A second space
                // in a row closes the line without adding anything.
                if ((lineWidth += wordWidth) > width || pos - wordStart == 1 && wordStart != 0) {
                    if (lineWidth > width) {
                        lineWidth -= wordWidth;
                        pos = wordStart;
                    }
                    break;
                }
                // Reaching the end of the text on this pass lowers maxScrollLine to the current
                // scroll, so DOWN cannot go further.
                if (pos >= length) {
                    this.maxScrollLine = this.scrollLine;
                    break;
                }
                lineWidth += 3;
            }
            // Lines above scrollLine are measured but not drawn.
            if (linesSkipped < this.scrollLine) {
                linesSkipped++;
                lineWidth = 0;
                continue;
            }
            // Up to two leading spaces of a line are skipped before drawing.
            if (chars[lineStart] == ' ') {
                lineStart++;
            }
            if (chars[lineStart] == ' ') {
                lineStart++;
            }
            if (lineStart >= length) {
                break;
            }
            if (lineStart >= pos) {
                if (lineStart > pos) {
                    stayOnLine = 1;
                }
                lineStart = pos;
            }
            if (pos - lineStart > 0) {
                // A centred line starts at the middle of the box minus half the line's measured
                // width.
                int drawX = centered ? x + (width >> 1) - (lineWidth >> 1) : x;
                if (outlined) {
                    graphics.setColor(0);
                    graphics.drawChars(chars, lineStart, pos - lineStart, drawX - 1, lineY - 1, 20);
                    graphics.drawChars(chars, lineStart, pos - lineStart, drawX + 1, lineY + 1, 20);
                    graphics.drawChars(chars, lineStart, pos - lineStart, drawX - 1, lineY + 1, 20);
                    graphics.drawChars(chars, lineStart, pos - lineStart, drawX + 1, lineY - 1, 20);
                }
                graphics.setColor(0xffffff);
                graphics.drawChars(chars, lineStart, pos - lineStart, drawX, lineY, 20);
            }
            if (stayOnLine == 0) {
                lineY += lineStep;
                linesDrawn++;
            }
            stayOnLine = 0;
            lineWidth = 0;
        }
        // The down arrow is active while text remains past the last line drawn.
        if (withArrows) {
            paintScrollArrows(graphics, this.scrollLine > 0, pos < length);
        }
        System.gc();
    }

    /**
     * Wraps text the same way as drawWrappedText, but without scrolling or a line limit; it is
     * used for the level title.
     */
    private void drawTextBlock(String text, Font font, boolean centered, int x, int y, int width, boolean outlined, Graphics graphics) {
        int lineStep = font.getHeight() + 2;
        graphics.setFont(font);
        char[] chars = text.toCharArray();
        int length = text.length();
        int pos = 0;
        int wordStart = 0;
        int lineY = y;
        int lineWidth = 0;
        while (pos < length) {
            int lineStart = wordStart;
            while (true) {
                int wordWidth = 0;
                wordStart = pos;
                while (++pos < length && chars[pos] != ' ') {
                    if (pos >= length) {
                        pos = length;
                        break;
                    }
                    wordWidth += this.charWidths[chars[pos]];
                }
                if ((lineWidth += wordWidth) > width || pos - wordStart == 1 && wordStart != 0) {
                    if (lineWidth > width) {
                        lineWidth -= wordWidth;
                        pos = wordStart;
                    }
                    break;
                }
                if (pos >= length) {
                    break;
                }
                lineWidth += 3;
            }
            if (chars[lineStart] == ' ') {
                lineStart++;
            }
            if (chars[lineStart] == ' ') {
                lineStart++;
            }
            if (lineStart >= length) {
                break;
            }
            if (lineStart >= pos) {
                lineStart = pos;
            }
            if (pos - lineStart > 0) {
                int drawX = centered ? x + (width >> 1) - (lineWidth >> 1) : x;
                if (outlined) {
                    graphics.setColor(0);
                    graphics.drawChars(chars, lineStart, pos - lineStart, drawX - 1, lineY - 1, 20);
                    graphics.drawChars(chars, lineStart, pos - lineStart, drawX + 1, lineY + 1, 20);
                    graphics.drawChars(chars, lineStart, pos - lineStart, drawX - 1, lineY + 1, 20);
                    graphics.drawChars(chars, lineStart, pos - lineStart, drawX + 1, lineY - 1, 20);
                }
                graphics.setColor(0xffffff);
                graphics.drawChars(chars, lineStart, pos - lineStart, drawX, lineY, 20);
            }
            lineY += lineStep;
            lineWidth = 0;
        }
        System.gc();
    }

    // returns the y position below the wrapped text
    private int measureTextHeight(String text, Font font, int x, int y, int width, int height) {
        // Follows the same line breaks as drawWrappedText without drawing, starting at y and
        // adding one lineStep per line. It sets the font on this.graphics, so it only works after
        // paint has stored a Graphics.
        int lineStep = font.getHeight() + 2;
        int linesCounted = 0;
        int linesSkipped = 0;
        int maxLines = height / lineStep;
        this.graphics.setFont(font);
        char[] chars = text.toCharArray();
        int length = text.length();
        int pos = 0;
        int wordStart = 0;
        int lineY = y;
        int lineWidth = 0;
        while (pos < length && linesCounted < maxLines) {
            int lineStart = wordStart;
            while (true) {
                int wordWidth = 0;
                wordStart = pos;
                while (++pos < length && chars[pos] != ' ') {
                    if (pos >= length) {
                        pos = length;
                        break;
                    }
                    wordWidth += this.charWidths[chars[pos]];
                }
                if ((lineWidth += wordWidth) > width || pos - wordStart == 1 && wordStart != 0) {
                    if (lineWidth > width) {
                        pos = wordStart;
                    }
                    break;
                }
                if (pos >= length) {
                    break;
                }
                lineWidth += 3;
            }
            // Lines above scrollLine are skipped and not counted.
            if (linesSkipped < this.scrollLine) {
                linesSkipped++;
                lineWidth = 0;
                continue;
            }
            if (chars[lineStart] == ' ') {
                lineStart++;
            }
            if (chars[lineStart] == ' ') {
                lineStart++;
            }
            if (lineStart >= length) {
                break;
            }
            lineY += lineStep;
            lineWidth = 0;
            linesCounted++;
        }
        System.gc();
        return lineY;
    }

    /**
     * Empties the name and resets the composing state for a new entry. The buffer is reused once
     * it has been created.
     */
    private void resetNameEntry() {
        if (this.nameBuffer == null) {
            this.nameBuffer = new StringBuffer();
        }
        this.composing = false;
        this.cursorPos = 0;
        this.letterCycle = 0;
        this.lastDigit = -1;
        this.lastTypeTime = System.currentTimeMillis();
        this.nameLength = 0;
        this.nameBuffer.delete(0, this.nameBuffer.length());
    }

    /**
     * Returns the character for the cycle-th press of a digit key. Keys 2 to 9 give lower-case
     * letters, then upper-case letters, then the digit; 0 and 1 give only themselves. The third
     * press of 2 gives 'c' and the seventh gives '2'. Presses past the list give '\0', which
     * typeDigit ignores.
     */
    private static char keyChar(int digit, int cycle) {
        switch (digit) {
            case 0:
                return '0';
            case 1:
                return '1';
            case 2:
                if (cycle < 7) {
                    return "abcABC2".charAt(cycle);
                }
                return '\0';
            case 3:
                if (cycle < 7) {
                    return "defDEF3".charAt(cycle);
                }
                return '\0';
            case 4:
                if (cycle < 7) {
                    return "ghiGHI4".charAt(cycle);
                }
                return '\0';
            case 5:
                if (cycle < 7) {
                    return "jklJKL5".charAt(cycle);
                }
                return '\0';
            case 6:
                if (cycle < 7) {
                    return "mnoMNO6".charAt(cycle);
                }
                return '\0';
            case 7:
                if (cycle < 9) {
                    return "pqrsPQRS7".charAt(cycle);
                }
                return '\0';
            case 8:
                if (cycle < 7) {
                    return "tuvTUV8".charAt(cycle);
                }
                return '\0';
            case 9:
                if (cycle < 9) {
                    return "wxyzWXYZ9".charAt(cycle);
                }
                return '\0';
            default:
                return '\0';
        }
    }

    /**
     * Length of a digit's cycle, after which letterCycle wraps back to 0. Any other value gives
     * -1.
     */
    private static int keyCharCount(int digit) {
        switch (digit) {
            case 0:
            case 1:
                return 1;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                return 7;
            case 7:
            case 9:
                return 9;
            default:
                return -1;
        }
    }

    /**
     * Fixes the composed character and moves the cursor past it, up to position 8.
     */
    private synchronized void commitChar() {
        this.composing = false;
        if (this.cursorPos < 8) {
            this.cursorPos++;
        }
        this.letterCycle = 0;
    }

    /**
     * Commits the composed character after 1 s without a keypress. The 300 ms limit applies when
     * the last key pressed was 0 or 1.
     */
    private void updateNameEntry() {
        if (this.composing) {
            if (this.lastDigit != 1 && this.lastDigit != 0) {
                if (System.currentTimeMillis() - this.lastTypeTime >= 1000L) {
                    commitChar();
                }
            } else if (System.currentTimeMillis() - this.lastTypeTime >= 300L) {
                commitChar();
                return;
            }
        }
    }

    /**
     * Deletes the character before the cursor, committing any composed character first. At
     * position 0, nothing is deleted.
     */
    private void deleteChar() {
        if (this.composing) {
            commitChar();
        }
        if (this.nameLength > 0) {
            if (this.cursorPos == 0) {
                return;
            }
            if (this.nameBuffer != null) {
                this.nameBuffer.deleteCharAt(--this.cursorPos);
            }
            this.nameLength--;
        }
    }

    /**
     * Multi-tap entry. A new digit inserts its first character at the cursor. Pressing the same
     * digit while composing replaces that character with the next one in the cycle; a different
     * digit commits the current one first. Pressing 2 three times within a second gives a
     * composing "c", and the cursor moves past it a second after the last press.
     */
    private void typeDigit(int digit) {
        updateNameEntry();
        // A ninth character cannot be started, but the eighth can still be cycled.
        if (this.nameLength < 8 || this.nameLength == 8 && this.composing && digit == this.lastDigit) {
            if (this.composing && this.lastDigit != digit) {
                commitChar();
            }
            char typed;
            if ((typed = keyChar(digit, this.letterCycle)) == '\0') {
                return;
            }
            if (this.composing) {
                if (this.nameBuffer != null) {
                    this.nameBuffer.deleteCharAt(this.cursorPos);
                    this.nameBuffer.insert(this.cursorPos, typed);
                }
            } else if (this.nameBuffer != null) {
                this.nameBuffer.insert(this.cursorPos, typed);
                this.nameLength++;
            }
            // Keys 0 and 1 insert and advance at once, without composing.
            if (digit > 1) {
                this.composing = true;
                this.lastTypeTime = System.currentTimeMillis();
                if (++this.letterCycle >= keyCharCount(digit)) {
                    this.letterCycle = 0;
                }
            } else if (this.cursorPos < 8) {
                this.cursorPos++;
            }
        }
        this.lastDigit = digit;
    }

    /**
     * Number keys type into the name. LEFT and RIGHT commit any composed character and then move
     * the cursor within the name; other keys do nothing.
     */
    private void handleNameKey() {
        if (this.keyCode > 0) {
            switch (this.keyCode) {
                case KEY_NUM0:
                case KEY_NUM1:
                case KEY_NUM2:
                case KEY_NUM3:
                case KEY_NUM4:
                case KEY_NUM5:
                case KEY_NUM6:
                case KEY_NUM7:
                case KEY_NUM8:
                case KEY_NUM9:
                    typeDigit(this.keyCode - KEY_NUM0);
                    break;
                default:
                    break;
            }
            return;
        }
        switch (this.gameAction) {
            case LEFT:
                if (this.composing) {
                    commitChar();
                }
                if (--this.cursorPos < 0) {
                    this.cursorPos = 0;
                }
                return;
            case RIGHT:
                if (this.composing) {
                    commitChar();
                }
                this.cursorPos++;
                if (this.cursorPos > this.nameLength) {
                    this.cursorPos = this.nameLength;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws prompt 21 above a 22-pixel box, hint 36 below it, and the name in the bold font. While
     * composing, the character at the cursor is drawn in black between the white parts; otherwise
     * a 1-pixel cursor blinks at cursorPos.
     */
    private void paintNameEntry(Graphics graphics, int x, int y) {
        String name = "";
        if (this.nameBuffer != null) {
            name = this.nameBuffer.toString();
        }
        drawIndexedText(graphics, 21, this.screenWidth >> 1, y - 15, 0xffffff, 33);
        if (this.texts != null && this.texts[36] != null) {
            graphics.setColor(0);
            graphics.drawRect(5, y, this.screenWidth - 10, 22);
            graphics.setColor(0xffffff);
            graphics.setFont(this.fontSmall);
            graphics.drawString(this.texts[36], this.screenWidth >> 1, y + 24, 17);
            Font font = this.fontBold;
            graphics.setFont(this.fontBold);
            if (!this.composing) {
                graphics.setColor(0xffffff);
                graphics.drawString(name, x, y + 3, 20);
                int offset = 0;
                // The cursor's x is the sum of the character widths before it; at the end of the
                // name a width of 7 is used.
                for (int k = 0; k <= this.nameLength; k++) {
                    int charWidth;
                    if (k == this.nameLength) {
                        charWidth = 7;
                    } else {
                        charWidth = font.charWidth(name.charAt(k));
                    }
                    // Shifting the elapsed time right by 9 gives a 512 ms blink phase, which
                    // restarts with each keypress.
                    if (k == this.cursorPos) {
                        // blinking cursor
                        if ((System.currentTimeMillis() - this.lastTypeTime >> 9) % 2L == 0L) {
                            graphics.setColor(0);
                            graphics.drawRect(x + offset, y + 3, 1, font.getHeight());
                        }
                        return;
                    }
                    offset += charWidth;
                }
                return;
            }
            graphics.setColor(0xffffff);
            graphics.drawString(name.substring(0, this.cursorPos), x, y + 3, 20);
            for (int k = 0; k < this.cursorPos; k++) {
                x += font.charWidth(name.charAt(k));
            }
            graphics.setColor(0);
            graphics.drawString(name.substring(this.cursorPos, this.cursorPos + 1), x, y + 3, 20);
            int nextX = x + font.charWidth(name.charAt(this.cursorPos));
            graphics.setColor(0xffffff);
            graphics.drawString(name.substring(this.cursorPos + 1, this.nameLength), nextX, y + 3, 20);
        }
    }

    /**
     * Reads the five progress ints from the first record of slydergame.dat. An empty store gets
     * start values, step 1 in both modes, score 0 and no saves, which are then written back. If
     * reading fails, the zeroed table from initState stays.
     */
    private void loadProgress() {
        RecordStore store = null;
        boolean created = false;
        try {
            // With true, openRecordStore creates the store when it is missing.
            if ((store = RecordStore.openRecordStore("slydergame.dat", true)) == null) {
                return;
            }
            if (store.getNumRecords() == 0) {
                this.recordId = -1;
                this.progress[0] = 1;
                this.progress[1] = 1;
                this.progress[2] = 0;
                this.progress[3] = 0;
                this.progress[4] = 0;
                this.challengeSaved = false;
                this.puzzleSaved = false;
                created = true;
            } else {
                // saveProgress rebuilds the store with a single record, so it is read back as
                // record 1.
                this.recordId = 1;
                byte[] record = store.getRecord(this.recordId);
                int offset = 0;
                for (int k = 0; k < 5; k++) {
                    this.progress[k] = readInt(record, offset);
                    offset += 4;
                }
                this.puzzleSaved = this.progress[3] == 1;
                this.challengeSaved = this.progress[4] == 1;
            }
        } catch (Exception exception) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception exception1) {
            }
        }
        if (created) {
            saveProgress();
        }
    }

    /**
     * Deletes and recreates slydergame.dat with one 20-byte record of five big-endian ints; the
     * 24-byte buffer is only partly used.
     */
    private void saveProgress() {
        try {
            RecordStore.deleteRecordStore("slydergame.dat");
        } catch (Exception exception) {
        }
        RecordStore store = null;
        byte[] data = new byte[24];
        int length = 0;
        for (int k = 0; k < 5; k++) {
            writeInt(data, length, this.progress[k]);
            length += 4;
        }
        try {
            if ((store = RecordStore.openRecordStore("slydergame.dat", true)) == null) {
                return;
            }
            this.recordId = store.addRecord(data, 0, length);
        } catch (Exception exception) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception exception1) {
            }
        }
    }

    /**
     * Reads slyder.dat: eight option bytes, the high score count, then that many names as UTF
     * strings and that many ints. A new store gets default flags and Slyder.soundDefault for music
     * and sound, and is written back. A short record keeps whatever was read before it ended.
     */
    private void loadOptions() {
        RecordStore store = null;
        boolean created = false;
        try {
            if ((store = RecordStore.openRecordStore("slyder.dat", true)) == null) {
                return;
            }
            if (store.getNumRecords() == 0) {
                this.recordId = -1;
                this.flags[4] = 1;
                this.flags[5] = 0;
                this.flags[6] = 0;
                if (Slyder.soundPresent) {
                    if (Slyder.soundDefault) {
                        musicOn = true;
                    } else {
                        musicOn = false;
                    }
                    if (Slyder.soundDefault) {
                        soundOn = true;
                    } else {
                        soundOn = false;
                    }
                }
                created = true;
            } else {
                this.recordId = 1;
                byte[] record = store.getRecord(this.recordId);
                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(record);
                    DataInputStream dataStream = new DataInputStream(stream);
                    // The flags are copied into the static switches and into Slyder.languageIndex,
                    // which loadLanguage reads later.
                    for (int k = 0; k < 8; k++) {
                        this.flags[k] = dataStream.readByte();
                    }
                    musicOn = this.flags[0] == 1;
                    soundOn = this.flags[1] == 1;
                    optionFlag2 = this.flags[2] == 1;
                    optionFlag3 = this.flags[3] == 1;
                    Slyder.languageIndex = this.flags[7];
                    this.highScoreCount = dataStream.readByte();
                    for (int k = 0; k < this.highScoreCount; k++) {
                        this.highScoreNames[k] = dataStream.readUTF();
                    }
                    for (int k = 0; k < this.highScoreCount; k++) {
                        this.highScores[k] = dataStream.readInt();
                    }
                    dataStream.close();
                    stream.close();
                } catch (Exception exception) {
                }
            }
        } catch (Exception exception) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception exception1) {
            }
        }
        if (created) {
            saveOptions();
        }
    }

    /**
     * Refreshes flags from the current switches and language, writes them together with the high
     * score table in the layout loadOptions reads, and replaces slyder.dat with a single record.
     */
    private void saveOptions() {
        try {
            RecordStore.deleteRecordStore("slyder.dat");
        } catch (Exception exception) {
        }
        RecordStore store = null;
        byte[] data = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            this.flags[0] = (byte) (musicOn ? 1 : 0);
            this.flags[1] = (byte) (soundOn ? 1 : 0);
            this.flags[2] = (byte) (optionFlag2 ? 1 : 0);
            this.flags[3] = (byte) (optionFlag3 ? 1 : 0);
            this.flags[7] = (byte) Slyder.languageIndex;
            for (int k = 0; k < 8; k++) {
                dataStream.writeByte(this.flags[k]);
            }
            dataStream.writeByte(this.highScoreCount);
            for (int k = 0; k < this.highScoreCount; k++) {
                if (this.highScoreNames != null && this.highScoreNames[k] != null) {
                    dataStream.writeUTF(this.highScoreNames[k]);
                }
            }
            for (int k = 0; k < this.highScoreCount; k++) {
                dataStream.writeInt(this.highScores[k]);
            }
            data = stream.toByteArray();
            dataStream.close();
            stream.close();
        } catch (Exception exception) {
        }
        if (data == null) {
            return;
        }
        try {
            if ((store = RecordStore.openRecordStore("slyder.dat", true)) == null) {
                return;
            }
            this.recordId = store.addRecord(data, 0, data.length);
        } catch (Exception exception) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception exception1) {
            }
        }
    }

    /**
     * Lower scores rank higher. A score makes the table when it is below any stored entry, or when
     * fewer than five entries are stored. With [10, 20, 30, 40, 50], 25 qualifies and 55 does not.
     */
    private boolean isNewHighScore() {
        int k = 0;
        boolean result = false;
        for (; k < this.highScoreCount; k++) {
            if (this.score < this.highScores[k]) {
                result = true;
                break;
            }
        }
        if (k == this.highScoreCount && this.highScoreCount < 5) {
            result = true;
        }
        return result;
    }

    /**
     * Inserts the score after all entries with an equal or lower score, shifting later ones down
     * and dropping the fifth. With [10, 20, 30, 40, 50], a score of 25 goes to position 2, giving
     * [10, 20, 25, 30, 40].
     */
    private void insertHighScore() {
        int position;
        for (position = 0; position < this.highScoreCount && this.score >= this.highScores[position]; position++) {
        }
        if (this.highScoreCount < 5) {
            this.highScoreCount++;
        }
        if (position < 5) {
            for (int k = 3; k >= position; k--) {
                this.highScores[k + 1] = this.highScores[k];
                this.highScoreNames[k + 1] = this.highScoreNames[k];
            }
            this.highScores[position] = this.score;
            this.highScoreNames[position] = this.playerName;
            saveOptions();
        }
    }

    /**
     * Resumes a mode from its saved step. Mode 25 also restores the saved score, after setLevel
     * has zeroed it.
     */
    private void continueGame(int mode) {
        if (mode == 24) {
            int level = this.progress[0];
            enterGame();
            setLevel(level);
            return;
        }
        int level = this.progress[1];
        enterGame();
        setLevel(level);
        this.score = this.progress[2];
    }

    /**
     * Records the step to resume in the mode's slots and marks the mode as saved. After a cleared
     * level (state 4), the next step is stored unless the cleared one was the last, so clearing
     * step 7 of mode 24 stores 8. Mode 25 also stores the score.
     */
    private void storeProgress(int mode) {
        int level = this.currentStep;
        if (mode == 24) {
            if (this.state == 4 && this.currentStep < this.levelCount) {
                level = this.currentStep + 1;
            }
            this.progress[0] = level;
            this.progress[3] = 1;
            this.puzzleSaved = true;
            return;
        }
        if (this.state == 4 && this.currentStep < this.maxSteps) {
            level = this.currentStep + 1;
        }
        this.progress[1] = level;
        this.progress[2] = this.score;
        this.progress[4] = 1;
        this.challengeSaved = true;
    }

    /**
     * Clears one mode's save: back to step 1, saved flag off, and in mode 25 a zero score.
     */
    private void resetLevelProgress(int mode) {
        if (mode == 24) {
            this.progress[0] = 1;
            this.progress[3] = 0;
            this.puzzleSaved = false;
            return;
        }
        this.progress[1] = 1;
        this.progress[2] = 0;
        this.progress[4] = 0;
        this.challengeSaved = false;
    }

    /**
     * Writes the int big-endian, so 300 is stored as the bytes 0, 0, 1, 44.
     */
    private static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24 & 0xff);
        data[offset + 1] = (byte) (value >> 16 & 0xff);
        data[offset + 2] = (byte) (value >> 8 & 0xff);
        data[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * Inverse of writeInt; masking each byte with 0xff keeps sign extension out of the result.
     */
    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    /**
     * Loads every tune once, during the start-up chain.
     */
    private void loadSounds() {
        evilRollerSound = loadSound("/evil_roller.ott");
        fallSound = loadSound("/fall_off.ott");
        gameOverSound = loadSound("/game_over.ott");
        hitWallSound = loadSound("/hit_wall.ott");
        levelStartSound = loadSound("/level_start.ott");
        pointSound = loadSound("/point_unlock.ott");
        levelSucceedSound = loadSound("/level_succeed.ott");
        themeSound = loadSound("/slyder_theme.ott");
        vatSound = loadSound("/vat.ott");
    }

    /**
     * Only the first 150 bytes are read, in a single read call, so each tune must fit there. A
     * missing file gives null, which playSound skips.
     */
    private Sound loadSound(String path) {
        Sound sound = null;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            byte[] data = new byte[150];
            resourceAsStream.read(data, 0, data.length);
            resourceAsStream.close();
            sound = new Sound(data, Sound.FORMAT_TONE);
        } catch (Exception exception) {
        }
        return sound;
    }

    /**
     * Stops the last started sound when music or sound is on. Stopping the theme also drops its
     * reference, so playSound(0) plays nothing afterwards.
     */
    private static void stopSound() {
        if (musicOn || soundOn) {
            try {
                if (currentSound != null) {
                    currentSound.stop();
                    if (currentSound == themeSound) {
                        themeSound = null;
                    }
                    currentSound = null;
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Stops the current sound and plays one tune once. Ids 0, 1, 2, 4 and 8 need musicOn, and ids
     * 5, 6, 7 and 9 need soundOn. Id 10 plays the wall tune regardless, as the options sample,
     * without recording it as current. A tune that failed to load is skipped.
     */
    private static void playSound(int id) {
        stopSound();
        try {
            switch (id) {
                case 0:
                    if (musicOn && themeSound != null) {
                        themeSound.play(1);
                        currentSound = themeSound;
                    }
                    break;
                case 1:
                    if (musicOn && gameOverSound != null) {
                        gameOverSound.play(1);
                        currentSound = gameOverSound;
                    }
                    break;
                case 2:
                    if (musicOn && pointSound != null) {
                        pointSound.play(1);
                        currentSound = pointSound;
                    }
                    break;
                case 4:
                    if (musicOn && levelStartSound != null) {
                        levelStartSound.play(1);
                        currentSound = levelStartSound;
                    }
                    break;
                case 5:
                    if (soundOn && vatSound != null) {
                        vatSound.play(1);
                        currentSound = vatSound;
                    }
                    break;
                case 6:
                    if (soundOn && fallSound != null) {
                        fallSound.play(1);
                        currentSound = fallSound;
                    }
                    break;
                case 7:
                    if (soundOn && hitWallSound != null) {
                        hitWallSound.play(1);
                        currentSound = hitWallSound;
                    }
                    break;
                case 8:
                    if (musicOn && levelSucceedSound != null) {
                        levelSucceedSound.play(1);
                        currentSound = levelSucceedSound;
                    }
                    break;
                case 9:
                    if (soundOn && evilRollerSound != null) {
                        evilRollerSound.play(1);
                        currentSound = evilRollerSound;
                    }
                    break;
                case 10:
                    if (hitWallSound != null) {
                        hitWallSound.play(1);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
        }
    }
}
