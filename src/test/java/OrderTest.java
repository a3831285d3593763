import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The order screen on a phone with no SMSC number: 106677661, 2 yuan a message. */
public class OrderTest {
    private static final int COINS = 1;
    private static MenuScreen menu;

    @BeforeClass
    public static void startPhone() throws Exception {
        menu = Phone.start();
    }

    @Test
    public void backFromTheOrderScreenGivesResultZero() throws Exception {
        Phone.choose(menu, COINS);
        String shown = Phone.waitForText("点播");
        assertTrue(shown, shown.contains("金币礼包") && shown.contains("返回"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MenuScreen.class);
        assertEquals("金币礼包 未购买", menu.getString(COINS));
    }

    @Test
    public void longOrderTextScrollsByKeysAndByTaps() throws Exception {
        Phone.choose(menu, COINS);
        String top = Phone.waitForText("点播");
        Phone.press(Phone.DOWN);
        String down = waitForChange(top);
        Phone.press(Phone.UP);
        assertEquals(top, waitForChange(down));
        Phone.tap(160, 160);
        assertEquals(down, waitForChange(top));
        Phone.tap(160, 25);
        assertEquals(top, waitForChange(down));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(MenuScreen.class);
    }

    private static String waitForChange(String before) throws InterruptedException {
        String shown = before;
        for (int i = 0; i < 100 && shown.equals(before); i++, Thread.sleep(50)) {
            shown = Phone.screen();
        }
        assertNotEquals(before, shown);
        return shown;
    }
}
