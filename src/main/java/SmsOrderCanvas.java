/*
 * Runs a full-screen SMS purchase flow for one product at a time, from the price prompt through
 * sending to the success, failure or already-bought screens, and then hands control back to a menu
 * screen. startPayment stores the product and colours, picks the SMS destination and text from the
 * device's SMSC address, loads how many messages were already sent for that product from a record
 * store (cached per record), and starts a thread. That thread's run loop, every 50 ms, turns the
 * pending key into state changes in updateLogic, sends messages through updateState while in state
 * 1, and repaints. paint draws the screen for the current state; text is laid out by wrapText and
 * drawWrappedText, which share the static scroll fields with updateLogic. Leaving the flow calls
 * onPurchaseResult with 1 or 0 on the menu screen, shows it, and sets finished so the loop stops.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Most fields are static, so all instances share the product, carrier, layout and flow values last
 * set by a constructor or by startPayment.
 */
public final class SmsOrderCanvas extends Canvas implements Runnable {
    private MenuScreen menuScreen;
    /**
     * The midlet that creates this canvas.
     */
    private MIDlet midlet = null;

    /**
     * Target frame length in milliseconds for the run loop; the loop sleeps only for whatever part
     * of it a frame did not use.
     */
    private long frameDelay = 50L;
    private String productCode = "";
    private String serviceCode = "";

    private String smscAddress = "";
    private String recordStoreName = "";
    /**
     * True while the post-send animation plays in state 1; updateState then counts animation
     * cycles instead of sending.
     */
    private static boolean waiting = false;
    // 一次性付费产品
    private static boolean oneTimePayment = false;
    // 通讯帐户支付的提示文案
    private static boolean accountPayment = false;

    private String channelCode = "";
    public static String serviceHotline;
    public static String providerName;
    public static String serviceName;
    public static String smsDestination;
    public static String smsText;
    /**
     * Price of one message; startPayment divides fee by it to get how many messages must be sent.
     */
    public static int unitPrice = 2;// 每条价格
    public static int fee = 4;
    /**
     * Number of full wave cycles the waiting animation plays before the confirmation screen
     * appears; set to 5 after the first one-time message is sent.
     */
    public static int repeatLimit = 0;// 动画重复次数
    private static boolean freeTrial = false;
    private static String message;// 将要显示的字符串内容
    private static String productName = "";// 产品名字
    private static String productDetail = "";// 产品内容
    private static int requiredSends = 1;// 需要发送的短信条数
    private static int highlightColor = 0x91cbb9;
    private static int backgroundColor = 0x000000;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int charWidth = font.charWidth('爱');// 字符宽度
    private static int lineHeight = font.getHeight();// 字符行高
    private static int margin = 30;// 内容体左右边界空出距离
    // 软键显示为“是/否”和“继续”
    private static boolean yesNoKeys = false;
    private static char separator;// 分隔符
    private static String extraInfo1;
    private static String extraInfo2;
    private static boolean finished = false;
    /**
     * Maps record number (Integer) to sent count (Integer) so each record is read from the store
     * only once per canvas.
     */
    private Hashtable sentTimesCache = new Hashtable();
    /**
     * Flow states: 0 price prompt, 1 sending or waiting animation, 2 failure, 3 success, 5 already
     * bought, 6 second payment confirmation.
     */
    private int state = 0;// 当前状态
    // 100: 无按键, 1000: 左软键, 1001: 右软键
    private int pendingKey;
    private static int screenWidth;
    private static int screenHeight;
    private static int recordId;  // 当前产品在记录库中的记录号
    private static int sentTimes = 0;
    private int softKeyHeight = 20;
    // 文字
    private static int visibleLines;
    private static int scrollPos;
    private static int lineCount;
    private static boolean scrollable;
    public boolean released = false;
    public byte holdThreshold = 5;
    public byte holdCounter = 0;

    /**
     * Vertical lift in pixels for each wave step; the 0 to 5 to 0 bump in the middle travels
     * across the sending text as waveIndex advances.
     */
    private int[] waveOffsets = new int[]{0,0,0,0,0,1,2,3,4,5,5,4,3,2,1,0,0,0,0,0};
    /**
     * Starts at 5 because drawSendingAnimation reads waveOffsets[waveIndex - i] for i up to 5, so
     * any lower value would give a negative index.
     */
    private int waveIndex = 5;  // 记录当前波峰索引的
    private int repeatIndex;

    public SmsOrderCanvas(MIDlet midlet, MenuScreen menuScreen, String channel, String product,
            String service, String db, int w, int h) {
        this.midlet = midlet;
        this.menuScreen = menuScreen;

        this.channelCode = channel;
        this.productCode = product;
        this.serviceCode = service;
        recordStoreName = db;
        // The size is stored in static fields, so the latest constructed canvas sets the layout
        // for every instance.
        screenWidth = w;
        screenHeight = h;
        setFullScreenMode(true);
    }

