/*
 * Mirrors the v, i, d, w and e methods of android.util.Log with empty bodies, so every call here
 * discards its tag and message.
 */
package fr.welmevio.connectedpool.data_model;

public class Log {
    private static final boolean LOG = false;

    public static void v(String _tag, String _message) {
    }

    public static void i(String _tag, String _message) {
    }

    public static void d(String _tag, String _message) {
    }

    public static void w(String _tag, String _message) {
    }

    public static void e(String _tag, String _message) {
    }
}
