package app.mail;

import android.content.Context;

/** Whether native mail is switched on, kept in SharedPreferences. */
public final class MailNativeSettings {

    private MailNativeSettings() {
    }

    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("mail_native", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("enabled", enabled)
                .apply();
    }
}
