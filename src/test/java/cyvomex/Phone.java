/*
 * Every test drives the game through this class. The constructor starts the MIDlet in
 * MicroEmulator and waits for BirdsCanvas to become the current screen. key, tap and pixel all go
 * through on, which queues the work with Display.callSerially and blocks until it has run, so test
 * steps run in order with the canvas's own events. waitFor and settle poll state that the canvas's
 * repaint thread changes, and close ends the MIDlet and interrupts that thread, so each test calls
 * close afterwards.
 */
package cyvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * A 360 by 640 touch phone in MicroEmulator with no window, set up as its Headless class does,
 * that starts CyvoMex and hands the canvas its keys, taps and repaints on the phone's event thread.
 */
final class Phone {

    /**
     * Every URL the MIDlet passes to platformRequest, in order; none of them is opened.
     */
    final List<String> platformRequests = new ArrayList<String>();

    /**
     * Set on the emulator's thread when the MIDlet ends itself and read by the test thread, hence
     * volatile.
     */
    volatile boolean destroyed;

    final CyvoMex midlet;

    final BirdsCanvas canvas;

    private final Display display;

    Phone(RecordStoreManager store) throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come through the running MIDlet's class, so the game's images load
                // from the classpath.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url);
                // false tells the MIDlet it need not exit for the request to go ahead.
                return false;
            }
        };
        Common emulator = new Common(context) {
            public void notifyDestroyed(MIDletContext midletContext) {
                destroyed = true;
                super.notifyDestroyed(midletContext);
            }
        };
        // The store is passed in so that a test can restart on the same records.
        emulator.setRecordStoreManager(store);
        // --usesystemclassloader loads the MIDlet with the test's own classes, which the casts to
        // CyvoMex and BirdsCanvas and the shared reads of MatrixUtil.gameState depend on; the two
        // sizes give the 360 by 640 screen.
        emulator.initParams(new ArrayList<Object>(Arrays.asList("--usesystemclassloader", "--resizableDevice", "360", "640", "cyvomex.CyvoMex")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = (CyvoMex) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds; if the canvas never appears, the cast below either fails or
        // leaves canvas null.
        while (!(display.getCurrent() instanceof BirdsCanvas) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        canvas = (BirdsCanvas) display.getCurrent();
    }

    /** Runs the action on the event thread, after the events before it, as the phone runs key events. */
    void on(final Runnable action) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] thrown = new Throwable[1];
        display.callSerially(new Runnable() {
            public void run() {
                // Anything thrown is kept and rethrown on the test thread, and the latch counts
                // down either way, so a failure is reported at once instead of after the timeout.
                try {
                    action.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                done.countDown();
            }
        });
        // If the action has not run within ten seconds, the test fails.
        if (!done.await(10, TimeUnit.SECONDS)) fail("event thread stuck");
        if (thrown[0] != null) throw new AssertionError(thrown[0]);
    }

    void key(final int keyCode) throws Exception {
        on(new Runnable() {
            public void run() {
                canvas.keyPressed(keyCode);
            }
        });
    }

    void keys(int gameAction, int times) throws Exception {
        for (int i = 0; i < times; i++) key(canvas.getKeyCode(gameAction));
    }

    void tap(final int x, final int y) throws Exception {
        on(new Runnable() {
            public void run() {
                // Press and release go in one event, so no other event can come between them.
                canvas.pointerPressed(x, y);
                canvas.pointerReleased(x, y);
            }
        });
    }

    /** Paints the canvas once and returns the colour at x, y. */
    int pixel(int x, int y) throws Exception {
        // A fresh off-screen image is painted, so the call runs one extra step of the game, moving
        // shots and animation as a repaint would.
        final Image screen = Image.createImage(360, 640);
        on(new Runnable() {
            public void run() {
                canvas.paint(screen.getGraphics());
            }
        });
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Waits until the screen, repainted by the canvas's own thread, is the given one. */
    void waitFor(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 5 ms for up to 20 seconds; if the wait runs out, the final assert reports
        // the state that was reached.
        while (MatrixUtil.gameState != state && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(state, MatrixUtil.gameState);
    }

    /** Starts the phone and skips the ad, to the main menu. */
    static Phone atMenu(RecordStoreManager store) throws Exception {
        Phone phone = new Phone(store);
        phone.waitFor(15);
        // The key is sent only after state 15 shows, since -7 acts on that screen; the menu is
        // state 1.
        phone.key(-7);
        phone.waitFor(1);
        return phone;
    }

    LevelScreen level() throws Exception {
        // levelScreen is private to BirdsCanvas, so reflection reads it; a replay or a next level
        // builds a new one, so callers must fetch it again.
        Field field = BirdsCanvas.class.getDeclaredField("levelScreen");
        field.setAccessible(true);
        return (LevelScreen) field.get(canvas);
    }

    /** From the main menu, starts the level list's level with the keys and waits until it plays. */
    void play(int level) throws Exception {
        // FIRE on the menu's first item opens the list at level 1, and each RIGHT moves one level
        // on, so level - 1 presses reach the level.
        key(canvas.getKeyCode(Canvas.FIRE));
        keys(Canvas.RIGHT, level - 1);
        key(canvas.getKeyCode(Canvas.FIRE));
        waitFor(3);
    }

    /** Moves the cursor with the keys from where it is, and fires, waiting for the shots to land. */
    void fireAt(int column, int row) throws Exception {
        LevelScreen screen = level();
        // Moves by the difference along each axis, so a cursor already on the cell takes no keys.
        keys(column < screen.column ? Canvas.LEFT : Canvas.RIGHT, Math.abs(column - screen.column));
        keys(row < screen.row ? Canvas.UP : Canvas.DOWN, Math.abs(row - screen.row));
        key(canvas.getKeyCode(Canvas.FIRE));
        settle();
    }

    /** Waits until no shot flies and no blast shows. */
    void settle() throws Exception {
        final LevelScreen screen = level();
        final boolean[] busy = new boolean[1];
        long end = System.currentTimeMillis() + 20000;
        do {
            // Sleeps first, so the repaint thread gets at least one turn before the first check.
            Thread.sleep(5);
            // The flags are read inside an event, after any event the test already queued.
            on(new Runnable() {
                public void run() {
                    busy[0] = false;
                    for (int c = 0; c < 5; c++)
                        for (int r = 0; r < 6; r++)
                            busy[0] |= screen.shotUp[c][r] | screen.shotDown[c][r] | screen.shotLeft[c][r] | screen.shotRight[c][r] | screen.blasting[c][r];
                }
            });
        } while (busy[0] && System.currentTimeMillis() < end);
    }

    /** Ends the MIDlet, as the host does, and stops the canvas's repaint thread. */
    void close() throws Exception {
        // Skipped when the MIDlet already ended itself, as in the exit test.
        if (!destroyed) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // Any thread with BirdsCanvas.run on its stack is interrupted, so that no repaint thread
        // goes on changing the static game state during the next test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals(BirdsCanvas.class.getName()) && frame.getMethodName().equals("run")) thread.interrupt();
            }
        }
    }
}
