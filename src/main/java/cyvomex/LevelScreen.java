/*
 * Runs one level inside BirdsCanvas's repaints. paint switches on the shared MatrixUtil.gameState:
 * it shows the intro for a fixed number of repaints, and during play it moves every shot and blast
 * one step before drawing, then opens a result board once nothing moves. The grid is 5 by 6,
 * indexed [column][row] in cellCounts and in parallel per-cell arrays for the four shots, the
 * blast and the screen position. fly carries shots from cell to cell, counting birds down and
 * setting off chains. endLevel saves the score and unlocked level through canvas.settings.
 */
package cyvomex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one level. It is never shown: BirdsCanvas hands it its Graphics and its taps, and each
 * repaint moves the level on by one step.
 */
public final class LevelScreen extends Canvas {

    // values of MatrixUtil.gameState, as in BirdsCanvas
    private static final byte GAMEPLAY_SCREEN = 3;
    private static final byte LEVEL_INTRO_SCREEN = 5;
    private static final byte PAUSE_GAMEPLAY_SCREEN = 6;
    private static final byte REPLAY_GAMEPLAY_SCREEN = 8;
    private static final byte NEXT_GAMEPLAY_SCREEN = 9;
    private static final byte GAME_OVER_SCREEN = 11;

    // Levels 1 to 30 in order.
    private static final int[][][] GRIDS = {
        GridTables.gridA, GridTables.gridB, GridTables.gridC, GridTables.gridD, GridTables.gridE,
        GridTables.gridF, GridTables.gridG, GridTables.gridH, GridTables.gridI, GridTables.gridJ,
        GridTables.gridK, GridTables.gridL, GridTables.gridM, GridTables.gridN, GridTables.gridO,
        GridTables.gridP, GridTables.gridQ, GridTables.gridR, GridTables.gridS, GridTables.gridT,
        GridTables.gridU, GridTables.gridV, GridTables.gridW, GridTables.gridX, GridTables.gridY,
        GridTables.gridZ, GridTables.gridCapA, GridTables.gridCapB, GridTables.gridCapC, GridTables.gridCapD
    };

    // Every level clears in five shots or fewer, so ten leaves room to miss.
    private static final int SHOTS = 10;

    /**
     * Winning this level ends on the game-over screen instead of the next-level board, and
     * unlocking stops at this level.
     */
    private static final int LAST_LEVEL = 30;

    /**
     * Both the width of a cell's square and the step between cells, so cells touch with no gap; a
     * cell's top left is GRID_LEFT + 60 * column, GRID_TOP + 60 * row.
     */
    private static final int CELL_SIZE = 60;

    private static final int GRID_LEFT = 30;

    private static final int GRID_TOP = 120;

    // A shot moves this far each repaint. It divides CELL_SIZE, so a shot stops exactly on a cell.
    private static final int SHOT_STEP = 10;

    /**
     * The intro turns to play once frameCounter passes this, which happens on the 62nd repaint
     * because frameCounter starts at 0.
     */
    private static final int INTRO_FRAMES = 60;

    /**
     * A blast shows for this many repaints; drawLevel maps its steps 0 to 17 onto six images as
     * step * 6 / 18.
     */
    private static final int BLAST_FRAMES = 18;

    /**
     * Holds the images, the sound, the settings store and the shot counters that this class reads
     * and writes.
     */
    BirdsCanvas canvas;

    /**
     * 1-based, read from canvas.level when the screen is built, and fixed for the screen's life.
     */
    int levelNumber;

    /**
     * The cursor's cell, which drawLevel draws framed; handlePointer sets row and column before
     * firing.
     */
    int row;

    int column;

    // [column][row]: -1 is empty, 0 to 3 a bird and the taps it still takes.
    int[][] cellCounts;

    // Flying shots of each blasted cell, up, down, left and right, and the blast itself.
    boolean[][] shotUp = new boolean[5][6];

    boolean[][] shotDown = new boolean[5][6];

