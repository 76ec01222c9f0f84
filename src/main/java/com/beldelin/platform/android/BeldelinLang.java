/*
 * Returns the SDK's fixed UI texts in one of three languages. The location setting is read again
 * on each call, so every text follows the current setting, and the instance holds no state of its
 * own.
 */
package com.beldelin.platform.android;

/**
 * The SDK's texts in the app's location: English, or the tw and cn variants.
 */
public class BeldelinLang {
    private static final BeldelinLang INSTANCE = new BeldelinLang();

    public static BeldelinLang getInstance() {
        return INSTANCE;
    }

    private String text(String en, String tw, String cn) {
        String location = Beldelin.getLocation();
        // Only "tw" exactly gives the tw text; any location starting with "cn" gives cn.
        // Everything else gives English, including an unset location, which reads "null".
        return "tw".equals(location) ? tw : location.startsWith("cn") ? cn : en;
    }

    public String loading() {
        return text("Loading...", "載入中...", "加载中...");
    }

    public String updateTitle() {
        return text("New version", "版本更新", "版本更新");
    }

    /**
     * The cancel label of a forced update, which ends the game.
     */
    public String concel() {
        return text("Exit game", "退出遊戲", "退出游戏");
    }

    public String cancel() {
        return text("Cancel", "取消", "取消");
    }

    public String confirm() {
        return text("Update", "更新", "更新");
    }

    public String updateCancelF() {
        return text("Update cancelled", "已取消更新", "已取消更新");
    }

    public String updateDownloadF() {
        return text("Update download failed", "更新下載失敗", "更新下载失败");
    }

    public String userCode() {
        return text("Verification code", "驗證碼", "验证码");
    }

    public String readed() {
        return text("I have read and agree to the user agreement", "我已閱讀並同意用戶協議", "我已阅读并同意用户协议");
    }
}
