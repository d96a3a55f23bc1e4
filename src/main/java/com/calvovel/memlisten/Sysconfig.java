/*
 * Keeps the settings parsed from a four-line update file in static fields, with one parse method
 * per line. Readers elsewhere see whatever the last parse left.
 */
package com.calvovel.memlisten;

// 更新文件的配置：各市场审核状态、版本、通知
public class Sysconfig {
    public static boolean[] bCheckModeList = new boolean[Constants.MarketNum]; // 各市场是否在审核
    public static boolean bCanShowAD = false; // 本市场审核时不显示广告

    public static int nCurVersion = 0;   // 最新版本
    public static int nMinVersion = 0;   // 最低可运行版本
    public static String sShowVersion = "";
    public static String sAppUrl = "";

    public static int nNotifyType = 0;   // 0 无通知，1 文字，2 文字加网址
    public static int nNotifyNo = 0;
    public static String sShowNotify = "";
    public static String sNotifyAppUrl = "";

    // 第1行：逗号分隔的各市场审核状态
    public static void anaCheckModel(String sLine) {
        String[] items = sLine.split(",");
        for (int i = 0; i < Constants.MarketNum; i++) {
            // Boolean.parseBoolean is true only for "true", in any case. Items past MarketNum are
            // ignored, and fewer items throw ArrayIndexOutOfBoundsException.
            bCheckModeList[i] = Boolean.parseBoolean(items[i].trim());
        }
        // For example, "false,true" with MyMarket 1 means that market is under review, so
        // bCanShowAD becomes false.
        bCanShowAD = !bCheckModeList[Constants.MyMarket];
    }

    // 第2行：最新版本、最低版本、显示版本、下载地址
    public static void anaVersion(String sLine) {
        // Limit -1 keeps trailing empty fields, so a line that ends in an empty URL still gives
        // four items. A non-numeric version throws NumberFormatException.
        String[] items = sLine.split(Constants.SPLIT, -1);
        nCurVersion = Integer.parseInt(items[0].trim());
        nMinVersion = Integer.parseInt(items[1].trim());
        sShowVersion = items[2];
        sAppUrl = items[3].trim();
    }

    // 第3行：通知类型、通知编号、通知内容
    public static void anaNotify(String sLine) {
        String[] items = sLine.split(Constants.SPLIT, -1);
        nNotifyType = Integer.parseInt(items[0].trim());
        nNotifyNo = Integer.parseInt(items[1].trim());
        sShowNotify = items[2];
    }

    // 第4行：通知的网址
    public static void anaNotifyURL(String sLine) {
        sNotifyAppUrl = sLine.trim();
    }
}