    boolean[][] shotLeft = new boolean[5][6];

    boolean[][] shotRight = new boolean[5][6];

    /**
     * Stays true while blastSteps counts up; busy treats it like a flying shot, so the level
     * cannot end in the middle of a blast.
     */
    boolean[][] blasting = new boolean[5][6];

    // x of the four shots
    int[][] shotUpX = new int[5][6];

    int[][] shotDownX = new int[5][6];

    int[][] shotLeftX = new int[5][6];

    int[][] shotRightX = new int[5][6];

    // y of the four shots
    int[][] shotUpY = new int[5][6];

    int[][] shotDownY = new int[5][6];

    int[][] shotLeftY = new int[5][6];

    int[][] shotRightY = new int[5][6];

    // x and y of each cell on the screen
    int[][] cellX = new int[5][6];

    int[][] cellY = new int[5][6];

    /**
     * Steps a blast has shown, counted in moveShots; a value of 0 marks the step that scores.
     */
    private int[][] blastSteps = new int[5][6];

    /**
     * Shared by the intro countdown and drawLevel's animation, so play's animation carries on from
     * where the intro left off.
     */
    private int frameCounter;

    /**
     * Earned in this level only: 10 per blast, starting at 0 in each new LevelScreen.
     */
    private int score;

    /**
     * Loaded once in the constructor and raised by endLevel; the game-over screen reads the store
     * again instead of using this.
     */
    private int bestScore;

    /**
     * Builds the level from canvas.level, which must be 1 to 30 to index GRIDS. It resets the
     * canvas's shot counters, so each replay or next level, built as a new LevelScreen, starts
     * with ten shots.
     */
    public LevelScreen(BirdsCanvas canvas) {

        this.canvas = canvas;

        levelNumber = canvas.level;

        // The table goes through MatrixUtil.transpose so that cellCounts is indexed [column][row],
        // like every other per-cell array here.
        cellCounts = MatrixUtil.transpose(GRIDS[levelNumber - 1]);

        for(int c = 0; c < 5; c++) {

            for(int r = 0; r < 6; r++) {

                // For example, column 2, row 3 sits at 30 + 120, 120 + 180, which is 150, 300.
                cellX[c][r] = GRID_LEFT + c * CELL_SIZE;

                cellY[c][r] = GRID_TOP + r * CELL_SIZE;

            }
        }

        canvas.shotsLeft = SHOTS;

        canvas.shotsFired = 0;

        bestScore = canvas.settings.loadScore();
    }

