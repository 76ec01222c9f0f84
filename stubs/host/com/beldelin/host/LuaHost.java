// Stand-in for the Unity engine and the Android device: runs MobpalActivity under Robolectric and plays the game's Lua calls read from standard input.
package com.beldelin.host;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldelin.mobpal.MobpalActivity;
import com.beldelin.mobpal.MobpalUtil;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({"rawtypes", "unchecked"})
public class LuaHost {
    private static final String END = new String("end of input");
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
    private final Map<Class, ServiceController> services = new HashMap<Class, ServiceController>();
    private final Map<Integer, Notification> shown = new HashMap<Integer, Notification>();
    private final Set<Dialog> dialogs = new HashSet<Dialog>();
    private int toasts, startId;
    private long last = System.nanoTime();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(LuaHost.class, "session"));
        for (Failure f : result.getFailures()) {
            System.out.println("error: the app crashed: " + f.getException() + " (trace in target/host.log)");
            f.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        // Android's log and standard error go to logcat; here they go to target/host.log.
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/host.log"), true);
        System.setErr(ShadowLog.stream);
        // The device: its user granted what the manifest asks for, and shared storage is mounted.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activities.add(Robolectric.buildActivity(MobpalActivity.class).setup());
        System.out.println("ready");
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread("stdin") {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line.trim());
                    }
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
                lines.add(END);
            }
        };
        reader.setDaemon(true);
        reader.start();
        // Unity calls into Java from its own thread, which has no looper.
        ExecutorService unity = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "UnityMain");
                t.setDaemon(true);
                return t;
            }
        });
        while (!activities.isEmpty()) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            // The main looper's clock and posted tasks move only inside step, about every 50 ms of
            // polling, not continuously as on a device.
            step();
            if (line == END) {
                run(2);
                return;
            } else if (line == null || line.isEmpty()) {
                continue;
            }
            if (System.console() == null) {
                System.out.println("> " + line);  // piped input is not echoed by a terminal
            }
            if (line.matches(":wait [0-9.]+")) {
                run(Double.parseDouble(line.substring(6)));
            } else if (line.startsWith(":click ")) {
                click(line.substring(7).trim());
            } else {
                call(unity, line);
            }
        }
    }

    private void run(double seconds) throws Exception {
        for (long end = System.nanoTime() + (long) (seconds * 1e9); System.nanoTime() < end; ) {
            Thread.sleep(50);
            step();
        }
    }

    private void call(ExecutorService unity, String line) throws Exception {
        List<String> args = split(line);
        String name = args.remove(0);
        Method method = null;
        for (Method m : MobpalUtil.class.getMethods()) {
            int contexts = 0;
            for (Class<?> p : m.getParameterTypes()) {
                contexts += Context.class.isAssignableFrom(p) ? 1 : 0;
            }
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == args.size() + contexts) {
                method = m;
            }
        }
        if (method == null) {
            System.out.println("error: MobpalUtil has no static method " + name + " taking " + args.size() + " arguments");
            return;
        }
        Class<?>[] types = method.getParameterTypes();
        final Object[] values = new Object[types.length];
        try {
            for (int i = 0, a = 0; i < types.length; i++) {
                values[i] = Context.class.isAssignableFrom(types[i]) ? activities.get(0).get() : convert(types[i], args.get(a++));
            }
        } catch (IllegalArgumentException e) {
            System.out.println("error: bad argument for " + name + ": " + e.getMessage());
            return;
        }
        final Method m = method;
        Future<Object> future = unity.submit(new Callable<Object>() {
            public Object call() throws Exception {
                return m.invoke(null, values);
            }
        });
        while (!future.isDone()) {
            Thread.sleep(5);
            step();
        }
        try {
            Object value = future.get();
            System.out.println("<= " + (m.getReturnType() == void.class ? "void" : value));
        } catch (ExecutionException e) {
            Throwable t = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
            System.out.println("error: " + name + " threw " + t);
        }
        step();
    }

    private static Object convert(Class<?> type, String s) {
        if (type == int.class) return Integer.valueOf(s);
        if (type == long.class) return Long.valueOf(s);
        if (type == float.class) return Float.valueOf(s);
        if (type == double.class) return Double.valueOf(s);
        if (type == boolean.class) {
            if (!s.equals("true") && !s.equals("false")) throw new IllegalArgumentException("not a boolean: " + s);
            return Boolean.valueOf(s);
        }
        return s;
    }

    /** Splits a call line into words: a JSON object or array up to its matching bracket, a quoted string, or a bare word. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<String>();
        int i = 0, n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            StringBuilder b = new StringBuilder();
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (c == '"') {
                for (i++; i < n && line.charAt(i) != '"'; i++) {
                    b.append(line.charAt(i) == '\\' && i + 1 < n ? line.charAt(++i) : line.charAt(i));
                }
                i++;
            } else if (c == '{' || c == '[') {
                boolean quoted = false;
                for (int depth = 0; i < n; ) {
                    char d = line.charAt(i++);
                    b.append(d);
                    if (quoted && d == '\\' && i < n) {
                        b.append(line.charAt(i++));
                    } else if (d == '"') {
                        quoted = !quoted;
                    } else if (!quoted && (d == '{' || d == '[')) {
                        depth++;
                    } else if (!quoted && (d == '}' || d == ']') && --depth == 0) {
                        break;
                    }
                }
            } else {
                for (; i < n && !Character.isWhitespace(line.charAt(i)); i++) {
                    b.append(line.charAt(i));
                }
            }
            words.add(b.toString());
        }
        return words;
    }

    /** Lets the main looper catch up with real time, then does Android's part for what the app asked of it. */
    private void step() throws Exception {
        if (activities.isEmpty()) {
            return;
        }
        long now = System.nanoTime();
        shadowOf(getMainLooper()).idleFor(Duration.ofNanos(now - last));
        last = now;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class cls = Class.forName(intent.getComponent().getClassName());
            if (!services.containsKey(cls)) {
                services.put(cls, Robolectric.buildService(cls, intent).create());
            }
            ((android.app.Service) services.get(cls).get()).onStartCommand(intent, 0, ++startId);
        }
        IntentForResult started;
        while ((started = shadowOf(activities.get(0).get()).getNextStartedActivityForResult()) != null) {
            intent = started.intent;
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                activities.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
                continue;
            }
            StringBuilder extras = new StringBuilder();
            Bundle b = intent.getExtras();
            for (String key : b == null ? new ArrayList<String>() : b.keySet()) {
                extras.append(' ').append(key).append('=').append(b.get(key));
            }
            System.out.println("started activity: " + intent.getAction() + " " + intent.getData() + extras);
            // Any other app's activity started with a request code is answered at once with
            // RESULT_CANCELED, sent to the topmost activity; on a device that app would run, its
            // user could also return RESULT_OK, and the result would go to the activity that asked
            // for it.
            if (started.requestCode >= 0) {
                Activity top = activities.get(activities.size() - 1).get();
                System.out.println("the user closed it: RESULT_CANCELED to " + top.getClass().getSimpleName() + " (request " + started.requestCode + ")");
                shadowOf(top).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                // A finishing activity is paused, stopped and destroyed in one step, and its
                // setResult value is not passed back to the activity that started it, which
                // Android would do.
                activities.remove(i).pause().stop().destroy();
            }
        }
        try {
            notifications();
        } catch (ConcurrentModificationException e) {
            // PushService's timer posted at that moment; the next step sees it.
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && dialogs.add(d)) {
                StringBuilder text = new StringBuilder("dialog:");
                for (TextView v : texts(d.getWindow().getDecorView(), new ArrayList<TextView>())) {
                    text.append(text.length() > 7 ? " | " : " ").append(v.getText());
                }
                System.out.println(text);
            }
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, Notification> now = new HashMap<Integer, Notification>();
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            now.put(s.getId(), s.getNotification());
            if (shown.get(s.getId()) != s.getNotification()) {
                Bundle e = s.getNotification().extras;
                System.out.println("notification " + s.getId() + ": " + e.getCharSequence(Notification.EXTRA_TITLE) + " | " + e.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) {
                System.out.println("notification " + id + " removed");
            }
        }
        shown.clear();
        shown.putAll(now);
    }

    private static List<TextView> texts(View v, List<TextView> found) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            found.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), found);
            }
        }
        return found;
    }

    private void click(String text) throws Exception {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            for (TextView v : texts(all.get(i).getWindow().getDecorView(), new ArrayList<TextView>())) {
                if (v.getText().toString().equals(text)) {
                    v.performClick();
                    System.out.println("clicked " + text);
                    step();
                    return;
                }
            }
        }
        System.out.println("error: no showing dialog has " + text);
    }
}
