// Stand-in for the Unity engine's side of a game session: shows the game activity, calls the bridge as AndroidJavaObject.Call does, and lets Android run in between.
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import device.AndroidKeyStoreProvider;

/**
 * The game session, run by {@link UnityHost} through JUnit inside Robolectric (SDK 35). Not a test
 * of the modules: it lives in stubs' main classes and is started only by UnityHost.
 *
 * <p>Each script line is {@code method arg...}; the public instance method of that name and
 * argument count is called on the bridge with each argument converted to its parameter type (int,
 * long, float, double, boolean, String; {@code ""} is the empty string, {@code "a b"} one argument
 * with a space). Blank lines and lines starting with {@code #} are skipped.
 *
 * <p>Between lines the session "settles": every {@value #TICK_MS} ms it moves Robolectric's clock
 * on by the real time that passed and runs the main looper's due tasks (so delayed main-looper and
 * background-looper messages run at about their real time), starts the activities the code
 * started, finishes the ones that finished, and prints new toasts. A line is settled when, for
 * {@value #LINE_QUIET_MS} ms, nothing was printed (the SDK's and the server's output count), the
 * main looper has nothing due, AsyncTask's pool is idle and no other thread is running code outside
 * the JDK (an OkHttp call waiting for its answer counts as running); or after {@value #LINE_MAX_MS}
 * ms at most. After the last line the same holds with {@value #END_QUIET_MS} ms of quiet and at most
 * {@value #END_MAX_MS} ms, since the analytics engine uploads its events a few seconds late.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UnityHostSession {

    static final String BRIDGE = "unity.bridge";
    static final String SCRIPT = "unity.script";
    static final String SERVER = "unity.server";

    static final long TICK_MS = 20;
    static final long LINE_QUIET_MS = 1000;
    static final long LINE_MAX_MS = 10_000;
    static final long END_QUIET_MS = 8000;
    static final long END_MAX_MS = 20_000;

    /** Activities on screen, the game's at the bottom. */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    Application application;
    int toastsShown;
    /** The device's Wi-Fi network, and the network callbacks that have been told of it. */
    Network wifi;
    final Set<ConnectivityManager.NetworkCallback> toldOfWifi = new HashSet<>();
    /** Real time (System.nanoTime) up to which Robolectric's clock has been moved on. */
    long clockSynced;
    /** Real time of the last write to System.out or System.err. */
    static volatile long lastOutput = System.nanoTime();

    @Test
    public void play() throws Exception {
        watchOutput();
        // Android's own default handler, which the SDK's crash handler passes exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashed(thread.getName(), e));
        String bridgeName = System.getProperty(BRIDGE);
        String server = System.getProperty(SERVER);
        clockSynced = System.nanoTime();
        AndroidKeyStoreProvider.install();

        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        stack.add(game);
        application = game.get().getApplication();
        UnityPlayer.currentActivity = game.get();
        wifi = ShadowNetwork.newInstance(100);
        NetworkCapabilities wifiCapabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifiCapabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity()).setNetworkCapabilities(wifi, wifiCapabilities);
        // The SDK's base URLs: Retrofit's cached host (login, ad list) and the analytics default.
        setStatic("app.athena.DeviceUtils", "cachedBaseUrl", server);
        setStatic("app.net.config.ApiUtils", "defaultUrl", server);
        say("game activity shown; server stand-in at " + server + "; bridge " + bridgeName);

        Object bridge;
        try {
            bridge = Class.forName(bridgeName).getConstructor().newInstance();
        } catch (InvocationTargetException e) {
            printUnityException(e.getCause());
            return;
        } catch (ReflectiveOperationException e) {
            System.out.println("AndroidJavaException: java.lang.ClassNotFoundException: " + bridgeName);
            return;
        }
        for (String line : System.getProperty(SCRIPT).split("\\r?\\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            call(bridge, line);
            settle(LINE_QUIET_MS, LINE_MAX_MS);
        }
        settle(END_QUIET_MS, END_MAX_MS);
        say("script done");
    }

    // ---- calling the bridge ---------------------------------------------------------------------

    /** Calls one script line on the bridge, printing a failure as Unity logs it. */
    void call(Object bridge, String line) {
        List<String> words = split(line);
        String name = words.remove(0);
        List<Method> named = new ArrayList<>();
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == words.size()
                    && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class) {
                named.add(m);
            }
        }
        if (named.isEmpty()) {
            System.out.println("AndroidJavaException: java.lang.NoSuchMethodError: no non-static method with name='"
                    + name + "' and " + words.size() + " argument(s) in class "
                    + bridge.getClass().getName());
            return;
        }
        // The first overload whose parameters the words convert to is called, in getMethods order;
        // Unity instead picks the method by the signature built from the C# argument types.
        for (Method m : named) {
            Object[] args = convert(words, m.getParameterTypes());
            if (args == null) {
                continue;
            }
            try {
                // The bridge runs on Android's main thread here, unlike in Unity, where calls come
                // from the game thread rather than the UI thread.
                m.invoke(bridge, args);
            } catch (InvocationTargetException e) {
                printUnityException(e.getCause());
            } catch (IllegalAccessException e) {
                printUnityException(e);
            }
            return;
        }
        StringBuilder types = new StringBuilder();
        for (Class<?> t : named.get(0).getParameterTypes()) {
            types.append(types.length() == 0 ? "" : ", ").append(t.getSimpleName());
        }
        System.out.println("AndroidJavaException: java.lang.NoSuchMethodError: " + name + "(" + types
                + ") cannot take the arguments " + words);
    }

    /** Splits a line at blanks; double quotes group words, and {@code ""} is an empty string. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                int end = line.indexOf('"', i + 1);
                if (end < 0) {
                    end = line.length();
                }
                words.add(line.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = i;
                while (end < line.length() && !Character.isWhitespace(line.charAt(end))) {
                    end++;
                }
                words.add(line.substring(i, end));
                i = end;
            }
        }
        return words;
    }

    /** Converts the words to the parameter types, or returns null if one does not fit. */
    static Object[] convert(List<String> words, Class<?>[] types) {
        Object[] args = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                String w = words.get(i);
                Class<?> t = types[i];
                if (t == String.class || t == CharSequence.class || t == Object.class) {
                    args[i] = w;
                } else if (t == int.class || t == Integer.class) {
                    args[i] = Integer.parseInt(w);
                } else if (t == long.class || t == Long.class) {
                    args[i] = Long.parseLong(w);
                } else if (t == float.class || t == Float.class) {
                    args[i] = Float.parseFloat(w);
                } else if (t == double.class || t == Double.class) {
                    args[i] = Double.parseDouble(w);
                } else if ((t == boolean.class || t == Boolean.class)
                        && (w.equalsIgnoreCase("true") || w.equalsIgnoreCase("false"))) {
                    args[i] = Boolean.parseBoolean(w);
                } else {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return args;
    }

    /** Prints a Java exception the way Unity logs one thrown through AndroidJavaObject.Call. */
    static void printUnityException(Throwable t) {
        printTrace("AndroidJavaException: ", t);
    }

    static void printTrace(String head, Throwable t) {
        System.out.println(head + t);
        printFrames(t, 6);
        for (Throwable c = t.getCause(); c != null && c != t; c = c.getCause()) {
            System.out.println("Caused by: " + c);
            printFrames(c, 3);
        }
    }

    static void printFrames(Throwable t, int max) {
        int n = 0;
        for (StackTraceElement e : t.getStackTrace()) {
            String cls = e.getClassName();
            if (cls.startsWith("java.lang.reflect.") || cls.startsWith("jdk.internal.reflect.")
                    || cls.startsWith(UnityHostSession.class.getName())) {
                break;
            }
            System.out.println("  at " + e);
            if (++n == max) {
                break;
            }
        }
    }

    // ---- letting Android run --------------------------------------------------------------------

    /** Runs the main looper, activities and background work until quiet, as described above. */
    void settle(long quietMs, long maxMs) throws InterruptedException {
        long start = System.nanoTime();
        while (true) {
            pump();
            long now = System.nanoTime();
            boolean quiet = now - lastOutput >= quietMs * 1_000_000L
                    && shadowOf(Looper.getMainLooper()).isIdle()
                    && executorIdle(AsyncTask.THREAD_POOL_EXECUTOR)
                    && !workerRunning();
            if (quiet || now - start >= maxMs * 1_000_000L) {
                return;
            }
            Thread.sleep(TICK_MS);
        }
    }

    /** One tick: clock, network callbacks, main looper, started and finished activities, toasts. */
    void pump() {
        tellNetworkCallbacks();
        long now = System.nanoTime();
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clockSynced));
        } catch (RuntimeException | Error e) {
            crashed("main", e);
        }
        clockSynced = now;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            launch(intent);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                close(i);
            }
        }
        List<Toast> toasts = shadowOf(application).getShownToasts();
        while (toastsShown < toasts.size()) {
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown++)), "text");
            System.out.println("[toast] " + text);
        }
    }

    /** As Android does when an app registers a network callback: it hears of the device's Wi-Fi. */
    void tellNetworkCallbacks() {
        ConnectivityManager cm = connectivity();
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            // Every registered callback hears of Wi-Fi once, whatever its request asks for;
            // Android tells only callbacks whose request the network satisfies.
            if (toldOfWifi.add(callback)) {
                // Android also calls onLinkPropertiesChanged and onBlockedStatusChanged at this
                // point, but this stub reports only the network and its capabilities.
                callback.onAvailable(wifi);
                callback.onCapabilitiesChanged(wifi, cm.getNetworkCapabilities(wifi));
            }
        }
    }

    ConnectivityManager connectivity() {
        return (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Starts an activity the code started, as Android would: the one below pauses and stops. */
    void launch(Intent intent) {
        // Android would open a viewer such as a browser and pause this app; here the URL is only
        // printed and the game stays resumed.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            say("open URL " + intent.getDataString());
            return;
        }
        ComponentName component = intent.getComponent();
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (RuntimeException | ClassNotFoundException e) {
            say("no activity for " + intent);
            return;
        }
        say("start activity " + cls.getName() + (intent.getExtras() == null ? "" : " " + extras(intent)));
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        try {
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (RuntimeException | Error e) {
            crashed("main", e);
            if (below != null) {
                below.resume();
            }
            return;
        }
        if (below != null) {
            below.stop();
        }
    }

    /** Takes a finished activity off the screen; the one below comes back. */
    void close(int index) {
        ActivityController<? extends Activity> c = stack.remove(index);
        try {
            // Android resumes the activity below before it stops and destroys the finished one;
            // here the finished one is destroyed first.
            c.pause().stop().destroy();
            say("finished activity " + c.get().getClass().getName());
            if (index == stack.size() && !stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume();
            }
        } catch (RuntimeException | Error e) {
            crashed("main", e);
        }
    }

    static String extras(Intent intent) {
        StringBuilder s = new StringBuilder("{");
        for (String key : intent.getExtras().keySet()) {
            s.append(s.length() == 1 ? "" : ", ").append(key).append('=').append(intent.getExtras().get(key));
        }
        return s.append('}').toString();
    }

    /** An uncaught exception would end the app, as Android logs it; here it is printed and the game goes on. */
    static void crashed(String thread, Throwable t) {
        System.out.println("[runner] FATAL EXCEPTION: " + thread + " (the app would crash here)");
        printTrace("", t);
    }

    static boolean executorIdle(Executor executor) {
        if (executor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        }
        return true;
    }

    /**
     * Whether a thread other than this one is running non-JDK code (blocked in I/O, as an OkHttp
     * call waiting for its answer, counts) or sleeping in it (Thread.sleep called by non-JDK code).
     */
    static boolean workerRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] frames = e.getValue();
            Thread.State state = e.getKey().getState();
            if (e.getKey() == Thread.currentThread()) {
                continue;
            }
            if (state == Thread.State.RUNNABLE) {
                for (StackTraceElement frame : frames) {
                    if (!jdk(frame)) {
                        return true;
                    }
                }
            } else if (state == Thread.State.TIMED_WAITING && frames.length > 1
                    && frames[0].getClassName().equals("java.lang.Thread")
                    && frames[0].getMethodName().startsWith("sleep")) {
                for (StackTraceElement frame : frames) {
                    if (!frame.getClassName().equals("java.lang.Thread")) {
                        if (!jdk(frame)) {
                            return true;
                        }
                        break;
                    }
                }
            }
        }
        return false;
    }

    static boolean jdk(StackTraceElement frame) {
        String cls = frame.getClassName();
        return cls.startsWith("java.") || cls.startsWith("jdk.") || cls.startsWith("sun.")
                || cls.startsWith("com.sun.");
    }

    // ---- helpers --------------------------------------------------------------------------------

    static void say(String line) {
        System.out.println("[runner] " + line);
    }

    static void setStatic(String className, String field, String value) {
        try {
            Class.forName(className).getField(field).set(null, value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            say("cannot set " + className + "." + field + ": " + e);
        }
    }

    /** Notes the time of every write to System.out and System.err (the server's lines included). */
    static void watchOutput() {
        System.setOut(watched(System.out));
        System.setErr(watched(System.err));
    }

    static PrintStream watched(PrintStream target) {
        return new PrintStream(new FilterOutputStream(target) {
            @Override
            public void write(int b) throws IOException {
                lastOutput = System.nanoTime();
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                lastOutput = System.nanoTime();
                out.write(b, off, len);
            }
        }, true);
    }
}
