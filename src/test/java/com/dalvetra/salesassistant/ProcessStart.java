package com.dalvetra.salesassistant;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part: on a phone MyApplication starts in a fresh process, here every test starts a new
 * application in the same JVM and class loader. Before each one, the per-process state is set back
 * as a new process has it: the previous test's background work (AsyncTasks share static executors,
 * a few screens start plain threads) is let finish first, so none of it reads the new test's state
 * (a request with its session gone answers 405) and what it posted to the main looper is dropped
 * with the looper's reset that follows; LeakCanary installs once per process, EventBus would keep
 * the subscribers of the previous test's screens, and the app's own statics (MainActivity's session
 * and isOldErp, which MyApplication reads; Constants' server addresses) go back to their values at
 * class load.
 */
public class ProcessStart implements TestEnvironmentLifecyclePlugin {
    private static final Map<Class<?>, Map<Field, Object>> AT_LOAD = new HashMap<>();
    private static final Set<Thread> LINGERING = new HashSet<>();

    @Override
    public void onSetupApplicationState() {
        try {
            awaitBackgroundWork();
            field("com.squareup.leakcanary.internal.LeakCanaryInternals", "installedRefWatcher").set(null, null);
            field("org.greenrobot.eventbus.EventBus", "defaultInstance").set(null, null);
            restore("com.dalvetra.salesassistant.MainActivity");
            restore("com.dalvetra.salesassistant.util.Constants");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits (at most 15 s) until AsyncTask's executors hold no task and no other thread runs app
     * code. Runs before Robolectric resets the main looper for the new test, which drops the
     * onPostExecute calls these tasks posted. A thread of the app that still runs then (one that
     * waits for a connection or a stream without end) would end only with its process: it is left
     * and not waited for again.
     */
    private static void awaitBackgroundWork() throws ReflectiveOperationException {
        long end = System.currentTimeMillis() + 15000;
        Object busy;
        while ((busy = backgroundWork()) != null) {
            if (System.currentTimeMillis() > end) {
                System.err.println("ProcessStart: the previous test's background work still runs: " + busy);
                LINGERING.addAll(appThreads());
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** What still runs in the background (the executor's name or the threads), or null when nothing does. */
    private static Object backgroundWork() throws ReflectiveOperationException {
        Object serial = field("android.os.AsyncTask", "SERIAL_EXECUTOR").get(null);
        synchronized (serial) {
            Field tasks = serial.getClass().getDeclaredField("mTasks"), active = serial.getClass().getDeclaredField("mActive");
            tasks.setAccessible(true);
            active.setAccessible(true);
            if (!((Collection<?>) tasks.get(serial)).isEmpty() || active.get(serial) != null) return "AsyncTask.SERIAL_EXECUTOR";
        }
        for (String pool : new String[] {"THREAD_POOL_EXECUTOR", "sBackupExecutor"}) {
            ThreadPoolExecutor e = (ThreadPoolExecutor) field("android.os.AsyncTask", pool).get(null);
            if (e != null && (e.getActiveCount() > 0 || !e.getQueue().isEmpty())) return "AsyncTask." + pool;
        }
        LINGERING.removeIf(t -> !t.isAlive());
        List<Thread> threads = appThreads();
        threads.removeAll(LINGERING);
        return threads.isEmpty() ? null : threads;
    }

    /** The other threads that run app code now. */
    private static List<Thread> appThreads() {
        List<Thread> out = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith("com.dalvetra.salesassistant.")) {
                    out.add(t.getKey());
                    break;
                }
            }
        }
        return out;
    }

    private static Field field(String className, String name) throws ReflectiveOperationException {
        Field f = load(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The first time records the non-final statics as loaded, later sets them back to that. */
    private static void restore(String className) throws ReflectiveOperationException {
        Class<?> c = load(className);
        Map<Field, Object> start = AT_LOAD.get(c);
        if (start == null) {
            start = new HashMap<>();
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    start.put(f, f.get(null));
                }
            }
            AT_LOAD.put(c, start);
        } else {
            for (Map.Entry<Field, Object> e : start.entrySet()) e.getKey().set(null, e.getValue());
        }
    }

    private static Class<?> load(String className) throws ClassNotFoundException {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    }
}
