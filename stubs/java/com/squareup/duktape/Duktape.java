/*
 * Stand-in for com.squareup.duktape.Duktape (duktape-android 1.3.0), whose native library cannot
 * load on the JVM. It keeps only the members the app calls (create, evaluate, set, close) and hands
 * the script work to Mozilla Rhino (org.mozilla:rhino). Like Duktape, evaluate gives the value of
 * the last expression as a String, Double, Boolean or null, and set binds a Java object so that
 * scripts can call the methods of the given interface on it.
 */
package com.squareup.duktape;

import java.io.Closeable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

public final class Duktape implements Closeable {
    private final ScriptableObject scope;
    private boolean closed;

    private Duktape() {
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public static Duktape create() {
        return new Duktape();
    }

    /** Runs the script in this instance's global scope and returns the last expression's value. */
    public synchronized Object evaluate(String script) {
        checkOpen();
        Context cx = enter();
        try {
            // Script errors come out here as Rhino exceptions, whereas Duktape throws
            // DuktapeException.
            return toJava(cx.evaluateString(scope, script, "?", 1, null));
        } finally {
            Context.exit();
        }
    }

    /** Binds {@code object} as the global {@code name}, exposing the methods of interface {@code type}. */
    public synchronized <T> void set(String name, Class<T> type, final T object) {
        checkOpen();
        if (!type.isInterface()) {
            throw new UnsupportedOperationException("Only interfaces can be bound. Received: " + type);
        }
        Context cx = enter();
        try {
            NativeObject bound = new NativeObject();
            for (final Method method : type.getMethods()) {
                bound.put(method.getName(), bound, new BaseFunction() {
                    @Override
                    public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args) {
                        Class<?>[] types = method.getParameterTypes();
                        Object[] javaArgs = new Object[types.length];
                        for (int i = 0; i < types.length; i++) {
                            Object arg = i < args.length ? args[i] : Undefined.instance;
                            javaArgs[i] = Context.jsToJava(arg, types[i]);
                        }
                        try {
                            return Context.javaToJS(method.invoke(object, javaArgs), callScope);
                        } catch (InvocationTargetException e) {
                            throw new WrappedException(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new WrappedException(e);
                        }
                    }
                });
            }
            ScriptableObject.putProperty(scope, name, bound);
        } finally {
            Context.exit();
        }
    }

    @Override
    public synchronized void close() {
        // Only marks the instance closed so later calls throw. There is no native context to free,
        // unlike Duktape, whose close releases it.
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Duktape instance is closed");
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        // Interpreted mode: no bytecode generation, which Android's runtime does not allow.
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    private static Object toJava(Object value) {
        if (value == null || value instanceof Undefined) {
            return null;
        }
        if (value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        return Context.toString(value);
    }
}
