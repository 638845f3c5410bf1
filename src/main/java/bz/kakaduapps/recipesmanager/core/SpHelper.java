/*
 * Reads and writes small app settings in two private SharedPreferences files: "user" holds the
 * login flag, token, example-data flag and last update time, and "settings" holds the notification
 * switch and time. Every write uses apply(), so the new value is visible to later reads at once
 * while the disk write happens in the background.
 */
package bz.kakaduapps.recipesmanager.core;

import android.content.Context;

public class SpHelper {

    public static boolean isUserLogin(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("islogin", false);
    }

    public static boolean isRecipeInit(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("isRecipeInit", false);
    }

    public static void saveRecipeInit(Context context, boolean init) {
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("isRecipeInit", init).apply();
    }

    public static String getUserToken(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", null);
    }

    /**
     * The login flag follows the token: a null token stores islogin false, and any non-null token
     * stores true.
     */
    public static void saveUserLogin(Context context, String token) {
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("islogin", token != null).putString("token", token).apply();
    }

    /**
     * Sets the flag independently of the token, so it can record a login without a token or a
     * token without a login.
     */
    public static void saveUserLogin(Context context, String token, boolean is_login) {
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("islogin", is_login).putString("token", token).apply();
    }

    public static long getLastTimeUpdate(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE).getLong("last_time_update", 0);
    }

    public static void saveLastTimeUpdate(Context context, long time) {
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putLong("last_time_update", time).apply();
    }

    /**
     * Wipes the whole "user" file, which also resets isRecipeInit and last_time_update to their
     * defaults of false and 0; the "settings" file is left untouched.
     */
    public static void clear(Context context) {
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void saveLastTimeNotification(Context context) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putLong("time", System.currentTimeMillis()).apply();
    }

    public static void saveNeedNotification(Context context, boolean isNeed) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("need", isNeed).apply();
    }

    public static boolean isNeedNotification(Context context) {
        // Defaults to true, so notifications count as wanted until saveNeedNotification(false) is
        // called.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("need", true);
    }

    public static long getLastTimeNotification(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("time", 0);
    }
}
