/*
 * Shows the products as an implicit list: choosing a row passes that row's entries from the
 * parallel arrays to orderCanvas and switches the display to it, and onPurchaseResult later
 * relabels the same row. orderCanvas must be set before the first command arrives, and chosen
 * carries the row from one call to the other.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MenuScreen extends List implements CommandListener {
    // 商品：名字、内容、价格(元)、付费后是否一直保留
    private static final String[] NAMES = {"完整版游戏", "金币礼包"};
    private static final String[] DETAILS = {
        "开启全部关卡和隐藏角色，一次购买，永久有效，更换手机后请重新购买。",
        "立即获得1000金币，可在商店购买道具、复活和加速。金币当场到帐，"
        + "不会过期，用完后可以再次购买，购买次数不限。如未到帐，请重新进入游戏或拨打客服电话查询。"};
    /**
     * Each array is indexed by list row, so all four must keep the same length and order as NAMES.
     */
    private static final int[] FEES = {4, 2};
    private static final boolean[] KEEPS = {true, false};

    SmsOrderCanvas orderCanvas;
    private Display display;
    private int chosen;

    public MenuScreen(Display display) {
        // With IMPLICIT, selecting an item itself fires commandAction.
        super("商品列表", List.IMPLICIT, NAMES, null);
        this.display = display;
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // Kept so onPurchaseResult relabels the row that was paid for, even if the selection moves
        // meanwhile.
        chosen = getSelectedIndex();
        // The last-but-one argument is the row counted from one, so "1" for the full game and "2"
        // for coins.
        orderCanvas.startPayment(KEEPS[chosen], chosen, NAMES[chosen], DETAILS[chosen], FEES[chosen],
                0x91cbb9, 0x000000, '\n', String.valueOf(chosen + 1), "1.0");
        display.setCurrent(orderCanvas);
    }

    // 1: 购买成功, 0: 未购买
    public void onPurchaseResult(int result) {
        set(chosen, NAMES[chosen] + (result == 1 ? " 已购买" : " 未购买"), null);
    }
}