    protected void paint(Graphics g) {

        // Only the states listed here draw anything; for any other state paint leaves g untouched.
        switch(MatrixUtil.gameState) {

            case LEVEL_INTRO_SCREEN :

                g.drawImage(canvas.background, 0, 0, 0);

                g.drawImage(canvas.levelLabel, canvas.screenWidth/2 - canvas.levelLabel.getWidth(), canvas.screenHeight/2, 0);

                canvas.drawNumber(g, levelNumber, canvas.screenWidth/2 + 10, canvas.screenHeight/2 + 4);

                // Tested before the increment, so frameCounter 61 is the first value to pass and
                // 62 intro repaints show.
                if(frameCounter > INTRO_FRAMES) {

                    MatrixUtil.gameState = GAMEPLAY_SCREEN;

                }

                frameCounter++;

                break;

            case GAMEPLAY_SCREEN :

                // Shots move before drawing so the frame shows their new positions.
                moveShots();

                drawLevel(g);

                // The end is checked only after every shot and blast has finished, so a chain set
                // off by the last shot plays out and scores before a board appears.
                if(!busy()) {

                    // Clearing the grid counts as a win even when the last shot left shotsLeft at
                    // 0, because this test comes first.
                    if(birdsLeft() == 0) {

                        endLevel(levelNumber == LAST_LEVEL ? GAME_OVER_SCREEN : NEXT_GAMEPLAY_SCREEN);

                    } else if(canvas.shotsLeft == 0) {

                        endLevel(REPLAY_GAMEPLAY_SCREEN);

                    }
                }

                break;

            // While paused, shots are not moved, so they go on from the same place; drawLevel
            // still moves the animation on.
            case PAUSE_GAMEPLAY_SCREEN :

                drawLevel(g);

                // true adds the middle button, which resumes here.
                drawBoard(g, canvas.gamePause, true);

                break;

            case REPLAY_GAMEPLAY_SCREEN :

                drawLevel(g);

                // No middle button: the failed board offers only replay and menu.
                drawBoard(g, canvas.youFailedImage, false);

                // The extra line sits 75 pixels below the board's top, computed the same way
                // drawBoard computes it.
                g.drawImage(canvas.noMore, canvas.screenWidth/2 - canvas.noMore.getWidth()/2, canvas.screenHeight/2 - canvas.board.getHeight()/2 + 75, 0);

                break;

            case NEXT_GAMEPLAY_SCREEN :

                drawLevel(g);

                drawBoard(g, canvas.wellDone, true);

                break;

            case GAME_OVER_SCREEN :

                g.drawImage(canvas.background, 0, 0, 0);

                g.drawImage(canvas.congratulations, canvas.screenWidth/2 - canvas.congratulations.getWidth()/2, 100, 0);

                g.drawImage(canvas.highScore, canvas.screenWidth/2 - canvas.highScore.getWidth(), 250, 0);

                // read again each time, so a reset shows at once
                canvas.drawNumber(g, canvas.settings.loadScore(), canvas.screenWidth/2 + 10, 254);

                // selectedButton 4 swaps in the lit reset image and 3 frames the menu button;
                // endLevel sets 0 for this screen, so at first neither is lit.
                g.drawImage(canvas.resetButtons[canvas.selectedButton == 4 ? 1 : 0], 0, canvas.screenHeight - canvas.resetButtons[0].getHeight(), 0);

                g.drawImage(canvas.menuImage, canvas.screenWidth - canvas.menuImage.getWidth(), canvas.screenHeight - canvas.menuImage.getHeight(), 0);

                if(canvas.selectedButton == 3) {

                    g.drawImage(canvas.buttonSelect, canvas.screenWidth - canvas.menuImage.getWidth() - 1, canvas.screenHeight - canvas.menuImage.getHeight() - 1, 0);

                }

                break;

            default:
                break;
        }
    }

