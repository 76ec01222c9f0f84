/*
 * Runs the system ping as a child process, using the count, wait time and target from a
 * PingNetEntity. It copies every output line into the entity's buffer and keeps the TTL and time
 * of the last line that matches. Any failure is logged, and the entity comes back with whatever it
 * had gathered so far.
 */
package com.beldelin.platform.android.klTracking;

import com.beldelin.platform.android.BeldelinUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the system's ping and reads the round-trip time and TTL of the last answer.
 */
public class PingNet {
    private static final Pattern ANSWER = Pattern.compile("ttl=(\\d+).*time=([\\d.]+)");

    public static PingNetEntity ping(PingNetEntity entity) {
        try {
            // The wait is converted from milliseconds to seconds with one decimal, so 1500 becomes
            // "1.5"; Locale.US keeps the decimal point a dot.
            Process process = new ProcessBuilder("ping", "-c", String.valueOf(entity.pingCount), "-W",
                    String.format(Locale.US, "%.1f", entity.pingWaitTime / 1000.0), entity.ip)
                    .redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                entity.resultBuffer.append(line).append('\n');
                Matcher m = ANSWER.matcher(line);
                if (m.find()) {
                    entity.pingTTL = m.group(1);
                    entity.pingTime = m.group(2);
                }
            }
            // Waits for the process to end after its output has been read to the end.
            process.waitFor();
        } catch (Exception e) {
            BeldelinUtil.logd(BeldelinTrackingUtills.TAG, "ping:" + e.getMessage());
        }
        return entity;
    }
}
