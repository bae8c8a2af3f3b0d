/*
 * Runs a vertically scrolling shooting game on a Nokia full-screen canvas, with menus, help,
 * settings and a saved high-score table. A thread started by start() goes through two timed splash
 * states and a loading state, which load images and tone sounds one at a time. After that the
 * thread repaints in a loop with a short sleep, and paint draws whatever screen the integer state
 * selects. In play each paint calls drawGame, which moves everything, checks collisions, scores
 * and changes stage for one frame, then draws the result; the key handlers only set fields that
 * drawGame reads. Shots, enemies and enemy bullets live in fixed pools of Cursor objects reused by
 * slot, and the four best scores are kept in a record store as 4-byte big-endian records.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameScreen extends FullCanvas implements Runnable
{
  /**
   * Canvas size, read once in the constructor. All layout below is computed from these fields, and
   * nothing in this class updates them later.
   */
  public int screenWidth;
  public int screenHeight;
  public int centerX;
  public int centerY;
  /**
   * Top edge of the 15-px soft-key bar. Menu panels use it as their bottom edge, and list menus
   * and the high-score rows stop above it.
   */
  public final int bottomBarY;
  /**
   * The three system fonts are fetched once. textFont's height drives the row spacing of every
   * menu, list and help page.
   */
  public Font largeFont;
  public Font textFont;
  public Font smallFont;
  /**
   * topLeftAnchor places sprite cells and left-aligned text by their top-left corner. textAnchor
   * centres text or an image horizontally on x, with its top at y.
   */
  public int topLeftAnchor;
  public int textAnchor;
  public int imageAnchor;
  /**
   * Owning MIDlet, used only to end the application from exitApp.
   */
  private Witch midlet;
  /**
   * Set by the first start() call; later calls see it non-null and start no second loop.
   */
  private Thread gameThread;
  /**
   * Index of the next resource for loadResource, 0 to 29 for real files. It advances even when a
   * load fails, so a missing file is skipped rather than retried.
   */
  private int loadedResources;
  /**
   * Progress of the loading bar. The run loop adds three steps and initGameObjects adds three, six
   * in all, which matches the divisor 6 in drawLoading.
   */
  private int loadStep;
  /**
   * Current screen. prevState and prevPrevState hold two levels of history so that setState(13)
   * can go back.
   */
  public int state;
  public int prevState;
  public int prevPrevState;
  public int keyStage;
  /**
   * Held movement as a keypad digit: 2 up, 4 left, 6 right, 8 down, 0 none. handleGameKey sets it,
   * keyReleased clears it, and drawGame moves the player 5 px per frame while it is set.
   */
  private int moveDirection;
  public long startTime;
  /**
   * Height of the title area: the large font line plus the 7-px band that drawTitleBar paints
   * under it. Help, high-score and settings content starts at this y.
   */
  public final int headerHeight;
  /**
   * Byte lengths of the seven .ott sound resources, in the same order as sounds. readResource
   * allocates exactly this many bytes for each.
   */
  private static int[] soundSizes;
  /**
   * Images /0.png to /22.png by index. The draw code addresses them only by number, so a file's
   * index fixes its role.
   */
  private Image[] images;
  /**
   * Seven tone sounds from /0.ott to /6.ott, stored at sounds[index - 23] by loadResource.
   */
  private Sound[] sounds;
  /**
   * Index of the last sound started, or -1 after stopSound. It starts at 0, so a stopSound before
   * any playSound targets sounds[0].
   */
  private int playingSound;
  public RecordStore recordStore;
  /**
   * Top four scores, highest first. loadScores fills it from records 1 to 4, and saveScores keeps
   * it sorted when it inserts a score.
   */
  public int[] highScores;
  /**
   * Selected row of the six-row main menu; handleMainMenuKey wraps it between 0 and 5.
   */
  private int mainMenuIndex;
  /**
   * Index of the first help line shown. handleHelpKey bounds it, and drawHelp turns it into a
   * pixel offset.
   */
  private int helpScroll;
  /**
   * 0 means sound on and 1 means off; playSound checks it. vibrationOff uses the same convention
   * but is only toggled and drawn.
   */
  public int soundOff;
  public int vibrationOff;
  public int settingsIndex;
  /**
   * Selected row of the five-row pause menu. Row n runs main-menu item n + 1, so the pause menu
   * has no entry for starting a game.
   */
  private int pauseMenuIndex;
  /**
   * Decoration points for level 1 as {x, y} on a tall strip, each drawn at y - scrollY. Points at
   * y of 640 and above repeat the first ones shifted by 640, for example {43, 4} and {43, 644}, so
   * the view looks the same when scrollY wraps from 0 back to 640.
   */
  private int[][] level1Points = {{43, 4}, {51, 4}, {67, 4}, {59, 12}, {67, 12}, {61, 20}, {11, 106}, {18, 106}, {26, 105},
          {8, 183}, {95, 227}, {103, 227}, {112, 226}, {96, 234}, {104, 235}, {96, 322}, {87, 329}, {95, 330},
          {103, 330}, {68, 457}, {76, 458}, {23, 479}, {14, 545}, {22, 545}, {30, 545}, {14, 552}, {30, 551},
          {38, 551}, {38, 557}, {44, 557}, {45, 563}, {51, 562}, {43, 644}, {51, 644}, {67, 644}, {59, 652},
          {67, 652}, {61, 660}, {11, 746}, {18, 746}, {26, 745}};
  /**
   * Levels 2 to 5 follow the same layout, with the upper points copying the lower ones 640 px
   * further down: {15, 36} reappears as {15, 676}.
   */
  private int[][] level2Points = {{15, 36}, {24, 37}, {15, 52}, {24, 53}, {98, 88}, {107, 89}, {14, 163}, {23, 164}, {15, 178},
          {15, 196}, {104, 236}, {106, 280}, {89, 302}, {98, 301}, {106, 327}, {115, 327}, {11, 412}, {39, 446},
          {108, 446}, {108, 463}, {110, 481}, {50, 555}, {59, 554}, {59, 567}, {15, 676}, {24, 677}, {15, 692},
          {24, 693}, {98, 728}, {107, 729}};
  private int[][] level3Points = {{17, 15}, {25, 15}, {33, 15}, {89, 27}, {97, 27}, {105, 27}, {27, 81}, {35, 81}, {43, 81},
          {18, 154}, {26, 154}, {34, 154}, {42, 154}, {50, 154}, {26, 179}, {34, 179}, {87, 230}, {95, 230},
          {103, 230}, {40, 315}, {48, 315}, {56, 315}, {5, 426}, {75, 479}, {83, 479}, {91, 479}, {28, 564},
          {36, 564}, {44, 564}, {17, 655}, {25, 655}, {33, 655}, {89, 667}, {97, 667}, {105, 667}, {27, 721},
          {35, 721}, {43, 721}};
  private int[][] level4Points = {{14, 38}, {23, 38}, {31, 38}, {14, 47}, {23, 47}, {86, 88}, {18, 214}, {18, 230}, {96, 355},
          {23, 471}, {23, 479}, {31, 479}, {14, 678}, {23, 678}, {31, 678}, {14, 687}, {23, 687}, {86, 728}};
  private int[][] level5Points = {{7, 7}, {64, 35}, {118, 33}, {110, 50}, {19, 74}, {109, 100}, {25, 113}, {12, 148},
          {20, 156}, {44, 206}, {106, 223}, {100, 231}, {96, 298}, {61, 307}, {16, 366}, {103, 401}, {113, 413},
          {19, 428}, {16, 531}, {95, 546}, {111, 577}, {7, 647}, {64, 675}, {118, 673}, {110, 690}, {19, 714},
          {109, 740}, {25, 753}};
  /**
   * The player sprite. It is null until initGameObjects runs during loading, so startNewGame
   * cannot run before loading ends.
   */
  private Cursor player;
  /**
   * 1 to 3: how many shots one fire press launches. A weapon power-up raises it, and startNewGame
   * sets it back to 1.
   */
  private int weaponLevel;
  /**
   * Ten enemy slots, reused by index; a stage uses only the first enemyCount. In boss fights
   * enemies[0] doubles as the boss.
   */
  private Cursor[] enemies;
  /**
   * Ten player-shot slots. Firing, moving, hit tests and drawing all cover only the first
   * shotLimit of them.
   */
  private Cursor[] playerShots;
  /**
   * Twenty enemy-bullet slots; only the first enemyBulletCount are used, at most 13, on level 5.
   */
  private Cursor[] enemyBullets;
  /**
   * Scratch references that the frame loops reuse instead of locals. tmpEnemy also holds an enemy
   * bullet while an enemy fires.
   */
  private Cursor tmpSprite;
  private Cursor tmpEnemy;
  /**
   * Number of shot slots in use. startNewGame sets 5 and every fire press sets 10, so after the
   * first shot all ten slots move and are drawn.
   */
  private int shotLimit;
  private int level;
  private int killCount;
  /**
   * Stage parameters written by loadLevel, startBonusStage and startBossFight and read on every
   * frame by drawGame.
   */
  private int enemyBulletCount;
  private int enemyCount;
  private int enemyHitPoints;
  private int enemyDamage;
  private int healAmount;
  /**
   * Frames a normal or bonus stage runs before drawGame starts checking whether the field is
   * clear. Boss fights set 1, but that check does nothing in boss mode.
   */
  private int levelTimeLimit;
  private int scoreValue;
  /**
   * Bomb meter, drawn as a bar of this many pixels. A bomb needs 31 or more, and kills add 3 only
   * while it is below 31, so it can end at 31, 32 or 33.
   */
  private int bombCharge;
  private boolean bombActive;
  /**
   * Positions of the seven bomb sprites. They are spaced at eighths of the screen width and rise
   * 20 px per frame while bombActive is set.
   */
  private int[] bombX;
  private int[] bombY;
  /**
   * Set for the bonus run that follows each boss except the last. It changes enemy spawning and
   * firing, the collision rules and how the stage ends.
   */
  private boolean bonusMode;
  /**
   * Set when the player's explosion ends outside a bonus stage. The end banner then shows for ten
   * frames before the game-over screen.
   */
  private boolean gameOver;
  /**
   * The single power-up. At most one is on screen, since an enemy drops one only while this one is
   * not placed.
   */
  private Cursor powerUp;
  /**
   * Set by startBossFight to enemies[0], so the shot and contact loops over enemyCount = 1 slots
   * reach the boss.
   */
  private Cursor boss;
  private boolean bossMode;
  private int score;
  /**
   * Score as text, rebuilt each frame so that each digit can pick its cell in the digit strip.
   */
  private String scoreText;
  /**
   * Frames since the current stage or the game-over began. While it is below 10 the stage banner
   * shows; the game-over and stage-end checks wait until then.
   */
  private int frameCount;
  private int baseSpeed;
  /**
   * Background offset into the decoration strip. It counts down from 640 on two of every three
   * frames and jumps back to 640 at 0.
   */
  private int scrollY;
  /**
   * Cycles 0, 1, 2; the background scrolls only on phases 0 and 1.
   */
  private int animPhase;
  private Random random;
  /**
   * Animation counter, 0 to 15. Values 0 to 4 pick one player cell, 5 to 9 a second, and 10 to 15
   * a third, so the third is held for six frames.
   */
  private int playerFrame;
  public String[] helpLines;
  /**
   * One more than helpLines.length. It is the total for the help scroll bar and the base of the
   * scroll limit.
   */
  public int helpLineCount;
  /**
   * On at start; star turns it on and pound turns it off on any screen. While on, drawGame fires
   * every fifth frame through autoFireTick.
   */
  public boolean autoFire;
  public int autoFireTick;

  /**
   * Captures the screen metrics and fonts and allocates the fixed image, sound and score arrays.
   * The sprite pools and help text are built later by initGameObjects in the loading state.
   */
  public GameScreen(Witch midlet)
  {
    this.screenWidth = getWidth();
    this.screenHeight = getHeight();
    this.centerX = (this.screenWidth / 2);
    this.centerY = (this.screenHeight / 2);
    this.bottomBarY = (this.screenHeight - 15);
    this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    this.textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.topLeftAnchor = Graphics.TOP | Graphics.LEFT;
    this.textAnchor = Graphics.TOP | Graphics.HCENTER;
    // imageAnchor draws sprites centred on x, y.
    this.imageAnchor = Graphics.HCENTER | Graphics.VCENTER;
    this.moveDirection = 0;
    // Uses the large font's height, so the title band grows with the device font.
    this.headerHeight = (this.largeFont.getHeight() + 7);
    this.images = new Image[23];
    this.sounds = new Sound[7];
    this.highScores = new int[4];
    this.player = null;
    this.enemies = null;
    this.playerShots = null;
    this.enemyBullets = null;
    this.tmpSprite = null;
    this.tmpEnemy = null;
    this.level = 1;
    this.powerUp = null;
    this.baseSpeed = 200;
    // 640 is the strip offset at which the repeated decoration points line up.
    this.scrollY = 640;
    this.animPhase = 0;
    this.random = new Random();
    this.playerFrame = 0;
    this.autoFire = true;
    this.midlet = midlet; 
  }

  /**
   * Starts the game loop thread once; calls while gameThread is set do nothing.
   */
  public void start()
  {
    if (this.gameThread == null)
    {
      this.gameThread = new Thread(this);
      this.gameThread.start();
    }
  }

  /**
   * Sends a game in progress to the pause menu. Every other state is left as it is.
   */
  public void pauseIfPlaying()
  {
    if (this.state == 10)
      setState(12);
  }

  public void exitApp()
  {
    this.midlet.notifyDestroyed();
  }

  // State 13 returns to the previous state
  public void setState(int newState)
  {
    // Example: title 4, then main menu 5, then help 6 leaves state 6, prevState 5 and
    // prevPrevState 4; going back gives state 5 with prevState 4. Going back twice in a row does
    // not restore 4 twice, because prevPrevState is not cleared.
    if (newState == 13)
    {
      this.state = this.prevState;
      this.prevState = this.prevPrevState;
    }
    else
    {
      // Any other state pushes the current one and drops the oldest; only two levels of history
      // are kept.
      this.prevPrevState = this.prevState;
      this.prevState = this.state;
      this.state = newState;
    }
    // Entry actions. The splash states restart the timer. Entering states 2 and 3 drops images[0]
    // and images[1], the splash images that are no longer shown.
    if (this.state == 1)
    {
      // Loading restarts from index 0, so the first image loaded is images[0], which this splash
      // shows at once.
      this.loadedResources = 0;
      resetTimer();
    }
    else if (this.state == 2)
    {
      resetTimer();
      this.images[0] = null;
    }
    else if (this.state == 3)
    {
      this.loadStep = 0;
      this.images[1] = null;
    }
    else if (this.state == 4)
    {
      // Entering the title stops the last sound and plays sounds[0], unless sound is off.
      stopSound();
      playSound(0);
    }
    else if (this.state == 6)
    {
      this.helpScroll = 0;
    }
    else if (this.state == 12)
    {
      this.pauseMenuIndex = 0;
    }
    repaint();
  }

  /**
   * Runs a main-menu row: 0 starts a new game, 1 to 4 open help, high scores, settings and about,
   * and 5 exits. From the pause menu (state 12) row 5 returns to the title instead of exiting,
   * since only state 5 reaches exitApp.
   */
  public void selectMainMenu(int item)
  {
    switch (item)
    {
    case 0:
      startNewGame();
      setState(10);
      break;
    case 1:
      setState(6);
      break;
    case 2:
      setState(7);
      break;
    case 3:
      setState(8);
      break;
    case 4:
      setState(9);
      break;
    case 5:
      if (this.state == 5)
        exitApp();
      else
        setState(4);
      break;
    }
  }

  public void keyPressed(int keyCode)
  {
    // Star and pound switch auto-fire before the state dispatch, so they work on every screen.
    if (keyCode == Canvas.KEY_STAR)
    {
      this.autoFire = true;
    }
    if (keyCode == Canvas.KEY_POUND)
    {
      this.autoFire = false;
    }
    // Each state has its own handler. In the two splash states any key skips to the next state,
    // and other states ignore keys.
    if (this.state == 10)
      handleGameKey(keyCode);
    else if (this.state == 4)
      handleTitleKey(keyCode);
    else if (this.state == 5)
      handleMainMenuKey(keyCode);
    else if (this.state == 6)
      handleHelpKey(keyCode);
    else if (this.state == 7)
      handleHighScoreKey(keyCode);
    else if (this.state == 8)
      handleSettingsKey(keyCode);
    else if (this.state == 9)
      handleAboutKey(keyCode);
    else if (this.state == 11)
      handleGameOverKey(keyCode);
    else if (this.state == 12)
      handlePauseMenuKey(keyCode);
    else if (this.state == 15)
      handleWinKey(keyCode);
    else if (this.state == 1)
      setState(2);
    else if (this.state == 2)
      setState(3);
  }

  /**
   * Outside play a held key repeats as a press. In play movement comes from moveDirection, which
   * stays set until release, so repeats are ignored.
   */
  public void keyRepeated(int keyCode)
  {
    if (this.state != 10)
      keyPressed(keyCode);
  }

  public void keyReleased(int keyCode)
  {
    // Releasing fire leaves the direction set, so the player keeps moving while shooting.
    // Releasing any other key stops movement.
    if (mapKey(keyCode) != Canvas.FIRE)
      this.moveDirection = 0;
    if (this.keyStage == 1)
      this.keyStage = 2;
    else
      this.keyStage = 0;
  }

  /**
   * Game loop on its own thread. It waits for the canvas to be shown, then drives the startup
   * states and repaints without end. It sleeps 80 ms in play, 150 ms on the title and 100 ms
   * elsewhere, and does not sleep while loading. In play paint runs the game logic, so this sleep
   * and the paint time set the game speed.
   */
  public void run()
  {
    // Polled every 100 ms. The state stays 0 until then, and paint has no branch for 0, so nothing
    // is drawn.
    do
      sleep(100);
    while (!isShown());
    setState(1);
    while (true)
    {
      if (this.state != 10)
      {
        if (this.state == 1)
        {
          // Each pass loads one more resource during the 2-second splash, so loading overlaps the
          // splash screens. It then carries on in state 2 and in state 3 until it is done.
          loadResource(this.loadedResources);
          repaint();
          // After 2 seconds of the first splash, or on any key, the second splash starts and the
          // timer restarts.
          if (getElapsed() >= 2000L)
            setState(2);
        }
        else if (this.state == 2)
        {
          loadResource(this.loadedResources);
          repaint();
          if (getElapsed() >= 1000L)
            setState(3);
        }
        else if (this.state == 3)
        {
          // serviceRepaints waits for each paint to finish, so the bar is redrawn between loads
          // rather than once at the end.
          repaint();
          serviceRepaints();
          // loadResource returns true only when asked for index 30. Scores and game objects are
          // then set up, each followed by a progress step, and the title is shown.
          if (loadResource(this.loadedResources))
          {
            this.loadStep += 1;
            repaint();
            serviceRepaints();
            loadScores();
            this.loadStep += 1;
            repaint();
            serviceRepaints();
            initGameObjects();
            this.loadStep += 1;
            repaint();
            serviceRepaints();
            setState(4);
          }
        }
        else if (this.state == 4)
        {
          repaint();
          sleep(150);
        }
        else
        {
          repaint();
          sleep(100);
        }
      }
      else
      {
        repaint();
        sleep(80);
      }
    }
  }

  /**
   * Sleeps for the given time; an interruption only cuts the wait short.
   */
  private void sleep(int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Draws the screen for the current state. In state 10, drawGame also moves the game on, so each
   * paint is one game frame. Menu screens end with drawSoftKeys, whose labels match the keys their
   * handlers use: -6 for the left label and -7 for the right.
   */
  public void paint(Graphics g)
  {
    if (this.state == 10)
      drawGame(g);
    else if (this.state == 5)
    {
      drawMainMenu(g);
      drawSoftKeys(g, "选择", "退回", 9231100);
    }
    else if (this.state == 6)
    {
      drawHelp(g);
      drawSoftKeys(g, null, "退回", 9231100);
    }
    else if (this.state == 7)
    {
      drawHighScores(g);
      drawSoftKeys(g, null, "退回", 9231100);
    }
    else if (this.state == 8)
    {
      drawSettings(g);
      drawSoftKeys(g, "变更", "退回", 9231100);
    }
    else if (this.state == 9)
    {
      drawAbout(g);
      drawSoftKeys(g, null, "退回", 16777215);
    }
    else if (this.state == 12)
    {
      drawPauseMenu(g);
      drawSoftKeys(g, "选择", "退回", 9231100);
    }
    else if (this.state == 3)
      drawLoading(g);
    else if (this.state == 4)
    {
      drawTitleScreen(g);
      drawSoftKeys(g, "选项", "开始", 9231100);
    }
    else if (this.state == 15)
    {
      drawWinScreen(g);
      drawSoftKeys(g, null, "关闭", 9231100);
    }
    else if (this.state == 11)
    {
      // The game-over panel is drawn on a plain fill rather than over the last game frame.
      fillBackground(g, 9231100);
      drawGameOver(g);
      drawSoftKeys(g, "关闭", "重试", 9231100);
    }
    else if (this.state == 1)
    {
      // The splash images are centred on a plain fill. drawCentered skips the image until it has
      // loaded.
      fillBackground(g, 16777215);
      drawCentered(g, this.images[0]);
    }
    else if (this.state == 2)
    {
      fillBackground(g, 16777215);
      drawCentered(g, this.images[1]);
    }
  }

  public void resetTimer()
  {
    this.startTime = System.currentTimeMillis();
  }

  /**
   * Milliseconds since resetTimer; the splash states compare it with 2000 and 1000.
   */
  public long getElapsed()
  {
    return System.currentTimeMillis() - this.startTime;
  }

  // Maps the number keys to game actions, falling back to the platform mapping
  private int mapKey(int keyCode)
  {
    // The results are Canvas game actions; handleGameKey stores them in moveDirection as 2/4/6/8,
    // like the keypad digits.
    if (keyCode == Canvas.KEY_NUM5)
      return Canvas.FIRE;
    if (keyCode == Canvas.KEY_NUM2)
      return Canvas.UP;
    if (keyCode == Canvas.KEY_NUM8)
      return Canvas.DOWN;
    if (keyCode == Canvas.KEY_NUM6)
      return Canvas.RIGHT;
    if (keyCode == Canvas.KEY_NUM4)
      return Canvas.LEFT;
    return getGameAction(keyCode);
  }

  /**
   * Sets the clip back to the full screen before filling, since the health and bomb bars leave a
   * narrow clip behind.
   */
  public void fillBackground(Graphics g, int color)
  {
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.setColor(color);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
  }

  /**
   * Draws one cell of a sprite sheet. The clip is limited to the cell's place on screen, and the
   * whole sheet is drawn shifted so that source point (srcX, srcY) lands at (x, y). Example: srcX
   * 22 and x 50 draw the sheet at x 28, and only its columns 22 to 43 show. Every caller passes
   * topLeftAnchor, which this offset needs.
   */
  private void drawSpriteFrame(Graphics g, int x, int y, Image sheet, int srcX, int srcY, int width, int height, int anchor)
  {
    g.setClip(x, y, width, height);
    g.drawImage(sheet, x - srcX, y - srcY, anchor);
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

  /**
   * Draws the image centred on the whole screen.
   */
  private void drawCentered(Graphics g, Image image)
  {
    if (image != null)
      drawImageAt(g, image, 0, 0);
  }

  /**
   * The x is the screen centre, which textAnchor centres on; the y is half the free height, plus
   * (dx, dy).
   */
  private void drawImageAt(Graphics g, Image image, int dx, int dy)
  {
    if (image != null)
      g.drawImage(image, this.screenWidth / 2 + dx, (this.screenHeight - image.getHeight()) / 2 + dy, this.textAnchor);
  }

  public void drawScrollBar(Graphics g, int top, int height, int width, int first, int last, int total, int borderColor, int trackColor, int thumbColor)
  {
    // The thumb covers units first..last of total, scaled to the bar height. Height 100 with
    // lines 2..7 of 20 gives a thumb offset of 10 and length 35 - 10 - 2 = 23. total is the
    // divisor and must not be zero; helpLineCount is at least 2.
    int i = height * first / total;
    // last is capped at total, so the thumb never runs past the end of the bar.
    if (last > total)
      last = total;
    g.setColor(borderColor);
    g.fillRect(this.screenWidth - width, top, width, height);
    g.setColor(trackColor);
    // The track is inset 1 px inside the border, and the thumb is inset 1 px more at each end.
    g.fillRect(this.screenWidth + 1 - width, top + 1, width - 2, height - 2);
    g.setColor(thumbColor);
    g.fillRect(this.screenWidth + 1 - width, top + i + 1, width - 2, height * last / total - i - 2);
  }

  // Draws the '&'-separated parts of the string on successive lines
  public void drawMultiLine(Graphics g, String text, int x, int y, int anchor, int lineHeight)
  {
    int m = 0;
    int n;
    do
    {
      // Finds the end of the current segment. When no '&' is left, n is -1 and the rest of the
      // string is drawn.
      n = text.indexOf("&", m);
      // Segments off the screen are skipped but still advance y, so text can start above the top.
      if ((y >= 0) && (y < this.screenHeight))
        g.drawSubstring(text, m, n != -1 ? n - m : text.length() - m, x, y, anchor);
      // With n at -1, m resets to 0, but the loop ends at the test below before it is used.
      m = n + 1;
      y += lineHeight;
    }
    while (n != -1);
  }

  /**
   * Draws segments first to first + count - 1. drawListMenu passes its end index as count, which
   * equals the row count in both menus because first is 0.
   */
  public void drawPagedText(Graphics g, String text, int first, int count, int x, int y, int anchor, int lineHeight)
  {
    int i = 0;
    int m = 0;
    int k = 0;
    do
    {
      // The first segments (as many as first) are skipped, then at most count are drawn. Setting
      // k to -1 ends the loop after the last segment or once the count is reached.
      if (first > i)
        m = text.indexOf("&", m) + 1;
      else if (i - first < count)
      {
        k = text.indexOf("&", m);
        if ((y >= 0) && (y < this.screenHeight))
          g.drawSubstring(text, m, k != -1 ? k - m : text.length() - m, x, y, anchor);
        m = k + 1;
        y += lineHeight;
      }
      else
      {
        k = -1;
      }
      i++;
    }
    while (k != -1);
  }

  private void drawPanel(Graphics g, int bottom, int height, int background, int shadowColor, int outlineColor, int fillColor)
  {
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.setColor(shadowColor);
    // The three overlapping rectangles give a shadow offset by 4, an outline at 2 and a fill at 3.
    // This leaves a 1-px border and a drop shadow to the lower right, with the panel's bottom edge
    // at y = bottom.
    g.fillRect(4, bottom - height + 4, this.screenWidth - 5, height - 5);
    g.setColor(outlineColor);
    g.fillRect(2, bottom - height + 2, this.screenWidth - 5, height - 5);
    g.setColor(fillColor);
    g.fillRect(3, bottom - height + 3, this.screenWidth - 7, height - 7);
  }

  /**
   * A panel with '&'-separated text, starting 10 px from the left and 7 px below the panel's top
   * edge.
   */
  private void drawMenuPanel(Graphics g, int bottom, int height, String text, int background, int shadowColor, int outlineColor, int fillColor, int textColor)
  {
    drawPanel(g, bottom, height, background, shadowColor, outlineColor, fillColor);
    g.setColor(textColor);
    g.setFont(this.textFont);
    drawMultiLine(g, text, 10, bottom - height + 7, this.topLeftAnchor, this.textFont.getHeight());
  }

  /**
   * Bottom-anchored list panel for rows first to end, with height = rows × font height + 7. The
   * highlight bar goes behind the text at row selected - first. Example: six rows of a 14-px font
   * give a 91-px panel, and row 2 is highlighted at bottomBarY - 91 + 3 + 28.
   */
  public void drawListMenu(Graphics g, String items, int selected, int first, int end, int background, int shadowColor, int outlineColor, int fillColor, int textColor, int highlightColor)
  {
    int i = (end - first) * this.textFont.getHeight() + 7;
    drawPanel(g, this.bottomBarY, i, background, shadowColor, outlineColor, fillColor);
    g.setColor(highlightColor);
    g.fillRect(3, this.bottomBarY - i + 3 + this.textFont.getHeight() * (selected - first), this.screenWidth - 7, this.textFont.getHeight());
    g.setFont(this.textFont);
    g.setColor(textColor);
    // The text starts 3 px below the panel top, the same offset as the highlight, so each label
    // sits inside its bar.
    drawPagedText(g, items, first, end, 4, this.bottomBarY - i + 3, this.topLeftAnchor, this.textFont.getHeight());
  }

  /**
   * Paints eleven rectangles under the title line from right to left, taking a fixed amount off
   * the colour at each step, then centres the title on top in the large font.
   */
  public void drawTitleBar(Graphics g, String title)
  {
    int j = 16777215;
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    // Rectangle i starts at x = i × (screenWidth / 10); i runs 10 down to 0.
    for (int i = 10; i >= 0; i--)
    {
      g.setColor(j);
      j -= 1644800;
      g.fillRect(i * (this.screenWidth / 10), this.largeFont.getHeight(), (i + 1) * (this.screenWidth / 10), 7);
    }
    g.setColor(16711680);
    g.setFont(this.largeFont);
    g.drawString(title, this.screenWidth / 2, 0, this.textAnchor);
  }

  private void drawSoftKeys(Graphics g, String leftLabel, String rightLabel, int color)
  {
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    // The bar fills from bottomBarY to the bottom edge, which is 15 px.
    g.setColor(color);
    g.fillRect(0, this.bottomBarY, this.screenWidth, this.screenHeight - this.bottomBarY);
    g.setColor(0);
    g.setFont(this.textFont);
    // The labels are pinned to the lower corners. A null label is not drawn.
    if (leftLabel != null)
      g.drawString(leftLabel, 2, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    if (rightLabel != null)
      g.drawString(rightLabel, this.screenWidth - 2, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
  }

  // Indices below 23 are images, 23 to 29 are sounds; returns true once all are loaded
  private boolean loadResource(int index)
  {
    try
    {
      // Image index n comes from /n.png. Sound index n (23 to 29) comes from /(n - 23).ott, and
      // its byte length from soundSizes.
      if (index < 23)
        this.images[index] = Image.createImage("/" + index + ".png");
      else
      {
        // 30 is one past the last sound. This is the only case that returns true, and
        // loadedResources stops advancing here.
        if (index >= 30)
          return true;
        // A failed load is caught below; the slot stays null and loading still moves on.
        this.sounds[(index - 23)] = new Sound(readResource("/" + (index - 23) + ".ott", soundSizes[(index - 23)]), 1);
      }
    }
    catch (Exception e)
    {
    }
    // Counts the attempt whether or not it succeeded, so the next call loads the next index.
    this.loadedResources += 1;
    return false;
  }

  /**
   * Reads the named resource into a new buffer of the given size. It returns null if the stream
   * cannot be opened or read.
   */
  private static byte[] readResource(String name, int size)
  {
    byte[] data = new byte[size];
    try
    {
      // The path starts with "/", so it is looked up from the root of the application's resources
      // whatever class is used.
      InputStream in = name.getClass().getResourceAsStream(name);
      in.read(data);
      in.close();
      return data;
    }
    catch (Exception e)
    {
    }
    return null;
  }

  /**
   * Plays sounds[index] when sound is on and records it as the one playing. A null slot or a
   * player error is caught and ignored.
   */
  private void playSound(int index)
  {
    if (this.soundOff == 0)
      try
      {
        this.sounds[index].play(1);
        this.playingSound = index;
      }
      catch (Exception e)
      {
      }
  }

  private void stopSound()
  {
    try
    {
      // Stops only the sound recorded as playing, then marks none as playing.
      if (this.playingSound != -1)
      {
        this.sounds[this.playingSound].stop();
        this.playingSound = -1;
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Loading screen: a bottom panel with a progress bar of width i = screenWidth - 30, filled
   * loadStep / 6 of the way and capped at full. Example: a 128-px screen gives a 98-px bar, and
   * loadStep 3 fills 49 px.
   */
  private void drawLoading(Graphics g)
  {
    int i = this.screenWidth - 30;
    int j = this.loadStep * i / 6;
    if (j > i)
      j = i;
    drawMenuPanel(g, this.screenHeight, 45, "载入中", 16777215, 12632256, 0, 16777215, 4210752);
    g.setColor(4210752);
    g.fillRect((this.screenWidth - i) / 2 - 1, this.screenHeight - 18, i + 2, 11);
    g.setColor(16777215);
    g.fillRect((this.screenWidth - i) / 2, this.screenHeight - 17, i, 9);
    g.setColor(12632256);
    g.fillRect((this.screenWidth - i) / 2, this.screenHeight - 17, j, 9);
  }

  // Reads the four high scores, creating an empty store on first run
  private boolean loadScores()
  {
    int i = 0;
    this.highScores = new int[4];
    try
    {
      // Opening without creating fails on first run. That branch creates the store with four
      // zeroed 4-byte records and returns with highScores still all zero.
      this.recordStore = RecordStore.openRecordStore("Witch", false);
    }
    catch (RecordStoreNotFoundException notFound)
    {
      try
      {
        this.recordStore = RecordStore.openRecordStore("Witch", true);
        byte[] record = new byte[4];
        record[0] = 0;
        record[1] = 0;
        record[2] = 0;
        record[3] = 0;
        // In a new store, record IDs start at 1, so these become records 1 to 4. getRecord and
        // setRecord address them as i + 1.
        for (int j = 0; j < 4; j++)
          this.recordStore.addRecord(record, 0, record.length);
        closeStore(this.recordStore);
        return true;
      }
      catch (RecordStoreException e)
      {
        return false;
      }
    }
    catch (RecordStoreException e)
    {
      return false;
    }
    try
    {
      while (i < 4)
      {
        byte[] record = this.recordStore.getRecord(i + 1);
        // Rebuilds the int big-endian: bytes 0x00 0x00 0x01 0x2C give 300. The + inside adds two
        // parts that share no bits, so it gives the same result as |.
        this.highScores[i] = (((record[0] & 0xFF) << 24 | (record[1] & 0xFF) << 16 | ((record[2] & 0xFF) << 8) + (record[3] & 0xFF)));
        i++;
      }
    }
    catch (Exception e)
    {
      return false;
    }
    closeStore(this.recordStore);
    return true;
  }

  // Inserts the score into the sorted table and writes the table back if it changed
  private boolean saveScores(int newScore)
  {
    int j = 0;
    byte[] record = new byte[4];
    // Finds the first entry lower than the new score, shifts the rest down one place and drops the
    // fourth. Example: [500, 300, 200, 100] with 250 becomes [500, 300, 250, 200]. A score equal
    // to an entry goes below it.
    for (int i = 0; i < 4; i++)
    {
      if (this.highScores[i] >= newScore)
        continue;
      for (int k = 3; k > i; k--)
        this.highScores[k] = this.highScores[(k - 1)];
      this.highScores[i] = newScore;
      j = 1;
      break;
    }
    // A score no higher than all four leaves the table as it was and writes nothing.
    if (j == 0)
      return false;
    RecordStore store;
    try
    {
      store = RecordStore.openRecordStore("Witch", false);
    }
    catch (RecordStoreNotFoundException e)
    {
      return false;
    }
    catch (RecordStoreException e)
    {
      return false;
    }
    // Writes all four entries back as 4-byte big-endian records, the reverse of the decoding in
    // loadScores.
    for (int i = 0; i < 4; i++)
    {
      record[0] = (byte)(0xFF & this.highScores[i] >>> 24);
      record[1] = (byte)(0xFF & this.highScores[i] >>> 16);
      record[2] = (byte)(0xFF & this.highScores[i] >>> 8);
      record[3] = (byte)(0xFF & this.highScores[i]);
      try
      {
        store.setRecord(i + 1, record, 0, record.length);
      }
      catch (Exception e)
      {
        return false;
      }
    }
    closeStore(store);
    return true;
  }

  /**
   * Closes the store and returns true. If closing throws a store error, it returns false.
   */
  private boolean closeStore(RecordStore store)
  {
    try
    {
      store.closeRecordStore();
      return true;
    }
    catch (RecordStoreNotOpenException e)
    {
      return false;
    }
    catch (RecordStoreException e)
    {
    }
    return false;
  }

  /**
   * The left soft key (-6) opens the main menu; fire or the right soft key (-7) starts a new game
   * at once.
   */
  public void handleTitleKey(int keyCode)
  {
    if (keyCode == -6)
      setState(5);
    else if ((mapKey(keyCode) == Canvas.FIRE) || (keyCode == -7))
    {
      startNewGame();
      setState(10);
    }
  }

  /**
   * images[3] is drawn at the top centre, clipped so that it stays above the soft-key bar.
   */
  private void drawTitleScreen(Graphics g)
  {
    g.setClip(0, 0, this.screenWidth, this.bottomBarY);
    g.drawImage(this.images[3], this.screenWidth / 2, 0, this.textAnchor);
  }

  /**
   * Up and down wrap between rows 0 and 5. Fire or the left soft key runs the selected row, and
   * the right soft key goes back to the title.
   */
  public void handleMainMenuKey(int keyCode)
  {
    if (mapKey(keyCode) == Canvas.UP)
    {
      if (this.mainMenuIndex > 0)
        this.mainMenuIndex -= 1;
      else
        this.mainMenuIndex = 5;
      repaint();
    }
    else if (mapKey(keyCode) == Canvas.DOWN)
    {
      if (this.mainMenuIndex < 5)
        this.mainMenuIndex += 1;
      else
        this.mainMenuIndex = 0;
      repaint();
    }
    else if ((mapKey(keyCode) == Canvas.FIRE) || (keyCode == -6))
      selectMainMenu(this.mainMenuIndex);
    else if (keyCode == -7)
      setState(4);
  }

  private void drawMainMenu(Graphics g)
  {
    fillBackground(g, 9231100);
    // Six '&'-separated labels, in the row order that selectMainMenu's cases follow.
    drawListMenu(g, "开始&说明&高分榜&设定&关于&退出", this.mainMenuIndex, 0, 6, 9231100, 4210752, 0, 16777215, 0, 8421631);
  }

  public void handleHelpKey(int keyCode)
  {
    // Lines that fit: (bottomBarY - 20) / font height. Example: bottomBarY 193 and a 13-px font
    // give 13, so with helpLineCount 30 the scroll stops at 17.
    int i = (this.bottomBarY - 20) / this.textFont.getHeight();
    if ((mapKey(keyCode) == Canvas.UP) && (this.helpScroll > 0))
    {
      this.helpScroll -= 1;
      repaint();
    }
    else if ((mapKey(keyCode) == Canvas.DOWN) && (this.helpScroll < this.helpLineCount - i))
    {
      this.helpScroll += 1;
      repaint();
    }
    else if ((mapKey(keyCode) == Canvas.FIRE) || (keyCode == -7))
      setState(13);
  }

  private void drawHelp(Graphics g)
  {
    // Pixel offset of the text: one step per line at font height + 1, the line pitch
    // drawWrappedText uses, so each key press scrolls one line.
    int j = this.helpScroll * (this.textFont.getHeight() + 1);
    int i = (this.bottomBarY - 25) / this.textFont.getHeight();
    fillBackground(g, 9231100);
    drawTitleBar(g, "说明");
    // The scroll bar spans headerHeight to bottomBarY, and its thumb shows helpScroll to
    // helpScroll + i out of helpLineCount.
    drawScrollBar(g, this.headerHeight, this.bottomBarY - this.headerHeight, 8, this.helpScroll, this.helpScroll + i, this.helpLineCount, 0, 12632256, 255);
    g.setColor(0);
    g.setFont(this.textFont);
    // The text starts at y = 25 - offset, and drawWrappedText draws only lines between
    // headerHeight and bottomBarY, so lines that scroll up disappear under the title.
    drawWrappedText(g, this.headerHeight, this.bottomBarY, this.textFont, this.helpLines, 2, 25 - j, this.topLeftAnchor);
  }

  public void handleHighScoreKey(int keyCode)
  {
    // Fire or the right soft key closes the table. After the win screen (state 15) going back
    // would reopen it, so the pools are rebuilt and the title shown instead.
    if ((mapKey(keyCode) == Canvas.FIRE) || (keyCode == -7))
      if (this.prevState != 15)
      {
        setState(13);
      }
      else
      {
        initGameObjects();
        setState(4);
      }
  }

  public void drawHighScores(Graphics g)
  {
    // Row pitch is the font height + 2. A row is drawn only if its bottom stays above bottomBarY.
    int i = this.textFont.getHeight() + 2;
    fillBackground(g, 9231100);
    g.setColor(0);
    g.drawLine(20, this.headerHeight, 20, this.bottomBarY - 2);
    g.drawLine(20, this.bottomBarY - 2, getWidth(), this.bottomBarY - 2);
    for (int j = 0; j < 4; j++)
      if (this.headerHeight + (j + 1) * i < this.bottomBarY)
      {
        g.setFont(this.textFont);
        // Rank numbers are right-aligned just left of the line at x = 20, and scores start at
        // x = 26. Rows that would reach the soft-key bar are not drawn.
        g.drawString(String.valueOf(j + 1), 16, 4 + this.headerHeight + j * i, Graphics.TOP | Graphics.RIGHT);
        g.drawString(this.highScores[j] + " 分", 26, 4 + this.headerHeight + j * i, this.topLeftAnchor);
      }
    // The title bar is drawn last, so it covers the top of the axis line.
    drawTitleBar(g, "高分榜");
  }

  public void handleSettingsKey(int keyCode)
  {
    // Up moves to row 0 only when the index is above 0; the index never wraps.
    if ((mapKey(keyCode) == Canvas.UP) && (this.settingsIndex > 0))
    {
      this.settingsIndex -= 1;
      repaint();
    }
    else if ((mapKey(keyCode) == Canvas.DOWN) && (this.settingsIndex < 0))
    {
      this.settingsIndex += 1;
      repaint();
    }
    else if ((mapKey(keyCode) == Canvas.FIRE) || (keyCode == -6))
    {
      // Fire or the left soft key toggles the selected flag. Turning sound off also stops the
      // sound that is playing, and turning it on plays nothing until the next playSound.
      if (this.settingsIndex == 0)
        if (this.soundOff == 0)
        {
          this.soundOff = 1;
          stopSound();
        }
        else
        {
          this.soundOff = 0;
        }
      if (this.settingsIndex == 1)
        if (this.vibrationOff == 0)
          this.vibrationOff = 1;
        else
          this.vibrationOff = 0;
      repaint();
    }
    else if (keyCode == -7)
      setState(13);
  }

  public void drawSettings(Graphics g)
  {
    // Each option has a cell of k = two font heights + 7: the label on the first line and the
    // value box on the second.
    int k = this.textFont.getHeight() + this.textFont.getHeight() + 7;
    fillBackground(g, 9231100);
    g.setColor(0);
    g.drawLine(5, this.headerHeight, 5, this.headerHeight + k * 1);
    g.setColor(12632256);
    // The selection highlight is drawn twice, offset by 1 px, the lower copy in a second colour,
    // which gives it a shadow.
    g.fillRect(2, this.headerHeight + 2 + this.settingsIndex * k, this.screenWidth - 3, k - 2);
    g.setColor(8421631);
    g.fillRect(1, this.headerHeight + 1 + this.settingsIndex * k, this.screenWidth - 3, k - 2);
    for (int j = 0; j < 1; j++)
    {
      g.setColor(0);
      g.drawLine(5, this.headerHeight + k * (j + 1), this.screenWidth, this.headerHeight + k * (j + 1));
      g.setFont(this.textFont);
      if (j == 0)
        g.drawString("声音", 20, this.headerHeight + 2 + k * j, this.topLeftAnchor);
      else
        g.drawString("震动", 20, this.headerHeight + 2 + k * j, this.topLeftAnchor);
      g.setColor(4210752);
      g.fillRect(this.screenWidth / 3 - 10, this.headerHeight + 3 + this.textFont.getHeight() + k * j, this.screenWidth * 2 / 3 + 6, this.textFont.getHeight());
      g.setFont(this.textFont);
      g.setColor(12632256);
      if (j == 0)
        if (this.soundOff == 0)
          g.drawString("开", this.screenWidth * 2 / 3 - 7, this.headerHeight + 3 + this.textFont.getHeight() + k * j, this.textAnchor);
        else
          g.drawString("关", this.screenWidth * 2 / 3 - 7, this.headerHeight + 3 + this.textFont.getHeight() + k * j, this.textAnchor);
      else if (this.vibrationOff == 0)
        g.drawString("开", this.screenWidth * 2 / 3 - 7, this.headerHeight + 3 + this.textFont.getHeight() + k * j, this.textAnchor);
      else
        g.drawString("关", this.screenWidth * 2 / 3 - 7, this.headerHeight + 3 + this.textFont.getHeight() + k * j, this.textAnchor);
    }
    drawTitleBar(g, "设定");
  }

  public void handleAboutKey(int keyCode)
  {
    if ((mapKey(keyCode) == Canvas.FIRE) || (keyCode == -7))
      setState(13);
  }

  /**
   * images[2] is drawn centred on a plain fill, with the title bar over it.
   */
  public void drawAbout(Graphics g)
  {
    fillBackground(g, 16777215);
    drawCentered(g, this.images[2]);
    drawTitleBar(g, "关于");
  }

  /**
   * Rows wrap between 0 and 4. Fire or the left soft key runs main-menu item row + 1, and the
   * right soft key resumes play in state 10.
   */
  public void handlePauseMenuKey(int keyCode)
  {
    if (mapKey(keyCode) == Canvas.UP)
    {
      if (this.pauseMenuIndex > 0)
        this.pauseMenuIndex -= 1;
      else
        this.pauseMenuIndex = 4;
      repaint();
    }
    else if (mapKey(keyCode) == Canvas.DOWN)
    {
      if (this.pauseMenuIndex < 4)
        this.pauseMenuIndex += 1;
      else
        this.pauseMenuIndex = 0;
      repaint();
    }
    else if ((mapKey(keyCode) == Canvas.FIRE) || (keyCode == -6))
      selectMainMenu(this.pauseMenuIndex + 1);
    else if (keyCode == -7)
      setState(10);
  }

  private void drawPauseMenu(Graphics g)
  {
    fillBackground(g, 9231100);
    drawListMenu(g, "说明&高分榜&设定&关于&退出", this.pauseMenuIndex, 0, 5, 9231100, 4210752, 0, 16777215, 0, 8421631);
  }

  /**
   * Fire or the left soft key goes to the title; the right soft key starts a new game at once.
   */
  public void handleGameOverKey(int keyCode)
  {
    if ((mapKey(keyCode) == Canvas.FIRE) || (keyCode == -6))
      setState(4);
    else if (keyCode == -7)
    {
      startNewGame();
      setState(10);
    }
  }

  public void drawGameOver(Graphics g)
  {
    // An 80-px panel ending at the soft-key bar. The four lines below are 16 px apart whatever the
    // font height: the best score and this run's score, each under its label.
    drawPanel(g, this.bottomBarY, 80, 9231100, 12632256, 0, 16776960);
    g.setColor(0);
    g.setFont(this.textFont);
    drawMultiLine(g, "最高分: ", this.centerX, this.bottomBarY - 80 + 7, this.textAnchor, this.textFont.getHeight());
    drawMultiLine(g, this.highScores[0] + "", this.centerX, this.bottomBarY - 80 + 7 + 16, this.textAnchor, this.textFont.getHeight());
    drawMultiLine(g, "您的积分: ", this.centerX, this.bottomBarY - 80 + 7 + 32, this.textAnchor, this.textFont.getHeight());
    drawMultiLine(g, this.score + "", this.centerX, this.bottomBarY - 80 + 7 + 48, this.textAnchor, this.textFont.getHeight());
  }

  /**
   * Fire or the right soft key moves on to the high-score table, whose handler returns to the
   * title because it came from state 15.
   */
  public void handleWinKey(int keyCode)
  {
    if ((mapKey(keyCode) == Canvas.FIRE) || (keyCode == -7))
      setState(7);
  }

  /**
   * Replays the level 5 background scroll on a black fill. It moves scrollY itself, since drawGame
   * no longer runs, and then draws images[22] centred with a caption 5 px below it.
   */
  private void drawWinScreen(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    // The listed indices use the row-0 cell of images[4] and the rest the row-14 cell; column 54
    // holds the level 5 decorations, as in drawGame.
    for (int i = 0; i < this.level5Points.length; i++)
      if ((i == 1) || (i == 4) || (i == 5) || (i == 9) || (i == 12) || (i == 16) || (i == 17) || (i == 19) || (i == 20) || (i == 22) || (i == 25) || (i == 26))
        drawSpriteFrame(g, this.level5Points[i][0] - 6, this.level5Points[i][1] - this.scrollY - 6, this.images[4], 54, 0, 12, 12, this.topLeftAnchor);
      else
        drawSpriteFrame(g, this.level5Points[i][0] - 6, this.level5Points[i][1] - this.scrollY - 6, this.images[4], 54, 14, 12, 12, this.topLeftAnchor);
    if (this.animPhase < 2)
      this.scrollY -= 1;
    this.animPhase += 1;
    this.animPhase %= 3;
    if (this.scrollY <= 0)
      this.scrollY = 640;
    g.drawImage(this.images[22], this.screenWidth / 2, (this.screenHeight - (this.images[22].getHeight() + 25)) / 2, this.textAnchor);
    g.setColor(16777215);
    g.setFont(this.smallFont);
    g.drawString("通关", this.screenWidth / 2, (this.screenHeight - (this.images[22].getHeight() + 25)) / 2 + this.images[22].getHeight() + 5, this.textAnchor);
  }

  /**
   * Builds new pools, the power-up and the wrapped help text, adding three loading steps as it
   * goes. After a win it runs again from the high-score screen, so every sprite of the last game
   * is replaced by a new object.
   */
  private void initGameObjects()
  {
    this.player = new Cursor();
    this.playerShots = new Cursor[10];
    for (int i = 0; i < 10; i++)
      this.playerShots[i] = new Cursor();
    // Each step repaints and waits so the loading bar shows the progress.
    this.loadStep += 1;
    repaint();
    serviceRepaints();
    this.enemies = new Cursor[10];
    for (int i = 0; i < 10; i++)
      this.enemies[i] = new Cursor();
    this.loadStep += 1;
    repaint();
    serviceRepaints();
    this.enemyBullets = new Cursor[20];
    for (int i = 0; i < 20; i++)
      this.enemyBullets[i] = new Cursor();
    this.loadStep += 1;
    repaint();
    serviceRepaints();
    // No boss until startBossFight, which takes enemies[0].
    this.boss = null;
    this.bombX = new int[7];
    this.bombY = new int[7];
    this.powerUp = new Cursor();
    // The help text is wrapped to the screen width minus 12, which leaves room for the 8-px scroll
    // bar on the right.
    this.helpLines = wrapText(this.textFont, "魔法村是一个受月女神像保护的平静祥和的村子。但是某一天邪恶的魔人鲁斯偷走了月女神像。为了拯救村子，小魔女淘淘毅然踏上了挑战魔人之路。打破鲁斯的手下，夺回月女神。带着自己心爱的猫猫和扫把开始了冒险的征途。加油啊～无畏的淘淘！数字键2/8/4/6分别控制上/下/左/右； 数字键5为射击；数字键3为放保险；*键为自动射击；#键为停止自动射击", this.screenWidth - 12);
    this.helpLineCount = (this.helpLines.length + 1);
  }

  /**
   * Handles keys during play. The left soft key pauses, fire launches shots, 3 sets off a bomb,
   * and direction keys set moveDirection. drawGame's auto-fire calls this with KEY_NUM5, so manual
   * and automatic fire share one path.
   */
  public void handleGameKey(int keyCode)
  {
    int m;
    if (keyCode == -6)
      setState(12);
    else if ((mapKey(keyCode) == Canvas.FIRE) && (this.player.placed))
    {
      // From the first shot on, all ten slots are used for firing and in drawGame.
      this.shotLimit = 10;
      // Level 1 puts one shot in the first free slot; with no free slot, nothing is fired.
      if (this.weaponLevel == 1)
      {
        for (int i = 0; i < this.shotLimit; i++)
        {
          this.tmpSprite = this.playerShots[i];
          if (!this.tmpSprite.placed)
          {
            this.tmpSprite.setPosition(this.player.x, this.player.y);
            // The shot patterns are set but not read by the shot movement, which moves every shot
            // straight up 5 px. Side shots therefore travel parallel, 3 or 5 px off centre.
            this.tmpSprite.pattern = 100;
            break;
          }
        }
      }
      else if (this.weaponLevel == 2)
      {
        // Level 2 fires a left and a right shot, 3 px either side. The second search starts from
        // the slot the first one took. If the first search finds no free slot, m stays at
        // shotLimit and the second search does not run.
        m = this.shotLimit;
        for (int i = 0; i < this.shotLimit; i++)
        {
          this.tmpSprite = this.playerShots[i];
          if (!this.tmpSprite.placed)
          {
            this.tmpSprite.setPosition(this.player.x - 3, this.player.y);
            this.tmpSprite.pattern = 101;
            m = i;
            break;
          }
        }
        for (int i = m; i < this.shotLimit; i++)
        {
          this.tmpSprite = this.playerShots[i];
          if (!this.tmpSprite.placed)
          {
            this.tmpSprite.setPosition(this.player.x + 3, this.player.y);
            this.tmpSprite.pattern = 102;
            break;
          }
        }
      }
      else if (this.weaponLevel == 3)
      {
        // Level 3 fires a centre shot and side shots 5 px out. Both side searches start at the
        // centre shot's slot and stop at the first free slot they find.
        m = this.shotLimit;
        for (int i = 0; i < this.shotLimit; i++)
        {
          this.tmpSprite = this.playerShots[i];
          if (!this.tmpSprite.placed)
          {
            this.tmpSprite.setPosition(this.player.x, this.player.y);
            this.tmpSprite.pattern = 100;
            m = i;
            break;
          }
        }
        for (int i = m; i < this.shotLimit; i++)
        {
          this.tmpSprite = this.playerShots[i];
          if (!this.tmpSprite.placed)
          {
            this.tmpSprite.setPosition(this.player.x - 5, this.player.y);
            this.tmpSprite.pattern = 101;
            break;
          }
        }
        for (int i = m; i < this.shotLimit; i++)
        {
          this.tmpSprite = this.playerShots[i];
          if (!this.tmpSprite.placed)
          {
            this.tmpSprite.setPosition(this.player.x + 5, this.player.y);
            this.tmpSprite.pattern = 102;
            break;
          }
        }
      }
    }
    else if (keyCode == Canvas.KEY_NUM3)
    {
      // Bomb: clears enemy bullets and hits every enemy on screen
      if ((this.bombCharge >= 31) && (!this.bombActive))
      {
        // Sound 2 plays when the bomb goes off; the damage below is applied right away, not as the
        // bomb sprites rise.
        playSound(2);
        this.bombActive = true;
        // The seven sprites start level with the soft-key bar line, at x = screenWidth / 8 × 1 to
        // 7.
        for (int i = 0; i < 7; i++)
        {
          this.bombX[i] = (this.screenWidth / 8 * (i + 1));
          this.bombY[i] = (this.screenHeight - 15);
        }
        // All twenty bullet slots are reset, not only the first enemyBulletCount.
        for (int i = 0; i < 20; i++)
          this.enemyBullets[i].reset();
        if (this.bossMode)
        {
          if (this.boss.placed)
          {
            // A bomb takes 80 of the boss's hit points. The level 1 boss (400 hit points) therefore
            // falls to five bombs.
            boss.hitPoints -= 80;
            if (boss.hitPoints <= 0)
              boss.explode();
          }
        }
        else
        {
          // Every placed enemy explodes and its points are added to the score straight away; no
          // shot collision is involved.
          for (int i = 0; i < this.enemyCount; i++)
          {
            this.tmpSprite = this.enemies[i];
            if (this.tmpSprite.placed)
            {
              this.tmpSprite.explode();
              score += this.tmpSprite.points;
            }
          }
        }
      }
    }
    else switch (mapKey(keyCode))
      {
      // Any other key is read as a game action. Keys without a direction leave moveDirection as it
      // was, since the switch has no default.
      case Canvas.UP:
        this.moveDirection = 2;
        break;
      case Canvas.LEFT:
        this.moveDirection = 4;
        break;
      case Canvas.RIGHT:
        this.moveDirection = 6;
        break;
      case Canvas.DOWN:
        this.moveDirection = 8;
      }
  }

  /**
   * Starts a run: the player is placed at the bottom centre with full health, the weapon goes back
   * to level 1, the score to 0 and the bomb meter to full, and level 1 is loaded. Pools must
   * already exist, so it depends on initGameObjects.
   */
  private void startNewGame()
  {
    this.pauseMenuIndex = 1;
    this.player.reset();
    // 100 hit points are the player's full health, and 10 is the damage it deals on contact.
    this.player.spawn(this.centerX, this.screenHeight - 20, 100, 10);
    this.weaponLevel = 1;
    this.shotLimit = 5;
    this.score = 0;
    // A full meter, so a bomb can be used at once.
    this.bombCharge = 31;
    loadLevel(1);
  }

  /**
   * Moves play on by one frame and draws it. Order: auto-fire, background, bomb, shots, boss or
   * enemies, bullets, power-up, hits, pickup, player, then all sprites, the HUD, the banner and
   * the stage-end checks. The branches that change stage or state return early and skip the rest
   * of the frame.
   */
  public void drawGame(Graphics g)
  {
    // Every fifth frame fires as though 5 were pressed, with all the weapon-level rules of
    // handleGameKey.
    if (this.autoFire)
    {
      this.autoFireTick += 1;
      if (this.autoFireTick % 5 == 0)
      {
        handleGameKey(Canvas.KEY_NUM5);
      }
    }
    int k;
    // Each level fills its own background colour and draws its decoration points from images[4].
    // The column is 0, 13, 27, 40 or 54 by level; the listed indices take the row-0 cell and the
    // rest the row-14 cell.
    switch (this.level)
    {
    case 1:
      g.setColor(59, 129, 59);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      for (k = 0; k < this.level1Points.length; k++)
        if ((k == 5) || (k == 6) || (k == 11) || (k == 37) || (k == 38))
          drawSpriteFrame(g, this.level1Points[k][0] - 6, this.level1Points[k][1] - this.scrollY - 6, this.images[4], 0, 0, 12, 12, this.topLeftAnchor);
        else
          drawSpriteFrame(g, this.level1Points[k][0] - 6, this.level1Points[k][1] - this.scrollY - 6, this.images[4], 0, 14, 12, 12, this.topLeftAnchor);
      break;
    case 2:
      g.setColor(76, 79, 11);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      for (k = 0; k < this.level2Points.length; k++)
        if ((k == 0) || (k == 2) || (k == 4) || (k == 6) || (k == 13) || (k == 15) || (k == 18) || (k == 19) || (k == 22) || (k == 23) || (k == 24) || (k == 26) || (k == 28))
          drawSpriteFrame(g, this.level2Points[k][0] - 6, this.level2Points[k][1] - this.scrollY - 6, this.images[4], 13, 0, 12, 12, this.topLeftAnchor);
        else
          drawSpriteFrame(g, this.level2Points[k][0] - 6, this.level2Points[k][1] - this.scrollY - 6, this.images[4], 13, 14, 12, 12, this.topLeftAnchor);
      break;
    case 3:
      g.setColor(124, 46, 54);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      for (k = 0; k < this.level3Points.length; k++)
        if ((k == 2) || (k == 5) || (k == 8) || (k == 11) || (k == 18) || (k == 21) || (k == 25) || (k == 28) || (k == 31) || (k == 33) || (k == 36))
          drawSpriteFrame(g, this.level3Points[k][0] - 6, this.level3Points[k][1] - this.scrollY - 6, this.images[4], 27, 0, 12, 12, this.topLeftAnchor);
        else
          drawSpriteFrame(g, this.level3Points[k][0] - 6, this.level3Points[k][1] - this.scrollY - 6, this.images[4], 27, 14, 12, 12, this.topLeftAnchor);
      break;
    case 4:
      g.setColor(132, 132, 40);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      for (k = 0; k < this.level4Points.length; k++)
        if ((k == 1) || (k == 2) || (k == 3) || (k == 4) || (k == 13) || (k == 14) || (k == 15) || (k == 16))
          drawSpriteFrame(g, this.level4Points[k][0] - 6, this.level4Points[k][1] - this.scrollY - 6, this.images[4], 40, 0, 12, 12, this.topLeftAnchor);
        else
          drawSpriteFrame(g, this.level4Points[k][0] - 6, this.level4Points[k][1] - this.scrollY - 6, this.images[4], 40, 14, 12, 12, this.topLeftAnchor);
      break;
    case 5:
      g.setColor(11, 0, 96);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      for (k = 0; k < this.level5Points.length; k++)
        if ((k == 1) || (k == 4) || (k == 5) || (k == 9) || (k == 12) || (k == 16) || (k == 17) || (k == 19) || (k == 20) || (k == 22) || (k == 25) || (k == 26))
          drawSpriteFrame(g, this.level5Points[k][0] - 6, this.level5Points[k][1] - this.scrollY - 6, this.images[4], 54, 0, 12, 12, this.topLeftAnchor);
        else
          drawSpriteFrame(g, this.level5Points[k][0] - 6, this.level5Points[k][1] - this.scrollY - 6, this.images[4], 54, 14, 12, 12, this.topLeftAnchor);
      break;
    }
    // The background moves 1 px on two of every three frames. At 0 it jumps to 640, where the
    // repeated points make the view match.
    if (this.animPhase < 2)
      this.scrollY -= 1;
    this.animPhase += 1;
    this.animPhase %= 3;
    if (this.scrollY <= 0)
      this.scrollY = 640;
    int i;
    int j;
    int m;
    // Bomb sprites rise 20 px a frame. Once the first is above the top, the bomb ends and the
    // meter drops to 0. Its damage was applied on the key press.
    if (this.bombActive)
    {
      for (k = 0; k < 7; k++)
        this.bombY[k] -= 20;
      if (this.bombY[0] < 0)
      {
        this.bombActive = false;
        this.bombCharge = 0;
      }
    }
    // Live shots rise 5 px a frame and are reset once they are above the top edge.
    for (k = 0; k < this.shotLimit; k++)
    {
      this.tmpSprite = this.playerShots[k];
      if (this.tmpSprite.placed)
      {
        this.tmpSprite.y -= 5;
        if (this.tmpSprite.y < 0)
          this.tmpSprite.reset();
      }
    }
    if (this.bossMode)
    {
      // Pattern 10 enters 10 px down, then loops left 20, down 30, up 30, right 20, down 30, up
      // 30, right 20, down 30, up 30, left 20. Each loop ends where it began.
      if (this.boss.placed)
      {
        // Scripted boss movement, driven by its age
        if (this.boss.pattern == 10)
        {
          // The ranges are frame windows of boss.age, and each step is 2 px, so a 10-frame window
          // moves 20 px. The gaps between windows (here 30..32) are frames where the boss holds
          // still.
          if (this.boss.age < 5)
            this.boss.y += 2;
          else if (this.boss.age < 15)
            this.boss.x -= 2;
          else if (this.boss.age < 30)
            this.boss.y += 2;
          else if (this.boss.age >= 33)
            if (this.boss.age < 48)
              this.boss.y -= 2;
            else if (this.boss.age < 58)
              this.boss.x += 2;
            else if (this.boss.age < 73)
              this.boss.y += 2;
            else if (this.boss.age >= 76)
              if (this.boss.age < 91)
                this.boss.y -= 2;
              else if (this.boss.age < 101)
                this.boss.x += 2;
              else if (this.boss.age < 116)
                this.boss.y += 2;
              else if (this.boss.age >= 119)
                if (this.boss.age < 134)
                  this.boss.y -= 2;
                else if (this.boss.age < 144)
                  this.boss.x -= 2;
                else
                  this.boss.age = 4;
        }
        else if (this.boss.pattern == 11)
        {
          // Pattern 11 enters 14 px down, then loops left 24, right 24, right 24, left 24, with
          // three still frames between legs, returning to the same x.
          if (this.boss.age < 7)
            this.boss.y += 2;
          else if (this.boss.age >= 10)
            if (this.boss.age < 22)
              this.boss.x -= 2;
            else if (this.boss.age >= 25)
              if (this.boss.age < 37)
                this.boss.x += 2;
              else if (this.boss.age >= 40)
                if (this.boss.age < 52)
                  this.boss.x += 2;
                else if (this.boss.age >= 55)
                  if (this.boss.age < 67)
                    this.boss.x -= 2;
                  else
                    this.boss.age = 6;
        }
        else if (this.boss.pattern == 12)
        {
          // Pattern 12 extends pattern 11 with left 24, down 40, right 48, up 40 and left 24, so
          // each loop also ends where it began.
          if (this.boss.age < 7)
            this.boss.y += 2;
          else if (this.boss.age >= 10)
            if (this.boss.age < 22)
              this.boss.x -= 2;
            else if (this.boss.age >= 25)
              if (this.boss.age < 37)
                this.boss.x += 2;
              else if (this.boss.age >= 40)
                if (this.boss.age < 52)
                  this.boss.x += 2;
                else if (this.boss.age >= 55)
                  if (this.boss.age < 67)
                    this.boss.x -= 2;
                  else if (this.boss.age >= 70)
                    if (this.boss.age < 82)
                      this.boss.x -= 2;
                    else if (this.boss.age < 102)
                      this.boss.y += 2;
                    else if (this.boss.age >= 105)
                      if (this.boss.age < 129)
                        this.boss.x += 2;
                      else if (this.boss.age >= 132)
                        if (this.boss.age < 152)
                          this.boss.y -= 2;
                        else if (this.boss.age >= 155)
                          if (this.boss.age < 167)
                            this.boss.x -= 2;
                          else
                            this.boss.age = 6;
        }
        // age is counted up after the movement. The loop resets to 4 (pattern 10) or 6 (patterns
        // 11 and 12) therefore become 5 or 7 on the next frame, which skips the entry descent and
        // replays only the later part of the path.
        this.boss.age += 1;
        // Roughly one frame in twenty the boss fires; on other frames it only moves.
        if (Math.abs(this.random.nextInt()) % 20 == 0)
        {
          // Each volley fills every free bullet slot with patterns 100, 101 and so on, in order.
          // startBossFight keeps enemyBulletCount at 5, so the patterns stay within 100..104, the
          // range the movement code below handles.
          j = 0;
          for (k = 0; k < this.enemyBulletCount; k++)
          {
            this.tmpSprite = this.enemyBullets[k];
            if (!this.tmpSprite.placed)
            {
              this.tmpSprite.setPosition(this.boss.x, this.boss.y);
              this.tmpSprite.pattern = (100 + j);
              j++;
            }
          }
        }
      }
      // Bullets keep moving after the boss is gone, while its explosion plays.
      for (k = 0; k < this.enemyBulletCount; k++)
      {
        this.tmpSprite = this.enemyBullets[k];
        if (this.tmpSprite.placed)
        {
          // The pattern is read from the pool slot, the same object as tmpSprite.
          m = this.enemyBullets[k].pattern;
          // The pattern sets the sideways drift per frame: 100 falls straight, 101 and 102 move left
          // by 1 and 2, 103 and 104 move right by 1 and 2. All of them fall 3 px a frame. Example:
          // a 104 bullet fired at x = 64 reaches x = 84 after 10 frames.
          if (m == 100)
            this.tmpSprite.y += 3;
          else if (m == 101)
          {
            this.tmpSprite.x -= 1;
            this.tmpSprite.y += 3;
          }
          else if (m == 102)
          {
            this.tmpSprite.x -= 2;
            this.tmpSprite.y += 3;
          }
          else if (m == 103)
          {
            this.tmpSprite.x += 1;
            this.tmpSprite.y += 3;
          }
          else if (m == 104)
          {
            this.tmpSprite.x += 2;
            this.tmpSprite.y += 3;
          }
          // A bullet is reset once it passes the bottom; sideways exits are not tested.
          if (this.tmpSprite.y > this.screenHeight)
            this.tmpSprite.reset();
        }
      }
    }
    else
    {
      // Each live enemy either fires (a 1-in-20 chance, not in bonus stages) or moves by its
      // pattern. A free slot is refilled with a 1-in-10 chance per frame.
      for (k = 0; k < this.enemyCount; k++)
      {
        this.tmpSprite = this.enemies[k];
        if (this.tmpSprite.placed)
        {
          if ((Math.abs(this.random.nextInt()) % 20 == 0) && (!this.bonusMode))
          {
            // The bullet takes the first free slot among the first enemyBulletCount and falls
            // straight down. If all are busy, nothing is fired, but the enemy still skips its
            // move.
            for (j = 0; j < this.enemyBulletCount; j++)
            {
              this.tmpEnemy = this.enemyBullets[j];
              if (!this.tmpEnemy.placed)
              {
                this.tmpEnemy.setPosition(this.tmpSprite.x, this.tmpSprite.y);
                this.tmpEnemy.pattern = 100;
                break;
              }
            }
          }
          else
          {
            // An enemy that fires on this frame skips its movement, its age count and the
            // off-screen check, so each shot holds it in place for one frame.
            if (this.tmpSprite.pattern == 0)
            {
              if (this.tmpSprite.age < 10)
                this.tmpSprite.y += 3;
              else if (this.tmpSprite.age < 35)
                this.tmpSprite.x += 3;
              else
                this.tmpSprite.y -= 3;
            }
            else if (this.tmpSprite.pattern == 1)
            {
              // Pattern 1 crosses right 90 px, drops 12 px over four frames, then heads back left
              // until it leaves the screen.
              if (this.tmpSprite.age < 30)
                this.tmpSprite.x += 3;
              else if (this.tmpSprite.age < 34)
                this.tmpSprite.y += 3;
              else
                this.tmpSprite.x -= 3;
            }
            else if (this.tmpSprite.pattern == 2)
            {
              // Pattern 2 mirrors pattern 1, entering from the right edge.
              if (this.tmpSprite.age < 30)
                this.tmpSprite.x -= 3;
              else if (this.tmpSprite.age < 34)
                this.tmpSprite.y += 3;
              else
                this.tmpSprite.x += 3;
            }
            else if (this.tmpSprite.pattern == 3)
            {
              // Pattern 3 starts at the bottom, rises 45 px, crosses right 75 px, then falls back
              // out.
              if (this.tmpSprite.age < 15)
                this.tmpSprite.y -= 3;
              else if (this.tmpSprite.age < 40)
                this.tmpSprite.x += 3;
              else
                this.tmpSprite.y += 3;
            }
            else if (this.tmpSprite.pattern == 4)
            {
              // Patterns 4 and 5 drop 30 px, then slant down 3 px and sideways 2 px a frame, right
              // for 4 and left for 5.
              if (this.tmpSprite.age < 10)
                this.tmpSprite.y += 3;
              else
              {
                this.tmpSprite.x += 2;
                this.tmpSprite.y += 3;
              }
            }
            else if (this.tmpSprite.pattern == 5)
            {
              // Pattern 5 starts at screenWidth - 10, so its leftward slant crosses the screen.
              if (this.tmpSprite.age < 10)
                this.tmpSprite.y += 3;
              else
              {
                this.tmpSprite.x -= 2;
                this.tmpSprite.y += 3;
              }
            }
            else if (this.tmpSprite.pattern == 6)
            {
              // Pattern 6 drops 45 px from the top centre, holds for five frames (ages 15 to 19),
              // then climbs back out.
              if (this.tmpSprite.age < 15)
                this.tmpSprite.y += 3;
              else if (this.tmpSprite.age >= 20)
                this.tmpSprite.y -= 3;
            }
            else if (this.tmpSprite.pattern == 8)
              this.tmpSprite.y += 5;
            else if (this.tmpSprite.pattern == 9)
              this.tmpSprite.y += 2;
            // Age counts moving frames only; an enemy that fires does not age that frame.
            this.tmpSprite.age += 1;
            // The tests are strict, so enemies that spawn exactly on an edge (x = 0, x =
            // screenWidth or y = screenHeight) are not reset on their first frame.
            if ((this.tmpSprite.y < 0) || (this.tmpSprite.y > this.screenHeight) || (this.tmpSprite.x < 0) || (this.tmpSprite.x > this.screenWidth))
              this.tmpSprite.reset();
          }
        }
        else if (Math.abs(this.random.nextInt()) % 10 == 0)
          if (this.bonusMode)
          {
            // In bonus stages every third slot gets a large, slow enemy worth twice scoreValue,
            // and the others fall 5 px a frame. Their dropKind is 2, so no bonus enemy drops a
            // power-up.
            if (k % 3 == 0)
            {
              this.tmpSprite.spawn(Math.abs(this.random.nextInt()) % this.screenWidth, 0, 2 * this.enemyHitPoints, 2 * this.enemyDamage);
              this.tmpSprite.pattern = 9;
              this.tmpSprite.spriteColumn = 3;
              this.tmpSprite.dropKind = 2;
              this.tmpSprite.points = (2 * this.scoreValue);
            }
            else
            {
              this.tmpSprite.spawn(Math.abs(this.random.nextInt()) % this.screenWidth, 0, this.enemyHitPoints, this.enemyDamage);
              this.tmpSprite.pattern = 8;
              this.tmpSprite.spriteColumn = 2;
              this.tmpSprite.dropKind = 2;
              this.tmpSprite.points = this.scoreValue;
            }
          }
          else
          {
            // The pattern sets both the spawn point and the path. Patterns 0 and 4 both
            // start at (10, 0), but 4 drifts right while falling. Pattern 0 falls for 10 frames,
            // moves right for 25, then rises until it leaves the screen.
            int pattern = Math.abs(this.random.nextInt()) % 7;
            // Pattern 3 spawns at the bottom edge and rises, so it is the only pattern that enters
            // from below.
            if (pattern == 0)
              this.tmpSprite.spawn(10, 0, this.enemyHitPoints, this.enemyDamage);
            else if (pattern == 1)
              this.tmpSprite.spawn(0, 10, this.enemyHitPoints, this.enemyDamage);
            else if (pattern == 2)
              this.tmpSprite.spawn(this.screenWidth, 10, this.enemyHitPoints, this.enemyDamage);
            else if (pattern == 3)
              this.tmpSprite.spawn(10, this.screenHeight, this.enemyHitPoints, this.enemyDamage);
            else if (pattern == 4)
              this.tmpSprite.spawn(10, 0, this.enemyHitPoints, this.enemyDamage);
            else if (pattern == 5)
              this.tmpSprite.spawn(this.screenWidth - 10, 0, this.enemyHitPoints, this.enemyDamage);
            else if (pattern == 6)
              this.tmpSprite.spawn(this.centerX, 0, this.enemyHitPoints, this.enemyDamage);
            // Pattern 6 has no spawn position of its own apart from the centre; patterns 8 and 9
            // are never drawn from this range, which only gives 0 to 6.
            this.tmpSprite.pattern = pattern;
            // One random value feeds both spriteColumn (n % 4) and dropKind (n % 20). Since 20 is a
            // multiple of 4, dropKind 1 only comes with column 2 and dropKind 0 only with column 3,
            // so enemies that drop a heal or weapon power-up always use those two sprite columns.
            int n = Math.abs(this.random.nextInt());
            this.tmpSprite.spriteColumn = (n % 4);
            this.tmpSprite.points = this.scoreValue;
            int remainder = n % 20;
            // Only remainders 18 and 19 give a dropKind other than 2, so about one enemy in ten
            // carries a power-up. At the kill site it becomes the power-up's kind: 0 is a weapon
            // upgrade, 1 is a heal.
            if (remainder == 18)
              this.tmpSprite.dropKind = 1;
            else if (remainder == 19)
              this.tmpSprite.dropKind = 0;
            else
              this.tmpSprite.dropKind = 2;
          }
      }
      // Outside boss fights every enemy bullet falls 5 px a frame, and its pattern is ignored.
      for (k = 0; k < this.enemyBulletCount; k++)
      {
        this.tmpSprite = this.enemyBullets[k];
        if (this.tmpSprite.placed)
        {
          this.tmpSprite.y += 5;
          if (this.tmpSprite.y > this.screenHeight)
            this.tmpSprite.reset();
        }
      }
    }
    if (this.powerUp.placed)
    {
      // The power-up moves 2 px on both axes by its pattern: 30 down-right, 31 up-right, 32
      // up-left, 33 down-left.
      if (this.powerUp.pattern == 30)
      {
        this.powerUp.x += 2;
        this.powerUp.y += 2;
      }
      else if (this.powerUp.pattern == 31)
      {
        this.powerUp.x += 2;
        this.powerUp.y -= 2;
      }
      else if (this.powerUp.pattern == 32)
      {
        this.powerUp.x -= 2;
        this.powerUp.y -= 2;
      }
      else if (this.powerUp.pattern == 33)
      {
        this.powerUp.x -= 2;
        this.powerUp.y += 2;
      }
      // Bounces off the edges for a while, then leaves the screen
      if (this.powerUp.age < 100)
      {
        // Only the first matching edge is tested each frame, and the direction it picks always
        // points back inside. After age reaches 100 this test stops.
        if (this.powerUp.x < 0)
          this.powerUp.pattern = 30;
        else if (this.powerUp.y < 0)
          this.powerUp.pattern = 33;
        else if (this.powerUp.x > this.screenWidth)
          this.powerUp.pattern = 32;
        else if (this.powerUp.y > this.screenHeight)
          this.powerUp.pattern = 31;
      }
      else if ((this.powerUp.x < 0) || (this.powerUp.x > this.screenWidth) || (this.powerUp.y < 0) || (this.powerUp.y > this.screenHeight))
      {
        // After 100 frames it no longer bounces and is reset once it is past any edge.
        this.powerUp.reset();
      }
      this.powerUp.age += 1;
    }
    // Each live shot is tested against each live enemy with a box under 6 px on both axes. In boss
    // fights enemyCount is 1 and enemies[0] is the boss, so this loop also damages the boss.
    for (k = 0; k < this.shotLimit; k++)
    {
      this.tmpSprite = this.playerShots[k];
      if (this.tmpSprite.placed)
        for (i = 0; i < this.enemyCount; i++)
        {
          this.tmpEnemy = this.enemies[i];
          if ((this.tmpEnemy.placed) && (Math.abs(this.tmpSprite.x - this.tmpEnemy.x) < 6) && (Math.abs(this.tmpSprite.y - this.tmpEnemy.y) < 6))
          {
            // loadLevel gives shots damage 10, so a level 1 enemy (10 hit points) dies from one
            // shot and a level 5 enemy (30 hit points) needs three.
            this.tmpEnemy.hitPoints -= this.tmpSprite.damage;
            this.tmpSprite.explode();
            if (this.tmpEnemy.hitPoints <= 0)
            {
              this.tmpEnemy.explode();
              // Kill points are the enemy's points, which come from scoreValue: 10 to 20 in normal
              // stages, 10 or 20 in bonus stages, and 100 to 500 for a boss.
              score += this.tmpEnemy.points;
              // An enemy whose dropKind is not 2 drops a power-up only while no other power-up is
              // on screen. The power-up takes the enemy's dropKind and starts moving up-left
              // (pattern 32).
              if ((this.tmpEnemy.dropKind != 2) && (!this.powerUp.placed))
              {
                this.powerUp.setPosition(this.tmpEnemy.x, this.tmpEnemy.y);
                this.powerUp.dropKind = this.tmpEnemy.dropKind;
                this.powerUp.pattern = 32;
              }
              // From an empty meter, ten kills reach 30 and the eleventh takes it to 33.
              if (this.bombCharge < 31)
                this.bombCharge += 3;
              this.killCount += 1;
            }
          }
        }
    }
    // In bonus stages enemy bullets are not tested. Any contact with an enemy within 11 px across
    // and 12 px down explodes the player at once, and the explosion branch below then moves on to
    // the next level.
    if (this.bonusMode)
      for (i = 0; i < this.enemyCount; i++)
      {
        this.tmpSprite = this.enemies[i];
        if ((this.tmpSprite.placed) && (Math.abs(this.tmpSprite.x - this.player.x) < 11) && (Math.abs(this.tmpSprite.y - this.player.y) < 12))
        {
          playSound(5);
          this.player.explode();
          break;
        }
      }
    else
    {
      for (k = 0; k < this.enemyBulletCount; k++)
      {
        this.tmpSprite = this.enemyBullets[k];
        // An enemy bullet's damage is set by loadLevel from enemyDamage. On
        // level 1 that is 10, so ten hits take the player from 100 to 0.
        if ((this.tmpSprite.placed) && (Math.abs(this.tmpSprite.x - this.player.x) < 6) && (Math.abs(this.tmpSprite.y - this.player.y) < 7))
        {
          playSound(5);
          this.player.hitPoints -= this.tmpSprite.damage;
          this.tmpSprite.explode();
          if (this.player.hitPoints <= 0)
            this.player.explode();
        }
      }
      for (k = 0; k < this.enemyCount; k++)
      {
        this.tmpSprite = this.enemies[k];
        if ((this.tmpSprite.placed) && (Math.abs(this.tmpSprite.x - this.player.x) < 11) && (Math.abs(this.tmpSprite.y - this.player.y) < 12))
        {
          playSound(5);
          // Body contact costs both sides. The player loses the enemy's damage in hit points and
          // the enemy loses the player's (10, set in startNewGame). The loss repeats on every
          // frame they overlap.
          this.player.hitPoints -= this.tmpSprite.damage;
          this.tmpSprite.hitPoints -= this.player.damage;
          if (this.player.hitPoints <= 0)
            this.player.explode();
          if (this.tmpSprite.hitPoints <= 0)
            this.tmpSprite.explode();
        }
      }
    }
    // Pickup box: under 11 px across and 12 px down. Kind 0 raises the weapon up to level 3 and
    // then gives 200 points instead. Kind 1 heals by healAmount, capped at 100, or gives 200 at
    // full health. Example on level 3: 70 + 60 is capped to 100.
    if ((this.powerUp.placed) && (Math.abs(this.powerUp.x - this.player.x) < 11) && (Math.abs(this.powerUp.y - this.player.y) < 12))
    {
      if (this.powerUp.dropKind == 0)
      {
        playSound(4);
        if (this.weaponLevel < 3)
          this.weaponLevel += 1;
        else
          score += 200;
      }
      else if (this.powerUp.dropKind == 1)
      {
        if (this.player.hitPoints >= 100)
          score += 200;
        else
        {
          this.player.hitPoints += this.healAmount;
          if (this.player.hitPoints > 100)
            this.player.hitPoints = 100;
        }
      }
      this.powerUp.reset();
    }
    // Counted before the banner and stage checks at the end, so the banner shows for frames 1 to 9
    // of a stage.
    this.frameCount += 1;
    if (this.player.placed)
    {
      // Each step is 5 px and is taken only while the player is inside the margin, so the last
      // step can end up to 5 px past it: y 6 moves to 1.
      switch (this.moveDirection)
      {
      case 2:
        if (this.player.y > 5)
          this.player.y -= 5;
        break;
      case 4:
        if (this.player.x > 5)
          this.player.x -= 5;
        break;
      case 6:
        if (this.player.x < this.screenWidth - 5)
          this.player.x += 5;
        break;
      case 8:
        if (this.player.y < this.screenHeight - 7)
          this.player.y += 5;
      }
      // The cells are 29, 27 and 29 px tall, and the y offset is changed to match so the sprite
      // stays centred on player.y.
      if (this.playerFrame >= 10)
        drawSpriteFrame(g, this.player.x - 13, this.player.y - 15, this.images[5], 0, 0, 26, 29, this.topLeftAnchor);
      else if (this.playerFrame >= 5)
        drawSpriteFrame(g, this.player.x - 13, this.player.y - 14, this.images[5], 0, 32, 26, 27, this.topLeftAnchor);
      else if (this.playerFrame >= 0)
        drawSpriteFrame(g, this.player.x - 13, this.player.y - 15, this.images[5], 0, 62, 26, 29, this.topLeftAnchor);
      this.playerFrame = (this.playerFrame <= 14 ? this.playerFrame + 1 : 0);
    }
    else if (this.player.exploding)
    {
      // The death explosion plays for three frames, taking columns 0, 22 and 44 of images[7]. In a
      // bonus stage a hit is not fatal: the player is placed again and the next level starts.
      // Otherwise gameOver ends the run after the banner.
      drawSpriteFrame(g, this.player.x - 11, this.player.y - 11, this.images[7], this.player.elapsed * 22, 0, 22, 22, this.topLeftAnchor);
      this.player.elapsed += 1;
      if (this.player.elapsed >= 3)
        if (this.bonusMode)
        {
          // The player is placed again straight away. Hit points are left as they were, since
          // loadLevel does not touch the player.
          this.player.placed = true;
          if (this.level + 1 <= 5)
            loadLevel(this.level + 1);
          else
          {
            saveScores(this.score);
            setState(15);
          }
        }
        else
        {
          // With gameOver set and frameCount 0, the end banner shows for ten frames before the
          // state changes to 11.
          this.player.reset();
          this.gameOver = true;
          this.frameCount = 0;
          return;
        }
    }
    // In boss fights ordinary enemies are not drawn; the boss image is chosen by level from
    // images[17] to images[21], centred on its position.
    if (this.bossMode)
    {
      if (this.boss.placed)
      {
        if (this.level == 1)
          g.drawImage(this.images[17], this.boss.x, this.boss.y, this.imageAnchor);
        else if (this.level == 2)
          g.drawImage(this.images[18], this.boss.x, this.boss.y, this.imageAnchor);
        else if (this.level == 3)
          g.drawImage(this.images[19], this.boss.x, this.boss.y, this.imageAnchor);
        else if (this.level == 4)
          g.drawImage(this.images[20], this.boss.x, this.boss.y, this.imageAnchor);
        else if (this.level == 5)
          g.drawImage(this.images[21], this.boss.x, this.boss.y, this.imageAnchor);
      }
      else if (this.boss.exploding)
      {
        // When the boss dies, four explosions are drawn around boss.x and boss.y, each at a
        // different point of the three-frame cycle through (elapsed + n) % 3. After 21 frames
        // (seven cycles) level 5 goes to the win screen and earlier levels go to the bonus stage.
        drawSpriteFrame(g, this.boss.x - 5 - 11, this.boss.y + 3 - 11, this.images[7], (this.boss.elapsed + 1) % 3 * 22, 0, 22, 22, this.topLeftAnchor);
        drawSpriteFrame(g, this.boss.x - 11, this.boss.y - 11, this.images[7], (this.boss.elapsed + 2) % 3 * 22, 0, 22, 22, this.topLeftAnchor);
        drawSpriteFrame(g, this.boss.x + 6 - 11, this.boss.y - 11, this.images[7], this.boss.elapsed % 3 * 22, 0, 22, 22, this.topLeftAnchor);
        drawSpriteFrame(g, this.boss.x + 3 - 11, this.boss.y - 5 - 11, this.images[7], this.boss.elapsed % 3 * 22, 0, 22, 22, this.topLeftAnchor);
        this.boss.elapsed += 1;
        // The bonus stage or the win screen starts here; the early return skips the rest of this
        // frame's drawing.
        if (this.boss.elapsed >= 21)
        {
          playSound(6);
          if (this.level == 5)
          {
            saveScores(this.score);
            setState(15);
          }
          else
          {
            startBonusStage();
          }
          return;
        }
      }
      // In boss fights shot hits use the 22-px explosion cells of images[7]. Elsewhere they use
      // the 15 × 14 cells of images[6].
      for (k = 0; k < this.shotLimit; k++)
      {
        this.tmpSprite = this.playerShots[k];
        if (this.tmpSprite.placed)
        {
          g.drawImage(this.images[8], this.tmpSprite.x, this.tmpSprite.y, this.imageAnchor);
        }
        else if (this.tmpSprite.exploding)
        {
          drawSpriteFrame(g, this.tmpSprite.x - 11, this.tmpSprite.y - 11, this.images[7], this.tmpSprite.elapsed * 22, 0, 22, 22, this.topLeftAnchor);
          this.tmpSprite.elapsed += 1;
          // Three explosion frames, then the slot is reset and can be used again.
          if (this.tmpSprite.elapsed >= 3)
            this.tmpSprite.reset();
        }
      }

    }
    else {
      for (k = 0; k < this.enemyCount; k++) {
        this.tmpSprite = this.enemies[k];
        if (this.tmpSprite.placed) {
          // Enemy frames are 15×15 cells, with the column chosen by spriteColumn and the row by
          // level.
          // images[10] must therefore hold four columns and five rows.
          drawSpriteFrame(g, this.tmpSprite.x - 8, this.tmpSprite.y - 8, this.images[10], this.tmpSprite.spriteColumn * 15, (this.level - 1) * 15, 15, 15, this.topLeftAnchor);
        } else if (this.tmpSprite.exploding) {
          // A dead enemy plays three 22-px explosion frames at its last position before its slot
          // is reset.
          drawSpriteFrame(g, this.tmpSprite.x - 11, this.tmpSprite.y - 11, this.images[7], this.tmpSprite.elapsed * 22, 0, 22, 22, this.topLeftAnchor);
          this.tmpSprite.elapsed += 1;
          if (this.tmpSprite.elapsed >= 3) {
            this.tmpSprite.reset();
          }
        }
      }
      for (k = 0; k < this.shotLimit; k++) {
        this.tmpSprite = this.playerShots[k];
        if (this.tmpSprite.placed) {
          g.drawImage(this.images[8], this.tmpSprite.x, this.tmpSprite.y, this.imageAnchor);
        } else if (this.tmpSprite.exploding) {
          drawSpriteFrame(g, this.tmpSprite.x - 8, this.tmpSprite.y - 7, this.images[6], this.tmpSprite.elapsed * 15, 0, 15, 14, this.topLeftAnchor);
          this.tmpSprite.elapsed += 1;
          if (this.tmpSprite.elapsed >= 3) {
            this.tmpSprite.reset();
          } 
        } 
      }  
    } 
    // Enemy bullets and their small explosions are drawn in every mode.
    for (k = 0; k < this.enemyBulletCount; k++) {
      this.tmpSprite = this.enemyBullets[k];
      if (this.tmpSprite.placed) {
        g.drawImage(this.images[9], this.tmpSprite.x, this.tmpSprite.y, this.imageAnchor);
      } else if (this.tmpSprite.exploding) {
        drawSpriteFrame(g, this.tmpSprite.x - 8, this.tmpSprite.y - 7, this.images[6], this.tmpSprite.elapsed * 15, 0, 15, 14, this.topLeftAnchor);
        this.tmpSprite.elapsed += 1;
        if (this.tmpSprite.elapsed >= 3)
          this.tmpSprite.reset();
      }
    }
    // The seven bomb sprites are drawn centred on their points while the bomb rises.
    if (this.bombActive)
      for (k = 0; k < 7; k++)
        g.drawImage(this.images[11], this.bombX[k], this.bombY[k], this.imageAnchor);
    // The cell is picked by dropKind: 0 and 1 select 22-px columns of images[12].
    if (this.powerUp.placed)
      drawSpriteFrame(g, this.powerUp.x - 11, this.powerUp.y - 10, this.images[12], this.powerUp.dropKind * 22, 0, 22, 21, this.topLeftAnchor);
    if (this.level < 5) {
      // The health bar is revealed from a full-length image by clipping to
      // player.hitPoints * 31 / 100 pixels. Full health (100) shows 31 px and 50 shows 15 px.
      g.setClip(3, 3, this.player.hitPoints * 31/100, 4);
      g.drawImage(this.images[13], 2, 2, 0);
      // The bomb meter uses the same image on the right, bombCharge pixels wide, so a full 31
      // matches the full health bar.
      g.setClip(this.screenWidth - 34, 3, this.bombCharge, 4);
      g.drawImage(this.images[13], this.screenWidth - 35, 2, 0);
      g.setColor(0);
    } else {
      // Level 5 uses images[14] for both bars and a different banner colour, set below.
      g.setClip(3, 3, this.player.hitPoints* 31/100, 4);
      g.drawImage(this.images[14], 2, 2, 0);
      g.setClip(this.screenWidth - 34, 3, this.bombCharge, 4);
      g.drawImage(this.images[14], this.screenWidth - 35, 2, 0);
      g.setColor(16777215);
    } 
    // Digits come from a strip of 6-px cells: character c uses column (c - '0') × 6, and digits
    // are 7 px apart from x = 40. Score 305 uses columns 18, 0 and 30.
    this.scoreText = String.valueOf(this.score);
    for (k = 0; k < this.scoreText.length(); k++) {
      if (this.level < 5) {
        drawSpriteFrame(g, 40 + k * 7, 1, this.images[15], (this.scoreText.charAt(k) - 48) * 6, 0, 6, 10, this.topLeftAnchor);
      } else {
        drawSpriteFrame(g, 40 + k * 7, 1, this.images[16], (this.scoreText.charAt(k) - 48) * 6, 0, 6, 10, this.topLeftAnchor);
      } 
    } 
    // For the first ten frames one banner shows, in this order of priority: game over, bonus
    // stage, boss, then the level number.
    if (this.frameCount < 10) {
      if (this.level < 5) {
        g.setColor(0);
      } else {
        g.setColor(16777215);
      } 
      if (this.gameOver) {
        g.setFont(this.smallFont);
        g.drawString("游戏结束", this.centerX, 30, this.textAnchor);
        // playSound(3) is called on each of the ten game-over frames.
        playSound(3);
      } else if (this.bonusMode) {
        g.setFont(this.smallFont);
        g.drawString("奖励关", this.centerX, 30, this.textAnchor);
      } else if (this.bossMode) {
        g.setFont(this.smallFont);
        g.drawString("老板", this.centerX, 30, this.textAnchor);
      } else {
        g.setFont(this.smallFont);
        g.drawString("第 " + this.level + " 关", this.centerX, 30, this.textAnchor);
      } 
    } else {
      if (this.gameOver) {
        // After the banner the score goes into the table and the game-over screen is shown.
        saveScores(this.score);
        setState(11);
        return;
      } 
      // Once the stage time is up and no enemy is left, move on
      if (this.frameCount > this.levelTimeLimit) {
        if (this.bonusMode) {
          // The empty loop stops at the first live enemy; k equal to enemyCount means no enemy is
          // left.
          for (k = 0; k < this.enemyCount && 
              !this.enemies[k].placed; k++) {
          
          }
          // A bonus stage ends only when time is up and the field is clear. After level 5 it goes
          // to the win screen.
          if (k == this.enemyCount) {
            if (this.level + 1 <= 5) {
              loadLevel(this.level + 1);
            } else {
              saveScores(this.score);
              setState(15);
            } 
          }
        } else if (!this.bossMode) {
          // Boss fights are left out here; they end through the boss explosion instead.
          for (k = 0; k < this.enemyCount && 
              !this.enemies[k].placed; k++) {
          
          }
          if (k == this.enemyCount)
            startBossFight(); 
        } 
      }
    }
  }

  /**
   * Turns the current level into a boss fight. It clears the enemy slots and makes enemies[0] the
   * boss, so loops over enemyCount = 1 slots reach only the boss. Each level sets the boss's hit
   * points, damage, points and path. The path code handles patterns 10 to 12, and levels 4 and 5
   * reuse 10 and 11.
   */
  private void startBossFight() {
    int x;
    int y;
    int hitPoints;
    int damage;
    this.bonusMode = false;
    this.bossMode = true;
    for (int i = 0; i < 10; i++)
      this.enemies[i].reset(); 
    // The boss shares slot 0, so shot hits, contact and score handling apply to it through the
    // enemy loops.
    this.boss = this.enemies[0];
    this.boss.reset();
    if (this.level == 1) {
      x = this.screenWidth / 2;
      y = 0;
      hitPoints = 400;
      damage = 10;
      // The boss branch of the stage-end check does nothing, so this limit has no effect in boss
      // mode.
      this.levelTimeLimit = 1;
      this.enemyBulletCount = 5;
      this.enemyCount = 1;
      this.scoreValue = 100;
      // The pattern is set after reset, in case reset clears it; spawn below follows.
      this.boss.pattern = 10;
    } else if (this.level == 2) {
      x = this.screenWidth / 2;
      y = 0;
      hitPoints = 400;
      damage = 15;
      this.levelTimeLimit = 1;
      this.enemyBulletCount = 5;
      this.enemyCount = 1;
      this.scoreValue = 200;
      this.boss.pattern = 11;
    } else if (this.level == 3) {
      x = this.screenWidth / 2;
      y = 0;
      hitPoints = 500;
      damage = 20;
      this.levelTimeLimit = 1;
      this.enemyBulletCount = 5;
      this.enemyCount = 1;
      this.scoreValue = 300;
      this.boss.pattern = 12;
    } else if (this.level == 4) {
      x = this.screenWidth / 2;
      y = 0;
      hitPoints = 600;
      damage = 25;
      this.levelTimeLimit = 1;
      this.enemyBulletCount = 5;
      this.enemyCount = 1;
      this.scoreValue = 400;
      this.boss.pattern = 10;
    } else {
      x = this.screenWidth / 2;
      y = 0;
      hitPoints = 700;
      damage = 25;
      this.levelTimeLimit = 1;
      this.enemyBulletCount = 5;
      this.enemyCount = 1;
      this.scoreValue = 500;
      this.boss.pattern = 11;
    } 
    // The boss has 400 to 700 hit points and deals 10 to 25 damage on contact.
    this.boss.spawn(x, y, hitPoints, damage);
    this.boss.points = this.scoreValue;
    this.killCount = 0;
    // Restarting frameCount shows the boss banner for ten frames.
    this.frameCount = 0;
  }

  /**
   * Turns the stage into a bonus run of 300 frames of falling enemies, using 6 to 10 slots by
   * level. It keeps the level number, so the level banner logic is skipped until loadLevel runs
   * for the next level.
   */
  private void startBonusStage() {
    this.bonusMode = true;
    this.bossMode = false;
    for (int i = 0; i < 10; i++)
      this.enemies[i].reset(); 
    // Every level gets the same values except the slot count, which grows by one per level.
    if (this.level == 1) {
      this.levelTimeLimit = 300;
      this.enemyHitPoints = 20;
      this.enemyDamage = 10;
      this.enemyCount = 6;
      this.scoreValue = 10;
    } else if (this.level == 2) {
      this.levelTimeLimit = 300;
      this.enemyHitPoints = 20;
      this.enemyDamage = 10;
      this.enemyCount = 7;
      this.scoreValue = 10;
    } else if (this.level == 3) {
      this.levelTimeLimit = 300;
      this.enemyHitPoints = 20;
      this.enemyDamage = 10;
      this.enemyCount = 8;
      this.scoreValue = 10;
    } else if (this.level == 4) {
      this.levelTimeLimit = 300;
      this.enemyHitPoints = 20;
      this.enemyDamage = 10;
      this.enemyCount = 9;
      this.scoreValue = 10;
    } else {
      this.levelTimeLimit = 300;
      this.enemyHitPoints = 20;
      this.enemyDamage = 10;
      this.enemyCount = 10;
      this.scoreValue = 10;
    } 
    // Restarts the banner, which shows the bonus label during a bonus stage.
    this.frameCount = 0;
  }

  /**
   * Sets the stage parameters for levels 1 to 5; any other value takes level 5's. It then resets
   * every pool slot with its damage and hit points and clears the bomb, bonus, boss and game-over
   * flags and the power-up. The player, score, weapon level and bomb meter carry over.
   */
  private void loadLevel(int level) {
    this.level = level;
    if (this.level == 1) {
      this.enemyBulletCount = 5;
      this.enemyCount = 4;
      this.enemyHitPoints = 10;
      this.enemyDamage = 10;
      // Heal per pickup falls from 100 on level 1 to 40 on level 5.
      this.healAmount = 100;
      this.levelTimeLimit = 600;
      this.scoreValue = 10;
    } else if (this.level == 2) {
      this.enemyBulletCount = 7;
      this.enemyCount = 5;
      this.enemyHitPoints = 10;
      this.enemyDamage = 10;
      this.healAmount = 80;
      this.levelTimeLimit = 600;
      this.scoreValue = 10;
    } else if (this.level == 3) {
      this.enemyBulletCount = 9;
      this.enemyCount = 6;
      this.enemyHitPoints = 20;
      this.enemyDamage = 15;
      this.healAmount = 60;
      this.levelTimeLimit = 300;
      this.scoreValue = 20;
    } else if (this.level == 4) {
      this.enemyBulletCount = 11;
      this.enemyCount = 7;
      this.enemyHitPoints = 20;
      this.enemyDamage = 15;
      this.healAmount = 60;
      this.levelTimeLimit = 600;
      this.scoreValue = 20;
    } else {
      this.enemyBulletCount = 13;
      this.enemyCount = 8;
      this.enemyHitPoints = 30;
      this.enemyDamage = 20;
      this.healAmount = 40;
      this.levelTimeLimit = 600;
      this.scoreValue = 20;
    }
    this.killCount = 0;
    // All ten and twenty slots are reset, not only the first enemyCount or enemyBulletCount,
    // because the counts change between stages. enemyDamage is the damage of enemy bullets as
    // well as of contact with an enemy.
    for (int i = 0; i < 10; i++) {
      this.playerShots[i].reset();
      // Shots always deal 10, whatever the level; only enemy hit points grow.
      this.playerShots[i].damage = 10;
    }
    for (int i = 0; i < 10; i++) {
      this.enemies[i].reset();
      this.enemies[i].hitPoints = this.enemyHitPoints;
      this.enemies[i].damage = this.enemyDamage;
    }
    for (int i = 0; i < 20; i++) {
      this.enemyBullets[i].reset();
      this.enemyBullets[i].damage = this.enemyDamage;
    }
    this.bombActive = false;
    this.bonusMode = false;
    this.bossMode = false;
    // Clears any power-up still on screen from the last stage.
    this.powerUp.reset();
    this.gameOver = false;
    // Restarts the banner, which shows the level number.
    this.frameCount = 0;
  }

  // Splits the text into lines no wider than the given width
  public static String[] wrapText(Font font, String text, int width) {
    int i = 0;
    int k = 0;
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    while (i < text.length()) {
      // A newline ends the current line and is dropped.
      if (text.charAt(i) == '\n') {
        lines.addElement(line);
        line = new StringBuffer();
        k = 0;
        i++;
      } else {
        // Wraps per character, not per word: a character that would pass width starts a new line.
        // If the very first character is wider than width, an empty line is added before it.
        if (k + font.charWidth(text.charAt(i)) > width) {
          lines.addElement(line);
          line = new StringBuffer();
          k = 0;
        }
        line.append(text.charAt(i));
        k += font.charWidth(text.charAt(i));
        i++;
      }
    }
    // The last line is always added, so empty text gives one empty line.
    lines.addElement(line);
    String[] result = new String[lines.size()];
    for (int m = 0; m < result.length; m++)
      result[m] = new String((StringBuffer)lines.elementAt(m));
    return result;
  }

  public static int drawWrappedText(Graphics g, int top, int bottom, Font font, String[] lines, int x, int y, int anchor) {
    // Line pitch is the font height + 1; drawHelp's scroll offset uses the same pitch.
    int i = font.getHeight() + 1;
    for (int j = 0; j < lines.length; j++) {
      // Only lines whose y lies in [top, bottom) are drawn. The method returns the y below the
      // last line.
      if ((top <= y) && (y < bottom))
        g.drawString(lines[j], x, y, anchor);
      y += i;
    }
    // The returned y is one pitch below the last line, drawn or not.
    return y;
  }

  static {
    // One size per sound slot, indexed 0 to 6 by loadResource as index - 23.
    soundSizes = new int[] { 63, 24, 21, 44, 28, 27, 47 };
  }
}
