/*
 * Checks that the message number and text follow the SMSC property read when a product is chosen.
 * The three listed SMSCs each give one coin message, and an unlisted one turns the full game into
 * a yes/no confirmation followed by two messages to numbers differing in one digit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The carrier, picked by the phone's SMSC number when a product is chosen. */
public class CarrierTest extends Phone {
    @Test
    public void eachSmscListPicksItsNumberAndText() throws Exception {
        // Each row pairs an SMSC with the exact "NUMBER TEXT" the Connection stub records.
        String[][] carriers = {
            {"+8613800551500", "10660122035 8888 0101 1001"},
            {"+8613010112500", "106610985 J 232 0101 1001"},
            {"+8613800931500", "106677661 M08 0101 6601 1001"}};
        for (int i = 0; i < carriers.length; i++) {
            System.setProperty("wireless.messaging.sms.smsc", carriers[i][0]);
            choose(COINS);
            press(LEFT_SOFT);
            waitForText("操作成功");
            press(RIGHT_SOFT);
            waitFor(MenuScreen.class);
            // sent is cleared only before each test, so earlier rows' messages remain and the last
            // one is checked.
            assertEquals(carriers[i][1], Connection.sent.lastElement());
        }
    }

    @Test
    public void otherSmscPaysOnceByTwoConfirmedMessages() throws Exception {
        System.setProperty("wireless.messaging.sms.smsc", "+8613912345678");
        choose(FULL_GAME);
        String shown = waitForText("1065800810115775");
        // The first screen shows the number and asks yes or no before anything is sent.
        assertTrue(shown, shown.contains("是") && shown.contains("否"));
        press(LEFT_SOFT);
        waitForText("再次点击下一步");
        press(LEFT_SOFT);
        waitForText("感谢您使用通讯帐户支付服务");
        press(LEFT_SOFT);
        waitFor(MenuScreen.class);
        assertEquals("完整版游戏 已购买", menu.getString(FULL_GAME));
        assertEquals("1065800810115775 040#0101 6601 1001 1 1.0", Connection.sent.elementAt(0));
        assertEquals("1065800810125775 040#0101 6601 1001 1 1.0", Connection.sent.elementAt(1));
        // Exactly two, so the final LEFT_SOFT on the thanks screen only returns to the menu.
        assertEquals(2, Connection.sent.size());
    }
}
