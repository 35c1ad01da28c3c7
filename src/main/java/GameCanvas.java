/*
 * Runs the whole game on one canvas. A thread started by the constructor loops over an integer
 * state, and each pass runs that state's input handler where it has one, draws the screen into an
 * off-screen 176×220 image, then copies it to the display through paint. Key events only set bits
 * in keysHeld and the keyDown flag, and the handlers read and clear them on the game thread, so
 * most menu actions happen once per press. Startup goes through states 3, 80, 4, 22 and 23 to the
 * main menu (5), from which single races, the career, the tutorial and the option screens branch.
 * Races are built by startRace and advanced by render, and career results flow through
 * writeScores, sortRanking and the ranking screens. Dialog boxes share slotSelectionAnimX as their
 * open, shown and closing phase, and previousState as the screen to return to.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the constructor can start a thread on the canvas itself. paint and the
 * key callbacks are called by the platform; everything else runs inside run().
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Owning MIDlet, used to look up the Display and to exit the application.
    */
   private Trial midlet;
   /**
    * Map frame for each of the 14 stages (index 0..13). The value also selects the row of
    * mapPositions, so every entry must stay within 0..3.
    */
   public static final int[] mapFrames = new int[]{2, 2, 2, 2, 3, 1, 0, 2, 2, 1, 2, 2, 2, 3};
   /**
    * Where each map frame is drawn. It is indexed through mapFrames, never by stage directly.
    */
   public static final int[][] mapPositions = new int[][]{{35, 42}, {31, 41}, {43, 43}, {47, 42}};
   /**
    * Offset of each stage's marker from the drawn map frame, one row per stage 0..13, added to the
    * mapPositions entry that mapFrames selects.
    */
   public static final int[][] markerOffsets = new int[][]{{29, 63}, {25, 54}, {19, 82}, {51, 77}, {71, 48}, {94, 40}, {58, 67}, {46, 54}, {81, 40}, {35, 75}, {43, 44}, {50, 36}, {40, 32}, {17, 14}};
   /**
    * Current screen as an integer code, read by the switch in run(). Handlers change it to move
    * between screens, and most transitions also reset caretX because every screen gives the caret
    * its own meaning. Code 3 waits for the canvas to be shown, 100 is a running race and 90 a
    * hidden canvas.
    */
   private int state = 3;
   /**
    * Screen to return to after a hide (state 90), a progress box or a dialog close animation.
    * closeDialog and drawProgressBox branch on its value, so it must be set before entering states
    * 20, 24, 25 or 29.
    */
   private int previousState = 3;
   /**
    * Index of the chosen language. It selects the string tables and the row of balloonDimensions
    * and balloonHeights, so it must stay within 0..3. It also picks the soft-key font in
    * drawBackNextSprite.
    */
   private int language = 0;
   private boolean running = true;
   /**
    * Target frame period in milliseconds for the pacing at the end of each loop pass, about 14
    * frames per second.
    */
   private long frameDelay = 70L;
   /**
    * Set by keyPressed and cleared by keyReleased. Most handlers act only while it is true and
    * then clear it themselves, so a held key triggers a menu action once even though its bit in
    * keysHeld stays set. The race reads keysHeld directly for held controls.
    */
   public boolean keyDown;
   // pressed keys: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 right soft key, 64 left soft key
   public int keysHeld;
   public boolean showLeftSoftkey = false;
   public boolean showRightSoftkey = false;
   /**
    * markerBlink toggles between 1 and 0 whenever blinkCounter passes 3, which gives the blinking
    * stage marker in drawStageInfo.
    */
   public int markerBlink = 1;
   public int blinkCounter = 0;
   /**
    * Career player name, edited letter by letter in handleNameInput and copied to and from
    * SaveData with the rest of the career.
    */
   public StringBuffer playerName = new StringBuffer();
   /**
    * Tutorial tip state. balloonVisible is the tip's lifetime, balloonExpanded set to false asks
    * render to play the opening animation once, and balloonAnimating keeps the popup drawn until
    * balloonVisible drops.
    */
   private boolean balloonVisible = false;
   private boolean balloonExpanded = true;
   private boolean balloonAnimating = false;
   /**
    * Holds the time the current tip was shown, not an end time. -1 means no timer is running, and
    * updateBalloonTimer compares the elapsed time with the duration.
    */
   private long balloonExpireTime = -1L;
   /**
    * Tip index into GameAssets.tips, plus the balloon's position and size, all filled in by
    * setBalloon.
    */
   private int tipIndex = -1;
   private int balloonAnimX = 0;
   private int balloonAnimY = 0;
   private int balloonAnimWidth = 0;
   private int balloonAnimHeight = 0;
   /**
    * Balloon widths by language row (0..3) and tip column (0..4). balloonHeights below has the
    * same shape, and the tutorial reads both with the current language and the tip number.
    */
   private static final int[][] balloonDimensions = new int[][]{{120, 120, 162, 162, 120}, {120, 120, 162, 162, 120}, {120, 120, 162, 162, 120}, {162, 170, 190, 168, 160}};
   private static final int[][] balloonHeights = new int[][]{{40, 40, 54, 54, 40}, {40, 40, 54, 54, 40}, {40, 40, 54, 54, 40}, {54, 80, 90, 56, 90}};
   // dialog phase: 1 opening, 0 shown, -1 closing
   private int slotSelectionAnimX = 0;
   /**
    * Size of the box that openDialog grows and closeDialog shrinks. Every opener sets it to 160 by
    * 80 before switching the phase to 1.
    */
   private int slotSelectionAnimW = 0;
   private int slotSelectionAnimH = 0;
   /**
    * Options row that opened the settings dialog: 0 language, 2 music volume, 4 effect volume.
    * handleSettingDialog and drawSettingDialog switch on it, and on close it becomes caretX so the
    * options caret lands back on the same row.
    */
   private int slotSelectedBank = 0;
   /**
    * Slot 0 always holds the player's character and score, and slots 1..4 hold the rivals.
    * handleCharacterSelect fills the IDs with five different characters, and writeScores adds to
    * the scores after each career stage.
    */
   private int[] characterIDs = new int[]{0, 0, 0, 0, 0};
   private int[] characterScores = new int[]{0, 0, 0, 0, 0};
   private int screenWidth;
   private int screenHeight;
   /**
    * Off-screen buffer at the fixed 176×220 size. All drawing goes here through bufferGraphics and
    * paint only copies it, so a frame is never shown half drawn.
    */
   private Image bufferImage;
   private Graphics bufferGraphics;
   private Scenery scenery;
   public GameScene scene;
   public SoundManager sound;
   /**
    * Stage whose map and texts drawStageInfo shows. It indexes mapFrames, markerOffsets and the
    * option and hint labels, so it must stay in 0..13.
    */
   private int infoStage = 0;
   // 0 single race, 1 career, 2 tutorial
   public int gameMode = 0;
   /**
    * Cursor shared by every screen. It can be a menu row, a stage or character in the carousels,
    * the letter position in the name, or the first visible line in help and about. Because each
    * screen reads it differently, transitions reset it, mostly to 0.
    */
   private int caretX = 0;
   /**
    * Values shown by the options rows, by row index: 0 language, 1 music off flag, 2 music volume,
    * 3 effects off flag, 4 effect volume. For the two flags 0 means on and 1 off, matching the
    * column in GameAssets.settingChoices.
    */
   private int[] settingValues = new int[]{0, 0, 0, 0, 0};
   /**
    * Counts 0..80 in drawHud. Frames 0..39 draw the lit lamp, 40..79 the dark one, and the next
    * frame resets the count.
    */
   private int lampTimer = 0;
   /**
    * Stage being played, 0..13. It is static so other classes can read it. It selects the level,
    * the time limit, the checkpoint and the HUD flag.
    */
   public static int currentStage = 0;
   public int selectedCharacter;
   /**
    * Remaining race time in frames. render lowers it by one per frame, and each crash takes 50
    * more when over 50 remain. startRace sets it to 1200, 3000 or 9000 by stage tier.
    */
   public int timeLeft = 0;
   /**
    * True while the camera sweep before a race runs. During the sweep the scene does not step, and
    * the soft keys skip the sweep instead of pausing.
    */
   public boolean introSweep;
   /**
    * Camera centre for the intro sweep. render moves introX 5 pixels per frame, starting from 30.
    */
   public int introX = 30;
   public int introY = 50;
   public int stageTime = 0;
   /**
    * Scores and character IDs sorted highest first by sortRanking, for the ranking and career end
    * screens.
    */
   public int[] rankScores = new int[5];
   public int[] rankCharacters = new int[5];
   private boolean confirmOverwrite = false;
   /**
    * Logo animation counter in state 80: 100 frames with 50 ms sleeps, about five seconds.
    */
   public int logoFrame = 0;
   public int logoFrames = 100;
   /**
    * Frame counters for the three menu background animations. drawMenuBackground advances all
    * three once per drawn frame, and each animation resets its own.
    */
   private int cornerTimer = 0;
   private boolean cornerPhase = true;
   private int flagTimer = 0;
   private int sparkleTimer = 0;
   /**
    * False while the canvas is hidden and the loop waits in state 90. This keeps the hide branch
    * in run() from firing again on each pass.
    */
   public boolean active = true;
   private long fpsTime = 0L;
   private int frameCount = 0;
   /**
    * Bonus points from the last career stage, set by writeScores and shown by drawCareerResult.
    * Their sum is what the player gained.
    */
   public int finishBonus = 0;
   public int livesBonus = 0;
   public int timeBonus = 0;
   /**
    * Whether SaveData had no saved career when last checked. The progress box uses it to choose
    * between the bar and the no-save message.
    */
   public boolean saveMissing = true;
   /**
    * Key codes that must be typed in order on the help screen. drawHiddenText compares each
    * recorded key with the entry at cheatProgress.
    */
   private int[] cheatCode = new int[]{54, 54, 50, 52, 53, 52, 56, 57};
   /**
    * Text shown once the key sequence is complete, with hiddenTextTail as its last part. On
    * completion both arrays are XORed with 10 in place, once, and drawHiddenText draws the result.
    */
   private byte[] hiddenText = new byte[]{94, 98, 99, 121, 42, 124, 111, 120, 121, 99, 101, 100, 42, 101, 108, 42, 126, 98, 111, 42, 107, 122, 122, 102, 99, 105, 107, 126, 99, 101, 100, 42, 99, 121, 42, 110, 99, 121, 126, 120, 99, 104, 127, 99, 126, 111, 110, 42, 104, 115, 42};
   private byte[] hiddenTextTail = new byte[]{93, 75, 67, 94, 62, 83, 69, 95};
   /**
    * cheatProgress counts matched keys and cheatMisses counts wrong ones. After two misses, or
    * once the text has been hidden again, no more input is checked.
    */
   private int cheatProgress = 0;
   private int cheatMisses = 0;
   private boolean cheatActive = false;
   /**
    * Last key code seen on the help screen; keyPending says it has not been read yet. keyPressed
    * records a new key only after drawHiddenText has read the previous one.
    */
   private int lastKey = -50;
   private boolean keyPending = false;
   /**
    * Toggles on each HUD frame while 100 or fewer ticks remain, so the time shows every other
    * frame.
    */
   public int timeBlink = 0;
   /**
    * Track distance of the reached checkpoint, 0 until the rider passes the stage's checkpoint. A
    * crash lays out the scene again at this value.
    */
   public int checkpointX = 0;
   /**
    * Shows the approaching-checkpoint warning in the HUD.
    */
   public boolean showWarning = false;

   /**
    * Uses fixed 176×220 dimensions for the buffer and layout rather than the canvas size. The
    * sound players are created before the thread starts so the first states can use them. The
    * thread is started last so run() sees every field already set.
    */
   public GameCanvas(Trial trial) {
      this.midlet = trial;
      this.setFullScreenMode(true);
      this.screenWidth = 176;
      this.screenHeight = 220;
      this.bufferImage = Image.createImage(this.screenWidth, this.screenHeight);
      this.bufferGraphics = this.bufferImage.getGraphics();
      this.previousState = 3;
      this.state = 3;
      this.sound = new SoundManager();
      this.sound.initPlayers();
      Thread thread = new Thread(this);
      thread.start();
   }

   /**
    * Game loop. Each pass resets the clip, checks for a hidden canvas, runs one state, then waits
    * so that passes start frameDelay apart. Some states block inside a pass (the logo, loading,
    * the race end pause, dialog animations), and the pacing below absorbs that time.
    */
   public final void run() {
      System.out.println("start thread");
      long nextFrame = System.currentTimeMillis();

      while(this.running) {
         // Drawing routines narrow the clip to draw parts of images, so each frame starts again
         // from the full buffer.
         this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         // the canvas got hidden: remember the state and wait in state 90
         if(this.state != 3 && this.active && !this.isShown()) {
            this.previousState = this.state;
            this.state = 90;
            // Nothing restores these flags when the canvas comes back, so sound stays off until
            // the user turns it on again in the options or the pause menu.
            this.sound.musicEnabled = false;
            this.sound.effectsEnabled = false;
            this.sound.stop(-1);
            this.sound.stop(4);
            // The value 1 in settingValues means "off" for music and effects, so both menu rows
            // show off after the hide.
            this.settingValues[3] = this.settingValues[1] = 1;
            this.active = false;
            this.caretX = 0;
            this.keyDown = false;
         }

         switch(this.state) {
            case 0:
               this.sound.stop(4);
               this.sound.stop(-1);
               this.running = false;
               this.midlet.exitApp();
               break;
            case 3:
               // The loop does nothing until the MIDlet has made this canvas the current
               // displayable, so the logo is never drawn off screen.
               if(Display.getDisplay(this.midlet).getCurrent() == this) {
                  this.state = 80;
               }
               break;
            case 4:
               // Loading screen. The splash is flushed first so it stays visible while the tables
               // and images load, and the two 2-second sleeps keep it up at least four seconds.
               // Language 0 is loaded here and reloaded once the player picks a language.
               Image splash = SaveData.loadImage("/splash.png");
               this.bufferGraphics.drawImage(splash, 0, 0, 20);
               this.flushScreen();
               GameAssets.loadStringTables(this.language);
               GameAssets.loadVectorTables();
               this.sleep(2000);
               GameAssets.loadMenuImages();
               GameAssets.loadSprites();
               this.sleep(2000);
               this.state = 22;
               this.caretX = 0;
               break;
            case 5:
               this.handleMainMenu();
               this.drawMainMenu(this.bufferGraphics);
               this.flushScreen();
               break;
            case 6:
               this.handleStageSelect();
               this.drawCourseMenu(this.bufferGraphics);
               this.setSoftkeys(1);
               this.drawBackNextSprite(this.bufferGraphics);
               this.flushScreen();
               break;
            case 7:
               this.handleStageInfo();
               this.drawStageInfo(this.bufferGraphics);
               this.setSoftkeys(1);
               this.drawBackNextSprite(this.bufferGraphics);
               this.flushScreen();
               break;
            case 8:
               this.handleNameInput();
               this.drawNameInput(this.bufferGraphics);
               this.setSoftkeys(1);
               this.drawBackNextSprite(this.bufferGraphics);
               this.flushScreen();
               break;
            // Career stage select shares the single-race code. handleStageSelect reads gameMode
            // and locks the caret to currentStage.
            case 9:
               this.handleStageSelect();
               this.drawCourseMenu(this.bufferGraphics);
               this.setSoftkeys(1);
               this.drawBackNextSprite(this.bufferGraphics);
               this.flushScreen();
               break;
            case 10:
               this.handleCareerStageInfo();
               this.drawStageInfo(this.bufferGraphics);
               this.setSoftkeys(2);
               this.drawBackNextSprite(this.bufferGraphics);
               this.flushScreen();
               break;
            // Tutorial: the handler fakes keys for the rider, and render steps the scene and draws
            // the HUD.
            case 11:
               this.handleTutorial();
               this.render(this.bufferGraphics);
               this.flushScreen();
               break;
            case 12:
               this.handleOptions();
               this.drawOptionsMenu(this.bufferGraphics);
               this.setSoftkeys(0);
               this.drawBackNextSprite(this.bufferGraphics);
               this.flushScreen();
               break;
            case 13:
               this.handleHelp();
               this.drawHelp(this.bufferGraphics);
               this.setSoftkeys(0);
               this.drawBackNextSprite(this.bufferGraphics);
               this.flushScreen();
               break;
            case 14:
               // Pause menus: state 14 during single races uses menu 0, and state 15 during the
               // career uses menu 1, whose row 1 saves.
               this.handlePauseMenu(0);
               this.drawPauseMenu(this.bufferGraphics, 0);
               this.flushScreen();
               break;
            case 15:
               this.handlePauseMenu(1);
               this.drawPauseMenu(this.bufferGraphics, 1);
               this.flushScreen();
               break;
            case 16:
               this.handleRaceResult();
               this.drawRaceResult(this.bufferGraphics);
               this.setSoftkeys(1);
               this.drawBackNextSprite(this.bufferGraphics);
               this.flushScreen();
               break;
            case 17:
               this.handleControls();
               this.drawControls(this.bufferGraphics);
               this.setSoftkeys(1);
               this.drawBackNextSprite(this.bufferGraphics);
               this.flushScreen();
               break;
            case 18:
               this.handleCharacterSelect();
               this.drawCharacterSelect(this.bufferGraphics);
               this.setSoftkeys(1);
               this.drawBackNextSprite(this.bufferGraphics);
               this.flushScreen();
               break;
            case 19:
               this.handleAbout();
               this.drawAbout(this.bufferGraphics);
               this.setSoftkeys(0);
               this.drawBackNextSprite(this.bufferGraphics);
               this.flushScreen();
               break;
            case 20:
               this.handleSettingDialog();
               this.drawSettingDialog(this.bufferGraphics);
               this.flushScreen();
               break;
            case 21:
               this.handleRanking();
               this.drawRanking(this.bufferGraphics);
               this.setSoftkeys(2);
               this.drawBackNextSprite(this.bufferGraphics);
               this.flushScreen();
               break;
            case 22:
               this.handleLanguageSelect();
               this.drawLanguageSelect(this.bufferGraphics);
               this.flushScreen();
               break;
            case 23:
               this.handleSoundPrompt();
               this.drawSoundPrompt(this.bufferGraphics);
               this.flushScreen();
               break;
            // The saving (24) and loading (25) boxes have no input handler. drawProgressBox runs
            // the open, bar and close steps and sets the next state itself.
            case 24:
               this.drawProgressBox(this.bufferGraphics, GameAssets.savingText);
               this.flushScreen();
               break;
            case 25:
               this.drawProgressBox(this.bufferGraphics, GameAssets.footerText);
               this.flushScreen();
               break;
            case 26:
               this.handleCareerMenu();
               this.drawCareerMenu(this.bufferGraphics);
               this.setSoftkeys(0);
               this.drawBackNextSprite(this.bufferGraphics);
               this.flushScreen();
               break;
            case 27:
               this.handleCareerEnd();
               this.drawCareerEnd(this.bufferGraphics);
               this.setSoftkeys(2);
               this.drawBackNextSprite(this.bufferGraphics);
               this.flushScreen();
               break;
            case 28:
               this.handleCareerResult();
               this.drawCareerResult(this.bufferGraphics);
               this.setSoftkeys(2);
               this.drawBackNextSprite(this.bufferGraphics);
               this.flushScreen();
               break;
            case 29:
               this.handleOverwritePrompt();
               this.drawOverwritePrompt(this.bufferGraphics);
               this.flushScreen();
               break;
            // The logo sequence runs entirely inside this pass. The loop blocks for the animation
            // and the two-second still image, then moves on to loading.
            case 80:
               this.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               LogoAnimation.initialize(this.screenWidth, this.screenHeight);

               while(this.logoFrame < this.logoFrames) {
                  LogoAnimation.drawFrame(this.bufferGraphics);
                  this.flushScreen();
                  ++this.logoFrame;
                  this.sleep(50);
               }

               LogoAnimation.release();

               try {
                  Image waitImage = Image.createImage("/wait4u.png");
                  this.bufferGraphics.setColor(255, 255, 255);
                  this.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  this.bufferGraphics.drawImage(waitImage, (this.screenWidth - waitImage.getWidth()) / 2, (this.screenHeight - waitImage.getHeight()) / 2, 0);
                  this.flushScreen();
                  this.sleep(2000);
                  System.gc();
                  Thread.yield();
               } catch (IOException e) {
                  e.printStackTrace();
               }

               this.state = 4;
               break;
            // Waits in 100 ms steps until the canvas is shown again. A hidden race resumes into
            // the pause menu for its mode instead of straight into play, and a tutorial goes back
            // to the main menu. Keys are cleared so that no bit set before the hide keeps acting.
            case 90:
               if(this.isShown()) {
                  if(this.previousState != 100) {
                     this.state = this.previousState;
                  } else if(this.gameMode == 0) {
                     this.state = 14;
                  } else if(this.gameMode == 1) {
                     this.state = 15;
                  } else if(this.gameMode == 2) {
                     this.state = 5;
                  }

                  this.keyDown = false;
                  this.clearKeys();
                  this.caretX = 0;
                  this.active = true;
                  break;
               }

               this.sleep(100);
               break;
            case 100:
               this.handleRace();
               this.render(this.bufferGraphics);
               this.flushScreen();
         }

         // Pacing. nextFrame advances by frameDelay each pass. If the loop has fallen more than
         // 150 ms behind, nextFrame is pulled up to 150 ms behind now. After a long block such as
         // the 3000 ms race end, only about two passes then run without sleeping, instead of
         // dozens.
         nextFrame += this.frameDelay;
         long now;
         if((now = System.currentTimeMillis()) - nextFrame > 150L) {
            nextFrame = now - 150L;
         }

         long wait = nextFrame - now;
         ++this.frameCount;
         // Counts passes within each one-second window and restarts the count when a second has
         // passed.
         if(now - this.fpsTime >= 1000L) {
            this.fpsTime = now;
            this.frameCount = 0;
         }

         if(wait > 0L) {
            try {
               Thread.sleep(wait);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      }

      System.out.println("exit thread");
   }

   /**
    * Up and down wrap the caret over menuLabels, and fire opens the row's screen. The rows are: 0
    * single race, 1 career menu, 2 tutorial, 3 options, 4 help, 5 about, 6 exit.
    */
   private final void handleMainMenu() {
      if(this.keyDown) {
         if((this.keysHeld & 4) != 0 && --this.caretX < 0) {
            this.caretX = GameAssets.menuLabels.length - 1;
         }

         if((this.keysHeld & 8) != 0 && ++this.caretX > GameAssets.menuLabels.length - 1) {
            this.caretX = 0;
         }

         if((this.keysHeld & 16) != 0) {
            switch(this.caretX) {
               case 0:
                  this.state = 6;
                  this.gameMode = 0;
                  break;
               case 1:
                  this.state = 26;
                  this.caretX = 0;
                  this.gameMode = 1;
                  this.resetPlayerName();
                  break;
               // The tutorial starts its race here and skips stage select. startRace loads level
               // 22 only when gameMode is 2, so gameMode must be set first.
               case 2:
                  this.gameMode = 2;
                  this.startRace();
                  this.state = 11;
                  break;
               case 3:
                  this.state = 12;
                  this.caretX = 0;
                  break;
               case 4:
                  this.state = 13;
                  this.caretX = 0;
                  break;
               case 5:
                  this.state = 19;
                  this.caretX = 0;
                  break;
               case 6:
                  this.state = 0;
            }
         }

         this.keyDown = false;
      }

   }

   /**
    * In single mode the caret moves over stages 0..13 with wrapping. In career mode it is pinned
    * to currentStage, so fire or the right soft key only confirms the next stage. Both confirm
    * keys copy the caret into infoStage and currentStage before leaving.
    */
   private final void handleStageSelect() {
      if(this.keyDown) {
         if(this.gameMode == 0) {
            if((this.keysHeld & 1) != 0) {
               --this.caretX;
               if(this.caretX < 0) {
                  this.caretX = 13;
               }
            }

            if((this.keysHeld & 2) != 0) {
               ++this.caretX;
               if(this.caretX > 13) {
                  this.caretX = 0;
               }
            }
         } else if(this.gameMode == 1) {
            this.caretX = currentStage;
         }

         if((this.keysHeld & 16) != 0) {
            // infoStage is the stage index drawStageInfo uses for its table lookups, so it
            // must be in 0..13.
            this.infoStage = this.caretX;
            currentStage = this.caretX;
            if(this.gameMode == 0) {
               this.state = 7;
            }

            if(this.gameMode == 1) {
               this.state = 10;
            }
         }

         if((this.keysHeld & 64) != 0) {
            this.state = 5;
            this.setSoftkeys(-1);
            this.caretX = 0;
         }

         if((this.keysHeld & 32) != 0) {
            this.infoStage = this.caretX;
            currentStage = this.caretX;
            if(this.gameMode == 0) {
               this.state = 7;
            }

            if(this.gameMode == 1) {
               this.state = 10;
            }

            this.caretX = 0;
         }

         this.keyDown = false;
      }

   }

   /**
    * Fire or the right soft key leaves the career end screen for the main menu.
    */
   private final void handleCareerEnd() {
      if(this.keyDown) {
         if((this.keysHeld & 16) != 0 || (this.keysHeld & 32) != 0) {
            this.state = 5;
            this.caretX = 0;
         }

         this.keyDown = false;
      }

   }

   /**
    * Up and down cycle the letter under the caret through A..Z with wrapping, e.g. 'Z' plus one
    * becomes 'A'. Right appends an 'A' and moves the caret on; left deletes the character at the
    * caret and moves back. Starting from resetPlayerName's single letter with the caret at 0, this
    * keeps the caret on the last letter and the name at one to six letters.
    */
   private final void handleNameInput() {
      if(this.keyDown) {
         if((this.keysHeld & 4) != 0) {
            int letter = this.playerName.charAt(this.caretX);
            if(++letter > 90) {
               letter = 65;
            }

            this.playerName.setCharAt(this.caretX, (char)letter);
         }

         if((this.keysHeld & 8) != 0) {
            int letter = this.playerName.charAt(this.caretX);
            if(--letter < 65) {
               letter = 90;
            }

            this.playerName.setCharAt(this.caretX, (char)letter);
         }

         if((this.keysHeld & 1) != 0 && this.caretX > 0) {
            this.playerName.deleteCharAt(this.caretX);
            --this.caretX;
         }

         if((this.keysHeld & 2) != 0 && this.caretX < 5) {
            this.playerName.append('A');
            ++this.caretX;
         }

         if((this.keysHeld & 32) != 0 || (this.keysHeld & 16) != 0) {
            this.state = 18;
            this.caretX = 0;
         }

         if((this.keysHeld & 64) != 0) {
            this.state = 26;
            this.caretX = 0;
         }

         this.keyDown = false;
      }

   }

   /**
    * Scrolls help by one line. caretX is the first visible line and is kept between 0 and
    * helpLines.length − 8, matching the eight lines drawTextList shows.
    */
   private final void handleHelp() {
      if(this.keyDown) {
         if((this.keysHeld & 4) != 0) {
            --this.caretX;
            if(this.caretX < 0) {
               this.caretX = 0;
            }
         }

         if((this.keysHeld & 8) != 0) {
            ++this.caretX;
            if(this.caretX > GameAssets.helpLines.length - 8) {
               this.caretX = GameAssets.helpLines.length - 8;
            }
         }

         if((this.keysHeld & 64) != 0) {
            this.state = 5;
            this.caretX = 0;
            this.setSoftkeys(-1);
         }

         this.keyDown = false;
      }

   }

   /**
    * settingValues is rebuilt from the live language and sound fields on every frame, so the
    * options screen reflects changes made elsewhere. Rows 0, 2 and 4 open the settings dialog with
    * slotSelectedBank set to the row. Rows 1 and 3 toggle music and effects directly.
    */
   private final void handleOptions() {
      this.settingValues[0] = this.language;
      this.settingValues[1] = this.sound.musicEnabled?0:1;
      this.settingValues[2] = this.sound.musicVolume;
      this.settingValues[3] = this.sound.effectsEnabled?0:1;
      this.settingValues[4] = this.sound.effectVolume;
      if(this.keyDown) {
         if((this.keysHeld & 64) != 0) {
            this.state = 5;
            this.setSoftkeys(-1);
            this.caretX = 0;
         }

         if((this.keysHeld & 8) != 0 && ++this.caretX > GameAssets.settingLabels.length - 1) {
            this.caretX = 0;
         }

         if((this.keysHeld & 4) != 0 && --this.caretX < 0) {
            this.caretX = GameAssets.settingLabels.length - 1;
         }

         if((this.keysHeld & 16) != 0) {
            switch(this.caretX) {
               case 0:
                  this.slotSelectedBank = 0;
                  this.slotSelectionAnimW = 160;
                  this.slotSelectionAnimH = 80;
                  this.slotSelectionAnimX = 1;
                  this.previousState = this.state;
                  this.state = 20;
                  this.caretX = 0;
                  break;
               case 1:
                  // Toggling music also starts or stops sound 4 right away; toggling effects below
                  // only changes the flag.
                  this.sound.musicEnabled = !this.sound.musicEnabled;
                  if(this.sound.musicEnabled) {
                     this.sound.play(4);
                     break;
                  }

                  this.sound.stop(4);
                  break;
               case 2:
                  this.slotSelectedBank = 2;
                  this.slotSelectionAnimW = 160;
                  this.slotSelectionAnimH = 80;
                  this.slotSelectionAnimX = 1;
                  this.previousState = this.state;
                  this.state = 20;
                  break;
               case 3:
                  this.sound.effectsEnabled = !this.sound.effectsEnabled;
                  break;
               case 4:
                  this.slotSelectedBank = 4;
                  this.slotSelectionAnimW = 160;
                  this.slotSelectionAnimH = 80;
                  this.slotSelectionAnimX = 1;
                  this.previousState = this.state;
                  this.state = 20;
            }
         }

         this.keyDown = false;
      }

   }

   /**
    * Rows: 0 resume, 1 restart in a single race or save in the career, 2 toggle effects, 3 quit to
    * the main menu. Resuming and restarting stop sound 4 and start sound -1, the pair startRace
    * also uses.
    */
   private final void handlePauseMenu(int menu) {
      if(this.keyDown) {
         int last = GameAssets.pauseMenus[menu].length - 1;
         if((this.keysHeld & 8) != 0 && ++this.caretX > last) {
            this.caretX = 0;
         }

         if((this.keysHeld & 4) != 0 && --this.caretX < 0) {
            this.caretX = last;
         }

         if((this.keysHeld & 16) != 0) {
            switch(this.caretX) {
               case 0:
                  this.state = 100;
                  this.clearKeys();
                  this.sound.stop(4);
                  this.sound.play(-1);
                  break;
               case 1:
                  if(menu == 0) {
                     // Restart the single race. startRace resets timeLeft by stage anyway;
                     // introSweep = true replays the intro camera sweep.
                     this.timeLeft = 0;
                     this.introSweep = true;
                     this.clearKeys();
                     this.startRace();
                     this.sound.stop(4);
                     this.sound.play(-1);
                     this.state = 100;
                  }

                  if(menu == 1) {
                     // With no save the career is written at once and the saving box opens. With
                     // an existing save the overwrite prompt (29) opens first. previousState keeps
                     // 15, so both boxes return to this pause menu.
                     if(SaveData.hasSavedGame()) {
                        this.saveMissing = false;
                     } else {
                        this.saveMissing = true;
                     }

                     this.previousState = this.state;
                     if(this.saveMissing) {
                        this.storeToSave();
                        SaveData.saveScores();
                        SaveData.saveProgress();
                        this.previousState = this.state;
                        this.state = 24;
                        this.slotSelectedBank = 0;
                        this.slotSelectionAnimW = 160;
                        this.slotSelectionAnimH = 80;
                        this.slotSelectionAnimX = 1;
                        this.state = 24;
                        break;
                     }

                     this.slotSelectedBank = 0;
                     this.slotSelectionAnimW = 160;
                     this.slotSelectionAnimH = 80;
                     this.slotSelectionAnimX = 1;
                     this.state = 29;
                  }
                  break;
               case 2:
                  // settingValues[3] is flipped together with effectsEnabled so that row 2 shows
                  // the new on/off choice. The two stay in step because 1 means off.
                  this.settingValues[3] = 1 - this.settingValues[3];
                  System.out.println(new StringBuffer().append("gameMusic ").append(this.sound.effectsEnabled).toString());
                  this.sound.effectsEnabled = !this.sound.effectsEnabled;
                  System.out.println(new StringBuffer().append("gameMusic ").append(this.sound.effectsEnabled).toString());
                  break;
               case 3:
                  this.state = 5;
                  this.caretX = 0;
            }
         }

         this.keyDown = false;
      }

   }

   /**
    * The left soft key goes back to stage select. Fire or the right soft key shows the controls
    * screen before the race.
    */
   private final void handleStageInfo() {
      if(this.keyDown) {
         if((this.keysHeld & 64) != 0) {
            this.state = 6;
         }

         if((this.keysHeld & 32) != 0 || (this.keysHeld & 16) != 0) {
            this.state = 17;
         }

         this.keyDown = false;
      }

   }

   /**
    * Same as handleStageInfo but with no way back, so a career stage cannot be left before racing
    * it.
    */
   private final void handleCareerStageInfo() {
      if(this.keyDown) {
         if((this.keysHeld & 32) != 0 || (this.keysHeld & 16) != 0) {
            this.state = 17;
         }

         this.keyDown = false;
      }

   }

   /**
    * On each race frame, holding up plays sound 0 outside the intro, and sound 3 starts whenever
    * nothing is playing. Once the scene has finished, the result sound plays, the thread blocks
    * for three seconds, and the next screen is chosen by mode. The career first adds the stage's
    * scores and sorts the ranking.
    */
   private final void handleRace() {
      if((this.keysHeld & 4) != 0 && !this.introSweep) {
         this.sound.play(0);
      }

      if(!this.sound.isPlaying()) {
         this.sound.play(3);
      }

      // A negative count of lives means the last life was lost, which picks the losing sound
      // here and the losing text in drawRaceResult.
      if(this.scene.finished) {
         if(this.scene.lives >= 0) {
            this.sound.play(1);
         } else {
            this.sound.play(2);
         }

         try {
            Thread.sleep(3000L);
         } catch (Exception e) {
         }

         if(this.gameMode == 0) {
            this.state = 16;
         }

         if(this.gameMode == 1) {
            this.writeScores();
            this.sortRanking();
            this.state = 28;
         }

         this.sound.stop(-1);
         this.sound.play(4);
         return;
      }

      // Either soft key skips the intro sweep if it is running. Otherwise it opens the pause menu
      // for the current mode, switches to sound 4 and clears the keys so nothing stays held when
      // the race resumes.
      if(this.keyDown) {
         if((this.keysHeld & 64) != 0 || (this.keysHeld & 32) != 0) {
            if(!this.introSweep) {
               if(this.gameMode == 0) {
                  this.state = 14;
               }

               if(this.gameMode == 1) {
                  this.state = 15;
               }

               this.sound.stop(-1);
               this.sound.play(4);
               this.caretX = 0;
               this.clearKeys();
            } else {
               this.introSweep = false;
            }
         }

         this.keyDown = false;
      }

   }

   /**
    * Stage tiers match startRace: stages 0..4 allow 1200 ticks with rival range 5, stages 5..9
    * allow 3000 with 3, and stages 10..13 allow 9000 with 2. Example: stage 2, lives 2 and 700
    * ticks left give 20 (700 ≥ 600) + 10 + 20 = 50 points. A lost race (lives −1) gives 0, and
    * lives 0 with no time left gives 5.
    */
   private final void writeScores() {
      int rivalRange;
      if(currentStage <= 4) {
         this.stageTime = 1200;
         rivalRange = 5;
      } else if(currentStage <= 9) {
         this.stageTime = 3000;
         rivalRange = 3;
      } else {
         this.stageTime = 9000;
         rivalRange = 2;
      }

      this.timeBonus = 0;
      this.finishBonus = 0;
      this.livesBonus = 0;
      if(this.scene.lives > 0 || this.scene.lives == 0 && this.timeLeft > 0) {
         if(this.timeLeft >= this.stageTime / 2) {
            this.timeBonus = 20;
         }

         if(this.timeLeft > 0) {
            this.finishBonus = 10;
         }

         this.livesBonus = this.scene.lives * 10;
      }

      if(this.scene.lives == 0 && this.timeLeft <= 0) {
         this.livesBonus = 5;
      }

      this.characterScores[0] += this.timeBonus + this.finishBonus + this.livesBonus;

      // Each rival gains 10 plus ten times SaveData.nextRandom(rivalRange), so rivals score in
      // steps of 10 regardless of how the race went.
      for(int rival = 1; rival < 5; ++rival) {
         this.characterScores[rival] += SaveData.nextRandom(rivalRange) * 10 + 10;
      }

   }

   /**
    * Ranks the five slots by points, highest first. rankCharacters receives the character IDs and
    * is swapped in step with rankScores.
    */
   private final void sortRanking() {
      for(int i = 0; i < 5; ++i) {
         this.rankCharacters[i] = this.characterIDs[i];
         this.rankScores[i] = this.characterScores[i];
      }

      // Bubble sort from the bottom up. Swapping only on a strictly lower score keeps ties in slot
      // order, so the player in slot 0 ranks above any rival with equal points. Example: scores
      // 40, 50, 40, 30, 50 sort to 50 (slot 1), 50 (slot 4), 40 (player), 40 (slot 2), 30.
      for(int pass = 1; pass < 5; ++pass) {
         for(int i = 4; i >= pass; --i) {
            if(this.rankScores[i - 1] < this.rankScores[i]) {
               int score = this.rankScores[i - 1];
               this.rankScores[i - 1] = this.rankScores[i];
               this.rankScores[i] = score;
               int character = this.rankCharacters[i - 1];
               this.rankCharacters[i - 1] = this.rankCharacters[i];
               this.rankCharacters[i] = character;
            }
         }
      }

   }

   /**
    * While a key is down, the frame only handles the soft keys (skipping the intro, or leaving for
    * the main menu in single mode) and returns, so the autopilot below skips that frame. Otherwise
    * the rider's x and y in whole units decide which keys are faked and which tip appears.
    */
   private final void handleTutorial() {
      if(this.keyDown) {
         if(this.introSweep) {
            if((this.keysHeld & 64) != 0 || (this.keysHeld & 32) != 0) {
               this.introSweep = false;
            }
         } else if((this.keysHeld & 64) != 0 || (this.keysHeld & 32) != 0) {
            this.state = 5;
            this.sound.stop(-1);
            this.sound.play(4);
            this.clearKeys();
            this.caretX = 0;
            this.gameMode = 0;
            this.keyDown = false;
            return;
         }

         this.keyDown = false;
         return;
      }

      // the tutorial rides by itself: keys are faked depending on the rider's position, tips are shown on the way
      int x = FixedMath.toInt(this.scene.bodies[GameScene.rightIndex].position.x);
      int y = FixedMath.toInt(this.scene.bodies[GameScene.rightIndex].position.y);
      // From x 71 onward, with y above 105, the up key is held. The first tip appears exactly at
      // (71, 107). Tips fire only on exact positions, so a tip shows only if the rider's
      // whole-unit position hits that value on some frame.
      if(x >= 71 && y > 105) {
         if(x == 71 && y == 107) {
            this.balloonVisible = true;
            this.setBalloon(0, 10, 50, balloonDimensions[this.language][0], balloonHeights[this.language][0]);
         }

         this.keysHeld |= 4;
      }

      // Left is held over x 85..163, 234..249, 265..273 and 581..649, and released at the end of
      // each range. Right is held over 389..396. Tips 1, 2 and 4 fire at x 108, 389 and 622.
      if(x >= 85 && x < 164) {
         if(x == 108) {
            this.balloonVisible = true;
            this.setBalloon(1, 10, 50, balloonDimensions[this.language][1], balloonHeights[this.language][1]);
         }

         this.keysHeld |= 1;
      }

      if(x >= 164 && (this.keysHeld & 1) != 0) {
         this.keysHeld &= ~1;
      }

      if(x >= 234 && x < 250) {
         this.keysHeld |= 1;
      }

      if(x >= 250 && (this.keysHeld & 1) != 0) {
         this.keysHeld &= ~1;
      }

      if(x >= 265 && x < 274) {
         this.keysHeld |= 1;
      }

      if(x >= 274 && (this.keysHeld & 1) != 0) {
         this.keysHeld &= ~1;
      }

      if(x >= 389 && x < 397) {
         if(x == 389) {
            this.balloonVisible = true;
            this.setBalloon(2, 10, 50, balloonDimensions[this.language][2], balloonHeights[this.language][2]);
         }

         this.keysHeld |= 2;
      }

      if(x >= 397 && (this.keysHeld & 2) != 0) {
         this.keysHeld &= ~2;
      }

      // Over x 490..524 up is swapped for down, and from 525 on down is swapped back to up. Tip 3
      // shows at x 510.
      if(x >= 490 & x < 525) {
         if(x == 510) {
            this.balloonVisible = true;
            this.setBalloon(3, 5, 50, balloonDimensions[this.language][3], balloonHeights[this.language][3]);
         }

         this.keysHeld &= ~4;
         this.keysHeld |= 8;
      }

      if(x >= 525 && (this.keysHeld & 8) != 0) {
         this.keysHeld &= ~8;
         this.keysHeld |= 4;
      }

      if(x > 580 && x < 650) {
         if(x == 622) {
            this.balloonVisible = true;
            this.setBalloon(4, 30, 130, balloonDimensions[this.language][4], balloonHeights[this.language][4]);
         }

         this.keysHeld |= 1;
      }

      if(x >= 650 && (this.keysHeld & 1) != 0) {
         this.keysHeld &= ~1;
      }

      // The first frame of a tip starts the 8-second timer and clears balloonExpanded so render
      // plays the opening animation. Later frames only check for expiry.
      if(this.balloonVisible) {
         if(this.balloonExpireTime == -1L) {
            this.updateBalloonTimer(true, 8000L);
            this.balloonExpanded = false;
         } else {
            this.updateBalloonTimer(false, 8000L);
         }
      }

      if((this.keysHeld & 4) != 0 && !this.introSweep) {
         this.sound.play(0);
      }

      if(!this.sound.isPlaying()) {
         this.sound.play(3);
      }

      // The finished tutorial returns to the main menu in single mode. introSweep = true makes
      // the next race start with the intro sweep.
      if(this.scene.finished) {
         this.state = 5;
         this.introSweep = true;
         this.timeLeft = 0;
         this.sound.stop(-1);
         this.sound.play(4);
         this.caretX = 0;
         this.clearKeys();
         this.gameMode = 0;
      }

   }

   /**
    * The left soft key returns to the main menu. Fire or the right soft key goes back to stage
    * select for another single race.
    */
   private final void handleRaceResult() {
      if(this.keyDown) {
         if((this.keysHeld & 64) != 0) {
            this.state = 5;
            this.caretX = 0;
         }

         if((this.keysHeld & 32) != 0 || (this.keysHeld & 16) != 0) {
            this.state = 6;
            this.caretX = 0;
         }

         this.keyDown = false;
      }

   }

   /**
    * The left soft key returns to the stage info of the current mode. Fire or the right soft key
    * builds the race with startRace and enters state 100; startRace blocks while it loads the
    * level.
    */
   private final void handleControls() {
      if(this.keyDown) {
         if((this.keysHeld & 64) != 0) {
            switch(this.gameMode) {
               case 0:
                  this.state = 7;
                  break;
               case 1:
                  this.state = 10;
            }
         }

         if((this.keysHeld & 32) != 0 || (this.keysHeld & 16) != 0) {
            this.state = 100;
            this.setSoftkeys(-1);
            this.startRace();
            this.state = 100;
         }

         this.keyDown = false;
      }

   }

   /**
    * Left and right wrap the caret over the 14 characters. On confirm the player takes slot 0 and
    * the rivals take the lowest other IDs: player 2 gives rivals 0, 1, 3, 4, and player 0 gives 1,
    * 2, 3, 4. All scores restart at 0.
    */
   private final void handleCharacterSelect() {
      if(this.keyDown) {
         if((this.keysHeld & 1) != 0) {
            --this.caretX;
            if(this.caretX < 0) {
               this.caretX = 13;
            }
         }

         if((this.keysHeld & 2) != 0) {
            ++this.caretX;
            if(this.caretX > 13) {
               this.caretX = 0;
            }
         }

         if((this.keysHeld & 16) != 0 || (this.keysHeld & 32) != 0) {
            this.selectedCharacter = this.caretX;
            this.characterIDs[0] = this.selectedCharacter;
            this.characterScores[0] = 0;
            this.caretX = 0;

            // the rivals take the next characters, skipping the player's one
            for(int rival = 1; rival < 5; ++rival) {
               if(this.caretX == this.selectedCharacter) {
                  if(this.caretX < 13) {
                     ++this.caretX;
                  } else {
                     this.caretX = 0;
                  }
               }

               this.characterIDs[rival] = this.caretX;
               this.characterScores[rival] = 0;
               ++this.caretX;
            }

            // Resets the caret and starts the career at stage 0, on its info screen.
            this.caretX = 0;
            currentStage = this.caretX;
            this.infoStage = currentStage;
            this.state = 10;
         }

         if((this.keysHeld & 64) != 0) {
            this.state = 8;
            this.caretX = 0;
         }

         this.keyDown = false;
      }

   }

   /**
    * Same scrolling as handleHelp, over aboutLines.
    */
   private final void handleAbout() {
      if(this.keyDown) {
         if((this.keysHeld & 4) != 0) {
            --this.caretX;
            if(this.caretX < 0) {
               this.caretX = 0;
            }
         }

         if((this.keysHeld & 8) != 0) {
            ++this.caretX;
            if(this.caretX > GameAssets.aboutLines.length - 8) {
               this.caretX = GameAssets.aboutLines.length - 8;
            }
         }

         if((this.keysHeld & 64) != 0) {
            this.state = 5;
            this.caretX = 0;
            this.setSoftkeys(-1);
         }

         this.keyDown = false;
      }

   }

   /**
    * Input for the settings dialog. Language confirms at once by reloading the string tables and
    * starting the close. The volume banks change their value by 1 per frame within 0..100. keyDown
    * is not cleared there, so holding a direction keeps stepping until the key is released. Music
    * volume is applied on every such frame, effect volume only when fire closes the dialog.
    */
   private final void handleSettingDialog() {
      switch(this.slotSelectedBank) {
         case 0:
            if(this.keyDown) {
               if((this.keysHeld & 4) != 0 && --this.caretX < 0) {
                  this.caretX = GameAssets.settingChoices[this.slotSelectedBank].length - 1;
               }

               if((this.keysHeld & 8) != 0 && ++this.caretX > GameAssets.settingChoices[this.slotSelectedBank].length - 1) {
                  this.caretX = 0;
               }

               if((this.keysHeld & 16) != 0) {
                  this.language = this.caretX;
                  GameAssets.loadStringTables(this.language);
                  this.slotSelectionAnimX = -1;
               }

               this.keyDown = false;
               return;
            }
            break;
         case 2:
            if(this.keyDown) {
               if((this.keysHeld & 1) != 0 && --this.sound.musicVolume < 0) {
                  this.sound.musicVolume = 0;
               }

               if((this.keysHeld & 2) != 0 && ++this.sound.musicVolume > 100) {
                  this.sound.musicVolume = 100;
               }

               if((this.keysHeld & 16) != 0) {
                  this.slotSelectionAnimX = -1;
               }

               this.sound.applyVolume(4);
               return;
            }
            break;
         case 4:
            if(this.keyDown) {
               if((this.keysHeld & 1) != 0 && --this.sound.effectVolume < 0) {
                  this.sound.effectVolume = 0;
               }

               if((this.keysHeld & 2) != 0 && ++this.sound.effectVolume > 100) {
                  this.sound.effectVolume = 100;
               }

               if((this.keysHeld & 16) != 0) {
                  this.slotSelectionAnimX = -1;
                  this.sound.applyVolume(-1);
               }
            }
      }

   }

   /**
    * Confirming advances the career. Stages 0..12 move on to the next stage's info. After stage 13
    * the career end screen (27) decides win or loss from the sorted ranking.
    */
   private final void handleRanking() {
      if(this.keyDown) {
         if((this.keysHeld & 16) != 0 || (this.keysHeld & 32) != 0) {
            this.caretX = 0;
            if(currentStage < 13) {
               ++currentStage;
               this.infoStage = currentStage;
               this.state = 10;
            } else {
               this.state = 27;
            }
         }

         this.keyDown = false;
      }

   }

   /**
    * Fire or the right soft key leaves the bonus summary for the ranking table.
    */
   private final void handleCareerResult() {
      if(this.keyDown) {
         if((this.keysHeld & 16) != 0 || (this.keysHeld & 32) != 0) {
            this.state = 21;
            this.caretX = 0;
         }

         this.keyDown = false;
      }

   }

   /**
    * First-run language choice over settingChoices[0]. Fire loads the string tables for that row
    * and moves on to the sound prompt, so later screens already use the chosen language.
    */
   private final void handleLanguageSelect() {
      if(this.keyDown) {
         if((this.keysHeld & 4) != 0 && --this.caretX < 0) {
            this.caretX = GameAssets.settingChoices[0].length - 1;
         }

         if((this.keysHeld & 8) != 0 && ++this.caretX > GameAssets.settingChoices[0].length - 1) {
            this.caretX = 0;
         }

         if((this.keysHeld & 16) != 0) {
            this.language = this.caretX;
            GameAssets.loadStringTables(this.language);
            this.state = 23;
         }

         this.keyDown = false;
      }

   }

   /**
    * The left soft key turns music and effects on, the right one turns both off. Either way
    * settingValues is set to match (0 on, 1 off), and sound 4 is requested on entering the main
    * menu.
    */
   private final void handleSoundPrompt() {
      if(this.keyDown) {
         if((this.keysHeld & 64) != 0) {
            this.sound.musicEnabled = true;
            this.sound.effectsEnabled = true;
            this.settingValues[3] = this.settingValues[1] = 0;
            this.state = 5;
            this.caretX = 0;
            this.sound.play(4);
         }

         if((this.keysHeld & 32) != 0) {
            this.sound.musicEnabled = false;
            this.sound.effectsEnabled = false;
            this.settingValues[3] = this.settingValues[1] = 1;
            this.state = 5;
            this.caretX = 0;
            this.sound.play(4);
         }

         this.keyDown = false;
      }

   }

   /**
    * Career menu. Row 0 starts a new career with a fresh name. Row 1 loads the save if one exists
    * and shows the load box; drawProgressBox then moves on to stage info, or reports that there is
    * no save.
    */
   private final void handleCareerMenu() {
      if(this.keyDown) {
         if((this.keysHeld & 64) != 0) {
            this.state = 5;
            this.caretX = 0;
         }

         if((this.keysHeld & 4) != 0 && --this.caretX < 0) {
            this.caretX = GameAssets.careerMenu.length - 1;
         }

         if((this.keysHeld & 8) != 0 && ++this.caretX > GameAssets.careerMenu.length - 1) {
            this.caretX = 0;
         }

         if((this.keysHeld & 16) != 0) {
            switch(this.caretX) {
               case 0:
                  this.state = 8;
                  this.gameMode = 1;
                  this.resetPlayerName();
                  this.caretX = 0;
                  break;
               case 1:
                  if(SaveData.hasSavedGame()) {
                     SaveData.loadScores();
                     SaveData.loadProgress();
                     this.loadFromSave();
                     this.saveMissing = false;
                  } else {
                     this.saveMissing = true;
                  }

                  // previousState 26 tells drawProgressBox this is a load. After a loaded save it
                  // goes on to stage info; after a missing one it shows the no-save text and
                  // returns here.
                  this.previousState = this.state;
                  this.state = 25;
                  this.slotSelectedBank = 0;
                  this.slotSelectionAnimW = 160;
                  this.slotSelectionAnimH = 80;
                  this.slotSelectionAnimX = 1;
            }
         }

         this.keyDown = false;
      }

   }

   /**
    * Stores the tip and the balloon rectangle that openBalloon and renderPopup use.
    */
   private final void setBalloon(int tip, int x, int y, int width, int height) {
      this.tipIndex = tip;
      this.balloonAnimX = x;
      this.balloonAnimY = y;
      this.balloonAnimWidth = width;
      this.balloonAnimHeight = height;
   }

   /**
    * Blocks the game thread; used for the timed splash and message screens.
    */
   private final void sleep(int millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }

   /**
    * serviceRepaints returns only after the pending paint has run, so the buffer is copied before
    * the next frame starts drawing into it.
    */
   private final void flushScreen() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Anchor 20 is TOP | LEFT.
    */
   protected final void paint(Graphics g) {
      g.drawImage(this.bufferImage, 0, 0, 20);
   }

   /**
    * Called by the platform. On the help screen the raw key is kept for drawHiddenText, one key at
    * a time. Keys with a game action set that action's bit. getGameAction may throw for an invalid
    * code, which leaves action 0; in that case the raw codes map the soft keys (-7, -6) and keypad
    * 2, 4, 5, 6 and 8 onto the same bits.
    */
   protected final void keyPressed(int keyCode) {
      if(this.state == 13 && !this.keyPending) {
         this.lastKey = keyCode;
         this.keyPending = true;
      }

      int action = 0;

      try {
         action = this.getGameAction(keyCode);
      } catch (Exception e) {
         e.printStackTrace();
      }

      switch(action) {
         case UP:
            this.keysHeld |= 4;
            break;
         case LEFT:
            this.keysHeld |= 1;
            break;
         case RIGHT:
            this.keysHeld |= 2;
            break;
         case DOWN:
            this.keysHeld |= 8;
            break;
         case FIRE:
            this.keysHeld |= 16;
            break;
         default:
            switch(keyCode) {
               case -7:
                  this.keysHeld |= 32;
                  break;
               case -6:
                  this.keysHeld |= 64;
                  break;
               case 50:
                  this.keysHeld |= 4;
                  break;
               case 52:
                  this.keysHeld |= 1;
                  break;
               case 53:
                  this.keysHeld |= 16;
                  break;
               case 54:
                  this.keysHeld |= 2;
                  break;
               case 56:
                  this.keysHeld |= 8;
            }
      }

      this.keyDown = true;
   }

   /**
    * Clears the same bits that keyPressed set.
    */
   protected final void keyReleased(int keyCode) {
      int action = 0;

      try {
         action = this.getGameAction(keyCode);
      } catch (Exception e) {
         e.printStackTrace();
      }

      switch(action) {
         case UP:
            this.keysHeld &= ~4;
            break;
         case LEFT:
            this.keysHeld &= ~1;
            break;
         case RIGHT:
            this.keysHeld &= ~2;
            break;
         case DOWN:
            this.keysHeld &= ~8;
            break;
         case FIRE:
            this.keysHeld &= ~16;
            break;
         default:
            switch(keyCode) {
               case -7:
                  this.keysHeld &= ~32;
                  break;
               case -6:
                  this.keysHeld &= ~64;
                  break;
               case 50:
                  this.keysHeld &= ~4;
                  break;
               case 52:
                  this.keysHeld &= ~1;
                  break;
               case 53:
                  this.keysHeld &= ~16;
                  break;
               case 54:
                  this.keysHeld &= ~2;
                  break;
               case 56:
                  this.keysHeld &= ~8;
            }
      }

      // keyDown drops on any release, even while another key is still held.
      this.keyDown = false;
   }

   /**
    * Restores the screen saved in previousState, where pauseGame left it.
    */
   public final void resumeState() {
      this.state = this.previousState;
   }

   /**
    * Parks the loop in state 1, which has no case in run(), so passes only keep time until
    * resumeState.
    */
   public final void pauseGame() {
      this.previousState = this.state;
      this.state = 1;
   }

   /**
    * On the next loop pass, run() stops both sounds, ends the loop and calls exitApp on the
    * MIDlet.
    */
   public final void exitGame() {
      this.state = 0;
   }

   private final void drawMainMenu(Graphics g) {
      this.drawMenuBackground(g);
      this.drawMainMenuItems(g);
   }

   /**
    * Draws the menu backdrop with its three animations and advances their timers, so the
    * animations move only while a screen using this backdrop is drawn.
    */
   private final void drawMenuBackground(Graphics g) {
      g.drawImage(GameAssets.bckMenuImage, 0, 0, 20);
      ++this.cornerTimer;
      ++this.flagTimer;
      ++this.sparkleTimer;
      this.drawCornerAnimation(g);
      this.drawTopRightAnimation(g);
      this.drawSparkles(g);
   }

   private final void drawCourseMenu(Graphics g) {
      this.drawMenuBackground(g);
      this.drawStageCarousel(g);
      this.drawStageIcon(g);
   }

   /**
    * Draws the stage's map frame and a blinking red marker at the stage's offset on it. It adds a
    * white box around the marker and a line from there to x 5, down to y 157 and right to the
    * texts at x 10.
    */
   private final void drawStageInfo(Graphics g) {
      this.drawMenuBackground(g);
      // Every lookup goes through mapFrames[infoStage], so infoStage must be in 0..13.
      GameAssets.mapsSprite.drawOffset(g, mapFrames[this.infoStage], mapPositions[mapFrames[this.infoStage]][0], mapPositions[mapFrames[this.infoStage]][1]);
      g.setColor(16711680);
      // The marker flips every fourth frame: blinkCounter counts 1, 2, 3, 4, resets to 0 at 4, and
      // markerBlink toggles.
      if(++this.blinkCounter > 3) {
         this.blinkCounter = 0;
         this.markerBlink = 1 - this.markerBlink;
      }

      if(this.markerBlink != 0) {
         g.fillRect(mapPositions[mapFrames[this.infoStage]][0] + markerOffsets[this.infoStage][0], mapPositions[mapFrames[this.infoStage]][1] + markerOffsets[this.infoStage][1], 2, 2);
      }

      g.setColor(16777215);
      g.drawRect(mapPositions[mapFrames[this.infoStage]][0] + markerOffsets[this.infoStage][0] - 2, mapPositions[mapFrames[this.infoStage]][1] + markerOffsets[this.infoStage][1] - 2, 5, 5);
      g.drawLine(mapPositions[mapFrames[this.infoStage]][0] + markerOffsets[this.infoStage][0] - 2, mapPositions[mapFrames[this.infoStage]][1] + markerOffsets[this.infoStage][1] + 1, 5, mapPositions[mapFrames[this.infoStage]][1] + markerOffsets[this.infoStage][1] + 1);
      g.drawLine(5, mapPositions[mapFrames[this.infoStage]][1] + markerOffsets[this.infoStage][1] + 1, 5, 157);
      g.drawLine(5, 157, 10, 157);
      MemoryUtil.drawText(g, GameAssets.optionLabels[this.infoStage], 10, 145, (byte)0);
      MemoryUtil.drawText(g, GameAssets.hintLabels[this.infoStage], 10, 145 + MemoryUtil.lineHeight(0), (byte)0);
   }

   /**
    * Name screen: the name drawn in black, arrow frames 0 and 1 on either side of it, and the
    * outfit image centred 40 pixels below the middle. The previous colour is restored after the
    * text.
    */
   private final void drawNameInput(Graphics g) {
      this.drawMenuBackground(g);
      int color = g.getColor();
      g.setColor(0);
      MemoryUtil.drawText(g, GameAssets.titleText, 15, 52, (byte)2);
      MemoryUtil.drawText(g, this.playerName.toString(), 60, 85, (byte)2);
      g.setColor(color);
      GameAssets.arrowsSprite.drawCentered(g, 0, 35, 90);
      GameAssets.arrowsSprite.drawCentered(g, 1, 135, 90);
      g.drawImage(GameAssets.outfitImage, (this.screenWidth - GameAssets.outfitImage.getWidth()) / 2, (this.screenHeight - GameAssets.outfitImage.getHeight()) / 2 + 40, 20);
   }

   /**
    * Rows are 20 pixels apart from the top, and the selected row uses font 1. Row 2 appends the
    * on/off choice read from settingChoices[1] with settingValues[3], which handlePauseMenu keeps
    * in step with effectsEnabled.
    */
   private final void drawPauseMenu(Graphics g, int menu) {
      int blockHeight = MemoryUtil.lineHeight(0) * GameAssets.pauseMenus.length;
      int top = (this.screenHeight - blockHeight) / 2 + 7;
      this.drawMenuBackground(g);
      int count = GameAssets.pauseMenus[menu].length;

      for(int i = 0; i < count; ++i) {
         int font;
         if(this.caretX == i) {
            font = 1;
         } else {
            font = 0;
         }

         if(i == 2) {
            MemoryUtil.drawText(g, new StringBuffer().append(GameAssets.pauseMenus[menu][i]).append("").append(GameAssets.settingChoices[1][this.settingValues[3]]).toString(), 7, i * 20 + top, (byte)font);
         } else {
            MemoryUtil.drawText(g, GameAssets.pauseMenus[menu][i], 7, i * 20 + top, (byte)font);
         }
      }

   }

   /**
    * Rows are lineHeight + 5 apart and vertically centred, and the caret row gets a white bar
    * behind it. Choice rows show settingChoices[i][settingValues[i]], e.g. music off (value 1)
    * shows settingChoices[1][1]. Volume rows 2 and 4 show entry 0 of their choices followed by the
    * number.
    */
   private final void drawOptionsMenu(Graphics g) {
      this.drawMenuBackground(g);
      int count = GameAssets.settingLabels.length;
      int lineHeight = MemoryUtil.lineHeight(2);
      int top = (this.screenHeight - (lineHeight + 5) * count) / 2 + 7;

      for(int i = 0; i < count; ++i) {
         if(i == this.caretX) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(16777215);
            g.fillRect(8, 3 + top + i * (lineHeight + 5), this.screenWidth - 5 - 10, lineHeight + 4);
         }

         MemoryUtil.drawText(g, GameAssets.settingLabels[i], 10, 5 + top + i * (lineHeight + 5), (byte)2);
         if(i != 2 && i != 4) {
            MemoryUtil.drawText(g, GameAssets.settingChoices[i][this.settingValues[i]], this.screenWidth / 2 + 10, 5 + top + i * (lineHeight + 5), (byte)2);
         } else {
            MemoryUtil.drawText(g, new StringBuffer().append(GameAssets.settingChoices[i][0]).append(this.settingValues[i]).toString(), this.screenWidth / 2 + 10, 5 + top + i * (lineHeight + 5), (byte)2);
         }
      }

   }

   /**
    * Help text with the hidden-text overlay drawn last, so when it is active it covers the page.
    */
   private final void drawHelp(Graphics g) {
      this.drawMenuBackground(g);
      this.drawTextList(g, GameAssets.helpLines);
      this.drawHiddenText(g);
   }

   // typing the key sequence on the help screen reveals a hidden text, key 0 hides it again
   private final void drawHiddenText(Graphics g) {
      // Each recorded key is checked once, then keyPending is cleared so keyPressed can record the
      // next one. A wrong key resets progress and counts a miss, and checking stops after two
      // misses.
      if(this.keyPending) {
         if(this.cheatMisses < 2 && !this.cheatActive && this.cheatProgress < this.cheatCode.length) {
            if(this.lastKey == this.cheatCode[this.cheatProgress]) {
               ++this.cheatProgress;
               if(this.cheatProgress == this.cheatCode.length) {
                  this.cheatActive = true;

                  // On completion every byte of both arrays is XORed with 10, once. For the tail,
                  // with h = hiddenText.length and t = hiddenTextTail.length, the index |t + h − i
                  // − t| equals i − h. Example with h 51 and t 8: i 51 maps to 0 and i 58 to 7.
                  for(int i = 0; i < this.hiddenTextTail.length + this.hiddenText.length; ++i) {
                     if(i < this.hiddenText.length) {
                        this.hiddenText[i] = (byte)(this.hiddenText[i] ^ 10);
                     } else {
                        this.hiddenTextTail[Math.abs(this.hiddenTextTail.length + this.hiddenText.length - i - this.hiddenTextTail.length)] = (byte)(this.hiddenTextTail[Math.abs(this.hiddenTextTail.length + this.hiddenText.length - i - this.hiddenTextTail.length)] ^ 10);
                     }
                  }
               }
            } else {
               ++this.cheatMisses;
               this.cheatProgress = 0;
            }
         }

         // Setting misses to 3 keeps the sequence check from ever running again. The arrays keep
         // their XORed bytes.
         if(this.cheatActive && this.lastKey == 48) {
            this.cheatActive = false;
            this.cheatMisses = 3;
         }

         this.keyPending = false;
      }

      // Clears the screen to black and draws the characters in red, 20 per row on screens at least
      // 160 wide and 10 otherwise, 8 pixels apart and 14 pixels per row. Example with 20 per row:
      // character 25 goes in column 5 of row 1, at (44, 24).
      if(this.cheatActive) {
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         g.setColor(255, 0, 0);
         int perRow;
         if(this.screenWidth >= 160) {
            perRow = 20;
         } else {
            perRow = 10;
         }

         int total = this.hiddenText.length + this.hiddenTextTail.length;

         for(int i = 0; i < total; ++i) {
            char ch;
            if(i < this.hiddenText.length) {
               ch = (char)this.hiddenText[i];
            } else {
               ch = (char)this.hiddenTextTail[Math.abs(total - i - this.hiddenTextTail.length)];
            }

            g.drawChar(ch, 4 + i % perRow * 8, 10 + i / perRow * 14, 0);
         }
      }

   }

   /**
    * Lives 0 or more pick resultTexts[0], and a loss (lives −1) picks resultTexts[1]. Lines are
    * centred, with the first in font 1.
    */
   private final void drawRaceResult(Graphics g) {
      this.drawMenuBackground(g);
      String[] lines;
      if(this.scene.lives >= 0) {
         lines = GameAssets.resultTexts[0];
      } else {
         lines = GameAssets.resultTexts[1];
      }

      int count = lines.length;
      int centerX = this.screenWidth / 2;
      int top = (this.screenHeight - MemoryUtil.lineHeight(0) * lines.length) / 2;

      for(int i = 0; i < count; ++i) {
         int font;
         if(i == 0) {
            font = 1;
         } else {
            font = 0;
         }

         MemoryUtil.drawText(g, lines[i], centerX - MemoryUtil.textWidth(lines[i], (byte)font) / 2, top + i * MemoryUtil.lineHeight(font), (byte)font);
      }

   }

   /**
    * Controls screen: the txt300 image in a white box with a red border, then four rows of two
    * columns of control texts.
    */
   private final void drawControls(Graphics g) {
      this.drawMenuBackground(g);
      g.setClip(0, 0, 176, 208);
      g.setColor(255, 255, 255);
      g.fillRect(35, 50, GameAssets.txt300Image.getWidth() + 10, GameAssets.txt300Image.getHeight() + 10);
      g.setColor(255, 0, 0);
      g.drawRect(35, 50, GameAssets.txt300Image.getWidth() + 10, GameAssets.txt300Image.getHeight() + 10);
      g.drawImage(GameAssets.txt300Image, 40, 55, 20);

      for(int i = 0; i < 4; ++i) {
         MemoryUtil.drawText(g, GameAssets.controlTexts[0][i], 10, 120 + i * 13, (byte)2);
         MemoryUtil.drawText(g, GameAssets.controlTexts[1][i], this.screenWidth / 2, 120 + i * 13, (byte)2);
      }

   }

   /**
    * Character select reuses the stage carousel. caretX is the character ID, and flagsSprite
    * supplies its image.
    */
   private final void drawCharacterSelect(Graphics g) {
      this.drawMenuBackground(g);
      MemoryUtil.drawText(g, this.playerName.toString(), 30, 50, (byte)1);
      MemoryUtil.drawText(g, GameAssets.headerText, 20, 80, (byte)2);
      this.drawStageCarousel(g);
   }

   private final void drawAbout(Graphics g) {
      this.drawMenuBackground(g);
      this.drawTextList(g, GameAssets.aboutLines);
   }

   /**
    * Draw side of the settings dialog, keyed by phase. Phase 1 plays the blocking opening
    * animation and switches to 0. Phase 0 draws the box with the language list or a volume bar.
    * Phase −1 shrinks the box over the redrawn options screen (hence previousState 12) and returns
    * there with the caret on the row that opened the dialog.
    */
   private final void drawSettingDialog(Graphics g) {
      int centerX = this.screenWidth / 2;
      switch(this.slotSelectionAnimX) {
         case -1:
            this.previousState = 12;
            this.closeDialog(g);
            this.state = 12;
            this.caretX = this.slotSelectedBank;
            break;
         case 0:
            this.drawDialogFrame(g);
            switch(this.slotSelectedBank) {
               case 0:
                  int count = GameAssets.settingChoices[this.slotSelectedBank].length;
                  int lineHeight = MemoryUtil.lineHeight(2);
                  int blockHeight = (lineHeight + 5) * count;
                  int top = (this.screenHeight - blockHeight) / 2 - 10;
                  // Language list centred in the box. The selected entry is wrapped in brackets
                  // and recentred using its own width.
                  MemoryUtil.drawText(g, GameAssets.languageTitle, centerX - MemoryUtil.textWidth(GameAssets.languageTitle, (byte)2) / 2, top, (byte)2);
                  top += 20;

                  for(int i = 0; i < count; ++i) {
                     if(this.caretX == i) {
                        MemoryUtil.drawText(g, new StringBuffer().append("[  ").append(GameAssets.settingChoices[this.slotSelectedBank][i]).append("  ]").toString(), centerX - MemoryUtil.textWidth(new StringBuffer().append("[  ").append(GameAssets.settingChoices[this.slotSelectedBank][i]).append("  ]").toString(), (byte)2) / 2, top + i * (lineHeight + 5), (byte)2);
                     } else {
                        MemoryUtil.drawText(g, GameAssets.settingChoices[this.slotSelectedBank][i], centerX - MemoryUtil.textWidth(GameAssets.settingChoices[this.slotSelectedBank][i], (byte)2) / 2, top + i * (lineHeight + 5), (byte)2);
                     }
                  }
                  break;
               case 2:
                  this.drawVolumeBar(g, this.sound.musicVolume);
                  break;
               case 4:
                  this.drawVolumeBar(g, this.sound.effectVolume);
            }

            return;
         case 1:
            this.openDialog(g);
            return;
      }

   }

   /**
    * Career rows are lineHeight + 5 apart from a centred top, with the caret row in font 1.
    */
   private final void drawCareerMenu(Graphics g) {
      this.drawMenuBackground(g);
      int count = GameAssets.careerMenu.length;
      int top = (this.screenHeight - count * MemoryUtil.lineHeight(0)) / 2;

      for(int i = 0; i < count; ++i) {
         int font;
         if(this.caretX == i) {
            font = 1;
         } else {
            font = 0;
         }

         MemoryUtil.drawText(g, GameAssets.careerMenu[i], 10, top + i * (MemoryUtil.lineHeight(font) + 5), (byte)font);
      }

   }

   /**
    * Ranking table. The row whose character is the player's gets a highlight bar, and each row
    * shows the place, the character's flag frame and the points. Row i uses flagsSprite.heights[i]
    * both for its height and for its y step.
    */
   private final void drawRanking(Graphics g) {
      this.drawMenuBackground(g);
      MemoryUtil.drawText(g, GameAssets.rankingTitle, 28, 37, (byte)1);
      int top = (this.screenHeight - this.characterIDs.length * GameAssets.flagsSprite.heights[0]) / 2 + 10;

      for(int i = 0; i < this.rankCharacters.length; ++i) {
         if(this.rankCharacters[i] == this.characterIDs[0]) {
            g.setClip(0, 0, 176, 208);
            g.setColor(182, 252, 246);
            g.fillRect(this.screenWidth / 2 - 55 - 20, top + i * GameAssets.flagsSprite.heights[i] - 1, 140, GameAssets.flagsSprite.heights[i]);
            g.setColor(255, 255, 255);
            g.drawRect(this.screenWidth / 2 - 55 - 20, top + i * GameAssets.flagsSprite.heights[i] - 1, 140, GameAssets.flagsSprite.heights[i]);
         }

         MemoryUtil.drawText(g, new StringBuffer().append("").append(i + 1).toString(), this.screenWidth / 2 - 55 - 18, top + i * GameAssets.flagsSprite.heights[i] + (GameAssets.flagsSprite.heights[i] - MemoryUtil.lineHeight(1)) / 2, (byte)1);
         GameAssets.flagsSprite.drawOffset(g, this.rankCharacters[i], this.screenWidth / 2 - 55 + 10, top + i * GameAssets.flagsSprite.heights[i]);
         MemoryUtil.drawText(g, new StringBuffer().append("").append(this.rankScores[i]).toString(), this.screenWidth / 2 + 30, top + i * GameAssets.flagsSprite.heights[i] + (GameAssets.flagsSprite.heights[i] - MemoryUtil.lineHeight(1)) / 2, (byte)1);
      }

   }

   /**
    * Shows the player's flag and name, the three bonuses from writeScores and their sum, followed
    * by scoreLabels[4].
    */
   private final void drawCareerResult(Graphics g) {
      this.drawMenuBackground(g);
      GameAssets.flagsSprite.drawOffset(g, this.characterIDs[0], 20, 55);
      g.setClip(0, 0, 176, 208);
      MemoryUtil.drawText(g, new StringBuffer().append("").append(this.playerName.toString()).toString(), 21 + (GameAssets.flagsSprite.heights[0] + 20), 55, (byte)1);
      MemoryUtil.drawText(g, GameAssets.scoreLabels[0], 20, 90, (byte)2);
      MemoryUtil.drawText(g, new StringBuffer().append("").append(this.timeBonus).toString(), 155, 90, (byte)2);
      MemoryUtil.drawText(g, GameAssets.scoreLabels[1], 20, 100, (byte)2);
      MemoryUtil.drawText(g, new StringBuffer().append("").append(this.finishBonus).toString(), 155, 100, (byte)2);
      MemoryUtil.drawText(g, GameAssets.scoreLabels[2], 20, 110, (byte)2);
      MemoryUtil.drawText(g, new StringBuffer().append("").append(this.livesBonus).toString(), 155, 110, (byte)2);
      MemoryUtil.drawText(g, GameAssets.scoreLabels[3], 20, 140, (byte)2);
      MemoryUtil.drawText(g, new StringBuffer().append("").append(this.timeBonus + this.finishBonus + this.livesBonus).toString(), 140, 140, (byte)2);
      MemoryUtil.drawText(g, GameAssets.scoreLabels[4], 160, 140, (byte)2);
   }

   /**
    * White screen with the language title above the centred choices. Lines step by the font-2 line
    * height from a third of the screen height plus 20.
    */
   private final void drawLanguageSelect(Graphics g) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(16777215);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      int top = this.screenHeight / 3 + 20;
      MemoryUtil.drawText(g, GameAssets.languageTitle, (this.screenWidth - MemoryUtil.textWidth(GameAssets.languageTitle, (byte)2)) / 2, top - 20, (byte)2);
      int count = GameAssets.settingChoices[0].length;

      for(int i = 0; i < count; ++i) {
         if(this.caretX == i) {
            MemoryUtil.drawText(g, new StringBuffer().append("[  ").append(GameAssets.settingChoices[0][i]).append("  ]").toString(), (this.screenWidth - MemoryUtil.textWidth(new StringBuffer().append("[  ").append(GameAssets.settingChoices[0][i]).append("  ]").toString(), (byte)2)) / 2, top + i * MemoryUtil.lineHeight(2), (byte)2);
         } else {
            MemoryUtil.drawText(g, GameAssets.settingChoices[0][i], (this.screenWidth - MemoryUtil.textWidth(GameAssets.settingChoices[0][i], (byte)2)) / 2, top + i * MemoryUtil.lineHeight(2), (byte)2);
         }
      }

   }

   /**
    * The question is centred in the middle. The left answer starts 30 pixels left of centre and
    * the right answer ends 30 pixels right of it.
    */
   private final void drawSoundPrompt(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      int width = MemoryUtil.textWidth(GameAssets.soundPrompt[0], (byte)2);
      MemoryUtil.drawText(g, GameAssets.soundPrompt[0], (this.screenWidth - width) / 2, this.screenHeight / 2 - 10, (byte)2);
      MemoryUtil.drawText(g, GameAssets.soundPrompt[1], this.screenWidth / 2 - 30, this.screenHeight / 2 + 20, (byte)2);
      MemoryUtil.drawText(g, GameAssets.soundPrompt[2], this.screenWidth / 2 + 30 - MemoryUtil.textWidth(GameAssets.soundPrompt[2], (byte)2), this.screenHeight / 2 + 20, (byte)2);
   }

   /**
    * Rows are 18 pixels apart (i*8 + i*10) from a centred top. A null label leaves its row blank,
    * but the row still counts for the caret.
    */
   private final void drawMainMenuItems(Graphics g) {
      int blockHeight = MemoryUtil.lineHeight(0) * GameAssets.menuLabels.length;
      int top = (this.screenHeight - blockHeight) / 2 + 7;

      for(int i = 0; i < GameAssets.menuLabels.length; ++i) {
         int font = 0;
         if(this.caretX == i) {
            font = 1;
         }

         if(GameAssets.menuLabels[i] != null) {
            MemoryUtil.drawText(g, GameAssets.menuLabels[i], 10, 5 + top + i * 8 + i * 10, (byte)font);
         }
      }

   }

   /**
    * Draws up to eight lines starting at caretX, centred and 15 pixels apart. The scrolling
    * handlers keep caretX + 8 within the array; with a shorter list, visible is the list's length.
    */
   public final void drawTextList(Graphics g, String[] lines) {
      int length;
      int visible;
      if((length = lines.length) < 8) {
         visible = length;
      } else {
         visible = 8;
      }

      int blockHeight = MemoryUtil.lineHeight(2) * visible;
      int top = 5 + (this.screenHeight - blockHeight) / 2 - 20;
      int line = this.caretX;

      for(int row = 0; line < this.caretX + visible; ++row) {
         int x = (this.screenWidth - MemoryUtil.textWidth(lines[line], (byte)2)) / 2;
         MemoryUtil.drawText(g, lines[line], x, top + row * 15, (byte)2);
         ++line;
      }

   }

   /**
    * Shows the caret's flag on a white frame with both neighbours, wrapping so that caret 0 has 13
    * on its left and caret 13 has 0 on its right. Arrows are drawn 65 pixels out on each side.
    */
   public final void drawStageCarousel(Graphics g) {
      int centerX = this.screenWidth / 2;
      int centerY = this.screenHeight / 2 + 50;
      int previous = this.caretX - 1;
      int next = this.caretX + 1;
      if(previous < 0) {
         previous = 13;
      }

      if(next > 13) {
         next = 0;
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      int color = g.getColor();
      g.setColor(16777215);
      g.fillRect(centerX - GameAssets.flagsSprite.getWidth(this.caretX) / 2 - 2, centerY - GameAssets.flagsSprite.getHeight(this.caretX) / 2 - 2, GameAssets.flagsSprite.getWidth(this.caretX) + 4, GameAssets.flagsSprite.getHeight(this.caretX) + 4);
      g.setColor(color);
      GameAssets.flagsSprite.drawCenteredAt(g, this.caretX, centerX, centerY);
      int previousX = centerX - GameAssets.flagsSprite.getWidth(previous) - 5;
      GameAssets.flagsSprite.drawCenteredAt(g, previous, previousX, centerY);
      int nextX = centerX + GameAssets.flagsSprite.getWidth(this.caretX) + 5;
      GameAssets.flagsSprite.drawCenteredAt(g, next, nextX, centerY);
      GameAssets.arrowsSprite.drawCenteredAt(g, 1, centerX - 65, centerY);
      GameAssets.arrowsSprite.drawCenteredAt(g, 0, centerX + 65, centerY);
   }

   /**
    * Map frame for the stage under the caret, drawn at the position that frame uses.
    */
   public final void drawStageIcon(Graphics g) {
      GameAssets.mapsSprite.drawOffset(g, mapFrames[this.caretX], mapPositions[mapFrames[this.caretX]][0], mapPositions[mapFrames[this.caretX]][1]);
   }

   /**
    * The player wins when the first ranked character is the player's. On a loss the player's place
    * (2..5) is drawn under the last text line, or two lines above the end for language 3. The
    * place search relies on the player's ID appearing once in rankCharacters, which
    * handleCharacterSelect's distinct IDs give.
    */
   public final void drawCareerEnd(Graphics g) {
      this.drawMenuBackground(g);
      String[] lines;
      if(this.rankCharacters[0] == this.characterIDs[0]) {
         lines = GameAssets.winTexts;
      } else {
         lines = GameAssets.loseTexts;
      }

      int placeY = 10;
      int count = lines.length;
      int centerX = this.screenWidth / 2;
      int top = (this.screenHeight - MemoryUtil.lineHeight(0) * lines.length) / 2;
      int font = 0;

      for(int i = 0; i < count; ++i) {
         if(i == 0) {
            font = 1;
         } else {
            font = 0;
         }

         MemoryUtil.drawText(g, lines[i], centerX - MemoryUtil.textWidth(lines[i], (byte)font) / 2, top + i * MemoryUtil.lineHeight(font), (byte)font);
         placeY = top + (i + 1) * MemoryUtil.lineHeight(font);
      }

      if(this.language == 3 && lines.equals(GameAssets.loseTexts)) {
         placeY = top + (count - 2) * MemoryUtil.lineHeight(0);
      }

      int place = 2;
      if(this.rankCharacters[0] != this.characterIDs[0]) {
         for(int i = 0; i < 5; ++i) {
            if(this.rankCharacters[i] == this.characterIDs[0]) {
               place = i + 1;
            }
         }

         MemoryUtil.drawText(g, new StringBuffer().append("").append(place).toString(), centerX - MemoryUtil.textWidth(new StringBuffer().append("").append(place).toString(), (byte)font) / 2, placeY, (byte)1);
      }

   }

   /**
    * Font 1 for language 0 and font 2 otherwise. Labels are placed so a label sits centred within
    * a font-0 line height at the bottom of the screen. The right label ends 60 pixels from the
    * right edge.
    */
   public final void drawBackNextSprite(Graphics g) {
      int font;
      if(this.language == 0) {
         font = 1;
      } else {
         font = 2;
      }

      if(this.showLeftSoftkey) {
         MemoryUtil.drawText(g, GameAssets.leftSoftLabel, 5, this.screenHeight - (MemoryUtil.lineHeight(0) - MemoryUtil.lineHeight(font)) / 2 - MemoryUtil.lineHeight(font), (byte)font);
      }

      if(this.showRightSoftkey) {
         MemoryUtil.drawText(g, GameAssets.rightSoftLabel, this.screenWidth - 55 - MemoryUtil.textWidth(GameAssets.rightSoftLabel, (byte)font) - 5, this.screenHeight - (MemoryUtil.lineHeight(0) - MemoryUtil.lineHeight(font)) / 2 - MemoryUtil.lineHeight(font), (byte)font);
      }

   }

   // -1 none, 0 left only, 1 both, 2 right only
   public final void setSoftkeys(int mode) {
      switch(mode) {
         case -1:
            this.showLeftSoftkey = false;
            this.showRightSoftkey = false;
            return;
         case 0:
            this.showLeftSoftkey = true;
            this.showRightSoftkey = false;
            return;
         case 1:
            this.showLeftSoftkey = true;
            this.showRightSoftkey = true;
            return;
         case 2:
            this.showLeftSoftkey = false;
            this.showRightSoftkey = true;
         default:
      }
   }

   /**
    * Leaves exactly one 'A', whatever the previous name was. setLength(6) pads or cuts to six
    * characters, delete(0, 5) keeps only the sixth, and that one is set to 'A'. Example: "ABC"
    * becomes six characters with three padding nulls, then a single null, then "A".
    */
   public final void resetPlayerName() {
      this.playerName.setLength(6);
      this.playerName.delete(0, 5);
      this.playerName.setCharAt(0, 'A');
      this.caretX = 0;
   }

   /**
    * With start true the current time is recorded. Once more than duration ms have passed since
    * then, the tip is hidden and the timer reset to −1 for the next tip.
    */
   private final void updateBalloonTimer(boolean start, long duration) {
      if(start) {
         this.balloonExpireTime = System.currentTimeMillis();
      }

      if(System.currentTimeMillis() - this.balloonExpireTime > duration) {
         this.balloonVisible = false;
         this.balloonExpireTime = -1L;
      }

   }

   /**
    * Final balloon: a white rounded box with a black outline, with the tip's lines in font 2,
    * centred vertically and 3 pixels in from the left.
    */
   private final void renderPopup(Graphics g) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(16777215);
      g.fillRoundRect(this.balloonAnimX, this.balloonAnimY, this.balloonAnimWidth, this.balloonAnimHeight, 10, 10);
      g.setColor(0);
      g.drawRoundRect(this.balloonAnimX, this.balloonAnimY, this.balloonAnimWidth, this.balloonAnimHeight, 10, 10);
      int count = GameAssets.tips[this.tipIndex].length;
      int top = this.balloonAnimY + (this.balloonAnimHeight - count * MemoryUtil.lineHeight(2)) / 2;

      for(int i = 0; i < count; ++i) {
         MemoryUtil.drawText(g, GameAssets.tips[this.tipIndex][i], this.balloonAnimX + 3, top + i * MemoryUtil.lineHeight(2), (byte)2);
      }

   }

   /**
    * Grows the balloon 3 pixels wider and 1 taller every 15 ms, redrawing the HUD and flushing on
    * each step; it blocks the game thread. It stops when either size is reached, e.g. 120 by 40
    * takes 40 steps, about 600 ms plus drawing time.
    */
   private final void openBalloon(Graphics g) {
      int width = 0;
      int height = 0;

      while(width < this.balloonAnimWidth && height < this.balloonAnimHeight) {
         this.drawHud(g);
         width += 3;
         ++height;
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         g.setColor(16777215);
         g.fillRoundRect(this.balloonAnimX, this.balloonAnimY, width, height, 10, 10);
         g.setColor(0);
         g.drawRoundRect(this.balloonAnimX, this.balloonAnimY, width, height, 10, 10);
         this.repaint();
         this.serviceRepaints();

         try {
            Thread.sleep(15L);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Draws value one-pixel columns from the left of a 100-pixel frame, in a repeating pattern of
    * two coloured columns and one white. run counts columns of the current colour, e.g. columns 0
    * and 1 coloured, 2 white, 3 and 4 coloured. The number and a closing bracket are right-aligned
    * above the bar.
    */
   private final void drawVolumeBar(Graphics g, int value) {
      int run = 0;
      int color = 13060425;
      MemoryUtil.drawText(g, GameAssets.volumeLabel, this.screenWidth / 2 - 50, (this.screenHeight - this.slotSelectionAnimH) / 2 + 20, (byte)2);
      MemoryUtil.drawText(g, new StringBuffer().append("").append(value).append("]").toString(), this.screenWidth / 2 + 50 - MemoryUtil.textWidth(new StringBuffer().append("").append(value).append("]").toString(), (byte)2), (this.screenHeight - this.slotSelectionAnimH) / 2 + 20, (byte)2);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);

      for(int i = 0; i < value; ++i) {
         if(run == 2 && color == 13060425) {
            color = 16777215;
            run = 0;
         }

         if(run == 1 && color == 16777215) {
            color = 13060425;
            run = 0;
         }

         g.setColor(color);
         ++run;
         g.fillRect(this.screenWidth / 2 - 50 + i, this.screenHeight / 2, 1, 15);
      }

      g.setColor(0);
      g.drawRect(this.screenWidth / 2 - 50, this.screenHeight / 2, 100, 15);
   }

   /**
    * Clears every key bit that keyPressed can set, without touching keyDown.
    */
   private final void clearKeys() {
      this.keysHeld &= ~4;
      this.keysHeld &= ~8;
      this.keysHeld &= ~1;
      this.keysHeld &= ~2;
      this.keysHeld &= ~16;
      this.keysHeld &= ~64;
      this.keysHeld &= ~32;
   }

   /**
    * Grows a centred box in steps of 2 × (W / H) and 2 × (H / W + 1) pixels, 10 ms apart, until
    * both sizes are reached, then sets the phase to shown. With 160 × 80 the steps are 4 and 2, so
    * 40 steps take about 400 ms, during which the game thread is blocked. A black strip is first
    * drawn at the bottom left of the screen.
    */
   private final void openDialog(Graphics g) {
      int centerX = this.screenWidth / 2;
      int centerY = this.screenHeight / 2;
      int stepX = 2 * (this.slotSelectionAnimW / this.slotSelectionAnimH);
      int stepY = 2 * (this.slotSelectionAnimH / this.slotSelectionAnimW + 1);
      int width = 0;
      int height = 0;
      System.out.println("test");
      g.setColor(0);
      g.fillRect(0, this.screenHeight - MemoryUtil.lineHeight(1), 100, MemoryUtil.lineHeight(1));

      while(width < this.slotSelectionAnimW || height < this.slotSelectionAnimH) {
         width += stepX;
         height += stepY;
         g.setColor(16777215);
         g.fillRect(centerX - width / 2, centerY - height / 2, width, height);
         g.setColor(0);
         g.drawRect(centerX - width / 2, centerY - height / 2, width, height);
         this.flushScreen();

         try {
            Thread.sleep(10L);
         } catch (Exception e) {
         }
      }

      this.slotSelectionAnimX = 0;
   }

   /**
    * Shrinks the box with the same steps as openDialog. Each step redraws the screen named by
    * previousState (options 12, career pause 15, career menu 26) so the box closes over it; for
    * other values it shrinks over the last frame. With 160 × 80 it ends after 40 steps, when both
    * sizes reach 0.
    */
   private final void closeDialog(Graphics g) {
      int centerX = this.screenWidth / 2;
      int centerY = this.screenHeight / 2;
      int stepX = 2 * (this.slotSelectionAnimW / this.slotSelectionAnimH);
      int stepY = 2 * (this.slotSelectionAnimH / this.slotSelectionAnimW + 1);
      int width = this.slotSelectionAnimW;
      int height = this.slotSelectionAnimH;

      while(width > 0 || height > 0) {
         switch(this.previousState) {
            case 12:
               this.drawOptionsMenu(g);
               break;
            case 15:
               this.drawPauseMenu(g, 1);
               break;
            case 26:
               this.drawCareerMenu(g);
         }

         width -= stepX;
         height -= stepY;
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         g.setColor(16777215);
         g.fillRect(centerX - width / 2, centerY - height / 2, width, height);
         g.setColor(0);
         g.drawRect(centerX - width / 2, centerY - height / 2, width, height);
         this.flushScreen();

         try {
            Thread.sleep(10L);
         } catch (Exception e) {
         }
      }

   }

   private final void drawDialogFrame(Graphics g) {
      int centerX = this.screenWidth / 2;
      int centerY = this.screenHeight / 2;
      g.setColor(16777215);
      g.fillRect(centerX - this.slotSelectionAnimW / 2, centerY - this.slotSelectionAnimH / 2, this.slotSelectionAnimW, this.slotSelectionAnimH);
      g.setColor(0);
      g.drawRect(centerX - this.slotSelectionAnimW / 2, centerY - this.slotSelectionAnimH / 2, this.slotSelectionAnimW, this.slotSelectionAnimH);
   }

   /**
    * Builds the corner logo in 7-frame stages by clipping parts of mgLogoImage. With cornerPhase
    * true, stages 0..3 show one, two and three parts and then the whole logo, and stage 4 flips
    * the phase. With it false, stages 0..2 show three, two and one part, and stage 3 flips the
    * phase back with nothing drawn.
    */
   private final void drawCornerAnimation(Graphics g) {
      switch(this.cornerTimer / 7) {
         case 0:
            if(this.cornerPhase) {
               g.setClip(19, 3, 12, 10);
               g.drawImage(GameAssets.mgLogoImage, 0, 0, 20);
               break;
            }

            g.setClip(16, 12, 13, 11);
            g.drawImage(GameAssets.mgLogoImage, 0, 0, 20);
            g.setClip(2, 8, 13, 11);
            g.drawImage(GameAssets.mgLogoImage, 0, 0, 20);
            g.setClip(7, 0, 12, 9);
            g.drawImage(GameAssets.mgLogoImage, 0, 0, 20);
            break;
         case 1:
            if(this.cornerPhase) {
               g.setClip(19, 3, 12, 10);
               g.drawImage(GameAssets.mgLogoImage, 0, 0, 20);
               g.setClip(16, 12, 13, 11);
               g.drawImage(GameAssets.mgLogoImage, 0, 0, 20);
               break;
            }

            g.setClip(2, 8, 13, 11);
            g.drawImage(GameAssets.mgLogoImage, 0, 0, 20);
            g.setClip(7, 0, 12, 9);
            g.drawImage(GameAssets.mgLogoImage, 0, 0, 20);
            break;
         case 2:
            if(this.cornerPhase) {
               g.setClip(19, 3, 12, 10);
               g.drawImage(GameAssets.mgLogoImage, 0, 0, 20);
               g.setClip(16, 12, 13, 11);
               g.drawImage(GameAssets.mgLogoImage, 0, 0, 20);
               g.setClip(2, 8, 13, 11);
               g.drawImage(GameAssets.mgLogoImage, 0, 0, 20);
               break;
            }

            g.setClip(7, 0, 12, 9);
            g.drawImage(GameAssets.mgLogoImage, 0, 0, 20);
            break;
         case 3:
            if(this.cornerPhase) {
               g.setClip(0, 0, GameAssets.mgLogoImage.getWidth(), GameAssets.mgLogoImage.getHeight());
               g.drawImage(GameAssets.mgLogoImage, 0, 0, 20);
               break;
            }

            this.cornerTimer = 0;
            this.cornerPhase = !this.cornerPhase;
            break;
         case 4:
            g.setClip(0, 0, GameAssets.mgLogoImage.getWidth(), GameAssets.mgLogoImage.getHeight());
            g.drawImage(GameAssets.mgLogoImage, 0, 0, 20);
            this.cornerTimer = 0;
            this.cornerPhase = !this.cornerPhase;
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.drawImage(GameAssets.mgLogoTextImage, GameAssets.mgLogoImage.getWidth(), 0, 20);
   }

   /**
    * frame = flagTimer / 3 runs 0..11 and is drawn as sprite frame 0..3 three times over, so the
    * cycle lasts 36 frames before the timer resets.
    */
   private final void drawTopRightAnimation(Graphics g) {
      int frame;
      if((frame = this.flagTimer / 3) > 11) {
         this.flagTimer = 0;
         frame = 0;
      }

      int x = this.screenWidth - GameAssets.tsLogoTextImage.getWidth();
      GameAssets.tsLogoSprite.drawOffset(g, frame % 4, x + 19, 2);
      g.drawImage(GameAssets.tsLogoTextImage, x, 0, 20);
   }

   /**
    * Uses 13-frame stages of sparkleTimer: 0..12 draw one image and 13..25 draw two. In 26..38
    * both are drawn except at 27..30 and 32..35, which draw nothing and give a flicker. At 39 the
    * timer resets.
    */
   private final void drawSparkles(Graphics g) {
      switch(this.sparkleTimer / 13) {
         case 0:
            g.drawImage(GameAssets.ggLogoImage, 129, 187, 20);
            return;
         case 1:
            g.drawImage(GameAssets.ggLogoImage, 145, 194, 20);
            g.drawImage(GameAssets.ggLogoImage, 129, 187, 20);
            return;
         case 2:
            if(this.sparkleTimer >= 27 && this.sparkleTimer <= 30) {
               break;
            }

            if(this.sparkleTimer >= 32 && this.sparkleTimer <= 35) {
               return;
            }

            g.drawImage(GameAssets.ggLogoImage, 145, 194, 20);
            g.drawImage(GameAssets.ggLogoImage, 129, 187, 20);
            return;
         case 3:
            this.sparkleTimer = 0;
      }

   }

   /**
    * Overwrite question. Left soft key means yes and right means no. Either answer starts the
    * closing animation, and drawOverwritePrompt acts on it.
    */
   private final void handleOverwritePrompt() {
      if(this.keyDown) {
         if((this.keysHeld & 64) != 0) {
            this.confirmOverwrite = true;
            this.slotSelectionAnimX = -1;
         }

         if((this.keysHeld & 32) != 0) {
            this.confirmOverwrite = false;
            this.slotSelectionAnimX = -1;
         }
      }

   }

   /**
    * Draw side of the overwrite prompt. Closing redraws the career pause menu under the box; yes
    * stores and writes the career and opens the saving box, and no returns to the pause menu on
    * row 0. When shown, all lines but the last two are centred, and the last two, the answers, sit
    * at the left and right inner edges of the box.
    */
   private final void drawOverwritePrompt(Graphics g) {
      switch(this.slotSelectionAnimX) {
         case -1:
            this.previousState = 15;
            this.closeDialog(g);
            if(this.confirmOverwrite) {
               this.storeToSave();
               SaveData.saveScores();
               SaveData.saveProgress();
               this.state = 24;
               this.slotSelectedBank = 0;
               this.slotSelectionAnimW = 160;
               this.slotSelectionAnimH = 80;
               this.slotSelectionAnimX = 1;
               this.state = 24;
               return;
            }

            this.state = 15;
            this.caretX = 0;
            break;
         case 0:
            this.drawDialogFrame(g);
            int count = GameAssets.overwritePrompt.length;
            int top = (this.screenHeight - this.slotSelectionAnimH) / 2 + 15;
            int step = MemoryUtil.lineHeight(2) + 3;

            for(int i = 0; i < count - 2; ++i) {
               MemoryUtil.drawText(g, GameAssets.overwritePrompt[i], (this.screenWidth - MemoryUtil.textWidth(GameAssets.overwritePrompt[i], (byte)2)) / 2, top + i * step, (byte)2);
            }

            MemoryUtil.drawText(g, GameAssets.overwritePrompt[count - 2], (this.screenWidth - this.slotSelectionAnimW + 10) / 2, top + (count - 2) * step + 10, (byte)2);
            MemoryUtil.drawText(g, GameAssets.overwritePrompt[count - 1], (this.screenWidth + this.slotSelectionAnimW - 10) / 2 - MemoryUtil.textWidth(GameAssets.overwritePrompt[count - 1], (byte)2), top + (count - 2) * step + 10, (byte)2);
            return;
         case 1:
            this.openDialog(g);
            return;
      }

   }

   /**
    * Shared by the saving (24) and loading (25) boxes. When shown, a load with no save prints the
    * no-save text for two seconds and closes. A save from the pause menu (previousState 15) or a
    * successful load (26) shows the text and a six-step bar whose clip widens 20 pixels per step,
    * sleeping 200, 200, 200, 400, 400 and 400 ms, then closes.
    */
   private final void drawProgressBox(Graphics g, String text) {
      int centerX = this.screenWidth / 2;
      int filled = 0;
      switch(this.slotSelectionAnimX) {
         case -1:
            this.closeDialog(g);
            if(this.previousState == 26 && !this.saveMissing) {
               this.state = 10;
               this.caretX = 0;
               return;
            }

            this.state = this.previousState;
            this.caretX = this.slotSelectedBank;
            break;
         case 0:
            this.drawDialogFrame(g);
            if(this.saveMissing && this.previousState == 26) {
               MemoryUtil.drawText(g, GameAssets.noSaveText, centerX - MemoryUtil.textWidth(GameAssets.noSaveText, (byte)2) / 2, this.screenHeight / 2, (byte)2);
               this.flushScreen();
               this.sleep(2000);
               this.slotSelectionAnimX = -1;
            }

            // Only a save from the pause menu or a successful load goes on to the bar; for a
            // missing save the close has already been set above.
            if(this.previousState != 15 && (this.saveMissing || this.previousState != 26)) {
               break;
            }

            MemoryUtil.drawText(g, text, centerX - MemoryUtil.textWidth(text, (byte)2) / 2, this.screenWidth / 2 - MemoryUtil.lineHeight(2), (byte)2);

            for(int step = 0; step <= 5; ++step) {
               try {
                  Thread.sleep(200 + 200 * (step / 3));
               } catch (Exception e) {
               }

               g.setClip(centerX - 50, this.screenWidth / 2 + 15, filled * 20, 15);

               for(int block = 0; block < 5; ++block) {
                  g.setColor(16711680);
                  g.fillRect(centerX - 50 + block * 20, this.screenWidth / 2 + 15, 17, 15);
                  g.setColor(13421772);
                  g.fillRect(centerX - 50 + block * 20 + 17, this.screenWidth / 2 + 15, 3, 15);
               }

               g.setClip(0, 0, this.screenWidth, this.screenHeight);
               g.setColor(0);
               g.drawRect(centerX - 50, this.screenWidth / 2 + 15, 100, 15);
               ++filled;
               this.flushScreen();
            }

            this.slotSelectionAnimX = -1;

            try {
               Thread.sleep(200L);
               return;
            } catch (Exception e) {
               return;
            }
         case 1:
            this.openDialog(g);
            return;
      }

   }

   /**
    * Copies the saved career into the live fields. infoStage follows the stage so the stage
    * info shows the right map.
    */
   public final void loadFromSave() {
      for(int i = 0; i < 5; ++i) {
         this.characterIDs[i] = SaveData.characterIds[i];
         this.characterScores[i] = SaveData.characterScores[i];
      }

      currentStage = SaveData.stage;
      this.infoStage = currentStage;
      this.playerName.delete(0, this.playerName.length());
      this.playerName.append(SaveData.playerName);
   }

   /**
    * Copies the live career into SaveData before SaveData.saveScores and saveProgress write it.
    * The fields are shorts, so IDs, scores and the stage are narrowed by the cast and round-trip
    * only within −32768..32767.
    */
   public final void storeToSave() {
      for(int i = 0; i < 5; ++i) {
         SaveData.characterIds[i] = (short)this.characterIDs[i];
         SaveData.characterScores[i] = (short)this.characterScores[i];
      }

      SaveData.stage = (short)currentStage;
      SaveData.playerName = this.playerName.toString();
   }

   /**
    * Race HUD drawn over the scene. It shows the time (blinking near the end), the "- 5" text
    * while crashed with 10 or more ticks left, the checkpoint warning, the alternating lamp,
    * hndbImage while crashed and hndgImage otherwise, a speed bar, one icon per life and the stage
    * flag.
    */
   private final void drawHud(Graphics g) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.drawImage(GameAssets.gui1Image, 0, 0, 20);
      SaveData.formatTime(this.timeLeft, GameAssets.timeChars);
      // the time blinks during the last 100 ticks
      if(this.timeLeft <= 100 && this.timeLeft != 0) {
         if(this.timeBlink == 0) {
            MemoryUtil.drawChars(g, GameAssets.timeChars, 0, GameAssets.timeChars.length, 127, 5, (byte)2);
         }

         this.timeBlink = 1 - this.timeBlink;
      } else {
         MemoryUtil.drawChars(g, GameAssets.timeChars, 0, GameAssets.timeChars.length, 127, 5, (byte)2);
      }

      if(this.scene.crashed && this.timeLeft >= 10) {
         MemoryUtil.drawText(g, "- 5", 134, 27, (byte)2);
      }

      if(this.showWarning) {
         MemoryUtil.drawText(g, GameAssets.warningText, (this.screenWidth - MemoryUtil.textWidth(GameAssets.warningText, (byte)1)) / 2, 100, (byte)1);
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      if(this.lampTimer < 40) {
         ++this.lampTimer;
         g.drawImage(GameAssets.lampImage, 60, 0, 20);
      } else if(this.lampTimer < 80) {
         ++this.lampTimer;
         g.drawImage(GameAssets.lampOffImage, 63, 0, 20);
      } else {
         this.lampTimer = 0;
      }

      if(this.scene.crashed) {
         g.drawImage(GameAssets.hndbImage, 162, 26, 20);
      } else {
         g.drawImage(GameAssets.hndgImage, 162, 26, 20);
      }

      g.drawImage(GameAssets.sdImage, 0, 23, 20);
      g.drawImage(GameAssets.acc1Image, 16, 25, 20);
      // The bar image is revealed by clipping to twice the front axle speed, so speed 20 shows its
      // first 40 pixels.
      g.setClip(16, 25, this.scene.frontAxle.speed * 2, GameAssets.acc2Image.getHeight());
      g.drawImage(GameAssets.acc2Image, 16, 25, 20);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);

      // One icon per remaining life. A negative count draws none.
      for(int i = 0; i < this.scene.lives; ++i) {
         g.drawImage(GameAssets.hmtImage, 5 + (GameAssets.hmtImage.getWidth() + 1) * i, this.screenHeight - 10, 20);
      }

      GameAssets.flagsSprite.drawAnchored(g, currentStage, 17, 0);
   }

   /**
    * Builds a fresh Scenery and GameScene, calling gc and yield between the large allocations. The
    * tutorial (gameMode 2) loads level 22 and other modes load the current stage. The time limit
    * still follows currentStage's tier, e.g. stage 7 gets 3000 ticks. The intro sweep restarts at
    * x 30 and the checkpoint is cleared.
    */
   private final void startRace() {
      System.gc();
      Thread.yield();
      this.scenery = new Scenery(this.getWidth(), this.getHeight());
      System.gc();
      Thread.yield();
      if(this.gameMode != 2) {
         this.scenery.loadLevel(currentStage);
      } else {
         this.scenery.loadLevel(22);
      }

      System.gc();
      Thread.yield();
      this.scene = new GameScene(this.scenery, this);
      System.gc();
      Thread.yield();
      this.sound.stop(4);
      this.sound.play(-1);
      System.gc();
      Thread.yield();
      this.introSweep = true;
      this.introX = 30;
      if(currentStage <= 4) {
         this.timeLeft = 1200;
      } else if(currentStage <= 9) {
         this.timeLeft = 3000;
      } else {
         this.timeLeft = 9000;
      }

      this.checkpointX = 0;
   }

   /**
    * One race frame. After the intro, single and career races step the scene twice per frame and
    * the tutorial once, frozen while a tip is shown; the timer drops once per frame. The camera
    * centres on the rider, with cameraY capped at 160 minus the canvas height (−60 for 220
    * pixels).
    */
   private final void render(Graphics g) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      if(!this.introSweep) {
         if(this.gameMode == 2 && !this.balloonVisible) {
            this.scene.step();
         }

         if(this.gameMode != 2) {
            this.scene.step();
            this.scene.step();
         }

         if(this.timeLeft > 0) {
            --this.timeLeft;
         } else {
            this.timeLeft = 0;
         }

         this.scene.updateMeters();
         this.scenery.cameraX = this.scene.distance - this.getWidth() / 2;
         this.scenery.cameraY = this.scene.height - this.getHeight() / 2;
         if(this.scenery.cameraY > 150 - this.getHeight() + 10) {
            this.scenery.cameraY = 150 - this.getHeight() + 10;
         }

         // World drawing is shifted by the camera, and the translation is undone before the HUD,
         // which uses screen coordinates.
         g.translate(-this.scenery.cameraX, -this.scenery.cameraY);
         this.scenery.draw(g);
         this.scene.render(g);
         g.translate(this.scenery.cameraX, this.scenery.cameraY);
         // crashTimer counts down while crashed, and sound 2 plays when it reaches 10. At 0 the
         // scene is laid out again at the checkpoint (0 before one is reached), the warning is
         // cleared, and 50 ticks are taken if more than 50 remain.
         if(this.scene.crashed) {
            if(this.scene.crashTimer == 10) {
               this.sound.play(2);
            }

            if(this.scene.crashTimer == 0) {
               this.scene.layout(this.checkpointX);
               this.showWarning = false;
               if(this.timeLeft > 50) {
                  this.timeLeft -= 50;
               }

               // Single races have unlimited lives. Otherwise a life is lost, and losing with none
               // left ends the race with lives -1, the losing mark used by the result
               // screens.
               if(this.gameMode != 0) {
                  if(this.scene.lives >= 1) {
                     --this.scene.lives;
                  } else {
                     this.scene.finished = true;
                     --this.scene.lives;
                  }
               }
            } else {
               --this.scene.crashTimer;
            }
         } else {
            // The checkpoint is set once, when the rider passes the stage's value in checkpoints.
            // From stage 4 on, a warning shows in the last 25 units before it.
            if(this.checkpointX == 0 && this.scene.distance > GameAssets.checkpoints[currentStage]) {
               this.checkpointX = GameAssets.checkpoints[currentStage];
            }

            if(this.checkpointX == 0 && this.scene.distance > GameAssets.checkpoints[currentStage] - 25 && this.scene.distance < GameAssets.checkpoints[currentStage] - 1 && currentStage >= 4) {
               this.showWarning = true;
            }

            if(this.checkpointX != 0) {
               this.showWarning = false;
            }
         }

         // Tutorial tips: the first frame of a tip plays the blocking opening animation, then the
         // popup is drawn on each frame until updateBalloonTimer hides it.
         if(this.gameMode == 2) {
            if(!this.balloonExpanded) {
               this.openBalloon(g);
               this.balloonExpanded = true;
               this.balloonAnimating = true;
            }

            if(this.balloonAnimating) {
               this.renderPopup(g);
               if(!this.balloonVisible) {
                  this.balloonAnimating = false;
               }
            }
         }
      } else {
         // intro: the camera slides along the track before the race starts
         this.scenery.cameraX = this.introX - this.getWidth() / 2;
         this.scenery.cameraY = this.introY - this.getHeight() / 2;
         g.translate(-this.scenery.cameraX, -this.scenery.cameraY);
         this.scenery.draw(g);
         g.translate(this.scenery.cameraX, this.scenery.cameraY);
         // The sweep advances 5 pixels per frame until introX passes
         // GameAssets.offsetTable.length, then the race starts; a soft key can end it earlier.
         if(this.introX <= GameAssets.offsetTable.length) {
            this.introX += 5;
         } else {
            this.introSweep = false;
         }

         MemoryUtil.drawText(g, GameAssets.skipText, this.screenWidth - MemoryUtil.textWidth(GameAssets.skipText, (byte)0) - 5, this.screenHeight - MemoryUtil.lineHeight(0), (byte)1);
      }

      // The HUD is drawn last in both branches so it stays on top of the world.
      this.drawHud(g);
   }
}
