/*
 * Runs LuaHost in a child JVM that uses this test's class path and a few forwarded system
 * properties. It writes one command per line to the child's stdin, then checks the merged output
 * and the exit status. The commands show that a call returns its value, an analytics call logs its
 * fields, an unknown method reports an error, and ExitGame stops the host.
 */
package com.beldelin.host;

import static org.junit.Assert.*;

import java.io.OutputStream;

import org.junit.Test;

public class StartTest {
    @Test
    public void hostPlaysLuaCallsAndExitGameEndsTheProgram() throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"));
        // These are copied so the child uses the same Robolectric jar setting, hosts file and TLS
        // trust store; an unset property is passed as the literal text null.
        for (String p : new String[] {"robolectric.usePreinstrumentedJars", "jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) {
            pb.command().add("-D" + p + "=" + System.getProperty(p));
        }
        pb.command().add("com.beldelin.host.LuaHost");
        Process p = pb.redirectErrorStream(true).start();
        OutputStream in = p.getOutputStream();
        in.write("GetAppName\nFirebaseAnalytics {\"itemId\": \"1\", \"itemName\": \"Gem pack\", \"contentType\": \"shop\"}\nNope 1\nExitGame\nGetAppName\n".getBytes());
        // Closing stdin gives the child end of input after the last line.
        in.close();
        String out = new String(p.getInputStream().readAllBytes());
        // The captured output is the failure message, so a failing run shows the child's own log.
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("\n<= Mobpal\n"));
        assertTrue(out, out.contains("item_name=Gem pack"));
        assertTrue(out, out.contains("error: MobpalUtil has no static method Nope"));
        // Equal first and last positions mean the reply appears once, so the GetAppName sent after
        // ExitGame produced nothing.
        assertEquals(out, out.indexOf("<= Mobpal"), out.lastIndexOf("<= Mobpal"));
    }
}
