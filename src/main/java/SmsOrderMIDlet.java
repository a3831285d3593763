/*
 * Builds the product menu and its order canvas, sizing the canvas from a blank full-screen Canvas,
 * then shows the menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class SmsOrderMIDlet extends MIDlet {

    protected void startApp() {
        Display display = Display.getDisplay(this);
        // startApp runs again after a pause, so a screen already shown means setup is done and
        // returning keeps any order in progress.
        if (display.getCurrent() != null) {
            return;
        }
        // 全屏画布的大小即设备屏幕的大小
        Canvas screen = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        screen.setFullScreenMode(true);
        MenuScreen menu = new MenuScreen(display);
        // "smsorder" is the record store the tests read per-product sent counts from.
        menu.orderCanvas = new SmsOrderCanvas(this, menu, "1001", "0101", "6601", "smsorder",
                screen.getWidth(), screen.getHeight());
        display.setCurrent(menu);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