    /**
     * Reads the SMSC address from the system property, which is null when the platform does not
     * define it; configureCarrier handles that case.
     */
    private void detectCarrier(){

        smscAddress = System.getProperty("wireless.messaging.sms.smsc");
        configureCarrier();
    }

    // 根据短信中心号码选择短信通道
    private void configureCarrier(){
        // The empty check comes first, but the null test still catches a missing property, because
        // "".equals(null) is false.
        if (("".equals(smscAddress)) || (smscAddress == null)) {
            smsDestination = "106677661";
            smsText = "M08 " + productCode + " " + serviceCode + " "
            + channelCode;
            providerName = "\u957f\u6c99\u638c\u8baf\u516c\u53f8";
            serviceName = "\u5f00\u5fc3\u4e50\u56ed \u4e1a\u52a1";
            serviceHotline = "010-62045699";
            unitPrice=2;
        } else if (smscAddress.indexOf("1380055") >= 0|| 
        		smscAddress.indexOf("1380056") >= 0|| 
        		smscAddress.indexOf("1380037")>= 0|| 
        		smscAddress.indexOf("1380039")>= 0||
				smscAddress.indexOf("1380045")>= 0|| 
				smscAddress.indexOf("1380047")>= 0|| 
				smscAddress.indexOf("1380048")>= 0||
				smscAddress.indexOf("1380034")>= 0|| 
				smscAddress.indexOf("1380035")>= 0|| 
				smscAddress.indexOf("1380099")>= 0||
				smscAddress.indexOf("1380090") >= 0) {
			smsDestination = "10660122035";
            smsText = "8888 " + productCode + " " + channelCode;
            providerName = "\u5317\u4eac\u5168\u5929\u901a\u4fe1\u606f\u54a8\u8be2\u670d\u52a1\u6709\u9650\u516c\u53f8";
            serviceName = "\u6e38\u620f\u98ce\u4e91\u699c\u4e1a\u52a1";
            serviceHotline = "4008185558";
            unitPrice=1;
        } else if ((smscAddress.indexOf("13010") >= 0)) {
            smsDestination = "106610985";
            smsText = "J 232 " + productCode + " " + channelCode;
            providerName = "\u5317\u4eac\u5317\u7eac\u901a\u4fe1";
            serviceName = "\u5168\u80fd\u52a9\u7406\u4e1a\u52a1";
            serviceHotline = "4007361098";
            unitPrice=2;
        } else if (smscAddress.indexOf("1380093") >= 0
                || smscAddress.indexOf("1380094") >= 0
                || smscAddress.indexOf("1380077") >= 0
                || smscAddress.indexOf("1380027") >= 0
                || smscAddress.indexOf("1380071") >= 0
                || smscAddress.indexOf("1380072") >= 0
                || smscAddress.indexOf("1380043") >= 0
                || smscAddress.indexOf("1380025") >= 0
                || smscAddress.indexOf("1380051") >= 0
                || smscAddress.indexOf("1380052") >= 0
                || smscAddress.indexOf("1380079") >= 0
                || smscAddress.indexOf("1380070") >= 0
                || smscAddress.indexOf("1380041") >= 0
                || smscAddress.indexOf("1380042") >= 0
                || smscAddress.indexOf("1380024") >= 0
                || smscAddress.indexOf("1380095") >= 0
                || smscAddress.indexOf("1380029") >= 0
                || smscAddress.indexOf("1380091") >= 0
                || smscAddress.indexOf("1380028") >= 0||
                
                  smscAddress.indexOf("1380081") >= 0
                || smscAddress.indexOf("1380082") >= 0
                || smscAddress.indexOf("1380083") >= 0
                || smscAddress.indexOf("1380022") >= 0
                || smscAddress.indexOf("1380069") >= 0
                || smscAddress.indexOf("1380087") >= 0
                || smscAddress.indexOf("1380088") >= 0
                || smscAddress.indexOf("1380057") >= 0
                || smscAddress.indexOf("1380058") >= 0
                || smscAddress.indexOf("1380023") >= 0
                ||smscAddress.indexOf("13800752") >= 0
                || smscAddress.indexOf("13800769") >= 0
                || smscAddress.indexOf("13800539") >= 0
                || smscAddress.indexOf("13800755") >= 0
                ) {
            smsDestination = "106677661";
            smsText = "M08 " + productCode + " " + serviceCode + " "
                    + channelCode;
            providerName = "\u957f\u6c99\u638c\u8baf\u516c\u53f8";
            serviceName = "\u5f00\u5fc3\u4e50\u56ed \u4e1a\u52a1";
            serviceHotline = "010-62045699";
            unitPrice=2;
        }
        else {
            if (fee == 4) {
                smsDestination = "1065800810115775";
                smsText = ("040#" + productCode + " " + serviceCode + " "
                        + channelCode + " " + extraInfo1 + " " + extraInfo2);
            } else if (fee == 2) {
                smsDestination = "1065800810115775";
                smsText = ("020#" + productCode + " " + serviceCode + " "
                        + channelCode + " " + extraInfo1 + " " + extraInfo2);
            }
            System.out.println("smsText"+smsText);
            providerName = "";
            serviceName = "";
            serviceHotline = "010-62962997-204";
            unitPrice=fee;
            // oneTimePayment makes buildSendMessage show the confirmation text and makes the first
            // successful send start the waiting animation instead of counting a purchase.
            oneTimePayment=true;                // 表明为一次性付费产品
            // Switches the state 0 soft key labels to yes and no.
            yesNoKeys=true;
        }
    }
    /**
     * Text for state 6. The leading separator makes wrapText emit an empty first line, so the
     * prompt starts one line lower.
     */
    private static String buildPaymentPrompt() {
        message = "";
        message += separator;
        message += "再次点击下一步即同意向";
        message += smsDestination;
        message += "发送短信以完成支付【";
        message += productName;
        message += "】,【";
        message += fee;
        message += "】元 ";
        message += "客服4006125880";
        return message;
    }

