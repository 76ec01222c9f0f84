/*
 * Starts a server process for the tests at most once per JVM, and skips the start when something
 * already accepts connections on localhost port 18080. start blocks until the child prints
 * "ready", collecting the lines before it; a background thread then keeps reading the rest. A
 * shutdown hook ends the child when the JVM exits.
 */
package com.beldelin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Starts the platform server stand-in (stubs/server) once for the test JVM, unless one already
 * listens, and reads what it prints.
 */
public final class StubServer {
    private static Process process;
    /**
     * A StringBuffer, because the reader thread appends to it while test threads read it.
     */
    private static final StringBuffer output = new StringBuffer();

    public static synchronized void start() throws Exception {
        // Returns at once when this JVM already started the server or when the port is taken by
        // another process.
        if (process != null || listening()) {
            return;
        }
        // Runs the Java source file at that path with the java binary of the running JVM.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/PlatformServer.java")
                .redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // If the child exits before printing "ready", readLine returns null and start returns
        // without an error.
        while ((line = reader.readLine()) != null && !line.equals("ready")) {
            output.append(line).append('\n');
        }
        // Keeps draining the child's output so that a full pipe cannot block it.
        new Thread() {
            public void run() {
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                process.destroy();
            }
        });
    }

    /** What the server printed so far (empty when another process runs it). */
    public static String output() {
        return output.toString();
    }

    private static boolean listening() {
        // A successful connection is taken to mean that a server is already running.
        try (Socket s = new Socket("localhost", 18080)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
