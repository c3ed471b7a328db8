package us.calnonor.app.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import us.calnonor.app.LauncherActivity;

/**
 * The start command's phone: runs MailActivity under Robolectric, prints each screen (texts as they
 * are, fields as [hint: text], buttons as (label)) and takes "tap LABEL" and "type HINT TEXT" lines
 * from standard input. Started by ./run through main, not by surefire.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("phone.uri", args[0]);
        }
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String uri = System.getProperty("phone.uri");
        Intent intent = uri != null
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity app = Robolectric.buildActivity(MailActivity.class, intent).setup().get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = ""; line != null; line = in.readLine()) {
            String[] words = line.trim().split(" ", 3);
            try {
                if (words[0].equals("tap") && words.length > 1) {
                    tap(app, line.trim().substring(4));
                } else if (words[0].equals("type") && words.length == 3) {
                    type(app, words[1], words[2]);
                } else if (!line.isBlank()) {
                    System.out.println("? tap LABEL | type HINT TEXT");
                }
            } catch (IllegalArgumentException e) {
                System.out.println("? " + e.getMessage());
            }
            settle(app);
            String started = started(app);
            if (started != null) {
                System.out.println("──── started " + started);
            }
            System.out.println("──── MailActivity");
            screen(app).forEach(System.out::println);
        }
    }

    /** Lets the app's background work hand back: idles the main looper until no progress shows. */
    static void settle(Activity app) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shown(app).stream().noneMatch(v -> v instanceof ProgressBar)) {
                return;
            }
            Thread.sleep(25);
        }
    }

    static List<String> screen(Activity app) {
        List<String> lines = new ArrayList<>();
        for (View v : shown(app)) {
            if (v instanceof EditText) {
                lines.add("[" + ((EditText) v).getHint() + ": " + ((EditText) v).getText() + "]");
            } else if (v instanceof Button) {
                lines.add("(" + ((Button) v).getText() + ")");
            } else if (v instanceof TextView && ((TextView) v).length() > 0) {
                lines.add(((TextView) v).getText().toString());
            }
        }
        return lines;
    }

    /** Clicks what the shown text reading (or else containing) the label belongs to: a button or a row. */
    static void tap(Activity app, String label) {
        for (boolean exact : new boolean[] {true, false}) {
            for (View v : shown(app)) {
                String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
                if (exact ? text.equals(label) : text.contains(label)) {
                    for (View c = v; c instanceof View; c = (View) c.getParent()) {
                        if (c.hasOnClickListeners()) {
                            c.performClick();
                            return;
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException("nothing to tap reads " + label);
    }

    static void type(Activity app, String hint, String text) {
        for (View v : shown(app)) {
            if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).contains(hint)) {
                ((EditText) v).setText(text);
                return;
            }
        }
        throw new IllegalArgumentException("no field hints " + hint);
    }

    /** The activity that the app started last, if any, and what it shows. */
    static String started(Activity app) {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        if (!LauncherActivity.class.getName().equals(next.getComponent().getClassName())) {
            return next.getComponent().getClassName() + " · " + next.getDataString();
        }
        Activity web = Robolectric.buildActivity(LauncherActivity.class, next).setup().get();
        ViewGroup content = web.findViewById(android.R.id.content);
        return "LauncherActivity · WebView " + shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    private static List<View> shown(Activity app) {
        List<View> views = new ArrayList<>();
        collect(app.findViewById(android.R.id.content), views);
        return views;
    }

    private static void collect(View v, List<View> views) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        views.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), views);
            }
        }
    }
}
