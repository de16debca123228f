/*
 * Gated formatting helpers built on one formatter, getLogMsg, which prefixes each message with the
 * current thread name and a tag. The d, i, v, w, enter and enterV calls only run when mLogEnabled
 * is true, the e calls always run, and userLog depends on a flag read once from the platform's
 * loggable setting. enter and enterV take their tag and method name from the caller's stack frame,
 * so callers pass only the argument values.
 */
package com.galvotor.stump;

import android.util.Log;

import java.util.Arrays;

public class LogHelper {
    public static final String TAG = "PKX_TAG";
    public static final String USER_LOG_TAG = "PKX_USER";
    public static final boolean DEBUG = false;
    /**
     * Evaluated once, when the class is initialised, so changing the "PKX_GAME" log level later
     * has no effect on userLog until the process restarts.
     */
    public static final boolean userLogEnable = Log.isLoggable("PKX_GAME", Log.DEBUG);
    /**
     * Starts false and this class has no setter; isLogEnabled reports its current value.
     */
    private static boolean mLogEnabled = false;

    public static void d(String tag, String msg) {
        if (mLogEnabled) {
            getLogMsg(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (mLogEnabled) {
            getLogMsg(tag, msg);
        }
    }

    /**
     * Unlike d, i, v and w, this overload and the one below are not gated by mLogEnabled; the
     * Throwable is accepted but not used in the message.
     */
    public static void e(String tag, String msg) {
        getLogMsg(tag, msg);
    }

    public static void e(String tag, String s, Throwable tr) {
        getLogMsg(tag, s);
    }

    public static void enter(Object... args) {
        if (mLogEnabled) {
            // On Android's runtime the first frames belong to the stack walk and to enter itself,
            // so index 3 is the method that called enter; calling enter through another wrapper
            // would shift this to the wrong frame.
            final StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
            final String clsName = stack.getClassName();
            final String tag = clsName.substring(clsName.lastIndexOf('.') + 1);
            final StringBuilder sb = new StringBuilder();
            final String method = stack.getMethodName();
            sb.append("<").append(method).append("> ");
            // With no arguments the message is just the method name, for example "<onCreate> ".
            if (!(args == null || args.length <= 0)) {
                for (Object obj : args) {
                    // Each argument must be non-null, since toString is called on it directly.
                    sb.append(obj.toString()).append(", ");
                }
                // Cuts the final ", " separator, so enter(1, "a") from onCreate gives "<onCreate>
                // 1, a".
                sb.setLength(sb.length() - 2);
            }

            getLogMsg(tag, sb.toString());
        }
    }

    public static void enterV(Object... param) {
        if (mLogEnabled) {
            // Same frame choice as enter: index 3 is the caller of enterV.
            StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
            String clazzName = stack.getClassName();
            String tag = clazzName.substring(clazzName.lastIndexOf('.') + 1);

            StringBuilder sb = new StringBuilder();
            String method = stack.getMethodName();
            sb.append("<").append(method).append("> ");
            if (param != null && param.length > 0) {
                for (Object ob : param) {
                    sb.append(ob.toString()).append(", ");
                }
                sb.setLength(sb.length() - 2);
            }
            getLogMsg(tag, sb.toString());
        }
    }

    /**
     * The thread name goes in braces and the tag in brackets: thread "main", tag "Foo" and message
     * "x" give "{main}[Foo] x".
     */
    private static String getLogMsg(String tag, String msg) {
        return "{" + Thread.currentThread().getName() + "}[" + tag + "] " + msg;
    }

    public static void i(String tag, String msg) {
        if (mLogEnabled) {
            getLogMsg(tag, msg);
        }
    }

    public static void i(String tag, String s, Throwable tr) {
        if (mLogEnabled) {
            getLogMsg(tag, s);
        }
    }

    public static boolean isLogEnabled() {
        return mLogEnabled;
    }

    public static void userLog(Object object) {
        if (userLogEnable) {
            // A null object is skipped rather than printed as "null".
            if (object == null) {
                return;
            }
            String msg = null;
            if (object.getClass().isArray()) {
                // Wrapped once so that arrays of primitives print too; the wrapper's brackets are cut.
                msg = Arrays.deepToString(new Object[]{object});
                // For an int array {1, 2}, deepToString gives "[[1, 2]]" and the cut leaves "[1,
                // 2]".
                msg = msg.substring(1, msg.length() - 1);
            } else {
                msg = object.toString();
            }
            getLogMsg("test", msg);
        }
    }

    public static void v(String tag, String msg) {
        if (mLogEnabled) {
            getLogMsg(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (mLogEnabled) {
            getLogMsg(tag, msg);
        }
    }

    public static void w(String tag, String s, Throwable tr) {
        if (mLogEnabled) {
            getLogMsg(tag, s);
        }
    }

}