    /**
     * Must be called to begin a purchase; it sets up all the static data before starting the frame
     * thread. index is 0-based, while record store IDs start at 1, so index 2 reads and writes
     * record 3.
     */
    public final void startPayment(boolean freeTrial_, int index,String name,String detail,
    		int fee, int highlight,int back,char separator_,String _extraInfo1,
    		String _extraInfo2)
    {
        freeTrial = freeTrial_;
        productName = name;
        productDetail = detail;
        SmsOrderCanvas.fee = fee;
        highlightColor = highlight;
        backgroundColor = back;
        separator = separator_;
        recordId = index+1;
        extraInfo1=_extraInfo1;
        extraInfo2=_extraInfo2;
        System.out.println("recordId"+index);

        // Must run before requiredSends is computed, because it sets unitPrice.
        detectCarrier();

        // On the first use of a record the count comes from the store; later calls trust the
        // cache, which persistSentCount and clearSentCount keep up to date.
        if(!sentTimesCache.containsKey(new Integer(recordId)))
        {
            sentTimes = readSentCount(recordId);
            sentTimesCache.put(new Integer(recordId), new Integer(sentTimes));
        }else{
            sentTimes=((Integer)sentTimesCache.get(new Integer(recordId))).intValue();
        }
        // Integer division: fee 4 with unitPrice 1 needs 4 messages, with unitPrice 2 it needs 2,
        // and fee 5 with unitPrice 2 needs 2.
        requiredSends = fee / unitPrice;

        // finished must be cleared before the new thread starts, or its loop would exit at once
        // after an earlier flow ended.
        finished = false;
        state = 0;
        // Only when freeTrial is set does an already reached count skip straight to the bought
        // screen; otherwise the count is cleared after a full purchase in state 3.
        if(freeTrial)
        {
            // 已经发送够条数时显示已购买
            if(sentTimes >= requiredSends)
            {
                state = 5;
            }
        }
        System.out.println(sentTimes+"= sentTimes");

        // Drops any key left from the previous screen so it is not taken as a choice on the new
        // one.
        resetInput();

        new Thread(this).start();
    }
    /**
     * Text for state 0: the product lines, then either the one-time confirmation text or the
     * per-message price details. For example, fee 4, unitPrice 1 and sentTimes 1 give 4 messages,
     * 4 yuan, and ask the user to send message number 2.
     */
    private static String buildSendMessage() {
        final int requiredSendTimes = fee / unitPrice;
        final int nextSendTimes = sentTimes + 1;
        // Equals fee only when fee divides evenly by unitPrice, since requiredSendTimes was
        // rounded down.
        final int moneyConsumed = requiredSendTimes * unitPrice;
        	message = "";
        	message += buildProductText();
            if (oneTimePayment) {
                message += separator;
                message += "尊敬的用户，点击下一步即同意向,";
                message += smsDestination;
                message += "发送短信以确认购买,【";
                message += productName;
                message += "】,费用为【";
                message += fee;
                message += "】元,";
                message += "客服【";
                message += serviceHotline;
                message += "】";
            } else{
                if (requiredSendTimes > 1)
                {
                    message += "共需" + moneyConsumed + "元，";
                    message += unitPrice+"元/条(不含通信费)，";
                        message += "需发送" + requiredSendTimes + "条扣费短信。"
                                + "请点击点播第" + nextSendTimes + "条。";
                    message += separator;
                } else {

                    message += "共需" + moneyConsumed + "元，";
                    message += unitPrice+"元/条(不含通信费)，";
                    message += "需发送" + requiredSendTimes + "条扣费短信。 ";
                    message += separator;
                }
                message += "您将选择使用由" + providerName + "提供的" + serviceName
                        + "，信息费" +unitPrice+ "元/条(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话："
                        + serviceHotline;
            }
        return message;
    }

