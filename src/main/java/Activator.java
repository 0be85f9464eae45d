/*
 * Runs a one-time network activation for a game. startPayment builds the activation URL and shows
 * a MessageDialog on a MenuCanvas. handleKey routes key presses into the dialog's stages, and a
 * confirm runs activate, which fetches the URL, classifies the reply by the codes it contains and
 * stores the result through AppConfig. isActivated reads that stored result once and caches it in
 * GlobalState. finish returns to the caller's screen and tells the GameEventListener whether
 * activation succeeded.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

public class Activator {
    private GameEventListener callback;
    private Display display;
    private HttpRequest request;
    private MessageDialog form;
    public AppConfig session;
    /**
     * Compared with session.state to pick the wording of success reports; a state equal to neither
     * value leaves session.report as it was.
     */
    public int successCode = 1;
    public int failCode = 0;

    public Activator(int mode) {
        System.out.println("Payfront V2.0.1");
        session = new AppConfig();
        session.state = mode;
    }

    /**
     * Must run before any key handling, since activate, finish and handleKey use the form, display
     * and callback set here.
     */
    public void startPayment(Display display, Displayable returnScreen, int leftKey, int rightKey,
                             String message, GameEventListener callback, String payUrl, boolean okOnRight,
                             int width, int height, int upKey, int downKey) {
        this.display = display;
        session.display = returnScreen;
        this.callback = callback;
        String remark = "$lib_pay_URL$:gmp.i139.cn/bizcontrol/OrderSingleGame?sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_CP_SERVICE_ID&channelId=1000|#";
        remark += TextUtil.readManifestAttribute("pay_url", payUrl) + "|#";
        // only the part before the first "|#" is used as the activation url
        remark = TextUtil.trimAfterColon(remark.substring(0, remark.indexOf("|#")));
        session.remark = remark;
        System.out.println("pay url:" + session.remark);
        // Stages 0 and 3 behave alike: the confirm key starts activation and the other key
        // finishes without activating.
        form = new MessageDialog(width, height, message, 0);
        form.leftKey = leftKey;
        form.rightKey = rightKey;
        form.okOnRight = okOnRight;
        form.title = "提示";
        form.labelColumn = session.state;
        form.upKey = upKey;
        form.downKey = downKey;
        MenuCanvas canvas = new MenuCanvas(form);
        new Thread(canvas).start();
        display.setCurrent(canvas);
        new Thread(new PollThread(this)).start();
    }

    /**
     * Only the first call reads the store, giving true when codeA holds "1300". The answer is
     * cached in GlobalState.paused and returned by every later call, and activate also sets that
     * cache to true on success.
     */
    public boolean isActivated() {
        boolean flag = false;
        if (GlobalState.count == 0) {
            if (session.loadValue(session.codeA).equals("1300")) {
                flag = true;
            }
            if (!flag) {
                session.loadValue(session.codeB).equals("1301");
                // a "1301" activation is not kept: its record is removed
                try {
                    String key = session.codeB;
                    // Reopened with create set so the codeB record can be looked up and deleted;
                    // any exception is ignored and the result stays false.
                    session.store.recordStore = RecordStore.openRecordStore(session.store.storeName, true);
                    int recordId = session.store.getRecordId(key);
                    session.store.recordStore.deleteRecord(recordId);
                    session.store.close();
                } catch (Exception ex) {
                }
                flag = false;
            }
            GlobalState.paused = flag;
        } else {
            flag = GlobalState.paused;
        }
        GlobalState.count++;
        return flag;
    }

    /**
     * Calls onGameOver when session.enabled records a successful activation and onLevelEnd
     * otherwise, then releases the session.
     */
    private void finish() {
        form.enabled = false;
        System.gc();
        if (session.display != null) {
            display.setCurrent(session.display);
        }
        if (callback != null) {
            if (session.enabled) {
                callback.onGameOver();
            } else {
                callback.onLevelEnd();
            }
        }
        refreshSession();
    }

    public void refreshSession() {
        session.release();
    }

    /**
     * In stage 0 or 3 it shows the waiting stage 1 and runs activate on the calling thread. It
     * then moves to stage 2 on success, or back to stage 3 on failure, where the same key retries.
     * In stage 2 it finishes, and stage 1 ignores the key.
     */
    private void beginActivation() {
        switch (form.stage) {
            case 0:
            case 3:
                session.debugLog = new StringBuffer();
                form.setStage(1, "游戏联网激活中，请耐心等待...");
                form.title = "提示";
                session.enabled = activate();
                form.barFill = 0;
                if (session.enabled) {
                    form.setStage(2, session.getReport());
                    return;
                } else {
                    form.setStage(3, session.getReport());
                    return;
                }
            case 2:
                finish();
                return;
        }
    }

    /**
     * In stage 0 or 3 it closes the dialog through finish; stages 1 and 2 ignore the other key.
     */
    private void handleRetry() {
        switch (form.stage) {
            case 0:
            case 3:
                finish();
                return;
        }
    }

    /**
     * Reuses the request that activate built, so it must run before activate clears it. A reply
     * containing "200" counts as success and sets codeC to "1", replacing the "0" that activate
     * stored first; a reply without "200" or any exception gives false.
     */
    private boolean reportChannelStats() {
        try {
            HttpClient client = new HttpClient();
            request.setUrl(session.channelUrl);
            request.method = "POST";
            request.postBody = ("id=" + session.appId + "&") +
                    ("ua=" + UrlEncoder.encode(request.platform, "UTF-8"));
            session.logDebug("channel url :" + session.channelUrl);
            session.logDebug("Value :" + request.postBody);
            session.logDebug("ua:" + request.platform);
            String ua = "";
            try {
                ua = System.getProperty("microedition.platform");
                session.logDebug("ua:" + ua);
            } catch (Exception ex) {
                session.logDebug("err: get ua error");
            }
            client.fetch(request);
            String body = request.responseBody;
            if (body.indexOf("200") <= -1) {
                return false;
            }
            session.store.saveValue(session.codeC, "1");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private boolean activate() {
        boolean success = false;
        String body = null;
        form.title = "提示";
        session.logDebug("url:" + session.remark);
        try {
            String url = session.remark;
            HttpClient client = new HttpClient();
            request = new HttpRequest(0);
            request.setUrl(url);
            client.fetch(request);
            body = request.responseBody;
        } catch (Exception ex) {
            ex.printStackTrace();
            session.report = "激活失败，请检查网络设置后尝试重新激活!";
            session.logDebug("err :" + ex.getMessage());
            return false;
        }
        session.logDebug("info:" + body);
        // A reply holding an XML declaration fails without its codes being checked.
        if (body.indexOf("<?xml") == -1) {
            // Codes are matched by substring, so a reply containing both "1300" and "1301" takes
            // the "1300" branch and is stored under codeA.
            if ((body.indexOf("1300") > -1) || (body.indexOf("1301") > -1)) {
                if (body.indexOf("1300") > -1) {
                    if (session.state == successCode) {
                        session.report = "激活成功，请继续游戏。";
                    }
                    if (session.state == failCode) {
                        session.report = "激活成功，请继续游戏";
                    }
                    session.storeValue(session.codeA, "1300", 0);
                } else {
                    session.storeValue(session.codeB, "1301", 0);
                    if (session.state == successCode) {
                        session.report = "激活成功，本次激活不扣费，请继续游戏。";
                    }
                    if (session.state == failCode) {
                        session.report = "激活成功，本次激活不扣费，请继续游戏";
                    }
                }
                // Statistics are posted after "1300", or after "1301" only in debug mode.
                if ((session.debug) || (body.indexOf("1300") > -1)) {
                    session.storeValue(session.codeC, "0", 0);
                    try {
                        boolean flag = reportChannelStats();
                        session.logDebug("渠道统计：" + flag);
                    } catch (Exception ex) {
                        session.logDebug("渠道统计：异常" + ex.getMessage());
                    }
                }
                success = true;
                GlobalState.paused = true;
            } else if (body.indexOf("1874") > -1) {
                session.report = "对不起,您的电话卡不支持此项服务。";
                success = false;
            } else if ((body.indexOf("1323") > -1) || (body.indexOf("1316") > -1)) {
                session.report = "您没有定制该业务,请重新下载。";
                success = false;
            } else if (body.indexOf("9602") > -1) {
                session.report = "请您使用CMWAP方式连接网络。";
                success = false;
            } else {
                session.report = "激活失败，请检查网络设置后尝试重新激活。";
                success = false;
            }
        } else {
            session.report = "激活失败，请检查网络设置后尝试重新激活。";
            success = false;
        }
        request = null;
        return success;
    }

    static MessageDialog getForm(Activator aactivator) {
        return aactivator.form;
    }

    /**
     * The key on the confirm side (right when okOnRight, else left) calls beginActivation, the
     * opposite key calls handleRetry, and other keys are ignored. For example, with okOnRight
     * true, leftKey falls through to handleRetry.
     */
    static void handleKey(Activator aactivator, int i) {
        if (i == aactivator.form.leftKey) {
            if (!aactivator.form.okOnRight) {
                aactivator.beginActivation();
                return;
            }
        } else {
            if (i != aactivator.form.rightKey) {
                return;
            }
            if (aactivator.form.okOnRight) {
                aactivator.beginActivation();
                return;
            }
        }
        aactivator.handleRetry();
    }
}
