/*
 * Drives the order screen on the default carrier: backing out, scrolling long text, a full game
 * that takes two messages and then stays bought, coins that can be bought repeatedly, and failure
 * with retry when the network refuses. Each test works the soft keys, then checks the screen text,
 * the menu label, the stub's sent list and the sent count kept in the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The order screen on a phone with no SMSC number: 106677661, 2 yuan a message. */
public class OrderTest extends Phone {
    @Test
    public void backFromTheOrderScreenGivesResultZero() throws Exception {
        choose(COINS);
        String shown = waitForText("点播");
        assertTrue(shown, shown.contains("金币礼包") && shown.contains("返回"));
        press(RIGHT_SOFT);
        waitFor(MenuScreen.class);
        assertEquals("金币礼包 未购买", menu.getString(COINS));
        // Backing out sends nothing.
        assertEquals(0, Connection.sent.size());
    }

    @Test
    public void longOrderTextScrollsByKeysAndByTaps() throws Exception {
        choose(COINS);
        String top = waitForText("点播");
        press(DOWN);
        // Fails unless DOWN changes the drawn text, that is, the text scrolls.
        String down = waitForChange(top);
        press(UP);
        assertEquals(top, waitForChange(down));
        // A tap low on the screen must scroll down like DOWN, and one near the top up like UP.
        tap(160, 160);
        assertEquals(down, waitForChange(top));
        tap(160, 25);
        assertEquals(top, waitForChange(down));
        press(RIGHT_SOFT);
        waitFor(MenuScreen.class);
    }

    @Test
    public void fullGameTakesTwoMessagesThenStaysBought() throws Exception {
        choose(FULL_GAME);
        waitForText("请点击点播第1条");
        press(LEFT_SOFT);
        waitForText("操作成功");
        // The record counts messages, so one of the two needed is recorded after the first.
        assertEquals(1, sentCount(FULL_GAME));
        press(LEFT_SOFT);
        waitForText("请点击点播第2条");
        press(LEFT_SOFT);
        waitForText("操作成功");
        assertEquals(2, sentCount(FULL_GAME));
        press(LEFT_SOFT);
        waitFor(MenuScreen.class);
        assertEquals("完整版游戏 已购买", menu.getString(FULL_GAME));
        assertEquals("106677661 M08 0101 6601 1001", Connection.sent.elementAt(0));
        // The 4-yuan product is paid by the same 2-yuan message sent twice.
        assertEquals(Connection.sent.elementAt(0), Connection.sent.elementAt(1));

        choose(FULL_GAME);
        // A kept product opens as already bought, and LEFT_SOFT there sends nothing.
        waitForText("己购买");
        press(LEFT_SOFT);
        press(RIGHT_SOFT);
        waitFor(MenuScreen.class);
        assertEquals(2, Connection.sent.size());
        assertEquals(2, sentCount(FULL_GAME));
    }

    @Test
    public void coinsAreBoughtAgainAfterAPurchase() throws Exception {
        for (int purchase = 1; purchase <= 2; purchase++) {
            choose(COINS);
            waitForText("点播");
            press(LEFT_SOFT);
            waitForText("操作成功");
            press(LEFT_SOFT);
            waitFor(MenuScreen.class);
            assertEquals("金币礼包 已购买", menu.getString(COINS));
            // The coins' count returns to zero after a completed purchase, so a new purchase
            // starts over while sent grows by one each loop.
            assertEquals(0, sentCount(COINS));
            assertEquals(purchase, Connection.sent.size());
        }
    }

    @Test
    public void unpaidMessageFailsUntilTheBuyerQuitsOrTheCarrierCharges() throws Exception {
        // The stub's send now throws IOException, so every message fails.
        Connection.setDelivering(false);
        choose(COINS);
        waitForText("点播");
        press(LEFT_SOFT);
        String shown = waitForText("操作失败");
        assertTrue(shown, shown.contains("重试") && shown.contains("退出"));
        press(LEFT_SOFT);
        // Pauses so the next wait is not met just by the failure text shown before the retry.
        Thread.sleep(300);
        waitForText("操作失败");
        press(RIGHT_SOFT);
        waitFor(MenuScreen.class);
        assertEquals("金币礼包 未购买", menu.getString(COINS));
        // Failed sends leave the count at zero.
        assertEquals(0, sentCount(COINS));

        choose(COINS);
        press(LEFT_SOFT);
        waitForText("操作失败");
        // Delivery is switched on while the failure screen is up, so the retry succeeds.
        Connection.setDelivering(true);
        press(LEFT_SOFT);
        waitForText("操作成功");
        assertEquals(1, sentCount(COINS));
        press(LEFT_SOFT);
        waitFor(MenuScreen.class);
        assertEquals("金币礼包 已购买", menu.getString(COINS));
        // Only the delivered message is recorded, not the refused attempts.
        assertEquals(1, Connection.sent.size());
    }

    private static String waitForChange(String before) throws InterruptedException {
        String shown = before;
        // Polls for up to about five seconds, 50 ms apart, then fails if the text never changed.
        for (int i = 0; i < 100 && shown.equals(before); i++, Thread.sleep(50)) {
            shown = screen();
        }
        assertNotEquals(before, shown);
        return shown;
    }
}