    // 发送成功的提示
    private static String buildSuccessMessage() {
        message = "";
        if (accountPayment) {
            message += "感谢您使用通讯帐户支付服务,购买【";
            message += productName;
            message += "】,费用【";
            message += fee;
            message += "】元.";
            message += "客服";
            message += "010-62962997-204";
        } else {
            message += "操作成功,请注意存档";
        }
        return message;
    }

    // 发送失败的提示
    private static String buildFailureMessage() {

        message = "";
        if (accountPayment) {
            message += "用户您好!";
            message += "此手机号暂时无法完成通讯帐户支付,请稍后再试或使用其他支付方式购买,感谢您的支持,详情请咨询";
            message += "4006125880";
        } else {
            message += "操作失败";
        }
        return message;
    }

    // 产品名称和产品内容
    private static String buildProductText() {
        message = "";
        message += separator;
        message += productName;
        message += separator;
        message += productDetail;
        message += separator;
        return message;
    }

    /**
     * Runs on the thread started by startPayment until finished is set; key handling, sending and
     * drawing all happen on this thread, so a send blocks the frames. Any exception ends the loop.
     */
    public final synchronized void run() {
        try {
            long startTime = 0L;
            long endTime = 0L;
            while (!finished) {
                startTime = System.currentTimeMillis();

                updateLogic();
                if (state == 1) {
                    // updateLogic may have just set state 1, so a send can start in the same frame
                    // as the key press.
                    updateState();
                }

                repaint();

                // Forces the paint to finish before the frame time is measured.
                serviceRepaints();
                long timeTaken;
                // A frame that took 20 ms sleeps 30 ms; one that took 50 ms or more does not
                // sleep.
                if ((timeTaken = System.currentTimeMillis() - startTime) < frameDelay) {
                    Thread.sleep(frameDelay - timeTaken);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once per frame while state is 1. When waiting, it only advances the animation;
     * otherwise it sends smsText once and picks the next state from the result.
     */
    private void updateState() {
        if (waiting)
        {
            repaint();
            // waveIndex runs from 5 to 19 and wraps back to 5, so one cycle takes 15 frames; 5
            // cycles are at least 75 frames, about 3.75 s at 50 ms per frame.
            waveIndex++;
            if (waveIndex > waveOffsets.length-1) {
                waveIndex = 5;
                repeatIndex++;
            }

            if(repeatIndex>=repeatLimit)
            {
                // 动画结束，显示支付确认
                state=6;
                waiting=false;
                accountPayment=true;
                repeatIndex=0;
            }
        } else
        {
            repaint();
            serviceRepaints();
            waveIndex++;
            if (waveIndex > waveOffsets.length-1) {

                waveIndex = 5;

            }

            // smsResult is static and sendSms only ever sets it to 1, so it must be reset before
            // each send or an earlier success would count again.
            smsResult = 0;
            boolean sendOk = sendSms(smsText);

            if(sendOk)
            {
                if(smsResult==1)
                {
                    // The first successful one-time send does not count as a purchase. It starts
                    // the waiting animation and switches to a second destination; with
                    // oneTimePayment cleared, the send after the state 6 confirmation takes the
                    // else path, which records the count and shows success.
                    if(oneTimePayment)
                    {
                        state = 1;
                        waiting = true;
                        repeatLimit = 5;
                        oneTimePayment = false;
                        smsDestination="1065800810125775";
                    }
                    else{
                        persistSentCount();
                        state = 3;
                    }

                }else if(smsResult==2)
                {
                    state = 2;
                }else{
                    state = 2;
                }
            }else{
                state = 2;
            }
        }
    }

    /**
     * Leaves pendingKey as a game action (UP, DOWN, LEFT, RIGHT) or as a mapped code (1000 left
     * soft key, 1001 right soft key); updateLogic handles only UP, DOWN, 1000 and 1001.
     * getGameAction can throw for keys with no game action, so the raw code is used then.
     */
    public final void keyPressed(int keyCode) {

        try {
            pendingKey = getGameAction(keyCode);
        } catch (Exception e) {
            pendingKey = keyCode;
        }

        switch (pendingKey) {
            case UP:
            case LEFT:
            case RIGHT:
            case DOWN:
                // Arrow game actions keep their getGameAction value; LEFT and RIGHT are stored but
                // nothing reacts to them.
                return;
        }

        // 按原始键值映射：左右软键为1000/1001，数字键2/8为上/下
        pendingKey = (byte) Math.abs(keyCode);

        switch (pendingKey) {
            case 6:
            case 21:

                pendingKey = 1000;
                break;
            case 7:
            case 22:

                pendingKey = 1001;
                break;
            // 50 and 56 are the MIDP key codes for digit keys 2 and 8, which scroll like the
            // arrows.
            case 50:
                pendingKey = UP;
                break;
            case 56:
                pendingKey = DOWN;
                break;
        }
    }

    /**
     * Two small areas in the right strip act as scroll arrows (near the top for up, near the
     * bottom for down), and the bottom soft key band acts as the soft keys. For a 240 px wide
     * screen, x up to 80 is the left key and x above 160 the right key; the middle third does
     * nothing.
     */
    public final void pointerPressed(int x, int y) {
        if(x > screenWidth - 30 && x < screenWidth - 5)
        {
            if(y > screenHeight - 70 && y < screenHeight - 50)
            {
                pendingKey = DOWN;
            }
            else if(y>13&&y<33)
            {
                pendingKey = UP;
            }
        }
        if (y < screenHeight - softKeyHeight) {
            return;
        }
        if (x <= screenWidth /3) {
            pendingKey = 1000;
        } else if (x > screenWidth * 2 /3) {
            pendingKey = 1001;
        }
    }

    public final void pointerReleased(int x, int y) {
        // A touch release is handled like a key release, so a held touch stops repeating too.
        keyReleased(0);
    }

    /**
     * Redraws the whole screen for the current state; the soft key labels must match the keys that
     * updateLogic reads for that state.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // The flag comes from the previous frame's layout; it is cleared here because
        // drawWrappedText, called below, runs wrapText again and sets it anew. The length passed
        // is the number of scroll positions: 12 lines with 9 visible give 4 (positions 0 to 3).
        if (scrollable) {
            scrollable = false;

            drawScrollBar(g, scrollPos, lineCount-visibleLines+1, 0x91cbb9);
        }
        switch (state) {
            case 0:
                drawWrappedText(g, buildSendMessage(), margin, 0, 0, highlightColor,
                        screenWidth - margin * 2, separator,font);
                if (yesNoKeys) {
                    g.drawString("是", 1, screenHeight
                            - 1, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("否", screenWidth - 1, screenHeight
                            - 1, Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    g.drawString("点播", 1, screenHeight
                            - 1, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("返回", screenWidth - 1, screenHeight
                            - 1, Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;

            case 1:
                drawSendingAnimation(g, "发送中...");
                break;

            case 2:
                drawWrappedText(g, buildFailureMessage(), margin, 0, 0, highlightColor,
                        screenWidth - margin * 2, separator,font);
                if (yesNoKeys) {
                    g.drawString("继续", 1, screenHeight
                            - 1, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    g.drawString("重试", 1, screenHeight
                            - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
                g.drawString("退出", screenWidth - 1, screenHeight
                        - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 3:
                drawWrappedText(g, buildSuccessMessage(), margin, 0, 0, highlightColor,
                        screenWidth - margin * 2, separator,font);
                g.drawString("继续", 1, screenHeight
                        - 1, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("退出", screenWidth - 1, screenHeight
                        - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 5: // already exist game
                g.setColor(highlightColor);
                // Shift has lower precedence than minus, so y is (screenHeight - 24) / 2, for
                // example 148 on a 320 px screen.
                g.drawString("己购买", screenWidth >> 1, screenHeight
                        - softKeyHeight - 4 >> 1, Graphics.BOTTOM
                        | Graphics.HCENTER);
                g.drawString("返回", screenWidth - 1, screenHeight
                        - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 6: // payment confirmation
                drawWrappedText(g, buildPaymentPrompt(), margin, 0, 0, highlightColor,
                        screenWidth - margin * 2, separator,font);
                g.drawString("是", 1, screenHeight
                        - 1, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("否", screenWidth - 1, screenHeight
                        - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
        }
    }

    /**
     * Only sets released; updateLogic clears the pending key at the end of its next pass.
     */
    public final void keyReleased(int keyCode) {
        released = true;
    }

    /**
     * 100 means no key pending; a zero hold counter makes the next key act at once.
     */
    private void resetInput()
    {
        pendingKey=100;
        holdCounter=0;
    }

    /**
     * Takes the pending key, scrolls the text, then applies the current state's rules. A held UP
     * or DOWN acts once, skips four frames while holdCounter counts from 1 to 5, and then acts on
     * every frame until it is released.
     */
    private void updateLogic() {
        if (pendingKey == 100) {
            return;
        }

        // 按住不放时跳过若干帧
        if (holdCounter > 0 && holdCounter < holdThreshold) {

            holdCounter++;
            return;
        }

        // Keeps scrollPos between 0 and lineCount - visibleLines: with 12 lines and 9 visible it
        // stops at 3. A soft key goes back to the top, so the next screen's text starts at its
        // first line.
        if (scrollable) {
            if (pendingKey == UP) {

                scrollPos = scrollPos > 0? scrollPos - 1 : 0;

            } else if (pendingKey == DOWN) {

                scrollPos = scrollPos < lineCount-visibleLines ? scrollPos + 1 : lineCount-visibleLines;
            }else if(pendingKey == 1000 ||pendingKey == 1001){
                scrollPos=0;
            }
        }

        switch (state) {

            case 0:
                // Clearing the flag here makes the success and failure texts use their plain
                // wording unless the flow later reaches state 6.
                accountPayment = false;
                if (pendingKey == 1000)
                {
                    // send SMS
                    state = 1;
                } else if (pendingKey == 1001) {

                    menuScreen.onPurchaseResult(0);
                    showScreen(menuScreen);
                    finished = true;
                }
                break;

            // 发送失败，可以重试
            case 2:

                // Retry repeats the same send and outcome rules as updateState, but runs them
                // straight from the key handler. The repaint and serviceRepaints show the sending
                // screen before the blocking send.
                if (pendingKey == 1000) {

                    state = 1;
                    repaint();
                    serviceRepaints();
                    smsResult = 0;
                    boolean sendOk = sendSms(smsText);

                    if(sendOk)
                    {
                        if(smsResult==1)
                        {
                            if(oneTimePayment)
                            {
                                state = 1;
                                waiting = true;
                                repeatLimit = 5;
                                oneTimePayment = false;
                                smsDestination="1065800810125775";
                            }
                            else{
                                persistSentCount();
                                state = 3;
                            }

                        }else if(smsResult==2)
                        {
                            state = 2;
                        }else{
                            state = 2;
                        }
                    }else{
                        state = 2;
                    }

                }
                else if (pendingKey == 1001) {

                    menuScreen.onPurchaseResult(0);
                    showScreen(menuScreen);
                    finished = true;
                }
                break;



            case 3:

                // Once enough messages are counted, the left key ends the purchase and clears the
                // stored count, unless freeTrial is set, in which case the count is kept so a
                // later startPayment shows the bought screen. Otherwise it returns to state 0 for
                // the next message.
                if (pendingKey == 1000) {

                    if (sentTimes >= requiredSends) { // successful purchase
                        if (!freeTrial) {
                            clearSentCount();
                        }
                        menuScreen.onPurchaseResult(1);
                        showScreen(menuScreen);
                        finished = true;
                    } else {
                        // the sent times have not achieved the purchase require: need
                        // more purchase
                        state = 0;
                    }
                } else if (pendingKey == 1001) {

                    // Leaving from the success screen still reports 1 when the required count was
                    // already reached.
                    if (sentTimes >= requiredSends) {
                        menuScreen.onPurchaseResult(1);
                    } else {
                        menuScreen.onPurchaseResult(0);
                    }
                    showScreen(menuScreen);
                    finished = true;
                }
                break;

            case 5: // already exist
                if (pendingKey == 1001) {

                    menuScreen.onPurchaseResult(0);
                    showScreen(menuScreen);
                    finished = true;
                }
                break;




            case 6:
                if (pendingKey == 1000) {

                    // Confirming goes back to state 1 with waiting already false, so the next
                    // frame sends to the second destination.
                    state = 1;
                }
                else

                    if (pendingKey == 1001) {


                    menuScreen.onPurchaseResult(0);

                    showScreen(menuScreen);
                    finished = true;
                }
                break;
        }
        // Soft keys are cleared right after use, so one press never acts twice, even across a
        // state change.
        if (pendingKey == 1000 || pendingKey == 1001) {

            resetInput();
        }

        // Arms the hold delay after the first pass for a key that is still held.
        if (pendingKey != 100 && holdCounter == 0) {
            holdCounter = 1;

        }
        if (released) {
            pendingKey = 100;

            holdCounter = 0;

        }
    }

    /**
     * Shared between sendSms and its callers: 1 after a message was handed to the platform;
     * callers reset it to 0 beforehand.
     */
    private static int smsResult = 0;
    // 向smsDestination发送短信，发出后smsResult为1
    private static synchronized boolean sendSms(String smsText) {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + smsDestination);
            TextMessage sms = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            sms.setPayloadText(smsText);
            conn.send(sms);
            smsResult = 1;
        } catch (Exception e) {
            // operation failed
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if(smsResult==1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Draws up and down arrow triangles and a track with a thumb; len is the number of scroll
     * positions and pos the current one.
     */
    private static void drawScrollBar(Graphics g, int pos, int len,
            int color) {
        int barWidth = 9;
        int startX = screenWidth - 16;
        // Rounds the usable height down to a multiple of len so the thumb steps evenly: a 320 px
        // screen with len 4 gives 256, a track of 209 px, and a thumb 52 px tall drawn at 42 + 52
        // * pos.
        int endY = (screenHeight - 64) /len * len;

        g.setColor(color);

        g.fillTriangle(startX, 20, startX - 10, 35, startX + 10, 35);
        g.fillTriangle(startX + 10, endY, startX - 10, endY, startX, endY + 15);
        g.drawRect(startX - (barWidth >> 1), 40, barWidth, endY + 3 - 50);
        g.fillRect(startX - (barWidth >> 1) + 2, 42 + (endY + 3 - 50) / len
                * pos, 6, (endY + 3 - 50) / len);
    }

    /**
     * Adds one to sentTimes and writes it to this product's record as a single byte, then updates
     * the cache. The increment happens before the store is opened, so it stands even when writing
     * fails; counts above 127 come back negative through the byte read in readSentCount.
     */
    private void persistSentCount() {
        RecordStore store = null;
        try {
            sentTimes++;
            store = RecordStore.openRecordStore(recordStoreName, true);

            System.out.println(store.getNumRecords());
            System.out.println(recordId);
            // The record exists only if readSentCount created or found it earlier; otherwise
            // setRecord is skipped, but the cache still gets the new count.
            if (store.getNumRecords() >= recordId) {
                byte[] b = new byte[1];
                b[0] = (byte) sentTimes;

                store.setRecord(recordId, b, 0, b.length);
            } else {
                System.out.println("sendOK db error");
            }
            // 按id写缓存
            sentTimesCache.put(new Integer(recordId), new Integer(sentTimes));
        } catch (Exception e) {
            // operation failed
            e.printStackTrace();
        } finally {
            // close the record store
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                    // operation failed
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resets the stored count and the cache entry to 0 after a completed purchase. The static
     * sentTimes is not touched; the next startPayment reads 0 from the cache.
     */
    private void clearSentCount() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);

            if (store.getNumRecords() >= recordId) {
                byte[] b = new byte[1];
                b[0] = 0;
                store.setRecord(recordId, b, 0, b.length);
            } else {
                System.out.println("deleteConsumeData db error");
            }
            // 按id写缓存
            sentTimesCache.put(new Integer(recordId), new Integer(0));
        } catch (Exception e) {
            // operation failed
            e.printStackTrace();
        } finally {
            // close the record store
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                    // operation failed
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the stored count for a record, creating empty records as needed. When the store has
     * fewer records than dbRecord, 1-byte zero records are appended until the next ID passes
     * dbRecord: an empty store with dbRecord 3 gets records 1, 2 and 3, and 0 is returned.
     */
    private byte readSentCount(int dbRecord) {
        RecordStore store = null;
        System.out.println("dbRecord"+dbRecord);

        byte[] b=null;

        try {
            store = RecordStore.openRecordStore(recordStoreName, true);

            if (store.getNumRecords() < dbRecord) {
                b = new byte[1];
                b[0] = 0;
                while (store.getNextRecordID() <= dbRecord) {
                    store.addRecord(b, 0, b.length);
                }
            } else {
                b = store.getRecord(dbRecord);
            }

        } catch (Exception e) {
            // operation failed
            e.printStackTrace();
        } finally {
            // close the record store
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                    // operation failed
                    e.printStackTrace();
                }
            }
        }
        return b[0];
    }
    /**
     * Shows specified screen.
     */
    private void showScreen(Displayable screen) {
        Display display = Display.getDisplay(midlet);
        display.setCurrent(screen);
    }
    /**
     * Splits text into lines no wider than pixelLimit, starting a new line at each separator, and
     * then sets visibleLines, lineCount and scrollable for drawing and scrolling. A line ends at
     * the last break point seen (a Latin-1 space or comma, a separator, or any character from 255
     * up such as a CJK character); a separator is dropped, while another break character starts
     * the next line.
     */
    private static String[] wrapText(String text, Font font, int pixelLimit,
    		char separator) {
        Vector result = new Vector();

        try {
            // The appended separator flushes the last line through the same code path as every
            // other line.
            text += separator;
            int sepPosition = 0;
            int currentSentence = 0;
            char currentChar;
            int charCount = text.length();
            boolean isSeparator;
            boolean needBreak;
            for (int i = 0; i < charCount; i++) {

                isSeparator = (currentChar = text.charAt(i)) == separator;

                // 可以在空格、逗号、分隔符和双字节字符处断行
                if ((currentChar == ' ' || currentChar == ',') && isLatin1(currentChar)
                        || isSeparator || !isLatin1(currentChar)) {
                    sepPosition = i;
                }

                needBreak = font.stringWidth(text.substring(currentSentence, i + 1)) >
                        pixelLimit;

                if (needBreak || isSeparator) {
                    // With no break point since the line started, the line is cut just before the
                    // character that overflowed, which then starts the next line.
                    if (needBreak && sepPosition <= currentSentence) {
                        sepPosition = i;

                    }
                    result.addElement(text.substring(currentSentence,
                            sepPosition));

                    if (isSeparator) {

                        currentSentence = sepPosition + 1;
                    } else {

                        currentSentence = sepPosition;
                    }
                }
            }

        } catch (Exception e) {
            // do nothing;
        }
        String[] cleanResult = new String[result.size()];

        result.copyInto(cleanResult);
        // For example, a 320 px screen with a 16 px line height shows 18 lines; more lines than
        // that make the text scrollable.
        visibleLines = (screenHeight - 30) / lineHeight;
        lineCount = result.size();
        if (lineCount > visibleLines) {
            scrollable = true;
        }
        return cleanResult;
    }
    private static boolean isLatin1(char c) {
        if ((short) c < 255) {
            return true;
        }
        return false;
    }
    /**
     * Draws text centred in a column pixelLimit wide starting at margin. Text that fits is drawn
     * as one vertically centred line and 1 is returned; otherwise it is wrapped, visibleLines
     * lines are drawn from scrollPos when scrollable (all lines when not), and the line count is
     * returned.
     */
    private static int drawWrappedText(Graphics g, String text, int x, int y,
            int anchor, int color, int pixelLimit, char separator,Font font) {
        if (font.stringWidth(text) > pixelLimit) {
            String[] lines = wrapText(text, font, pixelLimit, separator);
            int len;
            if ((len = lines.length) > 0) {

                if (len < 5) {
                    // Fewer than 5 lines are placed as if there were 5, so short messages sit near
                    // the middle of the screen.
                    y = ((screenHeight - lineHeight * 5 - 40) >> 1);
                }
                g.setColor(color);
                for (int i = 0; i < (scrollable ? visibleLines : lineCount); i++) {

                    int offsetX;
                    if (scrollable) {
                        // Each line is centred on its own: with pixelLimit 180 a 100 px line gets
                        // offset 40 and is drawn at x 70.
                        offsetX = (pixelLimit - font.stringWidth(lines[i + scrollPos])) >> 1;
                    } else {
                        offsetX = (pixelLimit - font.stringWidth(lines[i])) >> 1;
                    }
                    g.drawString(lines[i + scrollPos], offsetX + margin, y + i *
                        font.getHeight(), anchor);
                }
                return len;
            }
            return 0;
        }
        else {
            g.setColor(color);
            x = ((pixelLimit - font.stringWidth(text)) >> 1);
            y = ((screenHeight - lineHeight - 40) >> 1);

            g.drawString(text, x + margin, y, anchor);
        }
        return 1;
    }

    /**
     * Draws the sending text with each character raised by waveOffsets[waveIndex - i], plus a
     * shadow copy 1 px right and down. With waveIndex 9, character 0 is lifted 5 px, character 1 4
     * px, character 4 1 px and character 5 not at all, so the bump moves across as the index
     * grows.
     */
    private void drawSendingAnimation(Graphics g, String text) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Centring uses the width of a wide character times the length plus 2, while the
        // characters are actually placed 20 px apart; anchor 0 means top-left in MIDP.
        int currentX = screenWidth - charWidth * (text.length() + 2) >> 1;
        int currentY = screenHeight >> 1;
        g.setColor(highlightColor);
            for (int i = 0; i < text.length(); i++) {
                // 每一个字的起始位置
                g.drawString(text.substring(i, i + 1), currentX + i *
                        20, (currentY - waveOffsets[waveIndex - i]), 0);
                // 这是阴影
                g.drawString(text.substring(i, i + 1), currentX + 1 + i *
                        20, (currentY + 1 - waveOffsets[waveIndex - i]), 0);
            }
    }
}
