package com.beldelin.platform.android.klTracking;

/**
 * One ping run: what to ping, and what PingNet read from its output.
 */
public class PingNetEntity {
    String ip;
    int pingCount;
    int pingWaitTime;
    StringBuffer resultBuffer;
    String pingTime = "";
    String pingTTL = "";

    /**
     * @param pingWaitTime milliseconds to wait for each answer
     */
    public PingNetEntity(String ip, int pingCount, int pingWaitTime, StringBuffer resultBuffer) {
        this.ip = ip;
        this.pingCount = pingCount;
        this.pingWaitTime = pingWaitTime;
        this.resultBuffer = resultBuffer;
    }

    public String getPingTime() {
        return pingTime;
    }

    public String getPingTTL() {
        return pingTTL;
    }
}
