// Stand-in for the SIP library's logger: joins its arguments and sends them to android.util.Log.
package org.linphone.mediastream;

public final class Log {
    private static final String TAG = "Linphone";

    private Log() {}

    public static void e(Object... objects) { android.util.Log.e(TAG, join(objects), throwable(objects)); }
    public static void w(Object... objects) { android.util.Log.w(TAG, join(objects), throwable(objects)); }
    public static void i(Object... objects) { android.util.Log.i(TAG, join(objects), throwable(objects)); }
    public static void d(Object... objects) { android.util.Log.d(TAG, join(objects), throwable(objects)); }

    // A Throwable is written as its class and message; its stack trace goes to android.util.Log too.
    private static String join(Object[] objects) {
        StringBuilder sb = new StringBuilder();
        if (objects == null) return "null";
        for (Object o : objects) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(o instanceof Throwable ? o.getClass().getSimpleName() + ": " + ((Throwable) o).getMessage() : String.valueOf(o));
        }
        return sb.toString();
    }

    private static Throwable throwable(Object[] objects) {
        if (objects != null) for (Object o : objects) if (o instanceof Throwable) return (Throwable) o;
        return null;
    }
}
