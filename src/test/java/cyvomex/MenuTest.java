/*
 * Drives the start-up screens, the main menu, settings, exit and the level list through Phone, by
 * keys and by taps, checking MatrixUtil.gameState after each step. Each test has its own in-memory
 * store. The last test restarts on the same store to check that progress survives a restart.
 */
package cyvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

public class MenuTest {

    private final MemoryRecordStoreManager store = new MemoryRecordStoreManager();

    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void startShowsLogoThenAdThenSplashThenMenu() throws Exception {
        phone = new Phone(store);
        // The emulated device is 360 pixels wide, as Phone sets it.
        assertEquals(360, phone.canvas.screenWidth);
        phone.waitFor(15);
        // Soft key -7 moves on from state 15 to 17, which then reaches the menu, state 1, by
        // itself.
        phone.key(-7);
        assertEquals(17, MatrixUtil.gameState);
        phone.waitFor(1);
    }

    @Test
    public void menuWrapsByKeysAndOpensByKeysAndTaps() throws Exception {
        phone = Phone.atMenu(store);
        // Wrapping is tested both ways: up from the first item and down from the last.
        phone.keys(Canvas.UP, 1);
        phone.keys(Canvas.DOWN, 2);
        phone.key(phone.canvas.getKeyCode(Canvas.FIRE));
        assertEquals("Play, up to Exit, down to Play, down to Settings", 14, MatrixUtil.gameState);
        phone.key(-7);
        assertEquals(1, MatrixUtil.gameState);
        // Tap targets in the menu: 180,70 opens the level list, 180,120 leads to state 14 and
        // 180,170 to state 16; 320,620 leads back from the list.
        phone.tap(180, 70);
        assertEquals(2, MatrixUtil.gameState);
        assertEquals("the list opens on level 1, by taps as by keys", 1, phone.canvas.level);
        phone.tap(320, 620);
        phone.tap(180, 120);
        assertEquals(14, MatrixUtil.gameState);
        phone.tap(320, 620);
        phone.tap(180, 170);
        assertEquals(16, MatrixUtil.gameState);
    }

    @Test
    public void exitOnTheExitScreenEndsTheMidlet() throws Exception {
        phone = Phone.atMenu(store);
        phone.keys(Canvas.UP, 1);
        phone.key(phone.canvas.getKeyCode(Canvas.FIRE));
        assertEquals(16, MatrixUtil.gameState);
        // 340,620 on this screen ends the MIDlet, which shows up through Phone's notifyDestroyed
        // hook.
        phone.tap(340, 620);
        assertTrue(phone.destroyed);
    }

    @Test
    public void settingsToggleSoundAndOpenHelpAndAbout() throws Exception {
        phone = Phone.atMenu(store);
        phone.tap(180, 120);
        // Pixel 180,70 shows the sound setting, so tapping there must change its colour.
        int soundOn = phone.pixel(180, 70);
        phone.tap(180, 70);
        assertNotEquals(soundOn, phone.pixel(180, 70));
        phone.keys(Canvas.DOWN, 1);
        phone.key(phone.canvas.getKeyCode(Canvas.FIRE));
        phone.keys(Canvas.UP, 1);
        assertEquals("sound on again, About selected", soundOn, phone.pixel(180, 70));
        phone.key(phone.canvas.getKeyCode(Canvas.FIRE));
        assertEquals(4, MatrixUtil.gameState);
        phone.key(-7);
        phone.keys(Canvas.DOWN, 1);
        phone.key(phone.canvas.getKeyCode(Canvas.FIRE));
        assertEquals(7, MatrixUtil.gameState);
        phone.key(phone.canvas.getKeyCode(Canvas.FIRE));
        assertEquals(14, MatrixUtil.gameState);
        phone.tap(180, 120);
        assertEquals(7, MatrixUtil.gameState);
        phone.tap(320, 620);
        assertEquals(14, MatrixUtil.gameState);
        phone.key(-7);
        assertEquals(1, MatrixUtil.gameState);
    }

    @Test
    public void levelListPagesAndStartsOnlyUnlockedLevels() throws Exception {
        phone = Phone.atMenu(store);
        phone.key(phone.canvas.getKeyCode(Canvas.FIRE));
        // Each DOWN moves the selection two levels on, so three of them take level 1 to 7.
        phone.keys(Canvas.DOWN, 3);
        assertEquals(7, phone.canvas.level);
        phone.key(phone.canvas.getKeyCode(Canvas.FIRE));
        assertEquals("level 7 is locked", 2, MatrixUtil.gameState);
        // These three taps reach level 10, past the first page; it is still locked, so the list
        // stays open.
        phone.tap(180, 20);
        phone.tap(180, 625);
        phone.tap(150, 170);
        assertEquals("page 1, second nest of the second row", 10, phone.canvas.level);
        assertEquals(2, MatrixUtil.gameState);
        phone.tap(180, 20);
        phone.tap(60, 70);
        assertEquals(1, phone.canvas.level);
        // Level 1 is unlocked, so tapping it starts its intro.
        assertEquals(5, MatrixUtil.gameState);
    }

    @Test
    public void firstStartSeedsProgressAndARestartReadsItBack() throws Exception {
        phone = new Phone(store);
        // A fresh store is seeded with level 1 unlocked and a best score of 0.
        assertEquals(1, phone.canvas.unlockedLevels);
        assertEquals(0, phone.canvas.settings.loadScore());
        phone.canvas.settings.replaceLevel("4");
        phone.canvas.settings.replaceScore("70");
        phone.close();
        // The values are written as text and read back as numbers after a restart on the same
        // store.
        phone = new Phone(store);
        assertEquals(4, phone.canvas.unlockedLevels);
        assertEquals(70, phone.canvas.settings.loadScore());
    }
}