    /**
     * Does for the bird under the tap what FIRE does for the cursor's bird.
     */
    final void handlePointer(int x, int y) {

        // Cells do not overlap and isInside excludes edges, so at most one bird matches. A tap on
        // an empty cell, off the grid or on a border line does nothing; for example, x = 90 lies
        // between columns 0 and 1 and hits neither.
        for(int c = 0; c < 5; c++) {

            for(int r = 0; r < 6; r++) {

                if(cellCounts[c][r] >= 0 && isInside(x, y, cellX[c][r], cellY[c][r], CELL_SIZE, CELL_SIZE)) {

                    column = c;

                    row = r;

                    // Sent as the FIRE key, so whatever BirdsCanvas does for FIRE on the cursor's
                    // cell it does here for the tapped cell.
                    canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));

                }
            }
        }
    }

    private static boolean isInside(int x, int y, int left, int top, int width, int height) {

        // Bounds are strict: for the cell at 30,120 only x from 31 to 89 and y from 121 to 179
        // count.
        return x > left && x < (left + width) && y > top && y < (top + height);

    }

    /**
     * Moves every active shot one SHOT_STEP and every blast one step, and fly decides whether each
     * shot keeps going. A blast that fly starts during this loop moves in the same call if its
     * cell comes later in column-then-row order; otherwise it moves on the next repaint.
     */
    private void moveShots() {

        for(int c = 0; c < 5; c++) {

            for(int r = 0; r < 6; r++) {

                // The compound assignment stores the new position before fly reads it, so fly
                // always tests where the shot is now.
                if(shotUp[c][r])    shotUp[c][r] = fly(shotUpX[c][r], shotUpY[c][r] -= SHOT_STEP);

                if(shotDown[c][r])    shotDown[c][r] = fly(shotDownX[c][r], shotDownY[c][r] += SHOT_STEP);

                if(shotLeft[c][r])    shotLeft[c][r] = fly(shotLeftX[c][r] -= SHOT_STEP, shotLeftY[c][r]);

                if(shotRight[c][r])    shotRight[c][r] = fly(shotRightX[c][r] += SHOT_STEP, shotRightY[c][r]);

                // Each blast scores once, on its first step, whether a tap or a shot set it off.
                if(blasting[c][r]) {

                    if(blastSteps[c][r] == 0)    score += 10;

                    // The step is increased and then compared, so the flag clears when the count
                    // reaches 18, which is on the 18th call.
                    blasting[c][r] = ++blastSteps[c][r] < BLAST_FRAMES;

                }
            }
        }
    }

    /**
     * Returns whether a shot at x, y flies on. It stops when it leaves the grid, or on a bird,
     * which it counts down or, at 0, blasts as a tap does, at no cost.
     */
    private boolean fly(int x, int y) {

        // A shot past the last cell's top-left corner has left the grid: x below 30 or above 270,
        // or y below 120 or above 420, ends it before any index is computed. This keeps c in 0 to
        // 4 and r in 0 to 5.
        if(x < GRID_LEFT || y < GRID_TOP || x > cellX[4][0] || y > cellY[0][5])    return false;

        // Integer division picks the cell whose square holds the point.
        int c = (x - GRID_LEFT) / CELL_SIZE;

        int r = (y - GRID_TOP) / CELL_SIZE;

        // Between cells, or over an empty cell, the shot flies on. Moving 10 at a time from a
        // cell's corner, it lands on the next corner after six steps; for example, a shot going up
        // from column 3, row 3 at 210,300 meets row 2 at 210,240.
        if(x != cellX[c][r] || y != cellY[c][r] || cellCounts[c][r] < 0)    return true;

        // A bird with taps left stops the shot and loses one tap, so a bird at 2 that two shots
        // reach ends at 0.
        if(cellCounts[c][r] > 0) {

            cellCounts[c][r] --;

            return false;

        }

        // A bird at 0 blasts: sound 0 plays, and four new shots start from its corner along with
        // its own blast, which is how chains spread; nothing is taken from shotsLeft here.
        canvas.playSound(0);

        shotUp[c][r] = shotDown[c][r] = shotLeft[c][r] = shotRight[c][r] = blasting[c][r] = true;

        shotUpX[c][r] = shotDownX[c][r] = shotLeftX[c][r] = shotRightX[c][r] = cellX[c][r];

        shotUpY[c][r] = shotDownY[c][r] = shotLeftY[c][r] = shotRightY[c][r] = cellY[c][r];

        // The cell is marked empty at once, so later shots pass through it and birdsLeft no longer
        // counts it.
        cellCounts[c][r] = -1;

        return false;
    }

    /**
     * True while any shot flies or any blast shows anywhere on the grid; paint waits for this to
     * be false before ending the level.
     */
    private boolean busy() {

        for(int c = 0; c < 5; c++) {

            for(int r = 0; r < 6; r++) {

                if(shotUp[c][r] || shotDown[c][r] || shotLeft[c][r] || shotRight[c][r] || blasting[c][r])    return true;

            }
        }

        return false;
    }

    /**
     * Counts cells holding 0 or more, since empty cells hold -1.
     */
    private int birdsLeft() {

        int birds = 0;

        for(int c = 0; c < 5; c++) {

            for(int r = 0; r < 6; r++) {

                if(cellCounts[c][r] >= 0)    birds++;

            }
        }

        return birds;
    }

    /**
     * Saves a beaten best score and, on a win, unlocks the next level if this was the highest.
     */
    private void endLevel(byte board) {

        // The test is strictly greater, so matching the best score writes nothing; the store takes
        // the score as text.
        if(score > bestScore) {

            bestScore = score;

            canvas.settings.replaceScore("" + score);

        }

        // Unlocks only when the highest unlocked level is won, so winning an older level unlocks
        // nothing, and unlocking never goes past 30.
        if(board != REPLAY_GAMEPLAY_SCREEN && levelNumber == canvas.unlockedLevels && levelNumber < LAST_LEVEL) {

            canvas.unlockedLevels++;

            canvas.settings.replaceLevel("" + canvas.unlockedLevels);

        }

        // Boards open with replay framed (button 1); the game-over screen opens with no button
        // framed.
        canvas.selectedButton = board == GAME_OVER_SCREEN ? 0 : 1;

        // The state is set last, so the next paint draws the board with the values just saved.
        MatrixUtil.gameState = board;
    }

    /**
     * Draws the play screen in layers: background, cursor, birds, blasts and shots, then the
     * header numbers and shots left on top. It advances frameCounter, so every paint state that
     * calls it animates, paused ones included.
     */
    private void drawLevel(Graphics g) {

        // Animations change every 4 repaints, and the cursor's two frames alternate every 8.
        int frame = frameCounter++ / 4;

        g.drawImage(canvas.background, 0, 0, 0);

        // The cursor goes under its bird, framing it.
        g.drawImage(canvas.selectionFrames[frame / 2 % 2], cellX[column][row] - 5, cellY[column][row] - 5, 0);

        for(int c = 0; c < 5; c++) {

            for(int r = 0; r < 6; r++) {

                int x = cellX[c][r];

                int y = cellY[c][r];

                int colour = cellCounts[c][r];

                if(colour >= 0) {

                    // The bird's count, 0 to 3, picks the set of images it is drawn with, so its
                    // look shows the taps it still takes.
                    g.drawImage(canvas.birdFrames[colour][frame % 6], x, y, 0);

                    g.drawImage(canvas.eyeFrames[colour][frame % 5], x + 15, y + 10, 0);

                    g.drawImage(canvas.beakFrames[colour][frame % 2], x + 19, y + 25, 0);

                }

                // Drawn even though the cell turned empty when the blast began.
                if(blasting[c][r]) {

                    // Maps steps 0 to 17 onto images 0 to 5; for example, step 9 gives 9 * 6 / 18
                    // = 3.
                    int step = blastSteps[c][r] * 6 / BLAST_FRAMES;

                    g.drawImage(canvas.blastFrames[step], x + 25, y + 25, Graphics.HCENTER | Graphics.VCENTER);

                    g.drawImage(canvas.featherFrames[step], x + 25, y + 25, Graphics.HCENTER | Graphics.VCENTER);

                }
            }
        }

        // The ghost strip is drawn facing up; its turned copies face down, left and right.
        for(int c = 0; c < 5; c++) {

            for(int r = 0; r < 6; r++) {

                if(shotUp[c][r])    drawShot(g, canvas.ghostFrames[frame % 3], shotUpX[c][r], shotUpY[c][r]);

                if(shotDown[c][r])    drawShot(g, canvas.ghostFramesMirrored[frame % 3], shotDownX[c][r], shotDownY[c][r]);

                if(shotLeft[c][r])    drawShot(g, canvas.ghostFramesRotated[frame % 3], shotLeftX[c][r], shotLeftY[c][r]);

                if(shotRight[c][r])    drawShot(g, canvas.ghostFramesFlipped[frame % 3], shotRightX[c][r], shotRightY[c][r]);

            }
        }

        g.drawImage(canvas.levelLabel, 10, 20, 0);

        canvas.drawNumber(g, levelNumber, 15 + canvas.levelLabel.getWidth(), 24);

        g.drawImage(canvas.scoreLabel, canvas.screenWidth/2, 20, 0);

        canvas.drawNumber(g, score, canvas.screenWidth/2 + 5 + canvas.scoreLabel.getWidth(), 24);

        g.drawImage(canvas.highScore, canvas.screenWidth/2 - canvas.highScore.getWidth()/2, 60, 0);

        canvas.drawNumber(g, bestScore, canvas.screenWidth/2 + 5 + canvas.highScore.getWidth()/2, 64);

        g.drawImage(canvas.tapLeft, 10, canvas.screenHeight - 40, 0);

        canvas.drawNumber(g, canvas.shotsLeft, 15 + canvas.tapLeft.getWidth(), canvas.screenHeight - 36);

        // The pause button is always drawn unlit during play.
        g.drawImage(canvas.pauseButtons[0], canvas.screenWidth - canvas.pauseButtons[0].getWidth(), canvas.screenHeight - canvas.pauseButtons[0].getHeight(), 0);
    }

    private static void drawShot(Graphics g, Image ghost, int x, int y) {

        // The offset of 25 matches the blast's, so a ghost is centred where a blast at the same
        // corner would be.
        g.drawImage(ghost, x + 25, y + 25, Graphics.HCENTER | Graphics.VCENTER);

    }

    /**
     * Draws the board with its title, the scores and its buttons where BirdsCanvas looks for
     * them: replay at the bottom left, menu at the bottom right and, if there is one, the middle
     * button (resume or next) centred.
     */
    private void drawBoard(Graphics g, Image title, boolean middle) {

        // The board is centred on the screen; replay sits at its bottom left and menu at its
        // bottom right, both raised by canvas.buttonOffset.
        int left = canvas.screenWidth/2 - canvas.board.getWidth()/2;

        int top = canvas.screenHeight/2 - canvas.board.getHeight()/2;

        int replayTop = top + (canvas.board.getHeight() - canvas.replayImage.getHeight()) - canvas.buttonOffset;

        // The middle and menu buttons share a top based on the next-level image's height, and the
        // middle image is drawn 3 pixels lower.
        int buttonTop = top + (canvas.board.getHeight() - canvas.nextLevelImage.getHeight()) - canvas.buttonOffset;

        int middleLeft = canvas.screenWidth/2 - canvas.nextLevelImage.getWidth()/2;

        int menuLeft = left + (canvas.board.getWidth() - canvas.menuImage.getWidth());

        g.drawImage(canvas.board, left, top, 0);

        g.drawImage(title, canvas.screenWidth/2 - title.getWidth()/2, top + 20, 0);

        g.drawImage(canvas.scoreLabel, canvas.screenWidth/2 - canvas.scoreLabel.getWidth(), top + 125, 0);

        canvas.drawNumber(g, score, canvas.screenWidth/2 + 10, top + 129);

        g.drawImage(canvas.highScore, canvas.screenWidth/2 - canvas.highScore.getWidth(), top + 160, 0);

        canvas.drawNumber(g, bestScore, canvas.screenWidth/2 + 10, top + 164);

        g.drawImage(canvas.replayImage, left, replayTop, 0);

        if(middle)    g.drawImage(canvas.nextLevelImage, middleLeft, buttonTop + 3, 0);

        g.drawImage(canvas.menuImage, menuLeft, buttonTop, 0);

        // The selection image goes one pixel up and left of the chosen button; for the middle one
        // that is buttonTop + 2, because its image sits at buttonTop + 3.
        switch(canvas.selectedButton) {

            case 1:
                g.drawImage(canvas.buttonSelect, left - 1, replayTop - 1, 0);
                break;

            case 2:
                g.drawImage(canvas.buttonSelect, middleLeft - 1, buttonTop + 2, 0);
                break;

            case 3:
                g.drawImage(canvas.buttonSelect, menuLeft - 1, buttonTop - 1, 0);
                break;

            default:
                break;
        }
    }

}
