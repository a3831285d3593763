import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

/**
 * The MIDlet as it starts in MicroEmulator without a window, once a test class, worked by its keys
 * and read off its screen; each test starts with a network that delivers and no message sent.
 */
abstract class Phone {
    static final int UP = -1, DOWN = -2, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int FULL_GAME = 0, COINS = 1;
    static MenuScreen menu;

    @BeforeClass
    public static void start() throws Exception {
        new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "SmsOrderMIDlet"})).start();
        menu = (MenuScreen) waitFor(MenuScreen.class);
    }

    @Before
    public void payingNetwork() {
        Connection.sent.removeAllElements();
        Connection.setDelivering(true);
    }

    static DisplayAccess display() {
        return MIDletBridge.getCurrentMIDlet() == null ? null
                : MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static Displayable waitFor(Class<?> screen) throws InterruptedException {
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            if (display() != null && screen.isInstance(display().getCurrent())) {
                return display().getCurrent();
            }
        }
        throw new AssertionError(screen.getName() + " is not shown");
    }

    static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
    }

    static void choose(int product) throws InterruptedException {
        menu.setSelectedIndex(product, true);
        press(SELECT);
        waitFor(SmsOrderCanvas.class);
    }

    /** The strings the order screen draws, one a line, painted on the display's own thread. */
    static String screen() throws InterruptedException {
        final StringBuffer text = new StringBuffer();
        final SmsOrderCanvas canvas = (SmsOrderCanvas) waitFor(SmsOrderCanvas.class);
        final CountDownLatch painted = new CountDownLatch(1);
        display().getDisplay().callSerially(() -> {
            canvas.paint(new Graphics() {
                public void drawString(String s, int x, int y, int anchor) {
                    text.append(s).append('\n');
                }
                public void setColor(int rgb) {
                }
                public void setFont(Font font) {
                }
                public void fillRect(int x, int y, int w, int h) {
                }
                public void drawRect(int x, int y, int w, int h) {
                }
                public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
                }
            });
            painted.countDown();
        });
        painted.await(5, TimeUnit.SECONDS);
        return text.toString();
    }

    /** Waits until the screen shows the text, wrapped or not, and returns all it shows. */
    static String waitForText(String expected) throws InterruptedException {
        String shown = "";
        for (int i = 0; i < 200 && !shown.replace("\n", "").contains(expected); i++, Thread.sleep(50)) {
            shown = screen();
        }
        if (!shown.replace("\n", "").contains(expected)) {
            throw new AssertionError("no " + expected + " on the screen:\n" + shown);
        }
        return shown;
    }

    /** The count of messages sent for a product, kept in its record. */
    static int sentCount(int product) throws Exception {
        RecordStore store = RecordStore.openRecordStore("smsorder", false);
        try {
            return store.getRecord(product + 1)[0];
        } finally {
            store.closeRecordStore();
        }
    }
}
