/*
 * Runs a full-screen phone game as one Canvas. The screen shown is chosen by the shared static
 * MatrixUtil.gameState. paint draws the current screen, keyPressed and the two pointer handlers
 * move between screens, and all gameplay-family states hand drawing to a LevelScreen that is built
 * when a level starts. The constructor loads every image, reads saved progress through
 * RecordStorage, creates the sound players, sets the logo state and then fetches a remote ad image
 * over HTTP. run supplies a stream of repaints, and the logo and splash cases of paint count those
 * repaints in frameCounter to move on by themselves. On most screens a pointer press only
 * highlights a button, and the matching release performs its action.
 */
package cyvomex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Holds every screen's images together with the navigation state. As a Runnable, its run loop
 * provides the repaints that drive the timed logo and splash screens.
 */
public final class BirdsCanvas extends Canvas implements Runnable {

    // values of MatrixUtil.gameState
    private static final byte LOGO_SCREEN = 0;
    private static final byte MENU_SCREEN = 1;
    private static final byte LEVEL_LIST_SCREEN = 2;
    /**
     * Package-visible, like PAUSE_GAMEPLAY_SCREEN. playSound lets a sound start only in this state
     * and in the replay, next-level and game-over states.
     */
    static final byte GAMEPLAY_SCREEN = 3;
    private static final byte ABOUT_SCREEN = 4;
    private static final byte LEVEL_INTRO_SCREEN = 5;
    static final byte PAUSE_GAMEPLAY_SCREEN = 6;
    private static final byte HELP_SCREEN = 7;
    private static final byte REPLAY_GAMEPLAY_SCREEN = 8;
    private static final byte NEXT_GAMEPLAY_SCREEN = 9;
    private static final byte GAME_OVER_SCREEN = 11;
    private static final byte SETTING_SCREEN = 14;
    /**
     * Follows the logo. This state and EXIT_SCREEN share one paint path and one input path, and
     * differ only in what the bottom-right button does.
     */
    private static final byte AD_SCREEN = 15;
    private static final byte EXIT_SCREEN = 16;
    /**
     * Entered only from the ad screen's skip actions, and each of those zeroes frameCounter first,
     * so the splash timer always starts from 0.
     */
    private static final byte SPLASH_SCREEN = 17;

    /**
     * Kept so the canvas can end the application with notifyDestroyed and pass ad links to the
     * platform with platformRequest.
     */
    private MIDlet midlet;
    
    /**
     * Indexed [colour][frame]. Rows 0 to 2 each hold six frames loaded from the red, yellow and
     * green files, and row 3 holds blueSprite in all six slots.
     */
    Image[][] birdFrames;
    
    private Image blueSprite;     
   
    Image background;
    
    /**
     * A [4][2] table. Row 0 is loaded from the red files, and rows 1 to 3 are all loaded from the
     * same yellow files.
     */
    Image[][] beakFrames;
    
    Image shotBall;
    
    /**
     * Six equal-width slices cut from blastCloud, ordered left to right.
     */
    Image[] blastFrames;
    
    Image[] featherFrames;
    
    private Image blastCloud;
  
    private Image feather;
    
    private Image font;
    
    private Image levelFont;
       
    Image levelLabel;
    
    Image scoreLabel;
            
    Image youFailedImage;
    
    Image board;
    
    Image wellDone;
    
    Image gamePause;
    
    /**
     * The default is replaced in the constructor by getWidth(). That call comes after full-screen
     * mode is set, so the value covers the whole display. Every layout formula in this class
     * centres on half of this value.
     */
    int screenWidth = 360;
    
    /**
     * The default is replaced by getHeight() in the constructor. Bottom-anchored buttons are
     * placed at this height minus the image height.
     */
    int screenHeight = 640;
    
    private LevelScreen levelScreen;
    
    /**
     * A [4][5] table. Row 0 comes from the red eye files, and rows 1 to 3 share the yellow eye
     * files.
     */
    Image[][] eyeFrames;
   
    /**
     * The level under the cursor in the level list, from 1 to 30. When a level is playing, the
     * replay and next-level actions read levelScreen.levelNumber into this field before a new
     * LevelScreen is built.
     */
    int level;
    
    /**
     * Each accepted FIRE in gameplay takes one from this count. Once it is 0, FIRE is ignored.
     */
    int shotsLeft;
    
    /**
     * Goes up by one every time shotsLeft goes down.
     */
    int shotsFired;
   
    /**
     * Zeroed when a level is started with the FIRE key from the level list.
     */
    int shotCounter;
    
    /**
     * Button images come in pairs. Index 0 is the normal look, and index 1 is the highlighted
     * look, which is drawn over index 0.
     */
    private Image[] playButtons;
    
    private Image[] soundOnButtons;
    
    private Image[] soundOffButtons;
    
    private Image[] aboutButtons;
    
    private Image[] helpButtons;
    
    private Image[] exitButtons;
    
    private Image[] settingButtons;
    
    Image nextLevelImage;
    
    Image replayImage;
    
    Image menuImage;
    
    Image playLevelImage;
    
    private Image[] nestButtons;
    
    private Image levelEgg;
    
    Image noMore;
    
    Image tapLeft;
    
    Image tap;
    
    Image highScore;
    
    /**
     * Two versions of pagedown.png. Index 0 is drawn at the bottom of the level list to go
     * forward, and index 1 at the top to go back.
     */
    private Image[] pageArrows;
    
    private Image pageDown;
    
    Image congratulations;
    
    Image[] pauseButtons;
    
    private Image backButton;  
    
    /**
     * Drawn one pixel up and to the left of the back button whenever selectedButton is 3.
     */
    Image buttonSelect;
    
    /**
     * Slot index, 0 to 5, of the nest last tapped in the level list. It is only written and
     * printed.
     */
    private int selectedLevelIndex;
    
    /**
     * Highlighted button on board and back-button screens. On the pause, replay and next-level
     * boards, 1 is replay, 2 is resume or next level, and 3 is menu. The value 3 also highlights
     * the back button, 4 marks the game-over reset area, and 0 means nothing is highlighted.
     */
    int selectedButton;
    
    /**
     * Highlighted row, 1 to 3, on the main menu and the settings screen. A pointer handler sets it
     * to 0 to show no highlight.
     */
    private int menuSelection;    
    
    private Image ghost;
    
    /**
     * The regular, mirrored and rotated arrays have four slots and the flipped array has three. In
     * all of them the loop fills only indices 0 to 2, from the first three quarter-width slices of
     * ghost, and each array gets its own createImage transform.
     */
    Image[] ghostFrames;
        
    Image[] ghostFramesMirrored;
    
    Image[] ghostFramesRotated;
    
    Image[] ghostFramesFlipped;
    
    private Image aboutImage;
    
    private Image helpImage;
    
    /**
     * The nest grid has two columns 90 px apart starting at x 40, and three rows 100 px apart
     * starting at y 30. Slot i sits in column i % 2 and row i / 2.
     */
    private int gridLeft = 40;
    
    private int gridTop = 30;
    
    private int gridSpacingX = 90;
    
    private int gridSpacingY = 100;
    
    /**
     * Page of six levels, from 0 to 4. Page p shows levels 6p + 1 to 6p + 6, so the five pages
     * cover levels 1 to 30.
     */
    private int levelPage;    
    
    /**
     * Highest playable level, read from settings. A level starts only when this value is at least
     * the level number. Levels above it are drawn as eggs.
     */
    int unlockedLevels;   
    
    /**
     * 0 means sound is on, and 1 means it is muted. The settings sound button and playSound both
     * check for 0, and the setting is not saved.
     */
    private int soundMuted;
    
    /**
     * Persistent store for the first-run flag, the unlocked level and the score.
     */
    RecordStorage settings;
    
    /**
     * Repaint counter shared by the logo and splash cases of paint. Each of them increments it
     * once per repaint.
     */
    private int frameCounter = 0;
    
    private Image splashImage;
    
    private Image logoImage;
    
    /**
     * Five players. Slots 0 to 3 are built from the same file and slot 4 from another. Outside
     * gameplay, playSound stops only slots 0 and 1.
     */
    private Player[] sounds;
    
    /**
     * Written by paint, on pages above 0, with the level number of the slot being drawn.
     */
    private int displayedLevel;
    
    Image[] selectionFrames;
    
    private Image selectionImage;
    
    Image[] linkImages;
    
    Image[] resetButtons;
    
    /**
     * Number of pixels by which the board's buttons and their hit boxes are raised above the
     * board's bottom edge.
     */
    int buttonOffset = 40;
    
    // AdITUDE zone configuration
    private String cacheBuster;
    /**
     * Sent as the zoneid query parameter of the ad request.
     */
    private String zoneId = "100";
    /**
     * Second matching URL found in the ad response.
     */
    private String adImageUrl;
    /**
     * First matching URL found in the ad response. openLink opens it when an ad image was loaded.
     */
    private String adLinkUrl;
    /**
     * Stays null unless the remote image downloads and decodes. In that case paint shows
     * defaultAdImage and openLink uses its fixed URL.
     */
    private Image adImage;
    private Image defaultAdImage;
    /**
     * Full request URL, rebuilt on every loadAd call so that it carries a new cache-busting
     * suffix.
     */
    private String adRequestUrl;
    
    // Ad end screen links
    private Image downloadImage;
    /**
     * skipImage's size positions both the skip and the exit button, and also sizes their shared
     * hit box.
     */
    private Image skipImage;
    private Image exitImage;
    
