/*
 * Plays levels through Phone on an in-memory record store: clearing level 1, a chain of shots,
 * running out of shots and replaying, pausing three ways, and winning level 30. JUnit builds a new
 * instance for each test, so each test gets a fresh store with only level 1 unlocked unless it
 * writes otherwise.
 */
package cyvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Level 1 is GridTables.gridA; a cell's centre is at 60 + 60 * column, 150 + 60 * row. The
 * boards' buttons: replay at 70,400, the middle one at 180,403, menu at 290,400.
 */
public class LevelScreenTest {

    private final MemoryRecordStoreManager store = new MemoryRecordStoreManager();

    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void oneShotClearsLevelOneUnlocksLevelTwoAndNextStartsIt() throws Exception {
        phone = Phone.atMenu(store);
        phone.play(1);
        // One FIRE at column 3, row 1 clears level 1, leaving 9 of 10 shots and the next-level
        // board, state 9.
        phone.fireAt(3, 1);
        phone.waitFor(9);
        assertEquals(9, phone.canvas.shotsLeft);
        assertEquals(2, phone.canvas.unlockedLevels);
        assertEquals(2, phone.canvas.settings.loadLevel());
        assertTrue("blasted birds score, and the best is kept", phone.canvas.settings.loadScore() > 0);
        // The middle button starts level 2 at its intro, state 5.
        phone.tap(180, 403);
        assertEquals(5, MatrixUtil.gameState);
        assertEquals(2, phone.level().levelNumber);
    }

    @Test
    public void shotsCountDownTheBirdsTheyReachAndBlastThoseAtZeroInAChain() throws Exception {
        phone = Phone.atMenu(store);
        phone.play(1);
        // By the header's formula, 240,330 is column 3, row 3.
        phone.tap(240, 330);
        phone.settle();
        int[][] counts = phone.level().cellCounts;
        assertEquals(-1, counts[3][3]);
        assertEquals("counted down from 1", 0, counts[3][2]);
        assertEquals("reached by two shots, from 2", 0, counts[2][3]);
        assertEquals("blasted by its neighbour's shot", -1, counts[4][3]);
        assertEquals("blasted in turn by that bird's shot", -1, counts[4][4]);
        assertEquals(9, phone.canvas.shotsLeft);
    }

    @Test
    public void spentShotsWithBirdsLeftFailAndReplayStartsTheLevelAgain() throws Exception {
        phone = Phone.atMenu(store);
        phone.play(1);
        LevelScreen first = phone.level();
        // 300,150 is column 4, row 0. The ten taps in all (3 + 3 + 2 + 2) spend every shot without
        // clearing the grid, so the failed board, state 8, appears.
        phone.tap(300, 150);
        assertEquals("a tap counts a bird down", 2, first.cellCounts[4][0]);
        phone.tap(300, 150);
        phone.tap(300, 150);
        for (int i = 0; i < 3; i++) phone.tap(180, 210);
        for (int i = 0; i < 2; i++) phone.tap(300, 210);
        for (int i = 0; i < 2; i++) phone.tap(180, 270);
        assertEquals(0, phone.canvas.shotsLeft);
        phone.waitFor(8);
        assertEquals(1, phone.canvas.unlockedLevels);
        // FIRE acts on the replay button that endLevel selected, which builds a new LevelScreen
        // with ten shots.
        phone.key(phone.canvas.getKeyCode(Canvas.FIRE));
        assertEquals(5, MatrixUtil.gameState);
        assertNotSame(first, phone.level());
        assertEquals(1, phone.level().levelNumber);
        assertEquals(10, phone.canvas.shotsLeft);
    }

    @Test
    public void pauseByButtonKeyAndHostThenResumeAndMenu() throws Exception {
        phone = Phone.atMenu(store);
        phone.play(1);
        // 335,615 is the pause button at the bottom right.
        phone.tap(335, 615);
        assertEquals(6, MatrixUtil.gameState);
        phone.tap(180, 403);
        assertEquals(3, MatrixUtil.gameState);
        phone.key(-7);
        assertEquals(6, MatrixUtil.gameState);
        phone.keys(Canvas.RIGHT, 1);
        phone.key(phone.canvas.getKeyCode(Canvas.FIRE));
        assertEquals(3, MatrixUtil.gameState);
        // The host pausing the MIDlet pauses the game as well.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertEquals(6, MatrixUtil.gameState);
        phone.tap(290, 400);
        assertEquals(1, MatrixUtil.gameState);
    }

    @Test
    public void winningLevelThirtyShowsGameOverWhereResetStoresZero() throws Exception {
        phone = new Phone(store);
        // Unlocking level 30 means writing it to the store and restarting on the same store,
        // because the unlocked level is read at start.
        phone.canvas.settings.replaceLevel("30");
        phone.close();
        phone = Phone.atMenu(store);
        phone.play(30);
        phone.fireAt(2, 1);
        phone.fireAt(1, 4);
        phone.fireAt(3, 4);
        // Three FIREs clear level 30, which ends on the game-over screen, state 11, and leaves
        // unlockedLevels at 30.
        phone.waitFor(11);
        assertEquals(30, phone.canvas.unlockedLevels);
        assertTrue(phone.canvas.settings.loadScore() > 0);
        // 40,610 is the reset button and 320,610 the menu button, both at the bottom of the
        // game-over screen.
        phone.tap(40, 610);
        assertEquals(0, phone.canvas.settings.loadScore());
        phone.tap(320, 610);
        assertEquals(1, MatrixUtil.gameState);
    }
}
