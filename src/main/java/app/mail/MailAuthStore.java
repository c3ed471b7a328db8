package app.mail;

import android.content.Context;
import android.content.SharedPreferences;

/** The native mail sign-in: bearer token and email, kept in SharedPreferences. */
public final class MailAuthStore {

    private static final String PREFS = "mail_auth";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EMAIL = "email";

    private MailAuthStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stores the token, and the email when it is given; a null email keeps the stored one. */
    public static void save(Context context, String token, String email) {
        SharedPreferences.Editor editor = prefs(context).edit().putString(KEY_TOKEN, token);
        if (email != null) {
            editor.putString(KEY_EMAIL, email);
        }
        editor.apply();
    }

    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public static String getEmail(Context context) {
        return prefs(context).getString(KEY_EMAIL, null);
    }

    /** Signs out: the token goes, the email stays as the sign-in form's draft. */
    public static void clear(Context context) {
        prefs(context).edit().remove(KEY_TOKEN).apply();
    }
}