    /**
     * Runs in a fixed order: screen mode and size, images, saved settings, sound players, the
     * starting state, and finally the ad request.
     */
    public BirdsCanvas(CyvoMex midlet) {
        
    	// Set first, so the getWidth and getHeight calls below return the full-screen size.
    	setFullScreenMode(true);
    	
        this.midlet = midlet;
        
        screenWidth = getWidth();
        
        screenHeight = getHeight();       
      
        // Starts the menu highlight on the first button.
        menuSelection = 1; 
        
        // Each loader catches its own exceptions. A failure stops that loader at the failing
        // image, and the images it had not yet assigned stay null.
        loadMenuImages();
        
        loadGameImages();
        
        settings = new RecordStorage();
        
        // A loadDb result of 0 is treated as a first run. The store is seeded with "1", level "1"
        // and score "0" before loadLevel is read, so a fresh install starts with level 1 unlocked.
        if(settings.loadDb() == 0){
        	settings.saveDb("1");
        	settings.saveLevel("1");
        	settings.saveScore("0");
        }
        
        // Read after any seeding, so it reflects the stored value even on a first run.
        unlockedLevels = settings.loadLevel();
        
        try{
        	// Any failure while building a player is swallowed here, which can leave later slots
        	// null. playSound catches the resulting exceptions when it uses those slots.
        	sounds = new Player[5];
        	// bird sounds
        	sounds[0] = Manager.createPlayer(getClass().getResourceAsStream("/birdblast.wav"), "audio/x-wav");
        	sounds[1] = Manager.createPlayer(getClass().getResourceAsStream("/birdblast.wav"), "audio/x-wav");
        	sounds[2] = Manager.createPlayer(getClass().getResourceAsStream("/birdblast.wav"), "audio/x-wav");
        	sounds[3] = Manager.createPlayer(getClass().getResourceAsStream("/birdblast.wav"), "audio/x-wav");
    		sounds[4] = Manager.createPlayer(getClass().getResourceAsStream("/bird3.wav"), "audio/x-wav");
        } catch (Exception e) {
    		
    	}
    	
    	// Startup order is logo, then ad, then splash, then the main menu. The logo switches to
    	// the ad after more than 100 repaints.
    	MatrixUtil.gameState = LOGO_SCREEN; 
    	  
    	// Runs synchronously, so the constructor waits for the HTTP request and image download to
    	// finish or fail. By then the state is already LOGO_SCREEN.
    	loadAd();
        
    }
    
    /**
     * Allocates every two-image button pair and fills all of them in one loop, where index i loads
     * the file numbered i. It then loads the single images, including the ad-screen buttons and
     * the default ad. Any exception is swallowed silently and ends loading at that point.
     */
    private void loadMenuImages() {
        
        try {
            
            playButtons = new Image[2];
            
            soundOnButtons = new Image[2];
            
            soundOffButtons = new Image[2];
            
            aboutButtons = new Image[2];
            
            helpButtons = new Image[2];
            
            exitButtons = new Image[2];
            
        	pauseButtons = new Image[2];
            
            settingButtons = new Image[2];
            
            nestButtons = new Image[2];
            
            selectionFrames = new Image[2];
            
            resetButtons = new Image[2];
            
            // page up and down images for level selection page.
            
            pageDown = Image.createImage("/pagedown.png");    
      
            selectionImage = Image.createImage("/selection.png");
            
            pageArrows = new Image[2];
            
            for(int i = 0; i < 2; i++) {
                
                playButtons[i] = Image.createImage("/play" + i + ".png");
                
                settingButtons[i] = Image.createImage("/setting" + i + ".png");
                
                soundOnButtons[i] = Image.createImage("/soundon" + i + ".png");
                
                soundOffButtons[i] = Image.createImage("/soundoff" + i + ".png");
                
                aboutButtons[i] = Image.createImage("/aboutus" + i + ".png");
            
                helpButtons[i] = Image.createImage("/help" + i + ".png");
                
                exitButtons[i] = Image.createImage("/exit" + i + ".png");
                
                pauseButtons[i] = Image.createImage("/pous" + i + ".png");
                
                nestButtons[i] = Image.createImage("/nest" + i + ".png");
                
                resetButtons[i] = Image.createImage("/reset" + i + ".png");
                
                // Both arrows come from the same image. The loop index i is passed as the
                // transform, so index 0 is the untransformed image and index 1 is the transformed
                // copy.
                pageArrows[i] = Image.createImage(pageDown, 0, 0, pageDown.getWidth(), pageDown.getHeight(), i);               
               
                // Left and right halves of selection.png. For a width of 200, frame 0 covers x 0
                // to 99 and frame 1 covers x 100 to 199.
                selectionFrames[i] = Image.createImage(selectionImage, i * selectionImage.getWidth() / 2, 0, selectionImage.getWidth()/ 2, selectionImage.getHeight(), 0);
                
            }       
            
            nextLevelImage = Image.createImage("/nextlevel0.png");
            
            replayImage = Image.createImage("/replay0.png");
            
            menuImage = Image.createImage("/menu0.png");
            
            playLevelImage = Image.createImage("/play10.png");
            
            levelEgg = Image.createImage("/levelegg.png");
            
            youFailedImage = Image.createImage("/youfaild.png");
            
            board = Image.createImage("/board.png");
            
            wellDone = Image.createImage("/welldone.png");
            
            noMore = Image.createImage("/nomore.png");
            
            font = Image.createImage("/font.png");
            
            levelLabel = Image.createImage("/level.png");
            
            scoreLabel = Image.createImage("/score.png");
            
            tapLeft = Image.createImage("/tapleft.png");
            
            tap = Image.createImage("/tap.png");
            
            highScore = Image.createImage("/highscore.png");
            
            levelFont = Image.createImage("/levelfont.png");
            
            congratulations = Image.createImage("/congra.png");
            
            gamePause = Image.createImage("/gamepause.png");
            
            splashImage = Image.createImage("/splash.png");
            
            logoImage = Image.createImage("/manotech.png");
            
            aboutImage = Image.createImage("/about.png");
            
            helpImage = Image.createImage("/help.png");
            
            backButton = Image.createImage("/back.png");
            
            buttonSelect = Image.createImage("/buttonse.png");

            // Slots 1 and 2 load the same files that skipImage and exitImage load below.
            linkImages = new Image[3];
            
        	linkImages[0] = Image.createImage("/download-free-games.png");
            
            linkImages[1] = Image.createImage("/skip.png");
            
            linkImages[2] = Image.createImage("/exit.png");
            
            downloadImage = Image.createImage("/download.png");
            skipImage = Image.createImage("/skip.png");
            exitImage = Image.createImage("/exit.png");
          
            // Fallback drawn on the ad and exit screens whenever adImage is null.
            defaultAdImage = Image.createImage("/add0.jpg");
            
        }catch(Exception e){
            
        }
    }
    
    /**
     * Builds the gameplay animation tables. Some frames are loaded from numbered files, and others
     * are cut from strip images that hold several frames side by side. Unlike the menu loader, it
     * prints any exception, and that exception still stops loading at that point.
     */
    private void loadGameImages() {
        
        try {
            
        	blueSprite = Image.createImage("/blue.png");          
        	
        	blastCloud = Image.createImage("/blastcloud.png");
        	
            feather = Image.createImage("/feather1.png");
            
            ghost = Image.createImage("/ghost.png");
            
            ghostFrames = new Image[4];
            
            ghostFramesMirrored = new Image[4];
            
            ghostFramesRotated = new Image[4];
            
            ghostFramesFlipped = new Image[3];
            
            for(int i = 0; i < 3; i++) {
                
                // Quarter-width slices, where slice i starts at i × width / 4. For a 160-px strip,
                // slice 2 spans x 80 to 119.
                ghostFrames[i] = Image.createImage(ghost, i * ghost.getWidth() / 4, 0, ghost.getWidth()/4, ghost.getHeight(), 0);
               
                ghostFramesMirrored[i] = Image.createImage(ghost, i * ghost.getWidth() / 4, 0, ghost.getWidth()/4, ghost.getHeight(), 1);
               
                ghostFramesRotated[i] = Image.createImage(ghost, i * ghost.getWidth() / 4, 0, ghost.getWidth()/4, ghost.getHeight(), 4);
               
                ghostFramesFlipped[i] = Image.createImage(ghost, i * ghost.getWidth() / 4, 0, ghost.getWidth()/4, ghost.getHeight(), 5);
               
            }
            
            // Filled in the order red, green, yellow by file name, so row 1 is yellow and row 2 is
            // green.
            birdFrames = new Image[4] [6];
            
            for(int i = 0; i < 6; i++) {
                
                birdFrames[0][i] = Image.createImage("/red_0" + (i + 1) + ".png");
                
                birdFrames[2][i] = Image.createImage("/green_0" + (i + 1) + ".png");
                
                birdFrames[1][i] = Image.createImage("/yellow_0" + (i + 1) + ".png");  
                
                birdFrames[3][i] = Image.createImage(blueSprite);
                
            }
   
            background = Image.createImage("/BG6.jpg"); 
           
            shotBall = Image.createImage("/shotball.png");  
            
            blastFrames = new Image[6];     
        
            for(int i = 0; i < blastFrames.length; i++) {
               
                // For a 300-px strip, slice 3 starts at x 150 and is 50 px wide.
                blastFrames[i] = Image.createImage(blastCloud, i * blastCloud.getWidth() / blastFrames.length, 0, blastCloud.getWidth()/ blastFrames. length, blastCloud.getHeight(), 0);
                
            }
            
            featherFrames = new Image[6];  
        
            for(int i = 0; i < featherFrames.length; i++) {
               
            	// Uses the same slicing as blastFrames. The width divides by blastFrames.length,
            	// which equals featherFrames.length since both are 6.
            	featherFrames[i] = Image.createImage(feather, i * feather.getWidth() / featherFrames.length, 0, feather.getWidth()/ blastFrames. length, feather.getHeight(), 0);
               
            }
         
            eyeFrames = new Image[4][5];
            
            for(int i = 0; i < 5; i++) {
               
               eyeFrames[0][i] = Image.createImage("/Redeye_0" + (i + 1) + ".png");
               
               eyeFrames[1][i] = Image.createImage("/Yelloweye_0" + (i + 1) + ".png");
               
               eyeFrames[2][i] = Image.createImage("/Yelloweye_0" + (i + 1) + ".png");
               
               eyeFrames[3][i] = Image.createImage("/Yelloweye_0" + (i + 1) + ".png");
               
            }
            
            beakFrames = new Image[4][2];
            
            for (int i = 0; i < 2; i++) {
            	
            	beakFrames[0][i] = Image.createImage("/redchonch_0" + (i + 1) + ".png");
            	
            	beakFrames[1][i] = Image.createImage("/yellowchonch_0" + (i + 1) + ".png");
            	
            	beakFrames[2][i] = Image.createImage("/yellowchonch_0" + (i + 1) + ".png");
            	
            	beakFrames[3][i] = Image.createImage("/yellowchonch_0" + (i + 1) + ".png");
            	
            }
          
        } catch(Exception e) {
            
            System.out.println("" + e);
            
        }
    }
    
