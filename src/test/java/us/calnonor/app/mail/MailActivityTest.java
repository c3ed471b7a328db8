package us.calnonor.app.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import app.mail.MailAuthStore;
import mailserver.MailServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs through MailActivity as the app joins it, against the mail server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MailActivityTest {

    private static final String ADA_INBOX = "ada@mail.test · 3 shown · 2 unread · 3 in folder";

    private MailServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = new MailServer(0, "stubs/mailboxes.json");
        System.setProperty("mail.api.base", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static Activity start(Intent intent) throws InterruptedException {
        Activity app = Robolectric.buildActivity(MailActivity.class, intent).setup().get();
        Phone.settle(app);
        return app;
    }

    private static void tap(Activity app, String label) throws InterruptedException {
        Phone.tap(app, label);
        Phone.settle(app);
    }

    /** Types into the field with this hint, then taps "Send OTP / Verify". */
    private static void send(Activity app, String hint, String text) throws InterruptedException {
        Phone.type(app, hint, text);
        tap(app, "Send OTP / Verify");
    }

    /** Hands a token over by link and agrees to sign in with it. */
    private static Activity handOff(String token) throws InterruptedException {
        Activity app = start(view("ncmail://handoff?token=" + token));
        tap(app, "Use handoff");
        return app;
    }

    private static void assertShows(Activity app, String line) {
        assertTrue(line + " not in " + Phone.screen(app), Phone.screen(app).contains(line));
    }

    @Test
    public void startScreenFollowsTheStoredToken() throws Exception {
        MailAuthStore.save(context, "ada-handoff-token", "ada@mail.test");
        assertShows(start(new Intent(Intent.ACTION_MAIN)), ADA_INBOX);
        MailAuthStore.clear(context);
        assertShows(start(new Intent(Intent.ACTION_MAIN)), "[Email: ada@mail.test]");
    }

    @Test
    public void passwordThenOtpSignsInAndLoadsTheInbox() throws Exception {
        Activity app = start(new Intent(Intent.ACTION_MAIN));
        Phone.type(app, "Email", "ada@mail.test");
        send(app, "Password", "lovelace");
        assertShows(app, "OTP sent to ada@mail.test · enter OTP below");
        send(app, "OTP", server.lastOtp("ada@mail.test"));
        assertShows(app, ADA_INBOX);
        assertNotNull(MailAuthStore.getToken(context));
        assertTrue(context.getSharedPreferences("mail_native", 0).getBoolean("enabled", false));
    }

    @Test
    public void signInMistakesAndRefusalsShowOnTheStatusLine() throws Exception {
        Activity app = start(new Intent(Intent.ACTION_MAIN));
        tap(app, "Send OTP / Verify");
        assertShows(app, "Enter email");
        send(app, "Email", "ada@mail.test");
        assertShows(app, "Enter password");
        send(app, "Password", "babbage");
        assertShows(app, "invalid_credentials");
        send(app, "Password", "lovelace");
        send(app, "OTP", "123");
        assertShows(app, "Enter OTP from email");
        send(app, "OTP", "12345");
        assertShows(app, "invalid_otp");
        assertNull(MailAuthStore.getToken(context));
    }

    @Test
    public void handoffLinkReachesMailActivityAndStoresTheTokenOnceTheUserAgrees() throws Exception {
        Intent link = view("ncmail://handoff?token=ada-handoff-token&email=ada@mail.test");
        assertEquals(MailActivity.class.getName(),
                context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity app = start(link);
        assertShows(app, "Sign in to ada@mail.test with the token handed over?");
        assertNull(MailAuthStore.getToken(context));
        tap(app, "Use handoff");
        assertShows(app, ADA_INBOX);
        assertEquals("ada-handoff-token", MailAuthStore.getToken(context));
        assertEquals("ada@mail.test", MailAuthStore.getEmail(context));

        Activity other = start(new Intent(Intent.ACTION_MAIN).putExtra("nc_token", "grace-handoff-token"));
        assertShows(other, "Sign in to grace@mail.test with the token handed over?");
        tap(other, "Cancel");
        assertShows(other, ADA_INBOX);
        assertEquals("ada-handoff-token", MailAuthStore.getToken(context));
    }

    @Test
    public void inboxShowsRowsCountsEmptyAndErrorScreens() throws Exception {
        Activity app = handOff("ada-handoff-token");
        assertShows(app, "● Notes on the engine");
        assertShows(app, "Welcome to Brightline Mail");
        assertShows(app, "Ada, I have read your notes on the engine with great interest. The table of operations"
                + " for the Bernoulli numbers is the ");
        assertShows(handOff("grace-handoff-token"),
                "Inbox is empty — Compose in SPA or wait for new mail.");
        Activity none = handOff("new-handoff-token");
        assertShows(none, "No mailbox yet for new@mail.test\nSet up Mail in the web app first.");
        assertShows(none, "(Retry)");
        assertShows(none, "(Open SPA onboarding)");
    }

    @Test
    public void rowOpensItsMessageAndBackReturnsToTheInbox() throws Exception {
        Activity app = handOff("ada-handoff-token");
        tap(app, "Plan B for Friday");
        assertShows(app, "Message · 2026/12 plan b");
        assertShows(app, "From: Mary Somerville <mary@mail.test>");
        assertShows(app, "To: ada@mail.test");
        assertShows(app, "(empty body)");
        tap(app, "← Back to Inbox");
        assertShows(app, "ada@mail.test · 3 shown · 1 unread · 3 in folder");
    }

    @Test
    public void linkOpensItsMessageOnceTheInboxLoads() throws Exception {
        MailAuthStore.save(context, "ada-handoff-token", null);
        assertShows(start(view("https://brightline.example/app/mail?id=102")), "Message · 102");
        assertShows(start(view("https://brightline.example/app/mail?mid=welcome-101")), "Message · 101");
        assertShows(start(view("https://brightline.example/app/mail?id=999")), "message_not_found");
    }

    @Test
    public void spaButtonsShowTheWebAppInLauncherActivity() throws Exception {
        Activity app = handOff("ada-handoff-token");
        tap(app, "Open SPA");
        assertEquals("LauncherActivity · WebView " + server.url() + "/app/mail", Phone.started(app));
        tap(app, "Plan B for Friday");
        tap(app, "Open in SPA");
        assertEquals("LauncherActivity · WebView " + server.url() + "/app/mail?id=2026%2F12%20plan%20b",
                Phone.started(app));
    }

    @Test
    public void signOutDropsTheTokenAndKeepsTheEmail() throws Exception {
        MailAuthStore.save(context, "ada-handoff-token", "ada@mail.test");
        Activity app = start(new Intent(Intent.ACTION_MAIN));
        tap(app, "Sign out native token");
        assertShows(app, "[Email: ada@mail.test]");
        assertNull(MailAuthStore.getToken(context));
    }
}
