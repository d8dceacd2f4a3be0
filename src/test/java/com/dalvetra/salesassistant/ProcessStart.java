package com.dalvetra.salesassistant;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part: on a phone MyApplication starts in a fresh process, here every test starts a new
 * application in the same JVM and class loader. Before each one, the per-process state is set back
 * as a new process has it: LeakCanary installs once per process, EventBus would keep the subscribers
 * of the previous test's screens, and the app's own statics (MainActivity's session and isOldErp,
 * which MyApplication reads; Constants' server addresses) go back to their values at class load.
 */
public class ProcessStart implements TestEnvironmentLifecyclePlugin {
    private static final Map<Class<?>, Map<Field, Object>> AT_LOAD = new HashMap<>();

    @Override
    public void onSetupApplicationState() {
        try {
            field("com.squareup.leakcanary.internal.LeakCanaryInternals", "installedRefWatcher").set(null, null);
            field("org.greenrobot.eventbus.EventBus", "defaultInstance").set(null, null);
            restore("com.dalvetra.salesassistant.MainActivity");
            restore("com.dalvetra.salesassistant.util.Constants");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