    /**
     * Draws only the screen that MatrixUtil.gameState selects. The logo and splash cases also
     * advance frameCounter and can switch the state, so each repaint is one tick of their timers.
     */
    protected final void paint(Graphics g) {
        
        switch(MatrixUtil.gameState) {
            
            case LOGO_SCREEN :
                
            	g.setColor(0, 0, 0);
            	
            	g.fillRect(0, 0, getWidth(), getHeight());
            	
            	// The logo is centred on the black fill using the HCENTER and VCENTER anchor.
            	g.drawImage(logoImage, screenWidth/2 , screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);
            	
            	// The check comes before the increment, so the switch happens on the 102nd
            	// repaint, when frameCounter reads 101. That frame still shows the logo, and the
            	// ad appears on the next repaint.
            	if(frameCounter > 100) {
            		
            		MatrixUtil.gameState = AD_SCREEN;
            		
            	}
            	
            	frameCounter++;
            	
            	break;
                
            case MENU_SCREEN :
                
                // background
                
                g.drawImage(background, screenWidth/2 - background.getWidth()/2, screenHeight/2 - background.getHeight()/2, 0);
            
                // Three buttons stacked at y 50, 100 and 150, each centred horizontally. Their hit
                // boxes in the pointer handlers use the same positions.
                g.drawImage(playButtons[0], screenWidth/2 - playButtons[0].getWidth()/2, 50, 0);
                
                g.drawImage(settingButtons[0], screenWidth/2 - settingButtons[0].getWidth()/2, 100, 0);
                
                g.drawImage(exitButtons[0], screenWidth/2 - exitButtons[0].getWidth()/2, 150, 0);
                
                // The highlighted copy is drawn over the selected button. A menuSelection of 0
                // leaves all three buttons plain.
                switch(menuSelection){
                
                case 1:
                    g.drawImage(playButtons[1], screenWidth/2 - playButtons[0].getWidth()/2, 50, 0);                    
                    break;
                    
                case 2:
                    g.drawImage(settingButtons[1], screenWidth/2 - settingButtons[0].getWidth()/2, 100, 0);                    
                    break;
                    
                case 3:
                    g.drawImage(exitButtons[1], screenWidth/2 - exitButtons[0].getWidth()/2, 150, 0);                    
                    break;
                    
                default:
                    break;
            } 
                
                break;
                
            // Draws the six nest slots of the current page. Each unlocked slot shows its level
            // number and each locked slot an egg. The selected level is then drawn again with the
            // highlighted nest.
            case LEVEL_LIST_SCREEN :               
                
                // background
                
                g.drawImage(background, screenWidth/2 - background.getWidth()/2, screenHeight/2 - background.getHeight()/2, 0);
                
                for(int i = 0; i < 6; i++) {
                    
                    // Slot position in the grid. For i = 3 this gives x = 40 + 90 = 130 and y = 30
                    // + 100 × 1 = 130.
                    g.drawImage(nestButtons[0], gridLeft + (i % 2 * gridSpacingX), gridTop + (gridSpacingY * (i /2 )), 0);
                                       
                    // Slot i on page p holds level i + 1 + 6p. For example, page 2, slot 4 is
                    // level 17, and it gets a number only if unlockedLevels is at least 17.
                    if(unlockedLevels >= (i + 1) + (levelPage * 6)) {  
                    
                        if(levelPage > 0) {
                        	
                        	displayedLevel = (i + 1) + (6 * levelPage);
                        	
                        	// One-digit numbers sit at the nest's egg position. Two-digit numbers
                        	// shift 10 px left so that both digits fit.
                        	if(displayedLevel <= 9)
                        		
                        		drawLevelNumber(g, (i + 1) + (6 * levelPage), gridLeft + (i  % 2 * gridSpacingX) + (nestButtons[0].getWidth()/2 - levelEgg.getWidth()/2), gridTop + (gridSpacingY * (i /2 )));
                        	else
                        		
                        		drawLevelNumber(g, (i + 1) + (6 * levelPage), gridLeft + (i  % 2 * gridSpacingX) + (nestButtons[0].getWidth()/2 - levelEgg.getWidth()/2) - 10, gridTop + (gridSpacingY * (i /2 )));
                        	
                        } else {
                        	
                        	if(i <= 8)
                        		
                        		drawLevelNumber(g, i + 1, gridLeft + (i % 2 * gridSpacingX) + (nestButtons[0].getWidth()/2 - levelEgg.getWidth()/2), gridTop + (gridSpacingY * (i /2 )));
                        	
                        	else
                        		
                        		drawLevelNumber(g, i + 1, gridLeft + (i % 2 * gridSpacingX) + (nestButtons[0].getWidth()/2 - levelEgg.getWidth()/2) - 10, gridTop + (gridSpacingY * (i /2 )));
                        }
                        
                        // Draws the selected level's nest highlighted, with its number on top. On
                        // pages above 0, the column is (level − 6p + 1) % 2 and the row is (level
                        // − 6p − 1) / 2. Level 8 on page 1 gives column 1 and row 0, which is slot
                        // 1 at x 130, y 30.
                        if(unlockedLevels >= level) {  
                        
                            if(levelPage > 0) {
                                
                                if(level != 0) {
                                    
                                    g.drawImage(nestButtons[1], gridLeft + (((level - (levelPage * 6)) + 1 ) %  2 * gridSpacingX), gridTop + (gridSpacingY * ((level - (levelPage * 6) -1)/2 )), 0);
                                    
                                    if(level < 10)
                                    
                                        drawLevelNumber(g, level, gridLeft + (((level - (levelPage * 6)) + 1 ) %  2 * gridSpacingX) + (nestButtons[0].getWidth()/2 - levelEgg.getWidth()/2), gridTop + (gridSpacingY * ((level - (levelPage * 6) -1)/2 )));
                                    
                                    else                                    
                                    
                                        drawLevelNumber(g, level, gridLeft + (((level - (levelPage * 6)) + 1 ) %  2 * gridSpacingX) + (nestButtons[0].getWidth()/2 - levelEgg.getWidth()/2)-10, gridTop + (gridSpacingY * ((level - (levelPage * 6) -1)/2 )));
                                    
                                }
                                
                            } else {
                            
                                if(level != 0) {
                                    
                                    // On page 0, the column is (level − 1) % 2 and the row is
                                    // (level − 1) / 2. Level 5 gives column 0 and row 2, so it is
                                    // drawn at x 40, y 230.
                                    g.drawImage(nestButtons[1], gridLeft + (((level - 1) ) %  2 * gridSpacingX), gridTop + (gridSpacingY * ((level - 1)/2 )), 0);    
                                    
                                    drawLevelNumber(g, level, gridLeft + (((level - 1)) %  2 * gridSpacingX) + (nestButtons[0].getWidth()/2 - levelEgg.getWidth()/2), gridTop + (gridSpacingY * ((level - 1)/2 )));
                                    
                                }
                            }
                            
                        }  
                    
                    } else {
                                                
                        // A selected level above unlockedLevels still gets the highlighted nest,
                        // but an egg is drawn on it instead of a number.
                        if(level != 0 && level > unlockedLevels) {
                            
                            g.drawImage(nestButtons[1], gridLeft + (((level - (levelPage * 6)) + 1 ) %  2 * gridSpacingX), gridTop + (gridSpacingY * ((level - (levelPage * 6) -1 )/2)), 0);    
                            
                            g.drawImage(levelEgg, gridLeft + (((level - (levelPage * 6)) + 1 ) %  2 * gridSpacingX) + (nestButtons[0].getWidth()/2 - levelEgg.getWidth()/2), gridTop + (gridSpacingY * ((level - (levelPage * 6) -1 )/2 )), 0);
                            
                        }   
                        
                        // The locked slot itself always shows the egg, centred on the nest in the
                        // same way as a number.
                        g.drawImage(levelEgg, gridLeft + (i % 2 * gridSpacingX) + (nestButtons[0].getWidth()/2 - levelEgg.getWidth()/2), gridTop + ((gridSpacingY * (i /2 ))), 0);
                    }                                    
                    
                }
                
                // The forward arrow appears at the bottom on pages 0 to 3, and the back arrow at
                // the top on pages 1 to 4.
                if(levelPage != 4) {
                    
                    g.drawImage(pageArrows[0], screenWidth/2 - pageArrows[1].getWidth()/2, (screenHeight - pageArrows[0].getHeight()), 0);
                    
                }
                
                if(levelPage != 0) {
                    
                    g.drawImage(pageArrows[1], screenWidth/2 - pageArrows[1].getWidth()/2, 0, 0);
                    
                }
                
                // The back button sits in the bottom-right corner. The pointer handlers test
                // exactly this rectangle.
                g.drawImage(backButton, screenWidth - backButton.getWidth(), screenHeight - backButton.getHeight(), 0);
                
                if(selectedButton == 3){
                    
                    g.drawImage(buttonSelect, screenWidth - backButton.getWidth()-1, screenHeight - backButton.getHeight()-1, 0);
                    
                }               
                
                break;
        
            case GAMEPLAY_SCREEN :
            		
            case LEVEL_INTRO_SCREEN : 
            		
            case PAUSE_GAMEPLAY_SCREEN :
            		
            case REPLAY_GAMEPLAY_SCREEN :
            		
            case NEXT_GAMEPLAY_SCREEN : 
            	
            case GAME_OVER_SCREEN :
            	
                // All gameplay-family states, including pause and game over, are drawn by
                // levelScreen. Every path in this class that enters LEVEL_INTRO_SCREEN builds a
                // new LevelScreen first.
                levelScreen.paint(g);
                                
                break;
                
            case ABOUT_SCREEN :
            	
            // Help and about share the background, back button and highlight. Only the centre
            // content depends on which of the two states is active.
            case HELP_SCREEN :
            	
            	// background
                
                g.drawImage(background, screenWidth/2 - background.getWidth()/2, screenHeight/2 - background.getHeight()/2, 0);
            	
            	if(MatrixUtil.gameState == HELP_SCREEN)
            		
            		g.drawImage(helpImage, 0, 0, 0);
            	
            	if(MatrixUtil.gameState == ABOUT_SCREEN) {
            		
            		// The about text is drawn over the board, with both centred on the screen.
            		g.drawImage(board, screenWidth/2 - board.getWidth()/2, screenHeight/2 - board.getHeight()/2, 0);
            		
            		g.drawImage(aboutImage, screenWidth/2 - aboutImage.getWidth()/2, screenHeight/2 - aboutImage.getHeight()/2, 0);
            		
            	}
            	
            	g.drawImage(backButton, screenWidth - backButton.getWidth(), screenHeight - backButton.getHeight(), 0);
                
                if(selectedButton == 3){
                    
                    g.drawImage(buttonSelect, screenWidth - backButton.getWidth()-1, screenHeight - backButton.getHeight()-1, 0);
                    
                }
            	
            	break;
            	
            case SETTING_SCREEN :
                
                // background
                
                g.drawImage(background, screenWidth/2 - background.getWidth()/2, screenHeight/2 - background.getHeight()/2, 0);
                
                // The sound row shows either the on or the off button, depending on soundMuted.
                // The off button is positioned using the on button's width.
                if(soundMuted == 0) {
                    
                    g.drawImage(soundOnButtons[0], screenWidth/2 - soundOnButtons[0].getWidth()/2, 50, 0);
                    
                } else {
                    
                    g.drawImage(soundOffButtons[0], screenWidth/2 - soundOnButtons[0].getWidth()/2, 50, 0);
                    
                }
                
                g.drawImage(helpButtons[0], screenWidth/2 - helpButtons[0].getWidth()/2, 100, 0);
            
                g.drawImage(aboutButtons[0], screenWidth/2 - aboutButtons[0].getWidth()/2, 150, 0);
                
                // Uses the same highlight scheme as the menu, with rows 1 to 3 for sound, help and
                // about.
                switch(menuSelection) {
                    
                    case 1:
                        if(soundMuted == 0) {
                            
                            g.drawImage(soundOnButtons[1], screenWidth/2 - soundOnButtons[0].getWidth()/2, 50, 0);
                            
                        } else {
                            
                            g.drawImage(soundOffButtons[1], screenWidth/2 - soundOnButtons[0].getWidth()/2, 50, 0); 
                            
                        }
                        break;
                        
                    case 2:
                        g.drawImage(helpButtons[1], screenWidth/2 - helpButtons[0].getWidth()/2, 100, 0);
                        break;
                        
                    case 3:
                        g.drawImage(aboutButtons[1], screenWidth/2 - aboutButtons[0].getWidth()/2, 150, 0);                                            
                        break;
                        
                    default:
                        break;
                }
                
                g.drawImage(backButton, screenWidth - backButton.getWidth(), screenHeight - backButton.getHeight(), 0);
                
                if(selectedButton == 3){
                    
                    g.drawImage(buttonSelect, screenWidth - backButton.getWidth()-1, screenHeight - backButton.getHeight()-1, 0);
                    
                }
                
                break;
            	
            case AD_SCREEN :
            // The ad and exit screens share this drawing. Only the bottom-right button image
            // differs.
            case EXIT_SCREEN:
            	
            	// Draw black background
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // Draw main ad image (center)
                if (adImage != null) {
                    // Centred on the screen, because drawCentered anchors the image's centre at
                    // the given point.
                    drawCentered(g, adImage, screenWidth / 2, screenHeight / 2);
                } else {
                    // If no ad was loaded, show the default ad image
                    drawCentered(g, defaultAdImage, screenWidth / 2, screenHeight / 2);
                }

                // Bottom Left: Download Button
                drawTopLeft(g, downloadImage, 0, screenHeight - downloadImage.getHeight());

                // Bottom Right: Skip or Exit Button
                if (MatrixUtil.gameState == AD_SCREEN) {
                    // Bottom-right corner, matching the skip and exit hit box in
                    // handleEndScreenTap.
                    drawTopLeft(g, skipImage, screenWidth - skipImage.getWidth(), screenHeight - skipImage.getHeight());
                } else {
                    // The exit image is placed using skipImage's size, the same size that
                    // handleEndScreenTap uses for the hit box.
                    drawTopLeft(g, exitImage, screenWidth - skipImage.getWidth(), screenHeight - skipImage.getHeight());
                }
                
                break;
            	
            case SPLASH_SCREEN :
            	
            	// The splash is drawn at the top-left with no scaling.
            	g.drawImage(splashImage, 0, 0, 0);
            	
            	// Works like the logo timer. Counting from the 0 set when the ad is skipped, the
            	// switch happens on the 162nd splash repaint, and that frame still shows the
            	// splash.
            	if(frameCounter > 160) {
            		
            		MatrixUtil.gameState = MENU_SCREEN;
            		
            	}
            	
            	frameCounter++;
            	
            	break;
            	
            default:
                break;
        }
    }
    
