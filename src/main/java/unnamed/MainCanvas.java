/*
 * Runs the whole game on one full-screen canvas. A thread started in the constructor requests a
 * repaint at least 40 ms apart, and paint both draws and advances whichever screen screenState
 * names: splash, menus, character creation, the town map, location scenes, a minefield mini-game
 * and a dice game. Key handlers mostly set shared static flags and fields (actionKey, menuIndex,
 * screenState), and many of those changes only take effect on the next paint, so input and drawing
 * meet through that shared state. Images are loaded and freed in stages, with System.gc between
 * them, and the player's stats are saved to and restored from one 15-byte record-store record.
 * Closing a typed-out message can start a battle through the Battle object or move the mini-game
 * on, and several actions first send an SMS and continue only if it succeeds.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import src.GameMidlet;

public final class MainCanvas
  extends Canvas
  implements Runnable
{
  public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Width of one wide glyph, taken as half the width of a two-character string; screens centre n
   * glyphs with 176 - n * charWidth >> 1, which parses as (176 - n * charWidth) >> 1, e.g.
   * charWidth 12 and 4 glyphs give (176 - 48) >> 1 = 64.
   */
  public static byte charWidth;
  public static byte charHeight;
  /**
   * Screen selector read by paint and the key handlers: 0 splash, 1 main menu, 2 sound/help/about
   * page chosen by menuIndex, 3 location scene, 4 system menu, 5 battle drawn by Battle, 6 stats,
   * 7 sound prompt, 8 map, 9 SMS-continue prompt, 10 staged loading, 11 character creation.
   */
  public static byte screenState;
  /**
   * Screen to return to when the system menu or stats page closes; saveGame stores it as the
   * screen to resume.
   */
  public static byte prevScreenState;
  public static byte gameResult;
  /**
   * Map location 0..5; it picks the scene and sprite in loadStageImages, the map label, the
   * cursor's map position and what performTraining does (0 trains smithSkill, 1 hunterSkill, 2
   * restores energy, 3 leads to battle 1, 4 trains martialSkill or runs the minefield, 5 offers
   * the dice game).
   */
  public static byte locationType;
  public Random random;
  /**
   * Shared roll: the transition's 0..2 ambush roll, the money won by training and the shown dice
   * face all pass through this field, so a later reader sees whatever was written last.
   */
  public static byte randomValue;
  /**
   * Step of character creation: 0 scrolling intro, 1 face choice, 2 point allocation.
   */
  public static byte subState;
  public static byte faceType;
  /**
   * Frame of the map-to-scene transition, 0..12; the squares drawn by drawTransition grow by one
   * pixel per step.
   */
  public static byte transitionStep;
  public static byte animFrame;
  /**
   * Points still to spend in character creation; starts at 10 and must reach 0 before the stat
   * step can be confirmed.
   */
  public static byte freePoints;
  /**
   * Frame counter shared by the splash and loading screens; each resets it to 0 before handing
   * over, so the other starts from its first step.
   */
  public static byte stateCounter;
  public static byte helpScroll;
  /**
   * Animation clock cycling 0..7 once per run loop; screens derive frame indices from it, e.g.
   * tick >> 2 is 0 for ticks 0..3 and 1 for 4..7.
   */
  public static byte tick;
  public static short scrollX;
  /**
   * Mini-game phase at location 4: 0 entry message still open, 1 waiting for a mode choice, 2
   * minefield running.
   */
  public static byte miniGameState;
  public static int cursorX;
  public static int cursorY;
  public static boolean inMiniGame;
  /**
   * Set by FIRE on the map; while true the map screen draws drawTransition instead of the map.
   */
  public static boolean transitioning;
  /**
   * In the face step, chooses which of the two option labels is highlighted and whether left/right
   * move across groups of three faces or within one.
   */
  public static boolean hairMode;
  public static boolean messageActive;
  public static boolean upKeyDown;
  public static boolean downKeyDown;
  public static boolean rightSoftKey;
  /**
   * Set while the left soft key or FIRE is down; many paths clear it after acting so one press
   * does not act twice.
   */
  public static boolean actionKey;
  public static boolean leftSoftHeld;
  public static boolean anyKeyPressed;
  public static boolean loadRequested;
  public static boolean helpFromSystemMenu;
  /**
   * True after a dice game is accepted and before a guess; while set, arrow and FIRE handling is
   * skipped and both soft keys act as the two guesses.
   */
  public static boolean diceReady;
  /**
   * True while drawMessageBox is still typing the current page; keyPressed drops every key while
   * it is set.
   */
  public static boolean textTyping;
  public static boolean animPlaying;
  /**
   * Characters per message line, fixed in the constructor from the glyph width.
   */
  public static byte charsPerLine;
  /**
   * Count of message characters typed so far, across pages; reset to 0 when the message closes.
   */
  public static short textPos;
  public static byte lineIndex = 0;
  /**
   * Number of lines in the current message, rounded up in showMessage.
   */
  public static byte lineCount;
  /**
   * First line of the page being shown; it steps by 2 because a page holds two lines.
   */
  public static byte pageIndex;
  /**
   * Cursor reused by every menu-like screen; transitions either reset it to 0 or keep it on
   * purpose, as the main menu does so screen 2 knows which page to show.
   */
  public static byte menuIndex;
  public static int money;
  public static byte smithSkill;
  public static byte energy;
  public static byte hunterSkill;
  public static byte martialSkill;
  public static byte reputation;
  public static Image starImage;
  public static Image sceneImage;
  public static Image digitImage;
  public Image splashImage;
  public Image bugleImage;
  public Image menuImage;
  public Image systemImage;
  public Image menuLetterImage;
  public Image mapImage;
  public Image[] faceImages;
  public Image faceImage;
  public Image pointImage;
  public Image panelImage;
  public Image panelLetterImage;
  public Image goImage;
  public Image charAbImage;
  public Image diceImage;
  public Image bingImage;
  public Image qiImage;
  public Image[] introImages;
  public static Image animSprite;
  public Image[] buttonImages;
  public Thread gameThread;
  public GameMidlet midlet;
  public Battle battle;
  /**
   * Holds the message being typed; cleared when it is replaced or closed.
   */
  public StringBuffer messageBuffer;
  /**
   * Holds the loop start time, then the elapsed time of the same loop pass.
   */
  private long frameStartTime;
  public static InputStream midiStream;
  /**
   * Looping background music; stays null if creating it failed in the constructor.
   */
  public static Player midiPlayer;
  /**
   * Two intro texts scrolled upward by drawWrappedText during the intro, seven characters per
   * line.
   */
  public static String[] introTexts = { "\u6218\u56fd\u70fd\u706b\u70e7\u4e5d\u5929\u56fd\u7834\u5bb6\u4ea1\u591c\u6708\u6b8b\u4e71\u4e16\u82f1\u96c4\u8c01\u4e89\u950b\u6211\u8f88\u96c4\u8d77\u51a0\u4e2d\u539f", "\u56fd\u5bb6\u6b63\u5728\u88ab\u6218\u4e89\u7684\u785d\u70df\u6240\u5f25\u6f2b\uff0c\u4e3a\u4e86\u56fd\u5bb6\u7684\u5b89\u5371\uff0c\u62ff\u8d77\u624b\u4e2d\u7684\u6b66\u5668\uff0c\u8fdb\u5165\u8fd9\u6218\u706b\u7eb7\u98de\u7684\u5e74\u4ee3\uff0c\u6253\u9020\u4e00\u6bb5\u5c5e\u4e8e\u81ea\u5df1\u7684\u5386\u53f2\u3002" };
  // Minefield: 0 is a mine, 9 an empty cell, 1..8 the number of adjacent mines
  private int[][] board = new int[8][8];
  /**
   * Per-cell cover for the minefield, indexed [column][row] like board: -1 while covered,
   * otherwise a copy of the board value once opened.
   */
  private int[][] cover = new int[8][8];
  /**
   * 1 where the player placed a flag, 9 where there is none.
   */
  private int[][] flags = new int[8][8];
  /**
   * Set to 10 on empty cells floodOpen has already expanded, so the recursion does not revisit
   * them.
   */
  private int[][] floodMarks = new int[8][8];
  /**
   * 1 where a question mark is shown, -1 otherwise.
   */
  private int[][] questionMarks = new int[8][8];
  /**
   * 1 on covered neighbours of the cursor cell when it sits on an opened number, -1 elsewhere;
   * rebuilt by highlightNeighbors.
   */
  private int[][] highlight = new int[8][8];
  /**
   * Countdown in paints, starting at 2000; the timer bar is timeLeft / 20 pixels wide.
   */
  private int timeLeft;
  /**
   * Becomes 1 on the first press that lands on a non-mine; until then pressing a mine does not
   * lose.
   */
  private int firstOpen;
  /**
   * Mine total minus flags placed, shown as the remaining count; can go negative when more flags
   * than mines are set.
   */
  private int minesLeft;
  /**
   * Mines still to be placed while generateBoard fills the board.
   */
  private int minesToPlace;
  public int cursorCol;
  public int cursorRow;
  /**
   * Minefield stage: 0 before the first press, 1 while the board is being generated around the
   * cursor, 2 once play and the timer run.
   */
  public int gameStage;
  private Image blockImage;
  private Image openBlockImage;
  private Image bombImage;
  private Image flagImage;
  private Image questionImage;
  private Image explosionImage;
  private Image wrongImage;
  private Image borderTileImage;
  
  /**
   * Sets up the canvas, the Battle, glyph metrics and the music player, then starts the game
   * thread on the splash screen.
   */
  public MainCanvas(GameMidlet gameMidlet)
  {
    setFullScreenMode(true);
    this.battle = new Battle(this);
    this.random = new Random(System.currentTimeMillis());
    // A two-character string's width halved gives one glyph's width for a proportional font.
    charWidth = (byte)(font.stringWidth("\u786e\u5b9a") >> 1);
    charHeight = (byte)font.getHeight();
    this.messageBuffer = new StringBuffer();
    // One glyph less than fits in 176 pixels, e.g. charWidth 12 gives 176 / 12 - 1 = 13.
    charsPerLine = (byte)(176 / charWidth - 1);
    this.buttonImages = new Image[2];
    try
    {
      // Any failure here is caught and leaves midiPlayer null; playMusic swallows the resulting
      // error and stopMusic checks for null.
      midiStream = getClass().getResourceAsStream("/res/1.mid");
      midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
    }
    catch (MediaException mediaException)
    {
      System.out.println(mediaException);
    }
    catch (Exception exception) {}
    this.midlet = gameMidlet;
    screenState = 0;
    repaint();
    // The thread runs the frame loop in run for the life of the canvas.
    this.gameThread = new Thread(this);
    this.gameThread.start();
  }
  
  /**
   * Starts a new game: default stats, 100 money and energy, 10 free points, the cursor at the home
   * location's map spot, and the character-creation screen.
   */
  private void resetState()
  {
    textTyping = false;
    animFrame = 0;
    miniGameState = 0;
    inMiniGame = false;
    animPlaying = false;
    hairMode = false;
    transitioning = false;
    loadRequested = false;
    helpFromSystemMenu = false;
    diceReady = false;
    subState = 0;
    reputation = 0;
    money = 100;
    smithSkill = 0;
    energy = 100;
    hunterSkill = 0;
    martialSkill = 0;
    freePoints = 10;
    cursorX = 17;
    cursorY = 166;
    locationType = 2;
    faceType = 0;
    transitionStep = 0;
    screenState = 11;
    prevScreenState = 11;
    repaint();
  }
  
  private static void fillBackground(Graphics graphics)
  {
    graphics.setClip(0, 0, 176, 220);
    graphics.setColor(2702901);
    graphics.fillRect(0, 0, 176, 220);
  }
  
  /**
   * Restores the saved game, or starts a new one when there is no record or reading fails.
   */
  private void loadOrReset()
  {
    if (!loadGame()) {
      resetState();
    }
  }
  
  /**
   * Draws the loading text centred on a black screen; used by the loading and splash screens
   * before heavy work.
   */
  private static void drawLoading(Graphics graphics)
  {
    graphics.setClip(0, 0, 176, 220);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 220);
    graphics.setColor(-1);
    graphics.drawString("\u88c5\u8f7d\u4e2d\u2026\u2026", 176 - 4 * charWidth >> 1, 110, 0);
  }
  
  /**
   * Draws the current screen and also advances it: frame counters, scrolling, timers and some key
   * reactions live here, so each paint is one game step.
   */
  public final void paint(Graphics graphics)
  {
    graphics.setFont(font);
    switch (screenState)
    {
    // Loading runs as three steps on three paints, so the loading text is shown between the heavy
    // steps.
    case 10: 
      drawLoading(graphics);
      // Requesting another paint keeps the steps coming without waiting for the run loop.
      repaint();
      // stateCounter stops at 3, and step 3 puts it back to 0 once done.
      if (stateCounter < 3) {
        stateCounter = (byte)(stateCounter + 1);
      }
      switch (stateCounter)
      {
      case 1: 
        this.menuLetterImage = null;
        this.menuImage = null;
        this.qiImage = null;
        this.bingImage = null;
        System.gc();
        break;
      case 2: 
        starImage = loadImage("star");
        digitImage = loadImage("num");
        break;
      case 3: 
        // loadRequested is set only by the main menu's second option; otherwise a new game starts.
        if (!loadRequested) {
          resetState();
        } else {
          loadOrReset();
        }
        // After resetState the screen is 11, so creation assets load; after a successful load it
        // is the saved screen and the game assets load instead.
        if (screenState == 11)
        {
          this.faceImages = new Image[6];
          for (int i = 0; i < 6; i++) {
            this.faceImages[i] = loadImage("face_" + i);
          }
          this.introImages = new Image[2];
          for (int i = 1; i < 3; i++) {
            this.introImages[(i - 1)] = loadImage("g" + i);
          }
        }
        else
        {
          loadStageImages();
          this.faceImage = loadImage("face_" + faceType);
          this.panelImage = loadImage("ab");
          this.panelLetterImage = loadImage("ab_letter");
          this.systemImage = loadImage("system");
          this.charAbImage = loadImage("charAb");
          // A game saved during a battle (screen 5) restarts that battle, with type 0 at location
          // 1 and type 1 elsewhere, and skips the map image.
          if (screenState != 5) {
            this.mapImage = loadImage("map");
          } else if (locationType == 1) {
            this.battle.startBattle(0);
          } else {
            this.battle.startBattle(1);
          }
          this.goImage = loadImage("go");
          this.diceImage = loadImage("se");
        }
        // Music is left off during character creation; handleCharacterSelect starts it when the
        // stat step is confirmed.
        if ((GameMidlet.soundEnabled) && (screenState != 11)) {
          playMusic();
        }
        stateCounter = 0;
      }
      break;
    // Character creation: subState picks the intro, the face choice or the point allocation.
    case 11: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      switch (subState)
      {
      case 0: 
        // The two intro images slide left side by side, the second placed 6 pixels after the
        // first's right edge, each drawn only while it can be on screen.
        if (scrollX < this.introImages[0].getWidth() + 2) {
          graphics.drawImage(this.introImages[0], -scrollX + 4, 5, Graphics.TOP | Graphics.LEFT);
        }
        if (scrollX > this.introImages[0].getWidth()) {
          graphics.drawImage(this.introImages[1], this.introImages[0].getWidth() + 10 - scrollX, 5, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 125, 176, 95);
        graphics.setColor(-1);
        // The texts start below the screen at y 220 and 370 and move up with scrollX, clipped to
        // the band from y 125 down.
        drawWrappedText(graphics, introTexts[0], 220 - scrollX, 7);
        drawWrappedText(graphics, introTexts[1], 370 - scrollX, 7);
        // scrollX grows 2 pixels per paint, 4 while a key is held since anyKeyPressed stays true
        // until release; 490 is reached after 245 paints at the slower rate.
        if (scrollX < 490)
        {
          scrollX = (short)(scrollX + 2);
          if (anyKeyPressed) {
            scrollX = (short)(scrollX + 2);
          }
        }
        else
        {
          // The prompt shows for ticks 0..3 of each 8-tick cycle, so it blinks.
          if (tick >> 2 < 1) {
            graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 176 - 6 * charWidth >> 1, 170, 0);
          }
          // A key press moves on to the face choice and frees the intro images.
          if (anyKeyPressed)
          {
            anyKeyPressed = false;
            subState = 1;
            scrollX = 0;
            for (int i = 0; i < 2; i++) {
              this.introImages[i] = null;
            }
            System.gc();
          }
        }
        break;
      case 1: 
        fillBackground(graphics);
        graphics.setColor(255);
        graphics.drawString("\u9009\u62e9\u4eba\u7269\u5f62\u8c61", 176 - 6 * charWidth >> 1, 20 + this.faceImages[0].getHeight(), 0);
        graphics.drawImage(this.buttonImages[0], 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(this.faceImages[menuIndex], 88, 16, Graphics.TOP | Graphics.HCENTER);
        // Cells 11 and 10 of the digit strip are drawn beside the face, on its left and right
        // sides.
        drawImageRegion(graphics, digitImage, 88 - (this.faceImages[0].getWidth() >> 1) - 2 * digitImage.getHeight(), this.faceImages[0].getHeight() >> 1, digitImage.getHeight() * 11, 0, digitImage.getHeight(), digitImage.getHeight());
        drawImageRegion(graphics, digitImage, 88 + (this.faceImages[0].getWidth() >> 1) + digitImage.getHeight(), this.faceImages[0].getHeight() >> 1, digitImage.getHeight() * 10, 0, digitImage.getHeight(), digitImage.getHeight());
        graphics.setClip(0, 0, 176, 220);
        // The two option labels swap colours with hairMode.
        if (!hairMode)
        {
          graphics.setColor(-1);
          graphics.drawString("\u8138\u578b", 176 - 2 * charWidth >> 1, 60 + this.faceImages[0].getHeight(), 0);
          graphics.setColor(16711680);
          graphics.drawString("\u53d1\u578b", 176 - 2 * charWidth >> 1, 40 + this.faceImages[0].getHeight(), 0);
        }
        else
        {
          graphics.setColor(16711680);
          graphics.drawString("\u8138\u578b", 176 - 2 * charWidth >> 1, 60 + this.faceImages[0].getHeight(), 0);
          graphics.setColor(-1);
          graphics.drawString("\u53d1\u578b", 176 - 2 * charWidth >> 1, 40 + this.faceImages[0].getHeight(), 0);
        }
        break;
      case 2: 
        fillBackground(graphics);
        graphics.setColor(-1);
        // The confirm button appears only once every point is spent, matching
        // handleCharacterSelect's early return.
        if (freePoints == 0) {
          graphics.drawImage(this.buttonImages[0], 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.drawString("\u53ef\u5206\u914d\u70b9\u6570\uff1a" + freePoints, 176 - 7 * charWidth >> 1, 13, 0);
        // A panel marks the row picked by menuIndex; rows are 27 pixels apart from y 55.
        drawPanel(graphics, 85, 55 + menuIndex * 27 - 3, digitImage.getHeight() * 6 + 6, digitImage.getHeight() + 6);
        for (int j = 0; j < 3; j++)
        {
          graphics.setClip(11, 55 + j * 27 - 5, this.panelImage.getWidth(), this.panelImage.getHeight());
          graphics.drawImage(this.panelImage, 11, 55 + j * 27 - 5, 0);
          
          drawImageRegion(graphics, digitImage, 88, 55 + j * 27, digitImage.getHeight() * 11, 0, digitImage.getHeight(), digitImage.getHeight());
          
          drawImageRegion(graphics, digitImage, 88 + 5 * digitImage.getHeight(), 55 + j * 27, digitImage.getHeight() * 10, 0, digitImage.getHeight(), digitImage.getHeight());
        }
        // Values sit two digit cells right of each row's marker at x 88, with another marker five
        // cells along.
        drawNumber(graphics, smithSkill, 88 + (digitImage.getHeight() << 1), 55);
        drawNumber(graphics, hunterSkill, 88 + (digitImage.getHeight() << 1), 82);
        drawNumber(graphics, martialSkill, 88 + (digitImage.getHeight() << 1), 109);
        
        // Rows 0, 32 and 48 of the letter image label the three skills; drawStats also uses rows
        // 16 and 64.
        drawImageRegion(graphics, this.panelLetterImage, 16, 52, 0, 0, 30, 16);
        
        drawImageRegion(graphics, this.panelLetterImage, 16, 79, 0, 32, 30, 16);
        
        drawImageRegion(graphics, this.panelLetterImage, 16, 106, 0, 48, 30, 16);
      }
      break;
    // Map screen; while transitioning, drawTransition replaces it.
    case 8: 
      if (transitioning)
      {
        drawTransition(graphics);
      }
      else
      {
        graphics.setColor(10218992);
        graphics.fillRect(111, 7, 50, 3);
        graphics.setColor(16711680);
        // Energy 0..100 fills 0..50 pixels, e.g. energy 70 gives 35.
        graphics.fillRect(111, 7, energy >> 1, 3);
        graphics.drawImage(this.charAbImage, 0, 0, 0);
        graphics.drawImage(this.mapImage, 0, 18, 0);
        drawNumber(graphics, money, 27, 4);
        // The marker image holds two frames side by side; tick >> 2 picks the first for ticks 0..3
        // and the second for 4..7.
        drawImageRegion(graphics, this.goImage, cursorX, cursorY, (tick >> 2) * (this.goImage.getWidth() >> 1), 0, this.goImage.getWidth() >> 1, this.goImage.getHeight());
        
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(-1);
        // The location name is centred on x 88; the one-glyph label at location 2 moves left by
        // half a glyph instead of a whole one.
        switch (locationType)
        {
        case 0: 
          graphics.drawString("\u94c1\u94fa", 88 - charWidth - 4, 18 - charHeight >> 1, 0);
          break;
        case 1: 
          graphics.drawString("\u6811\u6797", 88 - charWidth - 4, 18 - charHeight >> 1, 0);
          break;
        case 2: 
          graphics.drawString("\u5bb6", 88 - (charWidth >> 1) - 4, 18 - charHeight >> 1, 0);
          break;
        case 3: 
          graphics.drawString("\u519b\u8425", 88 - charWidth - 4, 18 - charHeight >> 1, 0);
          break;
        case 4: 
          graphics.drawString("\u6b66\u9986", 88 - charWidth - 4, 18 - charHeight >> 1, 0);
          break;
        case 5: 
          graphics.drawString("\u8d4c\u9986", 88 - charWidth - 4, 18 - charHeight >> 1, 0);
        }
        // Soft-key panels: keyPressed opens the system menu on the left soft key and the stats
        // page on the right.
        graphics.drawImage(this.panelImage, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(this.panelImage, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawString("\u4eba\u7269", 176 - (this.panelImage.getWidth() - 2 * charWidth >> 1), 219, Graphics.BOTTOM | Graphics.RIGHT);
        
        graphics.drawString("\u83dc\u5355", this.panelImage.getWidth() - 2 * charWidth >> 1, 219, Graphics.BOTTOM | Graphics.LEFT);
      }
      break;
    case 5: 
      this.battle.render(graphics);
      break;
    // Location scene: scene image, the face at the bottom right and a 50-pixel message band from y
    // 170, then the mini-game, animation or option menu on top.
    case 3: 
      graphics.drawImage(sceneImage, 0, 0, 0);
      
      graphics.drawImage(this.faceImage, 176, 170, Graphics.BOTTOM | Graphics.RIGHT);
      graphics.setColor(2702901);
      graphics.fillRect(0, 170, 176, 50);
      graphics.setColor(-1);
      graphics.drawRect(0, 170, 176, 50);
      // Mode choice: the left soft key or FIRE goes through performTraining to the SMS gate, and
      // the right soft key leaves the mini-game.
      if ((inMiniGame) && (miniGameState == 1))
      {
        graphics.setColor(-1);
        graphics.drawString("\u6e38\u620f1\u5143/\u6b21", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("\u666e\u901a", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
      }
      else if ((inMiniGame) && (miniGameState == 2))
      {
        // gameResult 0 while playing, 1 after a loss or timeout, 2 after a win.
        switch (gameResult)
        {
        case 0: 
          graphics.setColor(0);
          graphics.fillRect(0, 0, 176, 220);
          graphics.setColor(-1);
          graphics.drawString("*\u83dc\u5355", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
          graphics.drawString("#\u63d2\u65d7", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
          graphics.drawString("\u5269\u4f59:", 88 - 3 * charWidth, 5, 0);
          // A count of 0..9 gets a leading zero, e.g. 7 is drawn as 0 then 7 one cell further
          // right.
          if ((minesLeft >= 10) || (minesLeft < 0)) {
            drawNumber(graphics, minesLeft, 88, 10);
          }
          if ((minesLeft >= 0) && (minesLeft < 10))
          {
            drawNumber(graphics, 0, 88, 10);
            drawNumber(graphics, minesLeft, 96, 10);
          }
          graphics.setClip(0, 0, 176, 220);
          graphics.drawRect(38, 30, 101, 3);
          graphics.setColor(16711680);
          // The bar stays full until the board exists; from gameStage 2 on each paint takes one
          // unit off timeLeft.
          if (gameStage <= 1)
          {
            graphics.fillRect(39, 31, 100, 2);
          }
          else
          {
            // Running out sets the loss and returns at once, so the result screen appears from the
            // next paint.
            timeLeft -= 1;
            if (timeLeft < 0)
            {
              gameResult = 1;
              return;
            }
            graphics.fillRect(39, 31, timeLeft / 20, 2);
          }
          // Eighteen 8-pixel tiles per side frame the 128-pixel grid at (24, 50): rows at y 42 and
          // 178 and columns at x 16 and 152.
          for (int i = 0; i < 18; i++)
          {
            graphics.drawImage(this.borderTileImage, 24 + 8 * i - 8, 42, 0);
            
            graphics.drawImage(this.borderTileImage, 24 + 8 * i - 8, 178, 0);
            
            graphics.drawImage(this.borderTileImage, 16, 50 + i * 8 - 8, 0);
            
            graphics.drawImage(this.borderTileImage, 152, 50 + i * 8 - 8, 0);
          }
          // i is the column and j the row, so a cell sits at (24 + 16i, 50 + 16j).
          for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++)
            {
              // The cursor rectangle is drawn again after each tile so later tiles do not cover
              // it.
              if (this.cover[i][j] == -1)
              {
                graphics.setColor(16711680);
                graphics.drawImage(this.blockImage, 24 + i * 16, 50 + j * 16, 0);
                graphics.drawRect(24 + cursorCol * 16, 50 + cursorRow * 16, 14, 14);
                // With the cursor on an opened number, highlightNeighbors marks its covered
                // neighbours, which get a second-colour outline.
                if ((this.board[cursorCol][cursorRow] != 9) && (this.board[cursorCol][cursorRow] != 0) && (this.flags[cursorCol][cursorRow] != 1) && (this.questionMarks[cursorCol][cursorRow] != 1))
                {
                  highlightNeighbors(cursorCol, cursorRow);
                  if (this.highlight[i][j] == 1)
                  {
                    graphics.setColor(255);
                    graphics.drawRect(24 + i * 16, 50 + j * 16, 14, 14);
                    graphics.setColor(16711680);
                    graphics.drawRect(24 + cursorCol * 16, 50 + cursorRow * 16, 14, 14);
                  }
                }
                // Question and flag icons are centred in the 16-pixel cell from their own sizes.
                if (this.questionMarks[i][j] == 1)
                {
                  graphics.drawImage(this.questionImage, 24 + i * 16 + (16 - this.questionImage.getWidth()) / 2, 50 + j * 16 + (16 - this.questionImage.getHeight()) / 2, 0);
                  graphics.setColor(16711680);
                  graphics.drawRect(24 + cursorCol * 16, 50 + cursorRow * 16, 14, 14);
                }
                if (this.flags[i][j] == 1)
                {
                  graphics.setColor(16711680);
                  graphics.drawImage(this.blockImage, 24 + i * 16, 50 + j * 16, 0);
                  graphics.drawImage(this.flagImage, 24 + i * 16 + (16 - this.flagImage.getWidth()) / 2, 50 + j * 16 + (16 - this.flagImage.getHeight()) / 2, 0);
                  graphics.drawRect(24 + cursorCol * 16, 50 + cursorRow * 16, 14, 14);
                }
              }
              else
              {
                // Opened cells show the open tile, plus the digit for 1..8; empty cells (9) show
                // the tile alone.
                if ((this.board[i][j] != 9) && (this.board[i][j] != 0))
                {
                  graphics.drawImage(this.openBlockImage, 24 + i * 16, 50 + j * 16, 0);
                  if ((this.board[i][j] > 0) && (this.board[i][j] < 9))
                  {
                    graphics.setColor(-1);
                    graphics.drawString(Integer.toString(this.board[i][j]), 24 + i * 16 + 5, 50 + j * 16, 0);
                  }
                }
                else
                {
                  graphics.drawImage(this.openBlockImage, 24 + i * 16, 50 + j * 16, 0);
                }
                graphics.setColor(16711680);
                graphics.drawRect(24 + cursorCol * 16, 50 + cursorRow * 16, 14, 14);
              }
              // Pressing on a question-marked cell under the cursor clears the mark and opens that
              // cell directly unless it is a mine, without flood opening.
              if (this.questionMarks[i][j] == 1)
              {
                if ((actionKey) && (i == cursorCol) && (j == cursorRow) && (this.board[cursorCol][cursorRow] != 0))
                {
                  this.questionMarks[cursorCol][cursorRow] = -1;
                  this.cover[cursorCol][cursorRow] = this.board[cursorCol][cursorRow];
                }
                graphics.setColor(16711680);
                graphics.drawRect(24 + cursorCol * 16, 50 + cursorRow * 16, 14, 14);
              }
            }
          }
          break;
        // The result screen shows the whole board: mines, opened cells, flags and misplaced flags.
        case 1: 
        case 2: 
          graphics.setColor(0);
          graphics.fillRect(0, 0, 176, 220);
          graphics.setColor(-1);
          if (gameResult == 2) {
            graphics.drawString("\u80dc\u5229", 176 - 2 * charWidth >> 1, 5, 0);
          } else {
            graphics.drawString("\u5931\u8d25", 176 - 2 * charWidth >> 1, 5, 0);
          }
          graphics.setColor(16711680);
          for (int i = 0; i < 18; i++)
          {
            graphics.drawImage(this.borderTileImage, 24 + 8 * i - 8, 42, 0);
            
            graphics.drawImage(this.borderTileImage, 24 + 8 * i - 8, 178, 0);
            
            graphics.drawImage(this.borderTileImage, 16, 50 + i * 8 - 8, 0);
            
            graphics.drawImage(this.borderTileImage, 152, 50 + i * 8 - 8, 0);
          }
          for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++)
            {
              graphics.drawImage(this.blockImage, 24 + i * 16, 50 + j * 16, 0);
              // Covered cells hold -1, which no board value equals, so this matches only opened
              // cells.
              if (this.cover[i][j] == this.board[i][j]) {
                graphics.drawImage(this.openBlockImage, 24 + i * 16, 50 + j * 16, 0);
              }
              if ((this.board[i][j] != 0) && (this.board[i][j] != 9) && (this.cover[i][j] != -1))
              {
                graphics.drawImage(this.openBlockImage, 24 + i * 16, 50 + j * 16, 0);
                if ((this.board[i][j] > 0) && (this.board[i][j] < 9))
                {
                  graphics.setColor(-1);
                  graphics.drawString(Integer.toString(this.board[i][j]), 24 + i * 16 + 5, 50 + j * 16, 0);
                }
              }
              // Unflagged mines are shown, and the mine under the cursor gets the explosion on
              // top.
              if ((this.board[i][j] == 0) && (this.flags[i][j] != 1))
              {
                graphics.drawImage(this.bombImage, 27 + i * 16, 53 + j * 16, 0);
                if ((i == cursorCol) && (j == cursorRow)) {
                  graphics.drawImage(this.explosionImage, 27 + cursorCol * 16, 53 + cursorRow * 16, 0);
                }
              }
              if ((this.board[i][j] == 0) && (this.flags[i][j] == 1)) {
                graphics.drawImage(this.flagImage, 24 + i * 16 + (16 - this.flagImage.getWidth()) / 2, 50 + j * 16 + (16 - this.flagImage.getHeight()) / 2, 0);
              }
              // A flag on a cell that is not a mine gets the wrong mark.
              if ((this.board[i][j] != 0) && (this.flags[i][j] == 1)) {
                graphics.drawImage(this.wrongImage, 27 + i * 16, 53 + j * 16, 0);
              }
            }
          }
        }
      }
      else
      {
        // A training animation runs 24 paints; keys are ignored meanwhile, and the message box
        // waits until it ends.
        if (animPlaying)
        {
          if (animFrame < 24)
          {
            animFrame = (byte)(animFrame + 1);
            switch (locationType)
            {
            case 0: 
              // Two 64-pixel frames: the first for animFrame % 6 of 0..3, the second for 4..5.
              if (animFrame % 6 < 4) {
                drawImageRegion(graphics, animSprite, 56, 78, 0, 0, 64, 64);
              } else {
                drawImageRegion(graphics, animSprite, 56, 78, 64, 0, 64, 64);
              }
              break;
            case 1: 
              // Four 45-pixel frames, each held for 3 paints, since animFrame % 12 / 3 runs 0..3.
              drawImageRegion(graphics, animSprite, 68, 125, animFrame % 12 / 3 * 45, 0, 45, 45);
              break;
            case 4: 
              // Two 45-pixel frames, each held for 6 paints.
              drawImageRegion(graphics, animSprite, 68, 110, animFrame % 12 / 6 * 45, 0, 45, 45);
              break;
            // The screen goes black, and in each 8-paint cycle the frames with animFrame % 8 of
            // 1..6 add up to three icons rising to the right, each such paint held 100 ms longer.
            case 2: 
              graphics.setColor(0);
              graphics.fillRect(0, 0, 176, 220);
              if ((animFrame % 8 > 0) && (animFrame % 8 < 7))
              {
                sleep(100);
                
                drawImageRegion(graphics, animSprite, 81, 70, 0, 20, 10, 10);
                if (animFrame % 8 > 2) {
                  drawImageRegion(graphics, animSprite, 91, 65, 0, 10, 10, 10);
                }
                if (animFrame % 8 > 4) {
                  drawImageRegion(graphics, animSprite, 101, 60, 0, 0, 10, 10);
                }
              }
              break;
            }
          }
          else
          {
            // The paint that ends the animation stops here and draws nothing more.
            animPlaying = false;
            animFrame = 0;
            break;
          }
        }
        else
        {
          // Two option panels at y 55 and 110; the selected one is drawn 4 pixels further right,
          // and choosing the second returns to the map in performTraining.
          graphics.drawImage(this.panelImage, menuIndex == 0 ? 5 : 1, 55, 0);
          
          graphics.drawImage(this.panelImage, menuIndex == 1 ? 5 : 1, 110, 0);
          
          graphics.drawString("\u79bb\u5f00", menuIndex == 1 ? 5 + (this.panelImage.getWidth() - 2 * charWidth >> 1) : 1 + (this.panelImage.getWidth() - 2 * charWidth >> 1), 110 + (this.panelImage.getHeight() - charHeight >> 1), 0);
          
          switch (locationType)
          {
          case 0: 
            graphics.drawString("\u6253\u94c1", menuIndex == 0 ? 5 + (this.panelImage.getWidth() - 2 * charWidth >> 1) : 1 + (this.panelImage.getWidth() - 2 * charWidth >> 1), 55 + (this.panelImage.getHeight() - charHeight >> 1), 0);
            
            break;
          case 1: 
            graphics.drawString("\u6253\u730e", menuIndex == 0 ? 5 + (this.panelImage.getWidth() - 2 * charWidth >> 1) : 1 + (this.panelImage.getWidth() - 2 * charWidth >> 1), 55 + (this.panelImage.getHeight() - charHeight >> 1), 0);
            
            break;
          case 2: 
            graphics.drawString("\u4f11\u606f", menuIndex == 0 ? 5 + (this.panelImage.getWidth() - 2 * charWidth >> 1) : 1 + (this.panelImage.getWidth() - 2 * charWidth >> 1), 55 + (this.panelImage.getHeight() - charHeight >> 1), 0);
            
            break;
          case 3: 
            graphics.drawString("\u6bd4\u6b66", menuIndex == 0 ? 5 + (this.panelImage.getWidth() - 2 * charWidth >> 1) : 1 + (this.panelImage.getWidth() - 2 * charWidth >> 1), 55 + (this.panelImage.getHeight() - charHeight >> 1), 0);
            
            break;
          case 4: 
            graphics.drawString("\u7ec3\u6b66", menuIndex == 0 ? 5 + (this.panelImage.getWidth() - 2 * charWidth >> 1) : 1 + (this.panelImage.getWidth() - 2 * charWidth >> 1), 55 + (this.panelImage.getHeight() - charHeight >> 1), 0);
            
            break;
          case 5: 
            graphics.drawString("\u8272\u5b50", menuIndex == 0 ? 5 + (this.panelImage.getWidth() - 2 * charWidth >> 1) : 1 + (this.panelImage.getWidth() - 2 * charWidth >> 1), 55 + (this.panelImage.getHeight() - charHeight >> 1), 0);
            // While a guess is pending, soft-key panels show the two guesses; keyPressed wins the
            // left one on faces 3..5 and the right one on faces 0..2.
            if (diceReady)
            {
              graphics.drawImage(this.panelImage, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
              
              graphics.drawImage(this.panelImage, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
              
              graphics.drawString("\u5927", this.panelImage.getWidth() - charWidth >> 1, 218, Graphics.BOTTOM | Graphics.LEFT);
              
              graphics.drawString("\u5c0f", 176 - (this.panelImage.getWidth() - charWidth >> 1), 218, Graphics.BOTTOM | Graphics.RIGHT);
            }
            // While a guess is pending the die face is re-rolled every paint; afterwards it shows
            // the rolled randomValue.
            if (diceReady)
            {
              drawImageRegion(graphics, this.diceImage, 78, 55, (random.nextInt() >>> 1) % 6 * this.diceImage.getHeight(), 0, this.diceImage.getHeight(), this.diceImage.getHeight());
            }
            else
            {
              drawImageRegion(graphics, this.diceImage, 78, 55, randomValue * this.diceImage.getHeight(), 0, this.diceImage.getHeight(), this.diceImage.getHeight());
            }
            break;
          }
          // The message box sits on the menu once any animation has ended.
          if ((messageActive) && (!animPlaying)) {
            drawMessageBox(graphics);
          }
        }
      }
      break;
    // System menu: the pointer sits left of the six-row menu image at row menuIndex, each row a
    // sixth of its height.
    case 4: 
      fillBackground(graphics);
      graphics.drawImage(this.pointImage, (176 - this.systemImage.getWidth() >> 1) - this.pointImage.getWidth(), (220 - this.systemImage.getHeight() >> 1) + this.systemImage.getHeight() / 6 * menuIndex, Graphics.TOP | Graphics.LEFT);
      
      graphics.drawImage(this.systemImage, 176 - this.systemImage.getWidth() >> 1, 220 - this.systemImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
      
      graphics.drawImage(this.buttonImages[0], 0, 220, Graphics.BOTTOM | Graphics.LEFT);
      graphics.drawImage(this.buttonImages[1], 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
      // The sound icon shows its first 16-pixel cell when sound is on and the next when off.
      if (GameMidlet.soundEnabled) {
        drawImageRegion(graphics, this.bugleImage, (176 - this.systemImage.getWidth() >> 1) + (this.systemImage.getWidth() >> 1) + 8, (220 - this.systemImage.getHeight() >> 1) + (this.systemImage.getHeight() >> 1) - 2, 0, 0, 16, 16);
      } else {
        drawImageRegion(graphics, this.bugleImage, (176 - this.systemImage.getWidth() >> 1) + (this.systemImage.getWidth() >> 1) + 8, (220 - this.systemImage.getHeight() >> 1) + (this.systemImage.getHeight() >> 1) - 2, 16, 0, 16, 16);
      }
      break;
    // Main menu, with animated flags and figures and the menuIndex row of the six-row label image.
    case 1: 
      graphics.drawImage(this.menuImage, 0, 0, 0);
      for (int i = 0; i < 4; i++) {
        // 3 - tick % 8 / 2 gives frames 3, 3, 2, 2, 1, 1, 0, 0 over one tick cycle, for four flags
        // at x 10, 54, 98 and 142.
        drawImageRegion(graphics, this.qiImage, 10 + 44 * i, 96, (3 - tick % 8 / 2) * 25, 0, 25, 26);
      }
      // The image holds two half-width frames; tick / 4 picks one, drawn on the right, and
      // drawMirrored draws the same frame mirrored on the left.
      drawImageRegion(graphics, this.bingImage, 176 - this.bingImage.getWidth() / 2, 220 - this.bingImage.getHeight(), tick / 4 * this.bingImage.getWidth() / 2, 0, this.bingImage.getWidth() / 2, this.bingImage.getHeight());
      
      drawMirrored(graphics, this.bingImage, 0, 220 - this.bingImage.getHeight(), 2, tick / 4 * this.bingImage.getWidth() >> 1, 1);
      
      // The six rows match handleMainAction's six options.
      drawImageRegion(graphics, this.menuLetterImage, 176 - this.menuLetterImage.getWidth() >> 1, 190, 0, this.menuLetterImage.getHeight() / 6 * menuIndex, this.menuLetterImage.getWidth(), this.menuLetterImage.getHeight() / 6);
      break;
    // SMS-continue prompt: paint itself consumes the soft-key flags, clearing each so a press acts
    // once.
    case 9: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      graphics.setColor(-1);
      graphics.drawString("\u6e38\u620f\u7ed3\u675f", 176 - 4 * charWidth >> 1, 110, 0);
      graphics.drawString("\u590d\u6d3b1\u5143", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
      graphics.drawString("\u83dc\u5355", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
      if (rightSoftKey)
      {
        rightSoftKey = false;
        returnToMenu();
        repaint();
      }
      else if (actionKey)
      {
        actionKey = false;
        // Only a successful send reloads the map and goes back to it; otherwise the prompt stays.
        if (sendSms("SMS_CODE_PLACEHOLDER", "000000")) {
          this.mapImage = loadImage("map");
          screenState = 8;
        }
      }
      break;
    case 6: 
      drawStats(graphics);
      break;
    // Page chosen by the menuIndex kept from the main menu: 2 sound, 3 help, 4 about.
    case 2: 
      switch (menuIndex)
      {
      case 4: 
        fillBackground(graphics);
        graphics.drawImage(this.buttonImages[0], 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        
        graphics.drawImage(this.buttonImages[1], 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
        
        graphics.setColor(-1);
        graphics.drawString("\u5173\u4e8e", 176 - 2 * charWidth >> 1, 5, 0);
        
        graphics.drawString("策划:王晓东,小雨", 176 - 8 * charWidth >> 1, 30, 0);
        
        graphics.drawString("程序:小雨,frank", 176 - 8 * charWidth >> 1, 50, 0);
        
        graphics.drawString("美工:tom,阿杰", 176 - 8 * charWidth >> 1, 70, 0);
        
        graphics.drawString("测试:river,", 176 - 6 * charWidth >> 1, 90, 0);
        
        graphics.drawString("阿杰,周志明", 176 - 5 * charWidth >> 1, 110, 0);
        graphics.setColor(-1);
        
        break;
      // The sound icon's left half means on and its right half off.
      case 2: 
        fillBackground(graphics);
        graphics.setColor(-1);
        graphics.drawImage(this.buttonImages[0], 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        
        graphics.drawImage(this.buttonImages[1], 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
        
        graphics.setColor(232945423);
        graphics.drawString("\u97f3\u4e50\uff1a", 176 - 4 * charWidth >> 1, 90, Graphics.TOP | Graphics.LEFT);
        if (GameMidlet.soundEnabled) {
          drawImageRegion(graphics, this.bugleImage, 88 + charWidth, 90, 0, 0, this.bugleImage.getWidth() >> 1, this.bugleImage.getHeight());
        } else {
          drawImageRegion(graphics, this.bugleImage, 88 + charWidth, 90, this.bugleImage.getWidth() >> 1, 0, this.bugleImage.getWidth() >> 1, this.bugleImage.getHeight());
        }
        break;
      // Help text scrolls up charHeight + 2 pixels per helpScroll step, clipped above y 189 so the
      // bottom band stays free for the arrows.
      case 3: 
        fillBackground(graphics);
        graphics.drawImage(this.buttonImages[0], 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        
        graphics.drawImage(this.buttonImages[1], 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
        
        graphics.setColor(-1);
        graphics.setClip(0, 0, 176, 189);
        graphics.drawString("\u6e38\u620f\u7b80\u4ecb\uff1a", 176 - 5 * charWidth >> 1, 17 - helpScroll * (charHeight + 2), 0);
        
        graphics.drawString("\u6218\u56fd\u70fd\u706b\u70e7\u4e5d\u5929\uff0c", 176 - 8 * charWidth >> 1, 27 + charHeight - helpScroll * (charHeight + 2), 0);
        
        graphics.drawString("\u56fd\u7834\u5bb6\u4ea1\u591c\u6708\u6b8b\u3002", 176 - 8 * charWidth >> 1, 27 + 2 * charHeight - helpScroll * (charHeight + 2), 0);
        
        graphics.drawString("\u4e71\u4e16\u82f1\u96c4\u8c01\u4e89\u950b\uff0c", 176 - 8 * charWidth >> 1, 27 + 3 * charHeight - helpScroll * (charHeight + 2), 0);
        
        graphics.drawString("\u6211\u8f88\u96c4\u8d77\u51a0\u4e2d\u539f\u3002", 176 - 8 * charWidth >> 1, 27 + 4 * charHeight - helpScroll * (charHeight + 2), 0);
        
        graphics.drawString("\u56fd\u5bb6\u6b63\u5728\u88ab\u6218\u4e89\u7684\u785d\u70df", 176 - 10 * charWidth >> 1, 27 + 5 * charHeight - helpScroll * (charHeight + 2), 0);
        
        graphics.drawString("\u6240\u5f25\u6f2b\uff0c\u4e3a\u4e86\u56fd\u5bb6\u7684\u5b89", 176 - 10 * charWidth >> 1, 27 + 6 * charHeight - helpScroll * (charHeight + 2), 0);
        
        graphics.drawString("\u5371\uff0c\u62ff\u8d77\u624b\u4e2d\u7684\u6b66\u5668\uff0c", 176 - 10 * charWidth >> 1, 27 + 7 * charHeight - helpScroll * (charHeight + 2), 0);
        
        graphics.drawString("\u8fdb\u5165\u8fd9\u6218\u706b\u7eb7\u98de\u7684\u5e74\u4ee3", 176 - 10 * charWidth >> 1, 27 + 8 * charHeight - helpScroll * (charHeight + 2), 0);
        
        // Lines past the first nine appear one by one as helpScroll grows, up to 8.
        if (helpScroll > 0) {
          graphics.drawString("\u6e38\u620f\u7c7b\u578b\uff1a", 176 - 5 * charWidth >> 1, 27 + 9 * charHeight - helpScroll * (charHeight + 2), 0);
        }
        if (helpScroll > 1) {
          graphics.drawString("\u6a21\u62df\u517b\u6210\u7c7b", 176 - 5 * charWidth >> 1, 27 + 10 * charHeight - helpScroll * (charHeight + 2), 0);
        }
        if (helpScroll > 2) {
          graphics.drawString("\u6309\u952e\u5e2e\u52a9\uff1a", 176 - 5 * charWidth >> 1, 27 + 11 * charHeight - helpScroll * (charHeight + 2), 0);
        }
        if (helpScroll > 3) {
          graphics.drawString("2\u952e\u4e0e\u4e0a:\u5411\u4e0a\u79fb\u52a8", 176 - 9 * charWidth >> 1, 27 + 12 * charHeight - helpScroll * (charHeight + 2), 0);
        }
        if (helpScroll > 4) {
          graphics.drawString("4\u952e\u4e0e\u5de6:\u5411\u4e0b\u79fb\u52a8", 176 - 9 * charWidth >> 1, 27 + 13 * charHeight - helpScroll * (charHeight + 2), 0);
        }
        if (helpScroll > 5) {
          graphics.drawString("6\u952e\u4e0e\u53f3:\u5411\u4e0a\u79fb\u52a8", 176 - 9 * charWidth >> 1, 27 + 14 * charHeight - helpScroll * (charHeight + 2), 0);
        }
        if (helpScroll > 6) {
          graphics.drawString("8\u952e\u4e0e\u4e0b:\u5411\u4e0b\u79fb\u52a8", 176 - 9 * charWidth >> 1, 27 + 15 * charHeight - helpScroll * (charHeight + 2), 0);
        }
        if (helpScroll > 7) {
          graphics.drawString("5\u952e\u4e0e\u4e2d\u952e:\u786e\u5b9a\u9009\u62e9", 176 - 9 * charWidth >> 1, 27 + 16 * charHeight - helpScroll * (charHeight + 2), 0);
        }
        graphics.setClip(0, 189, 176, 31);
        graphics.setColor(2682347);
        // A down-pointing triangle shows while helpScroll is below its maximum of 8, an
        // up-pointing one once it is above 0.
        if (helpScroll < 8)
        {
          graphics.drawLine(82, 190, 84, 202);
          
          graphics.drawLine(86, 190, 84, 202);
          
          graphics.drawLine(82, 190, 86, 190);
        }
        if (helpScroll > 0)
        {
          graphics.drawLine(89, 202, 93, 202);
          
          graphics.drawLine(89, 202, 91, 190);
          
          graphics.drawLine(91, 190, 93, 202);
        }
        graphics.setColor(-1);
        
        break;
      }
      break;
    // Sound prompt: keyPressed turns sound on with the left soft key and off with the right, then
    // opens the main menu.
    case 7: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      graphics.setColor(-1);
      graphics.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50?", 176 - 7 * charWidth >> 1, 110, 0);
      
      graphics.drawString("\u662f", 0, 219, Graphics.BOTTOM | Graphics.LEFT);
      graphics.drawString("\u5426", 175, 219, Graphics.BOTTOM | Graphics.RIGHT);
      
      break;
    // Splash: 80 counted paints, then a blinking prompt until a key press.
    case 0: 
      graphics.setColor(-1);
      graphics.fillRect(0, 0, 176, 220);
      if (stateCounter < 80)
      {
        if (stateCounter == 0) {
          this.splashImage = loadImage("menu");
        }
        // A key press jumps the counter to 50, or to 70 from 50 on, e.g. a press at 20 moves it to
        // 50 and one at 55 to 70.
        if (stateCounter == 50)
        {
          this.splashImage = null;
          this.splashImage = loadImage("menu");
        }
        if (stateCounter == 70)
        {
          this.splashImage = null;
          this.splashImage = loadImage("menu");
        }
        stateCounter = (byte)(stateCounter + 1);
        if (anyKeyPressed)
        {
          anyKeyPressed = false;
          if (stateCounter < 50) {
            stateCounter = 50;
          } else {
            stateCounter = 70;
          }
        }
        graphics.drawImage(this.splashImage, 88, 110, Graphics.VCENTER | Graphics.HCENTER);
        
        return;
      }
      if (stateCounter >= 80)
      {
        // Past 80 the counter cycles 80..85, and the prompt shows when it is 0..2 modulo 6.
        stateCounter = (byte)(stateCounter > 84 ? 80 : stateCounter + 1);
        graphics.drawImage(this.splashImage, 88, 110, Graphics.VCENTER | Graphics.HCENTER);
        
        graphics.setColor(0);
        if (stateCounter % 6 < 3) {
          graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 176 - 6 * charWidth >> 1, 185, Graphics.TOP | Graphics.LEFT);
        }
        // The key press frees the splash, loads the menu assets and moves on to the sound prompt,
        // with the counter reset for the loading screen.
        if (anyKeyPressed)
        {
          drawLoading(graphics);
          repaint();
          anyKeyPressed = false;
          this.splashImage = null;
          System.gc();
          this.pointImage = loadImage("point");
          this.menuImage = loadImage("menu");
          this.bugleImage = loadImage("bugle");
          this.menuLetterImage = loadImage("menu_letter");
          this.buttonImages[0] = loadImage("but_0");
          this.buttonImages[1] = loadImage("but_1");
          this.bingImage = loadImage("bing");
          this.qiImage = loadImage("qi");
          stateCounter = 0;
          screenState = 7;
          return;
        }
      }
      break;
    // Battle drawing lives in Battle, and any unknown state draws nothing.
    default: 
      return;
    }
  }
  
  /**
   * Frame loop: advances tick, requests a repaint, and pads each pass to at least 40 ms.
   */
  public final void run()
  {
    for (;;)
    {
      if (tick < 7) {
        tick = (byte)(tick + 1);
      } else {
        tick = 0;
      }
      this.frameStartTime = System.currentTimeMillis();
      repaint();
      System.gc();
      Thread.yield();
      // repaint only requests a paint, so the measured time covers the request, gc and yield; e.g.
      // 12 ms elapsed gives a 28 ms sleep.
      this.frameStartTime = (System.currentTimeMillis() - this.frameStartTime);
      if (this.frameStartTime < 40L) {
        sleep(40 - (int)this.frameStartTime);
      }
    }
  }
  
  /**
   * Interruption is logged and swallowed, so the caller continues after a shorter wait.
   */
  public static final void sleep(int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (Exception exception)
    {
      System.out.println("sleep Thread is Error.");
    }
  }
  
  /**
   * Loads /res/<name>.png; on failure it logs and returns null, which later drawing of that image
   * would hit.
   */
  public static final Image loadImage(String name)
  {
    Image image = null;
    try
    {
      image = Image.createImage("/res/" + name + ".png");
    }
    catch (Exception exception)
    {
      System.out.println("load Image Error. names:" + name);
      System.out.println(exception);
    }
    return image;
  }
  
  /**
   * Acts on the main menu row: 0 new game, 1 continue, 2..4 info pages, 5 exit.
   */
  private void handleMainAction()
  {
    switch (menuIndex)
    {
    case 0: 
      repaint();
      // loadRequested tells the loading screen whether to try loadGame.
      loadRequested = false;
      this.menuImage = null;
      System.gc();
      screenState = 10;
      break;
    case 1: 
      menuIndex = 0;
      repaint();
      loadRequested = true;
      this.menuImage = null;
      System.gc();
      screenState = 10;
      break;
    // menuIndex is kept so screen 2 shows the matching page.
    case 2: 
    case 3: 
    case 4: 
      helpScroll = 0;
      screenState = 2;
      repaint();
      break;
    // Asks the MIDlet to shut down.
    case 5: 
      this.midlet.destroyApp(true);
    }
  }
  
  /**
   * Called on the left soft key, the right soft key or FIRE on an info page, with actionKey or
   * rightSoftKey telling which.
   */
  private void handleSubAction()
  {
    switch (menuIndex)
    {
    // On the sound page the action keys toggle sound and the right soft key leaves.
    case 2: 
      if (actionKey) {
        GameMidlet.soundEnabled = !GameMidlet.soundEnabled;
      } else if (rightSoftKey) {
        menuIndex = 0;
        screenState = 1;
        repaint();
      }
      break;
    // Any of the three keys leaves help, back to the system menu if it opened help, else to the
    // main menu.
    case 3: 
      helpScroll = 0;
      menuIndex = 0;
      // Help opened from the system menu returns there on leaving, instead of to the main menu.
      if (helpFromSystemMenu)
      {
        screenState = 4;
        helpFromSystemMenu = false;
        repaint();
      }
      else
      {
        screenState = 1;
        repaint();
      }
      break;
    case 4: 
      menuIndex = 0;
      screenState = 1;
      repaint();
    }
  }
  
  /**
   * Confirms the current creation step; the intro step moves on only through the key check in
   * paint.
   */
  private void handleCharacterSelect()
  {
    actionKey = false;
    // menuIndex is the chosen face; the other faces are freed before the stat panels load.
    if (subState == 1)
    {
      for (int i = 0; i < 6; i++) {
        this.faceImages[i] = null;
      }
      System.gc();
      this.faceImage = loadImage("face_" + menuIndex);
      this.panelImage = loadImage("ab");
      this.panelLetterImage = loadImage("ab_letter");
      faceType = menuIndex;
      menuIndex = 0;
      subState = 2;
      repaint();
    }
    else if (subState == 2)
    {
      // The stat step cannot be confirmed until every point is spent.
      if (freePoints != 0) {
        return;
      }
      if (GameMidlet.soundEnabled) {
        playMusic();
      }
      subState = 0;
      this.systemImage = loadImage("system");
      this.charAbImage = loadImage("charAb");
      this.mapImage = loadImage("map");
      this.goImage = loadImage("go");
      this.diceImage = loadImage("se");
      screenState = 8;
      prevScreenState = 8;
      menuIndex = 0;
      repaint();
    }
  }
  
  /**
   * Runs the chosen option of a location scene; menuIndex 1 is the second panel, which returns to
   * the map.
   */
  private void performTraining()
  {
    if (menuIndex == 1)
    {
      screenState = 8;
      menuIndex = 0;
      return;
    }
    switch (locationType)
    {
    // Needs more than 40 energy, so energy 100 allows two sessions (100 to 60 to 20) and refuses a
    // third.
    case 0: 
      if (energy > 40)
      {
        animPlaying = true;
        energy = (byte)(energy - 40);
        // Below 50 the skill gains 2 and earns 0..29 money, (nextInt >>> 1) being non-negative
        // before the modulo.
        if (smithSkill < 50)
        {
          smithSkill = (byte)(smithSkill + 2);
          randomValue = (byte)((random.nextInt() >>> 1) % 30);
          
          money += randomValue;
          showMessage("\u6253\u94c1\u4f53\u529b\u6d88\u8017\u56db\u5341\u70b9\uff01\u529b\u91cf\u63d0\u5347\u4e24\u70b9\uff01\u5f97\u5230\u91d1\u94b1" + randomValue);
        }
        else
        {
          // From 50 on the skill gains 1 up to a cap of 100 and earns 0..49 money.
          smithSkill = smithSkill > 99 ? 100 : (byte)(smithSkill + 1);
          
          randomValue = (byte)((random.nextInt() >>> 1) % 50);
          
          money += randomValue;
          if (smithSkill > 99) {
            showMessage("\u6253\u94c1\u4f53\u529b\u6d88\u8017\u56db\u5341\u70b9\uff01\u529b\u91cf\u5df2\u6ee1\uff01\u5f97\u5230\u91d1\u94b1" + randomValue);
          } else {
            showMessage("\u6253\u94c1\u4f53\u529b\u6d88\u8017\u56db\u5341\u70b9\uff01\u529b\u91cf\u63d0\u5347\u4e00\u70b9\uff01\u5f97\u5230\u91d1\u94b1" + randomValue);
          }
        }
      }
      else
      {
        showMessage("\u60a8\u5f53\u524d\u7684\u4f53\u529b\u4e0d\u591f\uff0c\u8bf7\u56de\u5bb6\u4f11\u606f\u540e\u518d\u6765\uff01");
      }
      break;
    case 1: 
      if (energy > 30)
      {
        animPlaying = true;
        energy = (byte)(energy - 30);
        if (hunterSkill < 50)
        {
          hunterSkill = (byte)(hunterSkill + 2);
          randomValue = (byte)((random.nextInt() >>> 1) % 20);
          
          money += randomValue;
          showMessage("\u6253\u730e\u4f53\u529b\u6d88\u8017\u4e09\u5341\u70b9\uff01\u654f\u6377\u63d0\u5347\u4e24\u70b9\uff01\u6253\u6765\u7684\u730e\u7269\u6362\u5f97\u91d1\u94b1" + randomValue);
          
          // drawMessageBox starts battle 0 when location 1 closes a message with randomValue 1, so
          // the money roll must not stay in it.
          randomValue = 0;
        }
        else
        {
          hunterSkill = hunterSkill > 99 ? 100 : (byte)(hunterSkill + 1);
          
          randomValue = (byte)((random.nextInt() >>> 1) % 40);
          
          money += randomValue;
          if (hunterSkill > 99) {
            showMessage("\u6253\u730e\u4f53\u529b\u6d88\u8017\u4e09\u5341\u70b9\uff01\u654f\u6377\u5df2\u6ee1\uff01\u6253\u6765\u7684\u730e\u7269\u6362\u5f97\u91d1\u94b1" + randomValue);
          } else {
            showMessage("\u6253\u730e\u4f53\u529b\u6d88\u8017\u4e09\u5341\u70b9\uff01\u654f\u6377\u63d0\u5347\u4e00\u70b9\uff01\u6253\u6765\u7684\u730e\u7269\u6362\u5f97\u91d1\u94b1" + randomValue);
          }
          randomValue = 0;
        }
      }
      else
      {
        showMessage("\u60a8\u5f53\u524d\u7684\u4f53\u529b\u4e0d\u591f\uff0c\u8bf7\u56de\u5bb6\u4f11\u606f\u540e\u518d\u6765\uff01");
      }
      break;
    // Resting restores energy to 100 at no cost.
    case 2: 
      energy = 100;
      animPlaying = true;
      showMessage("\u4f53\u529b\u7ec8\u4e8e\u5b8c\u5168\u6062\u590d\uff01\u53c8\u53ef\u4ee5\u7ee7\u7eed\u953b\u70bc\u4e86\uff01\uff01");
      break;
    // Only a message here; when it closes, drawMessageBox sends the SMS and starts battle 1 if
    // martialSkill is 50 or more.
    case 3: 
      if (martialSkill < 50) {
        showMessage("\u60a8\u7684\u6b66\u529b\u592a\u4f4e\u4e86\uff0c\u8fd8\u6ca1\u6709\u8d44\u683c\u548c\u5c06\u519b\u6bd4\u6b66\uff0c\u8bf7\u5728\u6b66\u529b\u8d85\u8fc7\u4e94\u5341\u4e4b\u540e\u518d\u6bd4\u8bd5\uff01");
      } else {
        showMessage("\u5fc5\u987b\u6253\u8d25\u5c06\u519b\u5e76\u4e14\u8fbe\u5230\u4e00\u5b9a\u7684\u5a01\u671b\u624d\u53ef\u4ee5\u80dc\u5229\u901a\u5173\uff0c\u548c\u5c06\u519b\u6bd4\u6b66\u6bcf\u6b21\u4e00\u5143\uff01");
      }
      break;
    case 4: 
      if (inMiniGame)
      {
        switch (miniGameState)
        {
        // State 0 waits for the entry message to close; drawMessageBox then moves it to 1.
        case 0: 
          break;
        case 1: 
          // The minefield opens only after a successful send; the board itself is made on the
          // first press.
          if (sendSms("SMS_CODE_PLACEHOLDER", "000000"))
          {
            miniGameState = 2;
            this.mapImage = null;
            System.gc();
            this.blockImage = loadImage("block");
            this.openBlockImage = loadImage("block0");
            this.bombImage = loadImage("bomb");
            this.flagImage = loadImage("flag");
            this.questionImage = loadImage("question");
            this.explosionImage = loadImage("explosion");
            this.wrongImage = loadImage("wrong");
            this.borderTileImage = loadImage("k");
            gameStage = 0;
            // e.g. martialSkill 50 gives 8 + 50 / 8 = 14 mines.
            minesLeft = (8 + martialSkill / 8);
            for (int i = 0; i < 8; i++) {
              for (int j = 0; j < 8; j++)
              {
                this.cover[i][j] = -1;
                this.flags[i][j] = 9;
              }
            }
            gameResult = 0;
          }
          break;
        case 2: 
          // A loss frees the tiles, restores the map, leaves the mini-game and shows a message.
          if (gameResult == 1)
          {
            gameStage = 0;
            this.blockImage = null;
            this.openBlockImage = null;
            this.bombImage = null;
            this.flagImage = null;
            this.questionImage = null;
            this.explosionImage = null;
            this.wrongImage = null;
            this.borderTileImage = null;
            System.gc();
            this.mapImage = loadImage("map");
            inMiniGame = false;
            miniGameState = 0;
            showMessage("\u60a8\u5931\u8d25\u4e86\uff0c\u770b\u6765\u60a8\u8fd8\u9700\u8981\u52e4\u52a0\u7ec3\u4e60\u4e86\uff01");
            repaint();
            return;
          }
          // A win adds 4 martial below 50, otherwise 2 capped at 100, so 98 becomes 100.
          if (gameResult == 2)
          {
            gameStage = 0;
            this.openBlockImage = null;
            this.bombImage = null;
            this.flagImage = null;
            this.questionImage = null;
            this.explosionImage = null;
            this.wrongImage = null;
            this.borderTileImage = null;
            System.gc();
            this.mapImage = loadImage("map");
            inMiniGame = false;
            miniGameState = 0;
            if (martialSkill < 50)
            {
              martialSkill = (byte)(martialSkill + 4);
              showMessage("\u60a8\u80dc\u5229\u4e86\uff0c\u60a8\u7684\u6b66\u529b\u63d0\u5347\u4e864\u70b9\uff0c\u518d\u63a5\u518d\u5389\uff0c\u60a8\u4f1a\u53d6\u5f97\u66f4\u597d\u7684\u6210\u7ee9\u7684\uff01");
            }
            else
            {
              martialSkill = martialSkill > 98 ? 100 : (byte)(martialSkill + 2);
              if (martialSkill < 100) {
                showMessage("\u60a8\u7684\u6b66\u529b\u63d0\u5347\u4e862\u70b9\uff0c\u518d\u63a5\u518d\u5389\uff0c\u60a8\u4f1a\u53d6\u5f97\u66f4\u597d\u7684\u6210\u7ee9\u7684\uff01");
              } else {
                showMessage("\u60a8\u7684\u6b66\u529b\u503c\u5df2\u6ee1\uff0c\u60a8\u7684\u6b66\u827a\u5df2\u7ecf\u8d8a\u6765\u8d8a\u7eaf\u719f\u4e86\uff01");
              }
            }
            repaint();
            return;
          }
          // The first press moves gameStage from 0 to 1, generates the board around the cursor and
          // sets 2, which starts the timer; later presses skip both steps.
          if (gameStage == 0) {
            gameStage += 1;
          }
          if (gameStage == 1)
          {
            generateBoard(0);
            gameStage += 1;
          }
          // The first board never has a mine under the cursor, so the first press always sets
          // firstOpen.
          if ((this.board[cursorCol][cursorRow] != 0) && (firstOpen == 0)) {
            firstOpen += 1;
          }
          // Chording on an opened number runs before the normal reveal.
          checkFlagCount(cursorCol, cursorRow);
          if (firstOpen >= 1) {
            revealCell(cursorCol, cursorRow);
          }
          break;
        }
      }
      else if (energy > 50)
      {
        // Normal training needs more than 50 energy and costs 30 money below 50 martial, 45 from
        // 50 on.
        if (martialSkill < 50)
        {
          if (money < 30)
          {
            showMessage("\u60a8\u5f53\u524d\u7684\u91d1\u94b1\u4e0d\u591f\u7528\u6765\u5b66\u4e60\u6b66\u529f\uff0c\u8bf7\u62e5\u6709\u66f4\u591a\u7684\u94b1\u540e\u518d\u6765\uff01");
          }
          else
          {
            animPlaying = true;
            martialSkill = (byte)(martialSkill + 2);
            money -= 30;
            showMessage("\u6b66\u529b\u63d0\u5347\u4e24\u70b9\uff0c\u82b1\u6389\u4e86\u4e09\u5341\u91d1\u94b1\uff01");
          }
        }
        else if (money < 45)
        {
          showMessage("\u60a8\u5f53\u524d\u7684\u91d1\u94b1\u4e0d\u591f\u7528\u6765\u5b66\u4e60\u6b66\u529f\uff0c\u8bf7\u62e5\u6709\u66f4\u591a\u7684\u94b1\u540e\u518d\u6765\uff01");
        }
        else
        {
          animPlaying = true;
          martialSkill = martialSkill > 99 ? 100 : (byte)(martialSkill + 1);
          money -= 45;
          if (martialSkill > 99) {
            showMessage("\u6b66\u529b\u5df2\u6ee1\uff0c\u82b1\u6389\u4e86\u56db\u5341\u4e94\u91d1\u94b1\uff01");
          } else {
            showMessage("\u6b66\u529b\u63d0\u5347\u4e24\u70b9\uff0c\u82b1\u6389\u4e86\u56db\u5341\u4e94\u91d1\u94b1\uff01");
          }
        }
      }
      else
      {
        showMessage("\u60a8\u5f53\u524d\u7684\u4f53\u529b\u4e0d\u591f\uff0c\u8bf7\u56de\u5bb6\u4f11\u606f\u540e\u518d\u6765\uff01");
      }
      break;
    // Needs at least 50 money, the most a wrong guess loses; diceReady makes the next soft key a
    // guess.
    case 5: 
      if (money < 50)
      {
        showMessage("\u60a8\u8eab\u4e0a\u7684\u94b1\u4e0d\u8db3\u4e94\u5341\uff0c\u4e0d\u80fd\u8fdb\u884c\u73a9\u8272\u5b50\u6e38\u620f\uff01\u6709\u4e86\u8db3\u591f\u7684\u94b1\u518d\u6765\u5427\uff01");
      }
      else
      {
        diceReady = true;
      }
      break;
    }
  }
  
  /**
   * Acts on the system menu row; both soft-key flags are cleared first so the press does not carry
   * over to the screen returned to.
   */
  private void handleSystemMenu()
  {
    rightSoftKey = false;
    actionKey = false;
    switch (menuIndex)
    {
    // Resume: back to the remembered screen, with music restarted.
    case 0: 
      screenState = prevScreenState;
      repaint();
      if (GameMidlet.soundEnabled) {
        playMusic();
      }
      break;
    // Saves, then resumes like row 0.
    case 1: 
      menuIndex = 0;
      saveGame();
      screenState = prevScreenState;
      repaint();
      if (GameMidlet.soundEnabled) {
        playMusic();
      }
      break;
    // Opens the help page; helpFromSystemMenu makes leaving it return here.
    case 2: 
      helpFromSystemMenu = true;
      helpScroll = 0;
      menuIndex = 3;
      screenState = 2;
      repaint();
      break;
    case 3: 
      GameMidlet.soundEnabled = !GameMidlet.soundEnabled;
      break;
    case 4: 
      returnToMenu();
      break;
    case 5: 
      this.midlet.destroyApp(true);
    }
  }
  
  public static final void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height)
  {
    // Shifting the image by (srcX, srcY) puts that source pixel at (x, y). The clip is left set to
    // the destination rectangle, so callers that draw afterwards reset it.
    graphics.setClip(x, y, width, height);
    graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
  }
  
  // Draws a frame of the image one line at a time (mode 1 by columns, mode 0 by rows)
  private static void drawMirrored(Graphics graphics, Image image, int x, int y, int frames, int offset, int mode)
  {
    // width is one frame's width, the image holding `frames` frames side by side.
    int width = image.getWidth() / frames;
    int height = image.getHeight();
    // Column i of the target shows source column offset + width - 1 - i, a horizontal mirror; e.g.
    // width 20 and offset 20 draw column 39 first and column 20 last. Mode 0 does the same for
    // rows.
    if (mode == 1)
    {
      for (int i = 0; i < width; i++)
      {
        graphics.setClip(x + i, y, 1, height);
        graphics.drawImage(image, x - width + i * 2 + 1 - offset, y, 0);
      }
      return;
    }
    if (mode == 0)
    {
      for (int i = 0; i < height; i++)
      {
        graphics.setClip(x, y + i, width, 1);
        graphics.drawImage(image, x, y - height + i * 2 + 1, 0);
      }
    }
  }
  
  /**
   * Digit cells are square with the strip's height, so this is the pixel width of a 1-, 2- or
   * 3-digit value; values of 100 and up count as three.
   */
  private static int getNumberWidth(short value)
  {
    if (value < 10) {
      return digitImage.getHeight();
    }
    if (value < 100) {
      return digitImage.getHeight() << 1;
    }
    return digitImage.getHeight() * 3;
  }
  
  /**
   * Stats page: five panel rows 25 pixels apart, each showing a value, a slash and 100.
   */
  private void drawStats(Graphics graphics)
  {
    graphics.setColor(-1);
    fillBackground(graphics);
    graphics.drawImage(this.buttonImages[1], 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
    
    for (int i = 0; i < 5; i++) {
      graphics.drawImage(this.panelImage, 1, 20 + i * 25, 0);
    }
    graphics.setColor(-1);
    drawNumber(graphics, smithSkill, 50, 25);
    drawNumber(graphics, hunterSkill, 50, 50);
    drawNumber(graphics, martialSkill, 50, 75);
    drawNumber(graphics, energy, 50, 100);
    drawNumber(graphics, reputation, 50, 125);
    graphics.setClip(0, 0, 176, 220);
    // The slash follows the value's digits, with text 5 pixels above the digit row, and the 100
    // starts 8 pixels after the slash.
    graphics.drawString("/", 50 + getNumberWidth(smithSkill), 20, 0);
    graphics.drawString("/", 50 + getNumberWidth(hunterSkill), 45, 0);
    graphics.drawString("/", 50 + getNumberWidth(martialSkill), 70, 0);
    graphics.drawString("/", 50 + getNumberWidth(energy), 95, 0);
    graphics.drawString("/", 50 + getNumberWidth(reputation), 120, 0);
    drawNumber(graphics, 100, 50 + getNumberWidth(smithSkill) + 8, 25);
    drawNumber(graphics, 100, 50 + getNumberWidth(hunterSkill) + 8, 50);
    drawNumber(graphics, 100, 50 + getNumberWidth(martialSkill) + 8, 75);
    drawNumber(graphics, 100, 50 + getNumberWidth(energy) + 8, 100);
    drawNumber(graphics, 100, 50 + getNumberWidth(reputation) + 8, 125);
    drawImageRegion(graphics, this.panelLetterImage, 6, 22, 0, 0, 30, 16);
    
    drawImageRegion(graphics, this.panelLetterImage, 6, 47, 0, 32, 30, 16);
    
    drawImageRegion(graphics, this.panelLetterImage, 6, 72, 0, 48, 30, 16);
    
    drawImageRegion(graphics, this.panelLetterImage, 6, 97, 0, 16, 30, 16);
    
    drawImageRegion(graphics, this.panelLetterImage, 6, 122, 0, 64, 30, 16);
  }
  
  /**
   * Maps presses onto shared flags and state changes; soft keys are handled first by raw code,
   * then arrows and FIRE by game action.
   */
  public final void keyPressed(int keyCode)
  {
    // Presses during loading, message typing or an animation are dropped, not queued.
    if ((screenState == 10) || (textTyping) || (animPlaying)) {
      return;
    }
    anyKeyPressed = true;
    // Code -6 is handled as the left soft key; in battle it only records that the key is held.
    if (keyCode == -6)
    {
      if (screenState == 5)
      {
        leftSoftHeld = true;
        return;
      }
      actionKey = true;
      switch (screenState)
      {
      case 1: 
        handleMainAction();
        return;
      case 2: 
        handleSubAction();
        return;
      case 4: 
        handleSystemMenu();
        return;
      case 11: 
        handleCharacterSelect();
        return;
      // While a message shows, actionKey is left set so drawMessageBox turns the page with it.
      case 3: 
        if (messageActive) {
          return;
        }
        if (diceReady)
        {
          diceReady = false;
          randomValue = (byte)((random.nextInt() >>> 1) % 6);
          // Left guesses high: faces 3..5 win 40, faces 0..2 lose 50, three faces each way.
          if (randomValue > 2)
          {
            showMessage("\u60a8\u731c\u5bf9\u4e86\uff0c\u60a8\u5f97\u5230\u4e86\u56db\u5341\u91d1\u94b1\uff0c\u8fd9\u53ef\u662f\u4e0d\u52b3\u800c\u83b7\u54e6\uff0c\u4e0d\u53ef\u6c89\u8ff7\u54e6\uff01");
            money += 40;
          }
          else
          {
            showMessage("\u60a8\u731c\u9519\u4e86\uff0c\u60a8\u5931\u53bb\u4e86\u4e94\u5341\u91d1\u94b1\uff0c\u8fd8\u662f\u8001\u5b9e\u53bb\u6323\u94b1\u5427\uff01");
            money -= 50;
          }
        }
        else
        {
          performTraining();
        }
        return;
      // From the map the left soft key opens the system menu, pausing music and remembering the
      // map.
      case 8: 
        if (GameMidlet.soundEnabled) {
          stopMusic();
        }
        prevScreenState = screenState;
        screenState = 4;
        menuIndex = 0;
        return;
      case 7: 
        GameMidlet.soundEnabled = true;
        screenState = 1;
        return;
      }
    }
    // Code -7 is handled as the right soft key.
    if (keyCode == -7)
    {
      rightSoftKey = true;
      switch (screenState)
      {
      case 2: 
        handleSubAction();
        return;
      case 4: 
        menuIndex = 0;
        screenState = prevScreenState;
        repaint();
        if (GameMidlet.soundEnabled) {
          playMusic();
        }
        return;
      // Stats and map swap with the right soft key.
      case 6: 
        screenState = 8;
        repaint();
        return;
      case 8: 
        prevScreenState = screenState;
        screenState = 6;
        repaint();
        return;
      case 7: 
        GameMidlet.soundEnabled = false;
        screenState = 1;
        return;
      // Right soft in a scene: a low guess, leaving the mini-game mode choice, or opening stats.
      case 3: 
        if (messageActive) {
          return;
        }
        if (diceReady)
        {
          diceReady = false;
          randomValue = (byte)((random.nextInt() >>> 1) % 6);
          // Right guesses low: faces 0..2 win 40, faces 3..5 lose 50.
          if (randomValue < 3)
          {
            showMessage("\u60a8\u731c\u5bf9\u4e86\uff0c\u60a8\u5f97\u5230\u4e86\u56db\u5341\u91d1\u94b1\uff0c\u8fd9\u53ef\u662f\u4e0d\u52b3\u800c\u83b7\u54e6\uff0c\u4e0d\u53ef\u6c89\u8ff7\u54e6\uff01");
            money += 40;
          }
          else
          {
            showMessage("\u60a8\u731c\u9519\u4e86\uff0c\u60a8\u5931\u53bb\u4e86\u4e94\u5341\u91d1\u94b1\uff0c\u8fd8\u662f\u8001\u5b9e\u53bb\u6323\u94b1\u5427\uff01!");
            money -= 50;
          }
        }
        else if (inMiniGame)
        {
          if (miniGameState == 1)
          {
            miniGameState = 0;
            inMiniGame = false;
          }
        }
        else
        {
          prevScreenState = screenState;
          screenState = 6;
          repaint();
        }
        return;
      }
    }
    // Minefield keys apply only while a game is running in the scene.
    if ((inMiniGame) && (miniGameState == 2) && (gameResult == 0) && (screenState == 3))
    {
      // '#' toggles flag / question mark on the covered cell under the cursor
      if ((keyCode == KEY_POUND) && (gameResult == 0))
      {
        int flaggedMines = 0;
        // minesLeft restarts at the full mine count and the scan below takes one off per flag,
        // e.g. 14 mines and 3 flags give 11.
        if (this.cover[cursorCol][cursorRow] == -1) {
          this.minesLeft = (8 + martialSkill / 8);
        }
        if (this.cover[cursorCol][cursorRow] == -1)
        {
          // A covered cell cycles plain, flag, question mark, plain.
          if ((this.flags[cursorCol][cursorRow] == 9) && (this.questionMarks[cursorCol][cursorRow] != 1))
          {
            this.flags[cursorCol][cursorRow] = 1;
          }
          else if (this.questionMarks[cursorCol][cursorRow] == 1)
          {
            this.questionMarks[cursorCol][cursorRow] = -1;
            this.flags[cursorCol][cursorRow] = 9;
          }
          else
          {
            this.questionMarks[cursorCol][cursorRow] = 1;
            this.flags[cursorCol][cursorRow] = 9;
          }
          for (int m = 0; m < 8; m++) {
            for (int n = 0; n < 8; n++)
            {
              if (this.board[m][n] == 0)
              {
                if (this.flags[m][n] == 1) {
                  flaggedMines++;
                }
                // The win is checked before this cell's own flag is subtracted, so with 14 mines
                // all flagged and no other flags seen first, the 14th flagged mine finds minesLeft
                // at 14 - 13 = 1.
                if ((flaggedMines == 8 + martialSkill / 8) && (!actionKey) && (this.minesLeft == 1)) {
                  gameResult = 2;
                }
              }
              if (this.flags[m][n] == 1) {
                this.minesLeft -= 1;
              }
            }
          }
          actionKey = false;
        }
      }
      // '*' opens the system menu, pausing music and remembering the scene.
      if (keyCode == KEY_STAR)
      {
        if (GameMidlet.soundEnabled) {
          stopMusic();
        }
        prevScreenState = screenState;
        screenState = 4;
        menuIndex = 0;
      }
    }
    // A pending dice guess blocks arrows and FIRE.
    if (diceReady) {
      return;
    }
    switch (getGameAction(keyCode))
    {
    case UP: 
      upKeyDown = true;
      switch (screenState)
      {
      case 2: 
        // Help scroll is held in 0..8.
        helpScroll = (helpScroll == 0 ? 0 : (byte)(helpScroll - 1));
        break;
      case 3: 
        if ((inMiniGame) && (miniGameState == 2))
        {
          if (gameResult == 0)
          {
            cursorRow -= 1;
            if (cursorRow < 0) {
              cursorRow = 7;
            }
            actionKey = false;
          }
        }
        else if (!messageActive) {
          // The scene's two options toggle, but not while a message is open.
          menuIndex = (byte)(menuIndex == 0 ? 1 : 0);
        }
        break;
      case 4: 
        // System menu rows wrap between 0 and 5.
        menuIndex = (byte)(menuIndex < 1 ? 5 : menuIndex - 1);
        break;
      // Each move jumps to a fixed map point per location; up takes 0 and 5 to 4, 2 to 1 and 3 to
      // 0, and leaves 1 and 4 alone.
      case 8: 
        switch (locationType)
        {
        case 0: 
        case 5: 
          locationType = 4;
          cursorX = 123;
          cursorY = 22;
          break;
        case 2: 
          locationType = 1;
          cursorX = 11;
          cursorY = 22;
          break;
        case 3: 
          locationType = 0;
          cursorX = 123;
          cursorY = 95;
          break;
        }
        break;
      // Up toggles hairMode in the face step and moves up the three stat rows, wrapping, in the
      // point step.
      case 11: 
        if (subState == 1)
        {
          hairMode = !hairMode;
        }
        else if (subState == 2)
        {
          menuIndex = (byte)(menuIndex < 1 ? 2 : menuIndex - 1);
        }
        break;
      }
      break;
    case LEFT: 
      switch (screenState)
      {
      // Main menu rows wrap between 0 and 5.
      case 1: 
        menuIndex = (byte)(menuIndex < 1 ? 5 : menuIndex - 1);
        break;
      case 3: 
        if ((inMiniGame) && (miniGameState == 2))
        {
          if (gameResult == 0)
          {
            cursorCol -= 1;
            if (cursorCol < 0) {
              cursorCol = 7;
            }
            actionKey = false;
          }
        }
        break;
      // Left takes 3 to 2, and 4 and 5 to 1.
      case 8: 
        switch (locationType)
        {
        case 3: 
          locationType = 2;
          cursorX = 17;
          cursorY = 166;
          break;
        case 4: 
        case 5: 
          locationType = 1;
          cursorX = 11;
          cursorY = 22;
          break;
        }
        break;
      case 11: 
        if (subState == 1)
        {
          if (!hairMode)
          {
            // Outside hairMode left swaps between the two groups of three, e.g. 1 to 4; in
            // hairMode it moves within a group, e.g. 0 to 2 and 3 to 5.
            menuIndex = (byte)(menuIndex - 3 < 0 ? menuIndex + 3 : menuIndex - 3);
          }
          else if (menuIndex < 3)
          {
            menuIndex = (byte)(menuIndex < 1 ? 2 : menuIndex - 1);
          }
          else
          {
            menuIndex = (byte)(menuIndex < 4 ? 5 : menuIndex - 1);
          }
        }
        else if (subState == 2)
        {
          // Left takes a point back; the stat whose row equals faceType % 3 (0 smith, 1 hunter, 2
          // martial) moves by 2, the others by 1, e.g. face 4 gives hunterSkill 2 per point.
          switch (menuIndex)
          {
          case 0: 
            if (smithSkill > 0) {
              if (faceType % 3 != 0)
              {
                smithSkill = (byte)(smithSkill - 1);
                freePoints = (byte)(freePoints + 1);
              }
              else
              {
                smithSkill = (byte)(smithSkill - 2);
                freePoints = (byte)(freePoints + 1);
              }
            }
            break;
          case 1: 
            if (hunterSkill > 0) {
              if (faceType % 3 != 1)
              {
                hunterSkill = (byte)(hunterSkill - 1);
                freePoints = (byte)(freePoints + 1);
              }
              else
              {
                hunterSkill = (byte)(hunterSkill - 2);
                freePoints = (byte)(freePoints + 1);
              }
            }
            break;
          case 2: 
            if (martialSkill > 0) {
              if (faceType % 3 != 2)
              {
                martialSkill = (byte)(martialSkill - 1);
                freePoints = (byte)(freePoints + 1);
              }
              else
              {
                martialSkill = (byte)(martialSkill - 2);
                freePoints = (byte)(freePoints + 1);
              }
            }
            break;
          }
        }
        break;
      }
      break;
    case RIGHT: 
      switch (screenState)
      {
      // Main menu rows wrap from 5 to 0.
      case 1: 
        menuIndex = (byte)(menuIndex > 4 ? 0 : menuIndex + 1);
        break;
      case 3: 
        if ((inMiniGame) && (miniGameState == 2))
        {
          if (gameResult == 0)
          {
            cursorCol += 1;
            if (cursorCol > 7) {
              cursorCol = 0;
            }
            actionKey = false;
          }
        }
        break;
      // Right takes 1 to 5, 2 to 3 and 5 to 4.
      case 8: 
        switch (locationType)
        {
        case 1: 
          locationType = 5;
          cursorX = 68;
          cursorY = 59;
          break;
        case 2: 
          locationType = 3;
          cursorX = 81;
          cursorY = 183;
          break;
        case 5: 
          locationType = 4;
          cursorX = 123;
          cursorY = 22;
          break;
        }
        break;
      case 11: 
        if (subState == 1)
        {
          if (!hairMode)
          {
            // Right mirrors left: across groups outside hairMode, wrapping within a group in it.
            menuIndex = (byte)(menuIndex + 3 > 5 ? menuIndex - 3 : menuIndex + 3);
          }
          else if (menuIndex < 3)
          {
            menuIndex = (byte)(menuIndex > 1 ? 0 : menuIndex + 1);
          }
          else
          {
            menuIndex = (byte)(menuIndex > 4 ? 3 : menuIndex + 1);
          }
        }
        else if (subState == 2)
        {
          // Right spends a point, with the same doubling for the face's stat.
          switch (menuIndex)
          {
          case 0: 
            if (freePoints > 0) {
              if (faceType % 3 != 0)
              {
                smithSkill = (byte)(smithSkill + 1);
                freePoints -= 1;
              }
              else
              {
                smithSkill = (byte)(smithSkill + 2);
                freePoints -= 1;
              }
            }
            break;
          case 1: 
            if (freePoints > 0) {
              if (faceType % 3 != 1)
              {
                hunterSkill = (byte)(hunterSkill + 1);
                freePoints -= 1;
              }
              else
              {
                hunterSkill = (byte)(hunterSkill + 2);
                freePoints -= 1;
              }
            }
            break;
          case 2: 
            if (freePoints > 0) {
              if (faceType % 3 != 2)
              {
                martialSkill = (byte)(martialSkill + 1);
                freePoints -= 1;
              }
              else
              {
                martialSkill = (byte)(martialSkill + 2);
                freePoints -= 1;
              }
            }
            break;
          }
        }
        break;
      }
      break;
    case DOWN: 
      downKeyDown = true;
      switch (screenState)
      {
      case 2: 
        helpScroll = (helpScroll == 8 ? 8 : (byte)(helpScroll + 1));
        break;
      case 3: 
        if ((inMiniGame) && (miniGameState == 2))
        {
          if (gameResult == 0)
          {
            cursorRow += 1;
            if (cursorRow > 7) {
              cursorRow = 0;
            }
            actionKey = false;
          }
        }
        else if (!messageActive) {
          menuIndex = (byte)(menuIndex == 0 ? 1 : 0);
        }
        break;
      case 4: 
        menuIndex = (byte)(menuIndex > 4 ? 0 : menuIndex + 1);
        break;
      // Down takes 0 to 3, 1 and 5 to 2, and 4 to 0.
      case 8: 
        switch (locationType)
        {
        case 0: 
          locationType = 3;
          cursorX = 81;
          cursorY = 183;
          break;
        case 1: 
        case 5: 
          locationType = 2;
          cursorX = 17;
          cursorY = 166;
          break;
        case 4: 
          locationType = 0;
          cursorX = 123;
          cursorY = 95;
          break;
        }
        break;
      case 11: 
        if (subState == 1)
        {
          hairMode = !hairMode;
        }
        else if (subState == 2)
        {
          menuIndex = (byte)(menuIndex > 1 ? 0 : menuIndex + 1);
        }
        break;
      }
      break;
    case FIRE: 
      actionKey = true;
      switch (screenState)
      {
      case 1: 
        handleMainAction();
        break;
      case 2: 
        handleSubAction();
        break;
      case 3: 
        if (!messageActive) {
          performTraining();
        }
        break;
      case 4: 
        handleSystemMenu();
        break;
      case 8: 
        // FIRE on the map starts the transition into the chosen location with its first option
        // selected.
        transitioning = true;
        menuIndex = 0;
        break;
      case 11: 
        handleCharacterSelect();
        break;
      }
      break;
    }
  }
  
  /**
   * Clears held-key flags; anyKeyPressed clears on any release, which ends the faster intro
   * scroll.
   */
  public final void keyReleased(int keyCode)
  {
    anyKeyPressed = false;
    if (keyCode == -6)
    {
      if (screenState == 5)
      {
        leftSoftHeld = false;
        return;
      }
      actionKey = false;
      return;
    }
    if (keyCode == -7)
    {
      rightSoftKey = false;
      return;
    }
    switch (getGameAction(keyCode))
    {
    case UP: 
      upKeyDown = false;
      return;
    case LEFT: 
      return;
    case RIGHT: 
      return;
    case DOWN: 
      downKeyDown = false;
      return;
    case FIRE: 
      actionKey = false;
      return;
    }
  }
  
  /**
   * Fills a rectangle one pixel short and outlines its edges; the clip is left at the rectangle.
   */
  private static void drawPanel(Graphics graphics, int x, int y, int width, int height)
  {
    graphics.setClip(x, y, width, height);
    graphics.setColor(12820383);
    graphics.fillRect(x, y, width - 1, height - 1);
    graphics.setColor(4983049);
    
    graphics.drawLine(x, y, x + width, y);
    
    graphics.drawLine(x, y, x, y + height);
    
    graphics.drawLine(x + width - 1, y, x + width - 1, y + height);
    
    graphics.drawLine(x, y + height - 1, x + width, y + height - 1);
  }
  
  /**
   * Covers the screen with growing squares, swaps the stage images at step 10 and enters the scene
   * after step 12.
   */
  private void drawTransition(Graphics graphics)
  {
    if (transitionStep < 12)
    {
      transitionStep = (byte)(transitionStep + 1);
      // At step 10 the screen is nearly covered; randomValue gets a 0..2 roll here, and 1 at
      // location 1 later starts a battle, a 1-in-3 chance.
      if (transitionStep == 10)
      {
        randomValue = (byte)((random.nextInt() >>> 1) % 3);
        loadStageImages();
      }
      graphics.setColor(0);
      // 22 by 28 cells of 8 pixels cover 176 by 224; squares grow by a pixel per step, so from
      // step 8 the screen is black.
      for (int i = 0; i < 22; i++) {
        for (int j = 0; j < 28; j++) {
          graphics.fillRect(i * 8, j * 8, transitionStep, transitionStep);
        }
      }
    }
    else
    {
      transitionStep = 0;
      transitioning = false;
      if (screenState == 11) {
        return;
      }
      screenState = 3;
      
      // This message's closing starts battle 0 in drawMessageBox, since location and roll still
      // match then.
      if ((locationType == 1) && (randomValue == 1)) {
        showMessage("\u5728\u8fdb\u5165\u6811\u6797\u7684\u8fc7\u7a0b\u4e2d\uff0c\u9047\u5230\u4e86\u5f3a\u76d7\uff0c\u53d1\u751f\u4e86\u6218\u6597\uff01");
      }
      // Location 4 enters the mini-game at state 0; closing this message moves it to the mode
      // choice.
      if (locationType == 4)
      {
        inMiniGame = true;
        miniGameState = 0;
        showMessage("\u8bf7\u9009\u62e9\u8fdb\u5165\u6a21\u5f0f\uff0c\u6e38\u620f\u6a21\u5f0f\u53ef\u4ee5\u5728\u89c4\u5b9a\u7684\u65f6\u95f4\u5185\u66f4\u5feb\u7684\u63d0\u9ad8\u60a8\u7684\u6b66\u529b\uff0c\u5982\u679c\u6e38\u620f\u5931\u8d25\u5219\u4e0d\u4f1a\u63d0\u9ad8\u60a8\u7684\u6b66\u529b\uff0c\u6e38\u620f\u89c4\u5219\u548c\u626b\u96f7\u76f8\u540c\uff0c\u666e\u901a\u6a21\u5f0f\u5219\u66f4\u52a0\u7a33\u59a5\uff01");
      }
    }
  }
  
  /**
   * Frees the old scene and sprite before loading the new pair; locations 3 and 5 get no animation
   * sprite.
   */
  private static void loadStageImages()
  {
    sceneImage = null;
    animSprite = null;
    System.gc();
    switch (locationType)
    {
    case 0: 
      sceneImage = loadImage("steel");
      animSprite = loadImage("datie");
      break;
    case 1: 
      sceneImage = loadImage("forest");
      animSprite = loadImage("dalie");
      break;
    case 2: 
      sceneImage = loadImage("home");
      animSprite = loadImage("Z");
      break;
    case 3: 
      sceneImage = loadImage("barback");
      break;
    case 4: 
      sceneImage = loadImage("wu");
      animSprite = loadImage("lianwu");
      break;
    case 5: 
      sceneImage = loadImage("play");
    }
  }
  
  /**
   * Clears every minefield array and, at gameStage 1, places mines and numbers the other cells.
   */
  private void generateBoard(int level)
  {
    // 2000 paints of time, shown as a full 100-pixel bar.
    this.timeLeft = 2000;
    this.firstOpen = 0;
    // Called with level 0, so 8 + martialSkill / 8 mines, at most 20 when martialSkill is 100.
    this.minesToPlace = (8 + 8 * level + martialSkill / 8);
    this.minesLeft = (8 + 8 * level + martialSkill / 8);
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 8; j++)
      {
        // -1 means covered or unmarked, 9 means no flag and an empty cell.
        this.floodMarks[i][j] = -1;
        this.highlight[i][j] = -1;
        this.questionMarks[i][j] = -1;
        this.cover[i][j] = -1;
        this.flags[i][j] = 9;
        this.board[i][j] = 9;
      }
    }
    if (gameStage == 1)
    {
      // mines are never placed under the cursor
      for (int i = 0; i < 8 + 8 * level + martialSkill / 8; i++)
      {
        // A cell index 0..63 maps to column cell / 8 and row cell % 8; each outer pass places one
        // mine.
        int cell = (random.nextInt() >>> 1) % 64;
        while (this.minesToPlace > 0)
        {
          // Probing starts just after the random pick and wraps 63 to 0, e.g. a pick of 63 tries
          // cell 0 first.
          cell++;
          if (cell > 63) {
            cell = 0;
          }
          if ((this.board[(cell / 8)][(cell % 8)] == 9) && ((cell / 8 != cursorCol) || (cell % 8 != cursorRow)))
          {
            this.board[(cell / 8)][(cell % 8)] = 0;
            this.minesToPlace -= 1;
            break;
          }
        }
      }
      // the interior pass reuses i and k, so the counting below runs only once
      for (int i = 0; i < 8; i++) {
        for (int k = 0; k < 8; k++) {
          // Every non-mine gets its count of adjacent mines, with 0 written as 9; writing 0 would
          // make later cells count it as a mine.
          if (this.board[i][k] != 0)
          {
            int count = 0;
            // Corners have three neighbours, the edge rows and columns five.
            if (this.board[0][0] != 0)
            {
              if (this.board[0][1] == 0) {
                count++;
              }
              if (this.board[1][1] == 0) {
                count++;
              }
              if (this.board[1][0] == 0) {
                count++;
              }
              this.board[0][0] = count;
              if (this.board[0][0] == 0) {
                this.board[0][0] = 9;
              }
              count = 0;
            }
            if (this.board[0][7] != 0)
            {
              if (this.board[0][6] == 0) {
                count++;
              }
              if (this.board[1][6] == 0) {
                count++;
              }
              if (this.board[1][7] == 0) {
                count++;
              }
              this.board[0][7] = count;
              if (this.board[0][7] == 0) {
                this.board[0][7] = 9;
              }
              count = 0;
            }
            if (this.board[7][7] != 0)
            {
              if (this.board[6][7] == 0) {
                count++;
              }
              if (this.board[6][6] == 0) {
                count++;
              }
              if (this.board[7][6] == 0) {
                count++;
              }
              this.board[7][7] = count;
              if (this.board[7][7] == 0) {
                this.board[7][7] = 9;
              }
              count = 0;
            }
            if (this.board[7][0] != 0)
            {
              if (this.board[7][1] == 0) {
                count++;
              }
              if (this.board[6][1] == 0) {
                count++;
              }
              if (this.board[6][0] == 0) {
                count++;
              }
              this.board[7][0] = count;
              if (this.board[7][0] == 0) {
                this.board[7][0] = 9;
              }
              count = 0;
            }
            for (int edge = 1; edge < 7; edge++) {
              if (this.board[edge][0] != 0)
              {
                if (this.board[(edge - 1)][0] == 0) {
                  count++;
                }
                if (this.board[(edge - 1)][1] == 0) {
                  count++;
                }
                if (this.board[edge][1] == 0) {
                  count++;
                }
                if (this.board[(edge + 1)][1] == 0) {
                  count++;
                }
                if (this.board[(edge + 1)][0] == 0) {
                  count++;
                }
                this.board[edge][0] = count;
                if (this.board[edge][0] == 0) {
                  this.board[edge][0] = 9;
                }
                count = 0;
              }
            }
            for (int edge = 1; edge < 7; edge++) {
              if (this.board[0][edge] != 0)
              {
                if (this.board[0][(edge - 1)] == 0) {
                  count++;
                }
                if (this.board[1][(edge - 1)] == 0) {
                  count++;
                }
                if (this.board[1][edge] == 0) {
                  count++;
                }
                if (this.board[1][(edge + 1)] == 0) {
                  count++;
                }
                if (this.board[0][(edge + 1)] == 0) {
                  count++;
                }
                this.board[0][edge] = count;
                if (this.board[0][edge] == 0) {
                  this.board[0][edge] = 9;
                }
                count = 0;
              }
            }
            for (int edge = 1; edge < 7; edge++) {
              if (this.board[edge][7] != 0)
              {
                if (this.board[(edge - 1)][7] == 0) {
                  count++;
                }
                if (this.board[(edge - 1)][6] == 0) {
                  count++;
                }
                if (this.board[edge][6] == 0) {
                  count++;
                }
                if (this.board[(edge + 1)][6] == 0) {
                  count++;
                }
                if (this.board[(edge + 1)][7] == 0) {
                  count++;
                }
                this.board[edge][7] = count;
                if (this.board[edge][7] == 0) {
                  this.board[edge][7] = 9;
                }
                count = 0;
              }
            }
            for (int edge = 1; edge < 7; edge++) {
              if (this.board[7][edge] != 0)
              {
                if (this.board[7][(edge - 1)] == 0) {
                  count++;
                }
                if (this.board[6][(edge - 1)] == 0) {
                  count++;
                }
                if (this.board[6][edge] == 0) {
                  count++;
                }
                if (this.board[6][(edge + 1)] == 0) {
                  count++;
                }
                if (this.board[7][(edge + 1)] == 0) {
                  count++;
                }
                this.board[7][edge] = count;
                if (this.board[7][edge] == 0) {
                  this.board[7][edge] = 9;
                }
                count = 0;
              }
            }
            for (i = 1; i < 7; i++) {
              for (k = 1; k < 7; k++) {
                // Interior cells check all eight neighbours.
                if (this.board[i][k] != 0)
                {
                  if (this.board[(i - 1)][(k - 1)] == 0) {
                    count++;
                  }
                  if (this.board[i][(k - 1)] == 0) {
                    count++;
                  }
                  if (this.board[(i + 1)][(k - 1)] == 0) {
                    count++;
                  }
                  if (this.board[(i + 1)][k] == 0) {
                    count++;
                  }
                  if (this.board[(i + 1)][(k + 1)] == 0) {
                    count++;
                  }
                  if (this.board[i][(k + 1)] == 0) {
                    count++;
                  }
                  if (this.board[(i - 1)][(k + 1)] == 0) {
                    count++;
                  }
                  if (this.board[(i - 1)][k] == 0) {
                    count++;
                  }
                  this.board[i][k] = count;
                  if (this.board[i][k] == 0) {
                    this.board[i][k] = 9;
                  }
                  count = 0;
                }
              }
            }
          }
        }
      }
    }
    // Clearing the result lets the same board start a fresh game.
    gameResult = 0;
  }
  
  /**
   * Opens the cell under the press; a mine loses only once firstOpen is set and the cell is
   * unflagged.
   */
  private void revealCell(int col, int row)
  {
    if ((this.board[col][row] == 0) && (actionKey) && (this.flags[col][row] != 1) && (firstOpen >= 1))
    {
      gameResult = 1;
    }
    else if ((this.board[col][row] != 0) && (this.flags[col][row] != 1))
    {
      // A safe unflagged cell is uncovered; floodOpen then spreads only if it is empty.
      this.cover[col][row] = this.board[col][row];
      if (this.cover[col][row] == this.board[col][row]) {
        floodOpen(col, row);
      }
    }
  }
  
  /**
   * Opens around an empty cell and recurses into empty neighbours.
   */
  private void floodOpen(int col, int row)
  {
    if ((this.board[col][row] == 9) && (this.flags[col][row] != 1))
    {
      // The visited mark stops the recursion from cycling between empty cells; generateBoard
      // clears it.
      this.floodMarks[col][row] = 10;
      if ((row + 1 < 8) && (this.floodMarks[col][(row + 1)] != 10) && (this.flags[col][(row + 1)] != 1))
      {
        // An empty cell has no adjacent mines, so opening all its unflagged neighbours cannot
        // uncover a mine; numbered ones open but do not spread.
        this.cover[col][(row + 1)] = this.board[col][(row + 1)];
        if (this.board[col][(row + 1)] == 9) {
          floodOpen(col, row + 1);
        }
      }
      if ((col - 1 > -1) && (row + 1 < 8) && (this.floodMarks[(col - 1)][(row + 1)] != 10) && (this.flags[(col - 1)][(row + 1)] != 1))
      {
        this.cover[(col - 1)][(row + 1)] = this.board[(col - 1)][(row + 1)];
        if (this.board[(col - 1)][(row + 1)] == 9) {
          floodOpen(col - 1, row + 1);
        }
      }
      if ((col - 1 > -1) && (this.floodMarks[(col - 1)][row] != 10) && (this.flags[(col - 1)][row] != 1))
      {
        this.cover[(col - 1)][row] = this.board[(col - 1)][row];
        if (this.board[(col - 1)][row] == 9) {
          floodOpen(col - 1, row);
        }
      }
      if ((col - 1 > -1) && (row - 1 > -1) && (this.floodMarks[(col - 1)][(row - 1)] != 10) && (this.flags[(col - 1)][(row - 1)] != 1))
      {
        this.cover[(col - 1)][(row - 1)] = this.board[(col - 1)][(row - 1)];
        if (this.board[(col - 1)][(row - 1)] == 9) {
          floodOpen(col - 1, row - 1);
        }
      }
      if ((row - 1 > -1) && (this.floodMarks[col][(row - 1)] != 10) && (this.flags[col][(row - 1)] != 1))
      {
        this.cover[col][(row - 1)] = this.board[col][(row - 1)];
        if (this.board[col][(row - 1)] == 9) {
          floodOpen(col, row - 1);
        }
      }
      if ((col + 1 < 8) && (row - 1 > -1) && (this.floodMarks[(col + 1)][(row - 1)] != 10) && (this.flags[(col + 1)][(row - 1)] != 1))
      {
        this.cover[(col + 1)][(row - 1)] = this.board[(col + 1)][(row - 1)];
        if (this.board[(col + 1)][(row - 1)] == 9) {
          floodOpen(col + 1, row - 1);
        }
      }
      if ((col + 1 < 8) && (this.floodMarks[(col + 1)][row] != 10) && (this.flags[(col + 1)][row] != 1))
      {
        this.cover[(col + 1)][row] = this.board[(col + 1)][row];
        if (this.board[(col + 1)][row] == 9) {
          floodOpen(col + 1, row);
        }
      }
      if ((col + 1 < 8) && (row + 1 < 8) && (this.floodMarks[(col + 1)][(row + 1)] != 10) && (this.flags[(col + 1)][(row + 1)] != 1))
      {
        this.cover[(col + 1)][(row + 1)] = this.board[(col + 1)][(row + 1)];
        if (this.board[(col + 1)][(row + 1)] == 9) {
          floodOpen(col + 1, row + 1);
        }
      }
    }
  }
  
  /**
   * Marks the covered neighbours of an opened number; for any other cell the marks stay cleared.
   */
  private void highlightNeighbors(int col, int row)
  {
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 8; j++)
      {
        this.highlight[i][j] = -1;
      }
    }
    if ((this.cover[col][row] == -1) || (this.board[col][row] == 9) || (this.board[col][row] == 0) || (this.flags[col][row] == 1) || (this.questionMarks[col][row] == 1)) {
      return;
    }
    if (row + 1 < 8) {
      if (this.cover[col][(row + 1)] == -1) {
        this.highlight[col][(row + 1)] = 1;
      }
    }
    if ((col - 1 > -1) && (row + 1 < 8) && (this.cover[(col - 1)][(row + 1)] == -1)) {
      this.highlight[(col - 1)][(row + 1)] = 1;
    }
    if ((col - 1 > -1) && (this.cover[(col - 1)][row] == -1)) {
      this.highlight[(col - 1)][row] = 1;
    }
    if ((col - 1 > -1) && (row - 1 > -1) && (this.cover[(col - 1)][(row - 1)] == -1)) {
      this.highlight[(col - 1)][(row - 1)] = 1;
    }
    if ((row - 1 > -1) && (this.cover[col][(row - 1)] == -1)) {
      this.highlight[col][(row - 1)] = 1;
    }
    if ((col + 1 < 8) && (row - 1 > -1) && (this.cover[(col + 1)][(row - 1)] == -1)) {
      this.highlight[(col + 1)][(row - 1)] = 1;
    }
    if ((col + 1 < 8) && (this.cover[(col + 1)][row] == -1)) {
      this.highlight[(col + 1)][row] = 1;
    }
    if ((col + 1 < 8) && (row + 1 < 8) && (this.cover[(col + 1)][(row + 1)] == -1)) {
      this.highlight[(col + 1)][(row + 1)] = 1;
    }
  }
  
  /**
   * Chording: counts neighbours that are covered, flagged and truly mines, so a flag on a safe
   * cell does not count.
   */
  private void checkFlagCount(int col, int row)
  {
    int flagged = 0;
    if ((this.board[col][row] == 9) || (this.cover[col][row] == -1)) {
      return;
    }
    if ((row + 1 < 8) && (this.cover[col][(row + 1)] == -1) && (this.board[col][(row + 1)] == 0) && (this.flags[col][(row + 1)] == 1)) {
      flagged++;
    }
    if ((col - 1 > -1) && (row + 1 < 8) && (this.cover[(col - 1)][(row + 1)] == -1) && (this.board[(col - 1)][(row + 1)] == 0) && (this.flags[(col - 1)][(row + 1)] == 1)) {
      flagged++;
    }
    if ((col - 1 > -1) && (this.cover[(col - 1)][row] == -1) && (this.board[(col - 1)][row] == 0) && (this.flags[(col - 1)][row] == 1)) {
      flagged++;
    }
    if ((col - 1 > -1) && (row - 1 > -1) && (this.cover[(col - 1)][(row - 1)] == -1) && (this.board[(col - 1)][(row - 1)] == 0) && (this.flags[(col - 1)][(row - 1)] == 1)) {
      flagged++;
    }
    if ((row - 1 > -1) && (this.cover[col][(row - 1)] == -1) && (this.board[col][(row - 1)] == 0) && (this.flags[col][(row - 1)] == 1)) {
      flagged++;
    }
    if ((col + 1 < 8) && (row - 1 > -1) && (this.cover[(col + 1)][(row - 1)] == -1) && (this.board[(col + 1)][(row - 1)] == 0) && (this.flags[(col + 1)][(row - 1)] == 1)) {
      flagged++;
    }
    if ((col + 1 < 8) && (this.cover[(col + 1)][row] == -1) && (this.board[(col + 1)][row] == 0) && (this.flags[(col + 1)][row] == 1)) {
      flagged++;
    }
    if ((col + 1 < 8) && (row + 1 < 8) && (this.cover[(col + 1)][(row + 1)] == -1) && (this.board[(col + 1)][(row + 1)] == 0) && (this.flags[(col + 1)][(row + 1)] == 1)) {
      flagged++;
    }
    // A press on a number matching that count opens the rest, e.g. a 2 with both adjacent mines
    // flagged.
    if ((actionKey) && (this.board[col][row] == flagged)) {
      openNeighbors(col, row);
    }
  }
  
  /**
   * Opens every neighbour that is neither a mine nor flagged, flooding empty ones, so chording
   * cannot uncover a mine.
   */
  private void openNeighbors(int col, int row)
  {
    if ((this.cover[col][row] == -1) || (this.board[col][row] == 9) || (this.board[col][row] == 0)) {
      return;
    }
    if ((row + 1 < 8) && (this.board[col][(row + 1)] != 0) && (this.flags[col][(row + 1)] != 1))
    {
      this.cover[col][(row + 1)] = this.board[col][(row + 1)];
      floodOpen(col, row + 1);
    }
    if ((col - 1 > -1) && (row + 1 < 8) && (this.board[(col - 1)][(row + 1)] != 0) && (this.flags[(col - 1)][(row + 1)] != 1))
    {
      this.cover[(col - 1)][(row + 1)] = this.board[(col - 1)][(row + 1)];
      floodOpen(col - 1, row + 1);
    }
    if ((col - 1 > -1) && (this.board[(col - 1)][row] != 0) && (this.flags[(col - 1)][row] != 1))
    {
      this.cover[(col - 1)][row] = this.board[(col - 1)][row];
      floodOpen(col - 1, row);
    }
    if ((col - 1 > -1) && (row - 1 > -1) && (this.board[(col - 1)][(row - 1)] != 0) && (this.flags[(col - 1)][(row - 1)] != 1))
    {
      this.cover[(col - 1)][(row - 1)] = this.board[(col - 1)][(row - 1)];
      floodOpen(col - 1, row - 1);
    }
    if ((row - 1 > -1) && (this.board[col][(row - 1)] != 0) && (this.flags[col][(row - 1)] != 1))
    {
      this.cover[col][(row - 1)] = this.board[col][(row - 1)];
      floodOpen(col, row - 1);
    }
    if ((col + 1 < 8) && (row - 1 > -1) && (this.board[(col + 1)][(row - 1)] != 0) && (this.flags[(col + 1)][(row - 1)] != 1))
    {
      this.cover[(col + 1)][(row - 1)] = this.board[(col + 1)][(row - 1)];
      floodOpen(col + 1, row - 1);
    }
    if ((col + 1 < 8) && (this.board[(col + 1)][row] != 0) && (this.flags[(col + 1)][row] != 1))
    {
      this.cover[(col + 1)][row] = this.board[(col + 1)][row];
      floodOpen(col + 1, row);
    }
    if ((col + 1 < 8) && (row + 1 < 8) && (this.board[(col + 1)][(row + 1)] != 0) && (this.flags[(col + 1)][(row + 1)] != 1))
    {
      this.cover[(col + 1)][(row + 1)] = this.board[(col + 1)][(row + 1)];
      floodOpen(col + 1, row + 1);
    }
  }
  
  /**
   * Frees game images and loads the main menu assets.
   */
  private void returnToMenu()
  {
    this.mapImage = null;
    this.charAbImage = null;
    this.systemImage = null;
    // The shared digit strip is freed too; loading step 2 loads it again before the next game.
    digitImage = null;
    System.gc();
    menuIndex = 0;
    this.menuImage = loadImage("menu");
    this.menuLetterImage = loadImage("menu_letter");
    this.bingImage = loadImage("bing");
    this.qiImage = loadImage("qi");
    screenState = 1;
    repaint();
  }
  
  /**
   * Draws text in rows of perLine characters, 25 pixels apart, centred as perLine glyphs wide.
   */
  private static void drawWrappedText(Graphics graphics, String text, int y, int perLine)
  {
    // Row count rounds up, e.g. 23 characters at 7 per row give 4 rows of 7, 7, 7 and 2; with
    // charWidth 12 they start at x (176 - 84) / 2 = 46.
    for (byte line = 0; line < (text.length() % perLine == 0 ? text.length() / perLine : text.length() / perLine + 1); line = (byte)(line + 1)) {
      graphics.drawSubstring(text, line * perLine, line < text.length() / perLine ? perLine : text.length() % perLine, (176 - perLine * charWidth) / 2, y + 25 * line, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * Draws a value with the digit strip, whose cells are square with its height, digit d at source
   * x d * size.
   */
  public static final void drawNumber(Graphics graphics, int value, int x, int y)
  {
    // 1 to 5 digits by size, e.g. 347 draws cells 3, 4 and 7 at x, x + size and x + 2 * size.
    int size = digitImage.getHeight();
    if (value < 10)
    {
      drawImageRegion(graphics, digitImage, x, y, value * size, 0, size, size);
    }
    else if (value < 100)
    {
      drawImageRegion(graphics, digitImage, x, y, value / 10 * size, 0, size, size);
      
      drawImageRegion(graphics, digitImage, x + size, y, value % 10 * size, 0, size, size);
    }
    else if (value < 1000)
    {
      drawImageRegion(graphics, digitImage, x, y, value / 100 * size, 0, size, size);
      
      drawImageRegion(graphics, digitImage, x + size, y, value / 10 % 10 * size, 0, size, size);
      
      drawImageRegion(graphics, digitImage, x + 2 * size, y, value % 10 * size, 0, size, size);
    }
    else if (value < 10000)
    {
      drawImageRegion(graphics, digitImage, x, y, value / 1000 * size, 0, size, size);
      
      drawImageRegion(graphics, digitImage, x + size, y, value / 100 % 10 * size, 0, size, size);
      
      drawImageRegion(graphics, digitImage, x + 2 * size, y, value / 10 % 10 * size, 0, size, size);
      
      drawImageRegion(graphics, digitImage, x + 3 * size, y, value % 10 * size, 0, size, size);
    }
    else
    {
      drawImageRegion(graphics, digitImage, x, y, value / 10000 * size, 0, size, size);
      
      drawImageRegion(graphics, digitImage, x + size, y, value / 1000 % 10 * size, 0, size, size);
      
      drawImageRegion(graphics, digitImage, x + 2 * size, y, value / 100 % 10 * size, 0, size, size);
      
      drawImageRegion(graphics, digitImage, x + 3 * size, y, value / 10 % 10 * size, 0, size, size);
      
      drawImageRegion(graphics, digitImage, x + 4 * size, y, value % 10 * size, 0, size, size);
    }
  }
  
  /**
   * Starts typing a new message in the scene's message band.
   */
  private void showMessage(String text)
  {
    // Clearing actionKey stops the press that triggered the message from turning its first page at
    // once, and textTyping holds off every key until the first two lines are typed.
    actionKey = false;
    textTyping = true;
    this.messageBuffer.delete(0, this.messageBuffer.length());
    this.messageBuffer.append(text);
    // Line count rounds up, e.g. 30 characters at 13 per line give 3 lines.
    lineCount = (byte)(text.length() / charsPerLine);
    if (text.length() % charsPerLine != 0) {
      lineCount = (byte)(lineCount + 1);
    }
    pageIndex = 0;
    messageActive = true;
  }
  
  /**
   * Types the message one character per paint, two lines per page, and handles page turns and
   * closing.
   */
  private void drawMessageBox(Graphics graphics)
  {
    graphics.setClip(0, 169, 176, 50);
    // actionKey can only arrive once typing stops, since keys are dropped while textTyping is set;
    // it turns to the next two lines, e.g. with 3 lines a second press closes the box.
    if (actionKey)
    {
      textTyping = false;
      actionKey = false;
      pageIndex = (byte)(pageIndex + 2);
      lineIndex = 0;
      if (pageIndex >= lineCount)
      {
        messageActive = false;
        pageIndex = 0;
        textPos = 0;
        this.messageBuffer.delete(0, this.messageBuffer.length());
        // Closing can start a battle: location 1 with roll 1 starts battle 0, and location 3 with
        // martialSkill 50 or more starts battle 1 after a successful SMS.
        if ((screenState == 3) && (locationType == 1) && (randomValue == 1))
        {
          randomValue = 0;
          this.battle.startBattle(0);
          screenState = 5;
        }
        else if ((locationType == 3) && (martialSkill >= 50))
        {
          if (sendSms("SMS_CODE_PLACEHOLDER", "000000"))
          {
            this.battle.startBattle(1);
            screenState = 5;
          }
          else
          {
            screenState = 3;
          }
        }
        // Closing the mini-game's entry message opens the mode choice.
        if ((inMiniGame) && (miniGameState == 0)) {
          miniGameState = 1;
        }
        return;
      }
    }
    graphics.setColor(-1);
    // The first line runs from the page start to at most one full line, e.g. 13 per line, page 2
    // and textPos 30 show characters 26..29.
    graphics.drawString(this.messageBuffer.toString().substring(charsPerLine * pageIndex, textPos - charsPerLine * pageIndex > charsPerLine ? charsPerLine + charsPerLine * pageIndex : textPos), 4, 175, Graphics.TOP | Graphics.LEFT);
    // The second line appears once the first has filled.
    if (lineIndex > 0) {
      graphics.drawString(this.messageBuffer.toString().substring(charsPerLine * pageIndex + charsPerLine, textPos), 4, 200, Graphics.TOP | Graphics.LEFT);
    }
    // Each paint types one character; when textPos reaches a multiple of charsPerLine a line is
    // done, and after two, e.g. 26 characters at 13 per line, typing stops and keys work again.
    if ((textPos < this.messageBuffer.length()) && (lineIndex < 2))
    {
      textTyping = true;
      textPos = (short)(textPos + 1);
      if ((textPos % charsPerLine != 0) || (lineIndex >= 2)) {
        return;
      }
      lineIndex = (byte)(lineIndex + 1);
    }
    else
    {
      textTyping = false;
    }
  }
  
  public static synchronized boolean sendSms(String text, String number)
  {
    boolean sent = true;
    try
    {
      MessageConnection connection = (MessageConnection)Connector.open("sms://" + number);
      TextMessage message = (TextMessage)connection.newMessage("text");
      message.setPayloadText(text);
      connection.send(message);
      connection.close();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      sent = false;
    }
    return sent;
  }
  
  /**
   * Writes the stats, positions, money, face, location, the resume screen and Battle's potions
   * into one 15-byte record.
   */
  private void saveGame()
  {
    byte[] data = new byte[15];
    try
    {
      RecordStore store = RecordStore.openRecordStore("zgGame", true);
      data[0] = hunterSkill;
      data[1] = smithSkill;
      data[2] = reputation;
      data[3] = martialSkill;
      data[4] = energy;
      // Larger values are split base 128, e.g. money 300 becomes 2 and 44; values up to 16383 fit
      // in two bytes this way.
      data[5] = ((byte)(cursorX / 128));
      data[6] = ((byte)(cursorX % 128));
      data[7] = ((byte)(money / 128));
      data[8] = ((byte)(money % 128));
      // The system menu's return target is saved as the screen to resume.
      data[9] = prevScreenState;
      data[10] = faceType;
      data[11] = locationType;
      data[12] = this.battle.potions;
      data[13] = ((byte)(cursorY / 128));
      data[14] = ((byte)(cursorY % 128));
      // The first record added gets id 1, so later saves overwrite it.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
      System.gc();
    }
    catch (Exception exception)
    {
      System.out.println("write save is Error:");
      exception.printStackTrace();
    }
  }
  
  /**
   * Reads the record back into the shared fields; false when there is none or reading fails.
   */
  private boolean loadGame()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("zgGame", true);
      if (store.getNumRecords() == 0) {
        store.closeRecordStore();
        return false;
      }
      byte[] record = store.getRecord(1);
      hunterSkill = record[0];
      smithSkill = record[1];
      reputation = record[2];
      martialSkill = record[3];
      energy = record[4];
      // The halves are joined as high * 128 + low, e.g. 2 and 44 give 300.
      cursorX = (record[5] * 128 + record[6]);
      money = (record[7] * 128 + record[8]);
      // The loading screen chooses its assets from the screen restored here.
      screenState = record[9];
      faceType = record[10];
      locationType = record[11];
      this.battle.potions = record[12];
      cursorY = (record[13] * 128 + record[14]);
      store.closeRecordStore();
      System.gc();
      return true;
    }
    catch (Exception exception)
    {
      System.out.println("load save is Error:");
      exception.printStackTrace();
    }
    return false;
  }
  
  /**
   * Starts the music looping; errors, including a player that was never created, are swallowed.
   */
  private static void playMusic()
  {
    try
    {
      // A loop count of -1 repeats indefinitely.
      midiPlayer.setLoopCount(-1);
      midiPlayer.start();
    }
    catch (MediaException mediaException)
    {
      System.out.println(mediaException);
    }
    catch (Exception exception) {}
  }
  
  public static void stopMusic()
  {
    try
    {
      // Only a playing player is stopped.
      if ((midiPlayer != null) && (midiStream != null) && (midiPlayer.getState() == Player.STARTED)) {
        midiPlayer.stop();
      }
    }
    catch (MediaException mediaException)
    {
      System.out.println(mediaException);
    }
  }
  
  public final void showNotify() {}
  
  /**
   * When hidden during a scene, the stats page, a battle or the map, pauses into the system menu,
   * stopping music and ending any typing or animation so keys work on return.
   */
  public final void hideNotify()
  {
    if ((screenState == 3) || (screenState == 6) || (screenState == 5) || (screenState == 8))
    {
      if (GameMidlet.soundEnabled) {
        stopMusic();
      }
      textTyping = false;
      animPlaying = false;
      animFrame = 0;
      prevScreenState = screenState;
      screenState = 4;
      menuIndex = 0;
    }
  }
}