    private static void drawCentered(Graphics g, Image img, int x, int y) {
        // HCENTER | VCENTER places the image's centre at (x, y).
        g.drawImage(img, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void drawTopLeft(Graphics g, Image img, int x, int y) {
        // Anchor 0 places the image's top-left corner at (x, y).
        g.drawImage(img, x, y, 0);
    }
    
    /**
     * Turns game actions and raw key codes into changes of state, one case per state. FIRE usually
     * acts on the highlighted item. Key code -7, which the ad-screen branch labels the right soft
     * key, backs out of the level list, settings, help, about and game-over screens, and pauses
     * gameplay.
     */
    protected final void keyPressed(int keyCode) {
    	
        switch(MatrixUtil.gameState) {
               
            case MENU_SCREEN :              
                
            	switch(getGameAction(keyCode)){
                    
                    // UP from row 1 wraps to row 3, and DOWN from row 3 wraps to row 1.
                    case Canvas.UP :
                        
                        if(menuSelection != 1) {
                            
                            menuSelection--;
                            
                        } else {
                            
                            menuSelection = 3;
                            
                        }
                        break; 
                        
                    case Canvas.DOWN :
                        
                        if(menuSelection != 3) {
                            
                            menuSelection++;
                            
                        } else {
                            
                            menuSelection = 1;
                            
                        }
                        break;
               
                    case Canvas.FIRE :
                        
                        switch(menuSelection) {
                            
                            case 1 :
                                
                                // Opening the level list puts the cursor on level 1.
                                MatrixUtil.gameState = LEVEL_LIST_SCREEN;
                                
                                level = 1;
                                
                                break;
                                
                            case 2 :
                                
                                MatrixUtil.gameState = SETTING_SCREEN;
                                
                                menuSelection = 1;
                                
                                break;
                                
                            case 3 :
                            	
                            	// Exiting goes through the exit screen, which shows the ad image
                            	// and offers either the link or the actual exit.
                            	MatrixUtil.gameState = EXIT_SCREEN;
                            	
                            	return;
                                
                            default:
                                
                                break;
                        }
                        
                        break;
                
                }
                
                break;
                
            case LEVEL_LIST_SCREEN :
                
                // Levels are laid out in two columns, so UP and DOWN move by 2 and LEFT and RIGHT
                // by 1, all within 1 to 30. After each move, updatePage keeps the page in step
                // with the cursor. For example, DOWN from level 6 gives level 8 and page 1.
                switch(getGameAction(keyCode)){
                
                    case Canvas.UP :
                        
                        // Levels 1 and 2 form the top row, so UP does nothing there. DOWN does
                        // nothing from 29 or 30 for the same reason.
                        if(level != 1 && level != 2) {
                            
                            level -= 2;
                            
                            updatePage();
                            
                        }
                        break;
                        
                    case Canvas.LEFT :
                        
                        if(level != 1) {
                            
                            level--;
                            
                            updatePage();
                            
                        }
                        break;
               
                    case Canvas.RIGHT :
                        
                        if(level != 30) {
                            
                            level++;
                            
                            updatePage();
                            
                        }
                        break;
                        
                    case Canvas.DOWN :
                        
                        if(level != 30 && level != 29) {
                            
                            level += 2;
                            
                            updatePage();
                            
                        }
                        break;
                                    
                    case Canvas.FIRE :
                    	
                    	// Starts only an unlocked level. The new LevelScreen is built before the
                    	// intro state is set, so the intro is entered only once its screen exists.
                    	if(unlockedLevels >= level){
                    		shotCounter = 0;                        
                    		levelScreen = new LevelScreen(this);
                    		MatrixUtil.gameState = LEVEL_INTRO_SCREEN;
                    	}
                        break;
                        
                }
                
                // Checked after the game-action switch, so a -7 key that also maps to a game
                // action still returns to the menu.
                if(keyCode == -7){
                    
                    MatrixUtil.gameState = MENU_SCREEN;
                    
                    menuSelection = 1;
                    
                }
                
                break;
                
            case GAMEPLAY_SCREEN :
                
            	// Moves the LevelScreen cursor over a grid of columns 0 to 4 and rows 0 to 5. The
            	// cursor stops at the edges instead of wrapping.
            	switch(levelScreen.getGameAction(keyCode)) {
                    case Canvas.UP:
                    	if (levelScreen.row != 0)		levelScreen.row --;
                    	break;
                    case Canvas.LEFT:
                    	if(levelScreen.column != 0)		levelScreen.column --;
                    	break;
                    case Canvas.RIGHT:
                    	if(levelScreen.column != 4)		levelScreen.column ++;
                    	break;
                    case Canvas.DOWN:
                    	if (levelScreen.row != 5)		levelScreen.row ++;
                    	break;
                    case Canvas.FIRE:
                    	// FIRE does nothing once shotsLeft is 0. It also does nothing on a cell
                    	// whose count is negative, because neither branch below matches.
                    	if(shotsLeft != 0) {
            				// A cell count of 0 marks a cell ready to blast. Firing sets off the
            				// blast and its four shots, starts the shots at the cell's position,
            				// and sets the count to -1 so it cannot fire again. A positive count
            				// costs one shot and only counts down.
            				if(levelScreen.cellCounts[levelScreen.column][levelScreen.row] == 0) {
            					shotsLeft --;
            					shotsFired ++;
            					playSound(0);
               					levelScreen.shotUp[levelScreen.column][levelScreen.row] = true;
   	            				levelScreen.shotDown[levelScreen.column][levelScreen.row] = true;
   	            				levelScreen.shotLeft[levelScreen.column][levelScreen.row] = true;
   	            				levelScreen.shotRight[levelScreen.column][levelScreen.row] = true;
   	            				levelScreen.blasting[levelScreen.column][levelScreen.row] = true;
               					levelScreen.shotUpX[levelScreen.column][levelScreen.row] = levelScreen.shotDownX[levelScreen.column][levelScreen.row] = 
               						levelScreen.shotLeftX[levelScreen.column][levelScreen.row] = levelScreen.shotRightX[levelScreen.column][levelScreen.row] = 
               							levelScreen.cellX[levelScreen.column][levelScreen.row];
         		    			levelScreen.shotUpY[levelScreen.column][levelScreen.row] = levelScreen.shotDownY[levelScreen.column][levelScreen.row] = 
      	             				levelScreen.shotLeftY[levelScreen.column][levelScreen.row] = levelScreen.shotRightY[levelScreen.column][levelScreen.row] = 
      	            					levelScreen.cellY[levelScreen.column][levelScreen.row];
          		    			levelScreen.cellCounts[levelScreen.column][levelScreen.row] = -1;
            					// This break only leaves the game-action switch, so the -7 pause
            					// check below still runs.
            					break;
            				}
            				else if(levelScreen.cellCounts[levelScreen.column][levelScreen.row] > 0) {
            					levelScreen.cellCounts[levelScreen.column][levelScreen.row] -- ;
            					shotsLeft --;
            					shotsFired ++;
            				}
            			}
                    	break;
            	}
            	
            	// Pausing puts the highlight on the board's first button, which is replay.
            	if(keyCode == -7){
                    
                    MatrixUtil.gameState = PAUSE_GAMEPLAY_SCREEN;
                    
                    selectedButton = 1;
                    
                }
                
                break;
                
            case ABOUT_SCREEN :
            	
            case HELP_SCREEN :
            	
            	// FIRE and -7 both return to the settings screen with its first row highlighted.
            	switch(getGameAction(keyCode)) {
                    
                    case Canvas.FIRE :
                        
                        MatrixUtil.gameState = SETTING_SCREEN;                       
                        
                        menuSelection = 1;                       
                        
                        break;
                        
                    default:
                        
                        break;
                        
                }
            	
            	if(keyCode == -7) {
            		
            		MatrixUtil.gameState = SETTING_SCREEN;
                     
                    menuSelection = 1;
            		
            	}
            	
            	break;
                
            case PAUSE_GAMEPLAY_SCREEN :
                
                // selectedButton 1 replays, 2 resumes and 3 goes to the menu. LEFT and RIGHT cycle
                // through 1 to 3 and wrap at the ends.
                switch(getGameAction(keyCode)){
                    
                    case Canvas.LEFT :
                        
                        if(selectedButton != 1){
                            
                            selectedButton--;
                            
                        } else {
                            
                            selectedButton = 3;
                            
                        }
                        break;
                        
                    case Canvas.RIGHT :
                        
                        if(selectedButton != 3){
                            
                            selectedButton++;
                            
                        } else {
                            
                            selectedButton = 1;
                            
                        }
                        break;
                        
                    case Canvas.FIRE :
                        
                        switch(selectedButton){
                            
                            case 1 :
                                
                                // Replay restarts the same level, using the number read from the
                                // LevelScreen that is currently running.
                                level = levelScreen.levelNumber;
                                
                                levelScreen = new LevelScreen(this);
                                
                                MatrixUtil.gameState = LEVEL_INTRO_SCREEN;
                                
                                break; 
                                
                            case 2 :
                                
                                MatrixUtil.gameState = GAMEPLAY_SCREEN;
                                
                                break;
                                
                            case 3 :
                                
                                MatrixUtil.gameState = MENU_SCREEN;
                                
                                menuSelection = 1;
                                
                                return;
                                
                            default:
                                
                                break;
                        }
                        
                        break;
                
                }
                                
                break; 
                
            case REPLAY_GAMEPLAY_SCREEN :
            	
            case NEXT_GAMEPLAY_SCREEN :
            	
            	switch(getGameAction(keyCode)){
                    case Canvas.LEFT :
                        // On the next-level screen, LEFT and RIGHT cycle through 1 to 3. The inner
                        // break ends the LEFT case there.
                        if(MatrixUtil.gameState == NEXT_GAMEPLAY_SCREEN){
                        	 if(selectedButton != 1){                         
                                 selectedButton--;                           
                             } else {                            
                                 selectedButton = 3;                            
                             }
                        	break;
                        }
                        // On the replay screen there is no button 2, so LEFT and RIGHT just toggle
                        // between 1 and 3.
                        if(selectedButton == 1){
                            
                            selectedButton = 3;
                            
                        } else {
                            
                            selectedButton = 1;
                            
                        }
                        
                        break;
                        
                    case Canvas.RIGHT :
                        
                    	if(MatrixUtil.gameState == NEXT_GAMEPLAY_SCREEN){
                        	 if(selectedButton != 3){                         
                                 selectedButton++;                           
                             } else {                            
                                 selectedButton = 1;                             
                             }
                        	break;
                        }
                    	
                    	 if(selectedButton == 1){
                             
                             selectedButton = 3;
                             
                         } else {
                             
                             selectedButton = 1;
                             
                         }
                        
                        break;
                        
                    case Canvas.FIRE :
                        
                        switch(selectedButton){
                            
                            case 1 :
                                
                                level = levelScreen.levelNumber;
                                
                                levelScreen = new LevelScreen(this);
                                
                                MatrixUtil.gameState = LEVEL_INTRO_SCREEN;
                                
                                break; 
                                
                            case 2 :
                                
                            	// Button 2 exists only on the next-level screen. There, level goes
                            	// up by one and a new LevelScreen is built. On the replay screen
                            	// this case returns without changing anything.
                            	if(MatrixUtil.gameState == NEXT_GAMEPLAY_SCREEN){
                            		level++;                                    
                                    levelScreen = new LevelScreen(this);
                                    MatrixUtil.gameState = LEVEL_INTRO_SCREEN;
                                    break;
                                }
                            	
                            	return;
                                
                            case 3 :
                                
                                MatrixUtil.gameState = MENU_SCREEN;
                                
                                menuSelection = 1;
                                
                                return;
                                
                            default:
                                
                                break;
                        }
                        
                        break;
                
                }
                
            	break;
                
            // FIRE or -7 returns to the menu. The -6 key below only resets the stored score and
            // does not change the screen.
            case GAME_OVER_SCREEN :
                
                switch(getGameAction(keyCode)){
                    
                    case Canvas.FIRE :
                        
                        MatrixUtil.gameState = MENU_SCREEN;
                        
                        menuSelection = 1;
                        
                        break;
                 
                }
                
                if(keyCode == -7){
                    
                    MatrixUtil.gameState = MENU_SCREEN;
                    
                    menuSelection = 1;
                    
                }
                
                // -6 is the key that the ad-screen branch labels the left soft key. It overwrites
                // the saved score with "0".
                if(keyCode == -6){
                    
                    settings.replaceScore("0");
                    
                }
                
                break;
            	
            case SETTING_SCREEN :
                
                // Uses the same wrapping row cursor as the main menu.
                switch(getGameAction(keyCode)) {
                    
                    case Canvas.UP :
                        
                        if(menuSelection != 1) {
                            
                            menuSelection--;
                            
                        } else {
                            
                            menuSelection = 3;
                        }
                        break;
                        
                    case Canvas.DOWN :
                        
                        if(menuSelection != 3) {
                            
                            menuSelection++;
                            
                        } else {
                            
                            menuSelection = 1;
                            
                        }
                        break;
                        
                    case Canvas.FIRE :
                        
                        switch(menuSelection) {
                            
                            case 1 :
                                
                                // Toggles between 0 and 1. Since playSound checks for 0, muting
                                // takes effect on the next sound.
                                if(soundMuted == 0) {
                                    
                                    soundMuted = 1;
                                    
                                } else {
                                    
                                    soundMuted = 0;
                                    
                                }
                                
                                break;
                                
                            case 2 :
                            	
                            	// Help and about both return here with FIRE, -7 or the back
                            	// button.
                            	MatrixUtil.gameState = HELP_SCREEN;
                            	
                            	break;
                                
                            case 3 :
                                
                            	MatrixUtil.gameState = ABOUT_SCREEN;
                                break;
                                
                            default:
                                
                                break;
                        }
                        
                        break;
                        
                }
                
                if(keyCode == -7){
                    
                    MatrixUtil.gameState = MENU_SCREEN;
                    
                    menuSelection = 1;
                    
                }
                
                break;
            
            case AD_SCREEN:
            case EXIT_SCREEN:

                // Left soft key
                if (keyCode == -6) {
                    openLink();
                }

                // Right soft key: skip or exit
                if (keyCode == -7) {
                    // The state is reassigned before the EXIT_SCREEN test, so skipping the ad
                    // never also falls through to ending the application. frameCounter is zeroed
                    // so that the splash timer starts fresh.
                    if (MatrixUtil.gameState == AD_SCREEN) {
                        MatrixUtil.gameState = SPLASH_SCREEN;
                        frameCounter = 0;
                    }
                    if (MatrixUtil.gameState == EXIT_SCREEN) {
                        midlet.notifyDestroyed();
                    }
                }
                break;

            default:
                break;
        }
    }  
    
    /**
     * Sets levelPage from level in blocks of six, which equals (level − 1) / 6 for levels 1 to 30.
     * Level 13 gives page 2 and level 30 gives page 4. A level outside 1 to 30 leaves the page
     * unchanged.
     */
    private void updatePage() {
        
        if(level > 0 && level <= 6) {
            
            levelPage = 0;
            
        }
        
        if(level >= 7 && level <= 12) {
            
            levelPage = 1;
            
        }
        
        if(level >= 13 && level <= 18) {
            
            levelPage = 2;
            
        }
        
        if(level >= 19 && level <= 24) {
            
            levelPage = 3;
            
        }
        if(level >= 25 && level <= 30) {
            
            levelPage = 4;
            
        }
    }
    
    /**
     * Presses mostly just set highlight state (menuSelection, selectedButton, level), and
     * pointerReleased performs the action. There are two exceptions. Gameplay taps go straight to
     * levelScreen.handlePointer, and a press on the game-over reset area resets the saved score
     * immediately.
     */
    public final void pointerPressed(int x, int y) {
        
        switch(MatrixUtil.gameState) {
                
            case MENU_SCREEN :
                
                // Cleared first, so a press outside every button leaves nothing highlighted.
                menuSelection = 0;
                
                if(isInside(x, y, screenWidth/2 - playButtons[0].getWidth()/2, 50, playButtons[0].getWidth(), playButtons[0].getHeight())){
                    
                    menuSelection = 1;
                    
                }
                
                if(isInside(x, y, screenWidth/2 - settingButtons[0].getWidth()/2, 100, settingButtons[0].getWidth(), settingButtons[0].getHeight())){
                    
                    menuSelection = 2;
                    
                }
                
                if(isInside(x, y, screenWidth/2 - exitButtons[0].getWidth()/2, 150, exitButtons[0].getWidth(), exitButtons[0].getHeight())){
                    
                    menuSelection = 3;
                    
                }
                
                break;
                
            case LEVEL_LIST_SCREEN :
                
                selectedButton = 0;
                
                // Only the six nests drawn on the page are tested.
                for(int i = 0; i < 6; i++){
                    
                    // Each nest's hit box is its drawn position with the size of the nest image.
                    // Hitting slot i selects level i + 1 + 6 × levelPage, for example slot 2 on
                    // page 1 selects level 9.
                    if(isInside(x, y, gridLeft + (i % 2 * gridSpacingX), gridTop + (gridSpacingY * (i /2 )), nestButtons[0].getWidth(), nestButtons[0].getHeight())){
                        
                        // Prints the previous slot index, because the field is assigned on the
                        // next line.
                        System.out.println("_________" + selectedLevelIndex);
                                                
                        selectedLevelIndex = i;
                        
                        if(levelPage > 0) {
                            
                            level = i + 1 + (6 * levelPage);
                            
                        } else {
                            
                            level = i + 1;
                            
                        }
                        
                        System.out.println("level = " + level);
                        
                    }
                }
                
                // A press on the bottom arrow moves forward, up to page 4. A press on the top
                // arrow moves back, down to page 0. Both boxes use the arrow's width for both
                // width and height.
                if(isInside(x, y, screenWidth/2 - pageArrows[1].getWidth()/2, screenHeight - pageArrows[1].getHeight(), pageArrows[1].getWidth(), pageArrows[1].getWidth())) {
                    
                    if(levelPage != 4) {
                        
                        levelPage++;
                        
                    }
                    
                }
                
                if(isInside(x, y, screenWidth/2 - pageArrows[1].getWidth()/2, 0, pageArrows[1].getWidth(), pageArrows[1].getWidth())) {
                    
                    if(levelPage != 0) {
                        
                        levelPage--;
                        
                    }
                }
                
                if(isInside(x, y, screenWidth - backButton.getWidth(), screenHeight - backButton.getHeight(), backButton.getWidth(), backButton.getHeight())){
                    
                    selectedButton = 3;
                    
                }                      
                    
                break;
                
            case GAMEPLAY_SCREEN :
            		
                levelScreen.handlePointer(x, y);
                break;
                
            case ABOUT_SCREEN :
            	
            case HELP_SCREEN :
            	
            	selectedButton = 0;
            	
            	if(isInside(x, y, screenWidth - backButton.getWidth(), screenHeight - backButton.getHeight(), backButton.getWidth(), backButton.getHeight())){
            		
            		selectedButton = 3;
            		
            	}
            	
            	break;
                
            case PAUSE_GAMEPLAY_SCREEN :
                	
                selectedButton = 0;
                
                // Board buttons sit at the board's bottom edge, raised by buttonOffset. Replay is
                // at the left edge, menu at the right edge, and the centred resume or next button
                // sits 3 px lower. With a 640-px screen, a 200-px board and 50-px buttons, the
                // replay top is 320 − 100 + 150 − 40 = 330.
                if(isInside(x, y, screenWidth/2 - board.getWidth()/2, screenHeight/2 - board.getHeight()/2 + (board.getHeight() - replayImage.getHeight()) - buttonOffset, replayImage.getWidth(), replayImage.getHeight())) {
                    
                    selectedButton = 1;
                    
                } 
                
                if(isInside(x, y, screenWidth/2 - board.getWidth()/2 + (board.getWidth() - menuImage.getWidth()), screenHeight/2 - board.getHeight()/2 + (board.getHeight() - nextLevelImage.getHeight()) - buttonOffset, menuImage.getWidth(), menuImage.getHeight())) {
                    
                    selectedButton = 3;
                    
                }     
                
                // Tested last, so where its box overlaps a side button's box, this button becomes
                // the highlight.
                if(isInside(x, y, screenWidth/2 - nextLevelImage.getWidth()/2, screenHeight/2 - board.getHeight()/2 + (board.getHeight() - nextLevelImage.getHeight()) + 3 - buttonOffset, nextLevelImage.getWidth(), nextLevelImage.getHeight())) {
                    
                    selectedButton = 2;
                    
                }         
                
                break;
                
            case NEXT_GAMEPLAY_SCREEN :
            	
            case REPLAY_GAMEPLAY_SCREEN :
                
                selectedButton = 0;
                
                if(isInside(x, y, screenWidth/2 - board.getWidth()/2, screenHeight/2 - board.getHeight()/2 + (board.getHeight() - replayImage.getHeight()) - buttonOffset, replayImage.getWidth(), replayImage.getHeight())) {
                    
                    selectedButton = 1;
                    
                } 
                
                if(isInside(x, y, screenWidth/2 - board.getWidth()/2 + (board.getWidth() - menuImage.getWidth()), screenHeight/2 - board.getHeight()/2 + (board.getHeight() - nextLevelImage.getHeight()) - buttonOffset, menuImage.getWidth(), menuImage.getHeight())) {
                    
                    selectedButton = 3;                    
                    
                }
                
                // The centre box counts only on the next-level screen. On the replay screen a
                // press there leaves the selection at 0.
                if(MatrixUtil.gameState == NEXT_GAMEPLAY_SCREEN){
                    
                    if(isInside(x, y, screenWidth/2 - nextLevelImage.getWidth()/2, screenHeight/2 - board.getHeight()/2 + (board.getHeight() - nextLevelImage.getHeight()) + 3 - buttonOffset, nextLevelImage.getWidth(), nextLevelImage.getHeight())) {
                    
                        selectedButton = 2;
                    
                    }
                
                }
                
                break;
                
            case GAME_OVER_SCREEN :
                
                selectedButton = 0;
                
                if(isInside(x, y, screenWidth - menuImage.getWidth(), screenHeight - menuImage.getHeight(), menuImage.getWidth(), menuImage.getHeight())) {
                    
                    selectedButton = 3;
                    
                }
                 
                // The reset area is in the bottom-left corner. Unlike most buttons, it acts on
                // press, and the score is replaced at once.
                if(isInside(x, y, 0, screenHeight - resetButtons[0].getHeight(), resetButtons[0].getWidth(), resetButtons[0].getHeight())) {
                     
                    selectedButton = 4;
                     
                    settings.replaceScore("0");
                     
                }
                
                break;
                
            case SETTING_SCREEN :
                
                // The three rows use the same boxes as paint, at y 50, 100 and 150.
                if(isInside(x, y, screenWidth/2 - soundOnButtons[0].getWidth()/2, 50, soundOnButtons[0].getWidth(), soundOnButtons[0].getHeight())){
                    
                	menuSelection = 1;
                    
                }
                
                if(isInside(x, y, screenWidth/2 - helpButtons[0].getWidth()/2, 100, helpButtons[0].getWidth(), helpButtons[0].getHeight())){
                    
                	menuSelection = 2;
                    
                }
                
                if(isInside(x, y, screenWidth/2 - aboutButtons[0].getWidth()/2, 150, aboutButtons[0].getWidth(), aboutButtons[0].getHeight())){
                    
                	menuSelection = 3;
                    
                }
                
                if(isInside(x, y, screenWidth - backButton.getWidth(), screenHeight - backButton.getHeight(), backButton.getWidth(), backButton.getHeight())){
                    
                    selectedButton = 3;
                    
                }                              
                
                break;
                
            case AD_SCREEN:
            case EXIT_SCREEN:
            	
            	// handleEndScreenTap acts only for action 2, so presses on the ad and exit screens
            	// have no effect. Releases do the work.
            	handleEndScreenTap(1, x, y);
            	
            	break;
            	
            default:
                break;
                
        }
    }
    
    /**
     * Performs the action of whatever button the release lands on. Each box is tested
     * independently, in order, so the last matching test sets the final state.
     */
    public final void pointerReleased(int x, int y) {
        switch(MatrixUtil.gameState) {
                
            case MENU_SCREEN :
                
                // Clears the highlight that the press set.
                menuSelection = 0;  
                
                if(isInside(x, y, screenWidth/2 - playButtons[0].getWidth()/2, 50, playButtons[0].getWidth(), playButtons[0].getHeight())){
                    
                    MatrixUtil.gameState = LEVEL_LIST_SCREEN;
                    
                    level = 1;
                    
                }
                
                if(isInside(x, y, screenWidth/2 - settingButtons[0].getWidth()/2, 100, settingButtons[0].getWidth(), settingButtons[0].getHeight())){
                    
                    MatrixUtil.gameState = SETTING_SCREEN;
                    
                }
                
                if(isInside(x, y, screenWidth/2 - exitButtons[0].getWidth()/2, 150, exitButtons[0].getWidth(), exitButtons[0].getHeight())){
                    
                    MatrixUtil.gameState = EXIT_SCREEN;
                    
                }
                
                break;
                
            case LEVEL_LIST_SCREEN :
            	
            	selectedButton = 0;                
                
                for(int i = 0; i < 6; i++){
                    
                    // Same slot boxes as in pointerPressed. The tapped level is recomputed here,
                    // and it starts only if unlocked. A tap on a locked level just moves the
                    // cursor.
                    if(isInside(x, y, gridLeft + (i % 2 * gridSpacingX), gridTop + (gridSpacingY * (i /2 )), nestButtons[0].getWidth(), nestButtons[0].getHeight())){
                        
                        System.out.println("_________" + selectedLevelIndex);
                        
                        selectedLevelIndex = i;
                        
                        if(levelPage > 0) {
                            
                            level = i + 1 + (6 * levelPage);
                            
                        } else {
                            
                            level = i + 1;
                            
                        }
                        
                        System.out.println("level = " + level);
                        
                        if(unlockedLevels >= level) {                    
                            levelScreen = new LevelScreen(this);
                            MatrixUtil.gameState = LEVEL_INTRO_SCREEN;
                        }
                    }
                }
                
                if(isInside(x, y, screenWidth - backButton.getWidth(), screenHeight - backButton.getHeight(), backButton.getWidth(), backButton.getHeight())){
                    
                    MatrixUtil.gameState = MENU_SCREEN;
                    
                }                                    
                
                break;
                
            case GAMEPLAY_SCREEN :
                	
                selectedButton = 0;
                	
                // In gameplay, only the pause button in the bottom-right corner is handled on
                // release. Taps on cells were already passed to levelScreen on press.
                if(isInside(x, y, screenWidth - pauseButtons[0].getWidth(), screenHeight - pauseButtons[0].getHeight(), pauseButtons[0].getWidth(), pauseButtons[0].getHeight())) {
                		
                	MatrixUtil.gameState = PAUSE_GAMEPLAY_SCREEN;
                		
                	selectedButton = 0;
                		
                }
                	
                break;
            	
            case ABOUT_SCREEN :
            	
            case HELP_SCREEN :
            	
            	selectedButton = 0; 
            	
            	// The back button returns to settings.
            	if(isInside(x, y, screenWidth - backButton.getWidth(), screenHeight - backButton.getHeight(), backButton.getWidth(), backButton.getHeight())){
                                      
                    selectedButton = 0;
            		
            		MatrixUtil.gameState = SETTING_SCREEN;
                    
                }
            	
            	break;
                
            case PAUSE_GAMEPLAY_SCREEN :
                
                selectedButton = 0;
                
                // Replay restarts the current level number with a fresh LevelScreen. Menu returns
                // to the main menu. The centred button resumes gameplay with the existing
                // levelScreen.
                if(isInside(x, y, screenWidth/2 - board.getWidth()/2, screenHeight/2 - board.getHeight()/2 + (board.getHeight() - replayImage.getHeight()) - buttonOffset, replayImage.getWidth(), replayImage.getHeight())) {
                    
                    level = levelScreen.levelNumber;
                    
                    levelScreen = new LevelScreen(this);
                    
                    MatrixUtil.gameState = LEVEL_INTRO_SCREEN;
                    
                }   
                
                if(isInside(x, y, screenWidth/2 - board.getWidth()/2 + (board.getWidth() - menuImage.getWidth()), screenHeight/2 - board.getHeight()/2 + (board.getHeight() - nextLevelImage.getHeight()) - buttonOffset, menuImage.getWidth(), menuImage.getHeight())) {
                    
                    MatrixUtil.gameState = MENU_SCREEN;
                    
                }
                
                if(isInside(x, y, screenWidth/2 - nextLevelImage.getWidth()/2, screenHeight/2 - board.getHeight()/2 + (board.getHeight() - nextLevelImage.getHeight()) + 3 - buttonOffset, nextLevelImage.getWidth(), nextLevelImage.getHeight())) {
                    
                    MatrixUtil.gameState = GAMEPLAY_SCREEN;
                    
                }
                
                break;
                
            case REPLAY_GAMEPLAY_SCREEN :
            	
            case NEXT_GAMEPLAY_SCREEN :
                
            	selectedButton = 0;
                
                if(isInside(x, y, screenWidth/2 - board.getWidth()/2, screenHeight/2 - board.getHeight()/2 + (board.getHeight() - replayImage.getHeight()) - buttonOffset, replayImage.getWidth(), replayImage.getHeight())) {
                    
                    level = levelScreen.levelNumber;
                    
                    levelScreen = new LevelScreen(this);
                    
                    MatrixUtil.gameState = LEVEL_INTRO_SCREEN;
                    
                }   
                
                if(isInside(x, y, screenWidth/2 - board.getWidth()/2 + (board.getWidth() - menuImage.getWidth()), screenHeight/2 - board.getHeight()/2 + (board.getHeight() - nextLevelImage.getHeight()) - buttonOffset, menuImage.getWidth(), menuImage.getHeight())) {
                    
                    MatrixUtil.gameState = MENU_SCREEN;
                    
                }
                
                // Only the next-level screen has the centre button. The level is raised by one
                // before the new LevelScreen is built.
                if(MatrixUtil.gameState == NEXT_GAMEPLAY_SCREEN){
                    
                    if(isInside(x, y, screenWidth/2 - nextLevelImage.getWidth()/2, screenHeight/2 - board.getHeight()/2 + (board.getHeight() - nextLevelImage.getHeight()) + 3 - buttonOffset, nextLevelImage.getWidth(), nextLevelImage.getHeight())) {
                    
                    	level++;                    	
                    	
                        levelScreen = new LevelScreen(this);
                        
                        MatrixUtil.gameState = LEVEL_INTRO_SCREEN;
                        
                    }
                    
                }
                
                break;
                
            case GAME_OVER_SCREEN :
                
                selectedButton = 0;
                
                // Menu button in the bottom-right corner. The reset button was already handled on
                // press.
                if(isInside(x, y, screenWidth - menuImage.getWidth(), screenHeight - menuImage.getHeight(), menuImage.getWidth(), menuImage.getHeight())) {
                    
                    MatrixUtil.gameState = MENU_SCREEN;
                    
                } 
                
                break;
                
            case SETTING_SCREEN :
                
                menuSelection = 0;
                
                selectedButton = 0;                
                
                // The sound toggle flips on release. The help, about and back boxes below then
                // switch screens.
                if(isInside(x, y, screenWidth/2 - soundOnButtons[0].getWidth()/2, 50, soundOnButtons[0].getWidth(), soundOnButtons[0].getHeight())){
                    
                    if(soundMuted == 0) {
                        
                        soundMuted = 1;
                        
                    } else {
                        
                        soundMuted = 0;
                        
                    }
                }
                
                if(isInside(x, y, screenWidth/2 - helpButtons[0].getWidth()/2, 100, helpButtons[0].getWidth(), helpButtons[0].getHeight())){
                    
                    MatrixUtil.gameState = HELP_SCREEN;
                    
                }
                
                if(isInside(x, y, screenWidth/2 - aboutButtons[0].getWidth()/2, 150, aboutButtons[0].getWidth(), aboutButtons[0].getHeight())){
                    
                    MatrixUtil.gameState = ABOUT_SCREEN;
                    
                }
                
                if(isInside(x, y, screenWidth - backButton.getWidth(), screenHeight - backButton.getHeight(), backButton.getWidth(), backButton.getHeight())){
                    
                    MatrixUtil.gameState = MENU_SCREEN;
                    
                }                              
                
                break;
                
            case AD_SCREEN:
            case EXIT_SCREEN:
            	
            	// Releases carry out the download, skip, exit or open-link action.
            	handleEndScreenTap(2, x, y);
            	
            	break;
            	
            default:
                break;
                
        }
    }
                   
    /**
     * Draws num using a font strip of ten equal-width digit cells, 0 to 9 from left to right.
     * Digit d is cut from x = d × width / 10. For num 25 and a 200-px strip, '2' is cut from x 40
     * and '5' from x 100, and they are drawn 20 px apart. num must not be negative, because the
     * strip has no minus cell.
     */
    final void drawNumber(Graphics g,int num,int x,int y) {
        
        String numString = "" + num;
        
        for(int i = 0; i < numString.length();i++){
            
            char charDigit = numString.charAt(i);
            
            int srcX = (charDigit - '0') * font.getWidth() / 10;
            
            g.drawRegion(font, srcX, 0, font.getWidth()/10 , font.getHeight(), 0, x + i * font.getWidth() / 10, y, 0);
            
        }
    }
    
    /**
     * Same digit-strip method as drawNumber, but using the larger levelFont. It is used for the
     * numbers on the level-list nests.
     */
    private void drawLevelNumber(Graphics g,int num,int x,int y) {
        String numString = "" + num;
 
        for(int i = 0; i < numString.length();i++){
            
            char charDigit = numString.charAt(i);
            
            int srcX = (charDigit - '0') * levelFont.getWidth() / 10;
            
            g.drawRegion(levelFont, srcX, 0, levelFont.getWidth()/10 , levelFont.getHeight(), 0, x + i * levelFont.getWidth() / 10, y, 0);
            
        }
    }
   
    /**
     * Plays a sound only in the gameplay, replay, next-level and game-over states, and only while
     * soundMuted is 0. In any other state it stops players 0 and 1 instead. Every exception,
     * including one from a missing player or a bad index, is swallowed.
     */
    public final void playSound(int soundIndex) {
    	try {
    		if(MatrixUtil.gameState != GAMEPLAY_SCREEN && MatrixUtil.gameState != REPLAY_GAMEPLAY_SCREEN && MatrixUtil.gameState != NEXT_GAMEPLAY_SCREEN && MatrixUtil.gameState != GAME_OVER_SCREEN) {
    			sounds[0].stop();
    			sounds[1].stop();
    			return;
    		}
         
    	if(soundMuted == 0) {           
           
    		// start on a player that is already playing does not restart it from the beginning, so
    		// rapid repeated calls on one index can overlap or be dropped.
    		sounds[soundIndex].start();
            
        }
    	}catch (Exception e) {
    		
    	}
    }
   
    /**
     * Requests repaints without pause until an exception, such as an interrupt, ends the loop. The
     * logo and splash timers depend on this loop's pace.
     */
    public final void run() {
        
        try{
            while(true){
                
                // A zero-length sleep only gives other threads a chance to run. It does not set a
                // frame rate.
                Thread.sleep(0);               
                
                repaint();
                
            }
        }catch(Exception e){
            
        }
    }
    
    private static boolean isInside(int x, int y, int left, int top, int width, int height) {
        
        // The comparisons are strict, so points on the box's edges do not count. For a box at (10,
        // 20) sized 30 × 40, x must be between 11 and 39 and y between 21 and 59.
        return x > left && x < (left + width) && y > top && y < (top + height);
        
    }
    
    /**
     * Opens the link based on ad availability.
     */
    private void openLink() {
        // When an ad image was loaded, its click URL is requested. Otherwise a fixed fallback URL
        // is used. Any exception from platformRequest is swallowed.
        try {
            if (adImage != null) {
                midlet.platformRequest(adLinkUrl);
            } else {
                midlet.platformRequest("http://store.ovi.com/content/273111");
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Loads the AdITUDE full-screen ad.
     */
    private void loadAd() {

        // The current time in hexadecimal, cut to its last six digits. For example, "abcdef123"
        // becomes "def123". The ad request URL therefore changes on every call.
        cacheBuster = Long.toString(System.currentTimeMillis(), 16);

        if (cacheBuster.length() > 6)
            cacheBuster = cacheBuster.substring(cacheBuster.length() - 6);

        // The request URL combines zoneId and the cache-busting suffix as query parameters.
        adRequestUrl = "http://aditute.com/openx-server/www/delivery/afr.php?zoneid="
                     + zoneId + "&n=" + cacheBuster;

        try {
            String html = fetchText(adRequestUrl);
            
            // split keeps the text after each quote character, so the tokens alternate between
            // quoted values and the text outside them. Only tokens that start with the expected
            // URL prefix are used below.
            String[] urls = split(html, "'");
            
            // the first matching URL is the click link, the second the image
            int count = 0;
            for(int i =0; i < urls.length; i++){
            	if(urls[i].startsWith("http://www.aditute.com/openx-server/www/")){
                	if(count == 0) adLinkUrl = urls[i];
                	if(count == 1) adImageUrl = urls[i];
                	count++;
                }
            }
                    
            // Any exception from the fetch, the parsing or the download leaves adImage null. paint
            // then falls back to defaultAdImage, and openLink to its fixed URL.
            adImage = loadRemoteImage(adImageUrl);

        } catch (Exception e) {
            System.out.println("image fully load    errro     --- "+ e);
        }
    }
    
    /**
     * Splits a string into the parts that follow each separator.
     */
    private static String[] split(String original, String splitStr) {
	    // The first pass counts the separators, which fixes the output length. The second pass
	    // takes the text after each separator, up to the next one or to the end. For "a'b'c" with
	    // "'", the result is ["b", "c"], and text before the first separator is dropped.
	    int count = 0;
	    String in = original;
	    int offset = 0;
	    while ((offset = in.indexOf(splitStr)) != -1) {
	      offset = offset + splitStr.length();
	      in = in.substring(offset);
	      ++count;
	    }
	    String[] out = new String[count];
	    count = 0;
	    offset = 0;
	    in = original;
	    int end = 0;
	    // Each loop step cuts in down to start at the next separator, or just past the last one,
	    // so the loop runs once per separator.
	    while ((offset = in.indexOf(splitStr)) != -1) {
	      end = in.indexOf(splitStr, offset + 1);
	      if (end != -1) {
	        out[count++] = in.substring(offset + splitStr.length(), end);
	        in = in.substring(end);
	      }
	      else {
	        out[count++] = in.substring(offset + splitStr.length());
	        in = in.substring(offset + 1);
	      }
	    }
	    return out;
	  }
    
    /**
     * Load remote image from URL.
     */
    private static Image loadRemoteImage(String url) throws IOException {

        // Reads the whole HTTP response into memory in 1024-byte chunks and decodes it with
        // createImage. A response that is not a valid image makes createImage throw.
        HttpConnection c = null;
        DataInputStream dis = null;

        try {
            c = (HttpConnection) Connector.open(url);
            dis = new DataInputStream(c.openInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = dis.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            byte[] b = out.toByteArray();
            // The byte array is decoded as a complete image file, using whatever formats the
            // platform's Image supports.
            return Image.createImage(b, 0, b.length);
        } finally {
            // Both the connection and the stream are closed in finally, whether decoding succeeds
            // or not. The connection is closed before the stream.
            if (c != null)  
            	c.close();
            if (dis != null) 
            	dis.close();
        }
    }

    /**
     * Fetch full text content from a URL.
     */
    private static String fetchText(String url) throws IOException {
        // Returns the response body as a string.
        StringBuffer body = new StringBuffer();
        HttpConnection hc = (HttpConnection) Connector.open(url);
        InputStream in = null;

        try {
            in = hc.openInputStream();
            // getLength returns -1 when the server sends no content length. In that case the loop
            // below reads until the end of the stream.
            long len = hc.getLength();
            int rc = hc.getResponseCode();
            // A status other than 200 throws, and loadAd catches it, so no ad is shown. The
            // stream and the connection are closed on every path.
            if (rc != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + rc);
            }
            if (len != -1) {
                // When the length is known, at most that many bytes are read, and reading stops
                // early if the stream ends first.
                for (int i = 0; i < len; i++) {
                    int read;
                    if ((read = in.read()) != -1) {
                        // Each byte becomes one char with no charset decoding, so multi-byte
                        // characters are not reassembled. loadAd only searches for quote
                        // characters and URL prefixes.
                        body.append((char) read);
                    } else {
                        break;
                    }
                }
            } else {               
                int read;
                while ((read = in.read()) != -1) {
                    body.append((char) read);
                }
            }
            return body.toString();
        } finally {
            if (in != null)
                in.close();
            hc.close();
        }
    }
    
    /**
     * Handles only releases (action 2). The bottom-left download box opens the link. The
     * bottom-right box skips to the splash on the ad screen or exits on the exit screen. Any other
     * point on the screen also opens the link.
     */
    private void handleEndScreenTap(int action, int x, int y) {

        // pointer released
        if (action == 2) {

            // Bottom-left: Download
            if (isInside(x, y,
                         0,
                         screenHeight - downloadImage.getHeight(),
                         downloadImage.getWidth(),
                         downloadImage.getHeight())) {
                openLink();
            }

            // Bottom-right: Skip or Exit
            else if (isInside(x, y,
                         screenWidth - skipImage.getWidth(),
                         screenHeight - skipImage.getHeight(),
                         skipImage.getWidth(),
                         skipImage.getHeight())) {

                // Skipping the ad resets frameCounter, so the splash stays up for 161 repaints
                // before the main menu.
                if (MatrixUtil.gameState == AD_SCREEN) {
                    MatrixUtil.gameState = SPLASH_SCREEN;
                    frameCounter = 0;
                }

                if (MatrixUtil.gameState == EXIT_SCREEN) {
                    // The return keeps any later code in this method from running after the
                    // application has been told to end.
                    midlet.notifyDestroyed();
                    return;
                }
            }

            // Anywhere else -> open link
            else if (isInside(x, y, 0, 0,
                              screenWidth,
                              screenHeight)) {
                // The box covers the whole screen, so every release outside the two buttons opens
                // the link.
                openLink();
            }
        }
    }

}
