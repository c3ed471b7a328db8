/*
 * Runs a native mail client whose screen is built entirely in code: a fixed title, status line,
 * spinner and action buttons around one swappable list area that holds the sign-in form, inbox
 * rows, a handoff prompt or an opened message. Each incoming intent is first parsed for a
 * handed-over token and a message to open, then routeStartScreen chooses between checking the
 * handoff, loading the inbox and signing in. Every MailApi call runs on one background thread and
 * posts its result back with runOnUiThread, so views are only touched on the main thread. Sign-in
 * is two steps, password then OTP, tracked by authMode, and the token saved in MailAuthStore
 * decides every later screen.
 */
package us.calnonor.app.mail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;

import org.json.JSONObject;

import app.mail.MailAuthStore;
import app.mail.MailNativeSettings;

import us.calnonor.app.LauncherActivity;

/** Native mail client for /api/mail; the SPA is opened through LauncherActivity. */
public final class MailActivity extends Activity {

    /**
     * One background thread runs every network call, so requests complete in the order they were
     * queued rather than racing each other.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Prefix for every API request and SPA link, read from a JVM system property with a fixed
     * fallback; resolveLinkUri also puts it in front of relative click URLs.
     */
    private final String baseUrl = System.getProperty("mail.api.base", "https://brightline.example");

    private ScrollView rootScroll;
    private LinearLayout column;
    /**
     * The only area that changes between screens; each screen calls removeAllViews before adding
     * its own views, while the title, status, spinner and action buttons stay in place.
     */
    private LinearLayout listHost;
    private TextView statusView;
    private ProgressBar progress;
    /**
     * These inputs are recreated on each showSignIn call and stay null until the form is first
     * shown, which is why submitCredentials null-checks them.
     */
    private EditText emailInput;
    private EditText passwordInput;
    private EditText otpInput;

    /**
     * Message-ID taken from an intent's "mid" query or "messageId" extra; matched loosely against
     * inbox rows and cleared after the first successful inbox load that tries it.
     */
    private String pendingMessageId;
    /**
     * Server row id from a link's "id" query; it takes precedence over pendingMessageId and is
     * opened even when it is not among the loaded rows.
     */
    private String selectedId;
    private String folder = "INBOX";
    /**
     * "password" means the next button press sends the password; "otp" is set once the server
     * accepts it, and showSignIn resets it.
     */
    private String authMode = "password";
    /** A token handed over by a link or another app, stored only once the user agrees. */
    private String handoffToken;
    /**
     * Email saved together with an accepted handoff token; may stay null when the link or extras
     * carry none.
     */
    private String handoffEmail;
    private boolean handoffEnablesNative;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent is parsed before routing so routeStartScreen can see a handoff token, and the
        // UI is built first because routing writes into statusView and listHost.
        handleIntent(getIntent());
        buildUi();
        routeStartScreen();
    }

    @Override
    protected void onDestroy() {
        // Stops the executor taking new work; a task already running still completes and posts its
        // result.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current; handleIntent then overwrites the message targets
        // every time but replaces the handoff fields only when the new intent carries a token.
        setIntent(intent);
        handleIntent(intent);
        routeStartScreen();
    }

    private void buildUi() {
        rootScroll = new ScrollView(this);
        rootScroll.setBackgroundColor(Color.parseColor("#0f172a"));
        rootScroll.setFillViewport(true);

        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(20), dp(16), dp(28));

        column.addView(createText("Brightline Mail", 20, Color.WHITE, true));
        column.addView(createText("Native · NC.MP.3B.2 · /api/mail", 12, Color.parseColor("#86efac"), false));

        statusView = createText("", 13, Color.parseColor("#cbd5e1"), false);
        column.addView(statusView);

        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        progress.setIndeterminate(true);
        column.addView(progress);

        listHost = new LinearLayout(this);
        listHost.setOrientation(LinearLayout.VERTICAL);
        column.addView(listHost);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Button refresh = createButton("Refresh", () -> loadInbox());
        // Zero width with weight 1 splits the row evenly between the two buttons, and the 6dp end
        // and start margins leave a 12dp gap between them.
        refresh.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ((LinearLayout.LayoutParams) refresh.getLayoutParams()).setMarginEnd(dp(6));
        actions.addView(refresh);

        Button web = createButton("Open SPA", () -> openInSpa(null));
        web.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ((LinearLayout.LayoutParams) web.getLayoutParams()).setMarginStart(dp(6));
        actions.addView(web);
        LinearLayout.LayoutParams actionsP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsP.topMargin = dp(12);
        column.addView(actions, actionsP);

        // Clearing the stored token means any later loadInbox call also falls back to the sign-in
        // form.
        Button signOut = createButton("Sign out native token", () -> {
            MailAuthStore.clear(this);
            showSignIn();
        });
        signOut.setPadding(dp(8), dp(8), dp(8), dp(8));
        column.addView(signOut);

        rootScroll.addView(column);
        setContentView(rootScroll);
    }

    private void routeStartScreen() {
        // A handoff token equal to the stored one skips the prompt and goes straight to the inbox.
        // checkHandoff clears handoffToken, so when Cancel calls back here routing falls through
        // to the stored token or sign-in.
        if (handoffToken != null && !handoffToken.equals(MailAuthStore.getToken(this))) {
            checkHandoff();
            return;
        }
        String token = MailAuthStore.getToken(this);
        if (token != null && !token.isBlank()) {
            loadInbox();
        } else {
            showSignIn();
        }
    }

    private void showSignIn() {
        listHost.removeAllViews();
        // Every rebuild of the form starts again at the password step, even if an OTP was
        // requested earlier.
        authMode = "password";
        statusView.setText(
                "Sign in with your Social Brightline account (email + password → OTP). Or open SPA once and use Native handoff link.");

        emailInput = new EditText(this);
        emailInput.setHint("Email");
        // Prefilled with the email saved alongside the last token, or empty when none is stored.
        String draft = MailAuthStore.getEmail(this);
        emailInput.setText(draft != null ? draft : "");
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setTextColor(Color.WHITE);
        emailInput.setHintTextColor(Color.parseColor("#64748b"));
        emailInput.setBackgroundColor(Color.parseColor("#1e293b"));
        emailInput.setPadding(dp(12), dp(12), dp(12), dp(12));

        passwordInput = new EditText(this);
        passwordInput.setHint("Password");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setTextColor(Color.WHITE);
        passwordInput.setHintTextColor(Color.parseColor("#64748b"));
        passwordInput.setBackgroundColor(Color.parseColor("#1e293b"));
        passwordInput.setPadding(dp(12), dp(12), dp(12), dp(12));

        otpInput = new EditText(this);
        otpInput.setHint("6-digit OTP (after password)");
        otpInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Hidden until onOtpRequested shows it and hides the password field in its place.
        otpInput.setVisibility(View.GONE);
        otpInput.setTextColor(Color.WHITE);
        otpInput.setHintTextColor(Color.parseColor("#64748b"));
        otpInput.setBackgroundColor(Color.parseColor("#1e293b"));
        otpInput.setPadding(dp(12), dp(12), dp(12), dp(12));

        listHost.addView(emailInput, topMarginParams(0));
        listHost.addView(passwordInput, topMarginParams(8));
        listHost.addView(otpInput, topMarginParams(8));
        // One button serves both steps; submitCredentials reads authMode to decide which request
        // to send.
        listHost.addView(createButton("Send OTP / Verify", this::submitCredentials), topMarginParams(12));
        listHost.addView(
                createText(
                        "Tip: In SPA Mail, tap “Open native Mail” to hand off token (ncmail://handoff).",
                        11,
                        Color.parseColor("#64748b"),
                        false),
                topMarginParams(10));
    }

    /**
     * Validates input on the main thread, then hands the network call to the executor. The email
     * is trimmed but the password is not, so leading or trailing spaces count as part of it.
     */
    private void submitCredentials() {
        String email = emailInput != null && emailInput.getText() != null
                ? emailInput.getText().toString().trim()
                : "";
        if (email.isEmpty()) {
            statusView.setText("Enter email");
            return;
        }
        if ("password".equals(authMode)) {
            String password = passwordInput != null && passwordInput.getText() != null
                    ? passwordInput.getText().toString()
                    : "";
            if (password.isEmpty()) {
                statusView.setText("Enter password");
                return;
            }
            showProgress(true, "Sending OTP…");
            executor.execute(() -> requestOtp(email, password));
            return;
        }

        String otp = otpInput != null && otpInput.getText() != null
                ? otpInput.getText().toString().trim()
                : "";
        // Only a length check of at least four characters happens here: "123" is rejected locally,
        // "1234" is sent to the server.
        if (otp.length() < 4) {
            statusView.setText("Enter OTP from email");
            return;
        }
        showProgress(true, "Verifying…");
        executor.execute(() -> verifyOtp(email, otp));
    }

    /**
     * Runs on the executor thread; login returns a success flag and a message, which are posted
     * back because views cannot be changed from this thread.
     */
    private void requestOtp(String email, String password) {
        Pair<Boolean, String> result = MailApi.INSTANCE.login(baseUrl, email, password);
        boolean ok = result.getFirst();
        String message = result.getSecond();
        runOnUiThread(() -> onOtpRequested(ok, message));
    }

    /**
     * On failure the form stays in password mode so the user can retry; on success authMode
     * becomes "otp" and the next press goes to verifyOtp.
     */
    private void onOtpRequested(boolean ok, String message) {
        showProgress(false, null);
        if (!ok) {
            statusView.setText(message);
            return;
        }
        authMode = "otp";
        if (otpInput != null) {
            otpInput.setVisibility(View.VISIBLE);
        }
        if (passwordInput != null) {
            passwordInput.setVisibility(View.GONE);
        }
        statusView.setText(message + " · enter OTP below");
    }

    private void verifyOtp(String email, String otp) {
        // The pair holds a token, where null or blank means failure, and a message used as the
        // error text.
        Pair<String, String> result = MailApi.INSTANCE.verifyOtp(baseUrl, email, otp);
        String token = result.getFirst();
        String message = result.getSecond();
        runOnUiThread(() -> onOtpVerified(token, message, email));
    }

    /**
     * On success the token is saved with the typed email, the native setting is enabled, and the
     * inbox loads; without a message the status falls back to "otp_failed".
     */
    private void onOtpVerified(String token, String message, String email) {
        showProgress(false, null);
        if (token == null || token.isBlank()) {
            statusView.setText(message != null ? message : "otp_failed");
            return;
        }
        MailAuthStore.save(this, token, email);
        MailNativeSettings.setEnabled(this, true);
        statusView.setText("Signed in · loading Inbox…");
        loadInbox();
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        // ncmail://handoff carries a token handed over from the SPA
        if (data != null && "ncmail".equals(data.getScheme()) && "handoff".equals(data.getHost())) {
            String token = data.getQueryParameter("token");
            if (token == null) {
                token = data.getQueryParameter("nc_token");
            }
            if (token != null && !token.isBlank()) {
                handoffToken = token;
                handoffEmail = data.getQueryParameter("email");
                handoffEnablesNative = true;
            }
        }
        String token = intent.getStringExtra("nc_token");
        if (token == null) {
            token = intent.getStringExtra("token");
        }
        if (token == null && data != null) {
            token = data.getQueryParameter("nc_token");
        }
        if (token != null && !token.isBlank()) {
            handoffToken = token;
            if (intent.getStringExtra("email") != null) {
                handoffEmail = intent.getStringExtra("email");
            }
        }
        // Message target: "mid" from an http(s) link, otherwise the "messageId" extra, which is
        // also the fallback when "mid" is missing or blank. Example: a link with only id=42 leaves
        // pendingMessageId from the extra and sets selectedId to "42".
        Uri link = resolveLinkUri(intent);
        pendingMessageId = link != null
                ? link.getQueryParameter("mid")
                : intent.getStringExtra("messageId");
        if (pendingMessageId == null
                || pendingMessageId.isBlank()) {
            pendingMessageId = intent.getStringExtra("messageId");
        }
        if (pendingMessageId != null && pendingMessageId.isBlank()) {
            pendingMessageId = null;
        }
        // The row id comes only from a resolved link; blank values become null so later checks
        // only need a null test.
        selectedId = link != null ? link.getQueryParameter("id") : null;
        if (selectedId != null && selectedId.isBlank()) {
            selectedId = null;
        }
    }

    /** Asks the server whose account the handed-over token opens, then asks the user. */
    private void checkHandoff() {
        // The token moves into a local and the field is cleared before the request, so a later
        // routeStartScreen, such as from Cancel, does not check the same handoff again.
        String token = handoffToken;
        handoffToken = null;
        showProgress(true, "Checking handoff…");
        listHost.removeAllViews();
        executor.execute(() -> {
            // Asks the server about the handed-over token before anything is saved; a null result
            // is shown as a network error in offerHandoff.
            JSONObject status = MailApi.INSTANCE.fetchStatus(baseUrl, token);
            runOnUiThread(() -> offerHandoff(token, status));
        });
    }

    /**
     * A status without an "error" key counts as accepted; the prompt names its mailbox, or
     * fallback text when the key is absent. The token is saved only when "Use handoff" is pressed,
     * and Cancel is added in both branches.
     */
    private void offerHandoff(String token, JSONObject status) {
        showProgress(false, null);
        if (status != null && !status.has("error")) {
            statusView.setText("Sign in to " + status.optString("mailbox", "an account with no mailbox yet")
                    + " with the token handed over?");
            listHost.addView(createButton("Use handoff", () -> {
                MailAuthStore.save(this, token, handoffEmail);
                if (handoffEnablesNative) {
                    MailNativeSettings.setEnabled(this, true);
                }
                loadInbox();
            }), topMarginParams(8));
        } else {
            statusView.setText(status != null ? status.optString("error") : "Network error");
        }
        listHost.addView(createButton("Cancel", this::routeStartScreen), topMarginParams(8));
    }

    /**
     * An http or https data URI wins; otherwise the "clickUrl" extra is used, then "url". A
     * relative value such as "/app/mail?mid=x" is prefixed with baseUrl, and the
     * startsWith("http") test also lets https through unchanged.
     */
    private Uri resolveLinkUri(Intent intent) {
        if (intent == null) {
            return null;
        }
        Uri data = intent.getData();
        if (data != null
                && ("https".equals(data.getScheme()) || "http".equals(data.getScheme()))) {
            return data;
        }
        String click = intent.getStringExtra("clickUrl");
        if (click == null) {
            click = intent.getStringExtra("url");
        }
        if (click == null) {
            return null;
        }
        try {
            if (!click.startsWith("http")) {
                click = baseUrl + click;
            }
            return Uri.parse(click);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads the token fresh on each call, so after sign-out it shows the sign-in form instead of
     * fetching.
     */
    private void loadInbox() {
        String token = MailAuthStore.getToken(this);
        if (token == null || token.isBlank()) {
            showSignIn();
            return;
        }
        showProgress(true, "Loading Inbox…");
        listHost.removeAllViews();
        executor.execute(() -> fetchInbox(token));
    }

    private void fetchInbox(String token) {
        // Status and list are fetched one after the other on the same thread; status is used only
        // as a fallback for the mailbox label. The list asks for 30 messages from the current
        // folder.
        JSONObject status = MailApi.INSTANCE.fetchStatus(baseUrl, token);
        MailApi.ListResult page = MailApi.INSTANCE.listMessages(baseUrl, token, folder, 30);
        runOnUiThread(() -> onInboxLoaded(page, status));
    }

    /**
     * The error path shows the message, or the error code, plus any detail on a new line, then
     * Retry and SPA buttons. It returns before the open-target logic, so selectedId and
     * pendingMessageId survive for the retry.
     */
    private void onInboxLoaded(MailApi.ListResult page, JSONObject status) {
        showProgress(false, null);
        listHost.removeAllViews();
        if (page.getError() != null) {
            statusView.setText((page.getMessage() != null ? page.getMessage() : page.getError())
                    + (page.getDetail() != null && !page.getDetail().isBlank() ? "\n" + page.getDetail() : ""));
            listHost.addView(createText(
                    "Mailbox: " + (page.getMailbox() != null
                            ? page.getMailbox()
                            : status != null ? status.optString("mailbox") : "—"),
                    12,
                    Color.parseColor("#94a3b8"),
                    false));
            listHost.addView(createButton("Retry", this::loadInbox), topMarginParams(8));
            listHost.addView(createButton("Open SPA onboarding", () -> openInSpa(null)), topMarginParams(8));
            return;
        }

        // Label fallback: the page's mailbox, else the status mailbox (optString gives "" when the
        // key is missing), else a dash when status is null.
        String mailboxLabel = page.getMailbox() != null
                ? page.getMailbox()
                : status != null ? status.optString("mailbox") : "—";
        Integer unseen = page.getUnseen();
        // Example: "box · 3 shown · 1 unread · 12 in folder"; the unread and folder parts are left
        // out when the server returns no value.
        statusView.setText(
                mailboxLabel
                        + " · "
                        + page.getMessages().size()
                        + " shown"
                        + (unseen != null ? " · " + unseen + " unread" : "")
                        + (page.getExists() != null ? " · " + page.getExists() + " in folder" : ""));

        if (page.getMessages().isEmpty()) {
            listHost.addView(createText(
                    "Inbox is empty — Compose in SPA or wait for new mail.",
                    14,
                    Color.parseColor("#94a3b8"),
                    false));
        } else {
            for (MailApi.MailRow row : page.getMessages()) {
                listHost.addView(createRow(row), topMarginParams(6));
            }
        }

        // selectedId is tried first. A row matches on an equal id, or when pendingMessageId
        // appears inside its Message-ID or equals its id; the substring test lets "abc@host" match
        // "<abc@host>".
        String openId = selectedId != null ? selectedId : pendingMessageId;
        if (openId != null && !openId.isBlank()) {
            MailApi.MailRow match = null;
            for (MailApi.MailRow m : page.getMessages()) {
                if (m.getId().equals(selectedId)
                        || (pendingMessageId != null
                                && !pendingMessageId.isBlank()
                                && ((m.getMessageId() != null && m.getMessageId().contains(pendingMessageId))
                                        || m.getId().equals(pendingMessageId)))) {
                    match = m;
                    break;
                }
            }
            if (match != null) {
                openMessage(match.getId());
            } else if (selectedId != null && !selectedId.isBlank()) {
                openMessage(selectedId);
            }
            // Both targets are cleared so Refresh or Back to Inbox does not reopen the same
            // message.
            selectedId = null;
            pendingMessageId = null;
        }
    }

    /**
     * Returns without any message when no token is stored. The list stays visible until the result
     * arrives, so on failure the inbox remains with an error in the status line.
     */
    private void openMessage(String id) {
        String token = MailAuthStore.getToken(this);
        if (token == null) {
            return;
        }
        showProgress(true, "Opening message…");
        executor.execute(() -> fetchMessage(token, id));
    }

    private void fetchMessage(String token, String id) {
        // The current folder is passed with the id; the pair carries either the detail or an error
        // string.
        Pair<MailApi.MailDetail, String> result = MailApi.INSTANCE.fetchMessage(baseUrl, token, id, folder);
        MailApi.MailDetail detail = result.getFirst();
        String error = result.getSecond();
        runOnUiThread(() -> showMessage(detail, error, id));
    }

    private void showMessage(MailApi.MailDetail detail, String error, String id) {
        showProgress(false, null);
        // On failure the list is left untouched and only the status shows the error, or
        // "open_failed" when none is given.
        if (detail == null) {
            statusView.setText(error != null ? error : "open_failed");
            return;
        }
        listHost.removeAllViews();
        listHost.addView(createText(detail.getSubject(), 16, Color.WHITE, true));
        listHost.addView(createText("From: " + detail.getFrom(), 12, Color.parseColor("#93c5fd"), false), topMarginParams(6));
        listHost.addView(createText("To: " + detail.getTo(), 12, Color.parseColor("#94a3b8"), false));
        listHost.addView(createText(detail.getDate(), 11, Color.parseColor("#64748b"), false));
        String body = detail.getText();
        // A blank body is shown as "(empty body)" so the screen never shows an empty gap under the
        // headers.
        listHost.addView(
                createText(body.isBlank() ? "(empty body)" : body, 13, Color.parseColor("#e2e8f0"), false),
                topMarginParams(12));
        listHost.addView(
                createButton("← Back to Inbox", this::loadInbox),
                topMarginParams(16));
        listHost.addView(
                createButton(
                        "Open in SPA",
                        () -> openInSpa(Uri.parse(baseUrl + "/app/mail?id=" + Uri.encode(id)))),
                topMarginParams(8));
        statusView.setText("Message · " + detail.getId());
    }

    /**
     * A null or non-http target falls back to the base mail path. Setting the class explicitly
     * sends the intent to LauncherActivity whatever the URL is, and CLEAR_TOP reuses a running
     * instance. The same URL goes into the data, "url" and "clickUrl", alongside type "new_email".
     */
    private void openInSpa(Uri deepLink) {
        String target = deepLink != null ? deepLink.toString() : baseUrl + "/app/mail";
        if (!target.startsWith("http")) {
            target = baseUrl + "/app/mail";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        intent.setClass(this, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "new_email");
        intent.putExtra("url", target);
        intent.putExtra("clickUrl", target);
        startActivity(intent);
    }

    /**
     * Unread rows get a darker blue background, a bullet prefix and a bold title. The preview is
     * cut to 120 characters, so a 300-character preview shows its first 120, and a blank preview
     * or date adds no line. A tap opens the row by its id.
     */
    private View createRow(MailApi.MailRow row) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(12), dp(10), dp(12), dp(10));
        box.setBackgroundColor(Color.parseColor(row.isSeen() ? "#111827" : "#1e3a5f"));
        box.setClickable(true);
        box.setFocusable(true);
        box.setOnClickListener(v -> openMessage(row.getId()));

        int titleColor = row.isSeen() ? Color.parseColor("#e2e8f0") : Color.WHITE;
        box.addView(createText((row.isSeen() ? "" : "● ") + row.getSubject(), 14, titleColor, !row.isSeen()));
        box.addView(createText(row.getFrom(), 12, Color.parseColor("#93c5fd"), false));
        if (!row.getPreview().isBlank()) {
            box.addView(createText(row.getPreview().substring(0, Math.min(120, row.getPreview().length())), 12, Color.parseColor("#94a3b8"), false));
        }
        if (!row.getDate().isBlank()) {
            box.addView(createText(row.getDate(), 11, Color.parseColor("#64748b"), false));
        }
        return box;
    }

    /**
     * Size is in sp so it follows the user's font scale; the 4dp bottom padding and 1.2 line
     * spacing keep stacked labels apart.
     */
    private TextView createText(String text, float sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setPadding(0, 0, 0, dp(4));
        if (bold) {
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        }
        tv.setLineSpacing(0, 1.2f);
        return tv;
    }

    /**
     * Takes a Runnable so lambdas and method references such as this::loadInbox can be used as
     * click handlers.
     */
    private Button createButton(String label, Runnable onClick) {
        Button btn = new Button(this);
        btn.setText(label);
        btn.setOnClickListener(v -> onClick.run());
        return btn;
    }

    /**
     * Full width and wrap-content height, with the top margin given in dp and converted to pixels.
     */
    private LinearLayout.LayoutParams topMarginParams(int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(topDp);
        return p;
    }

    /**
     * A null status leaves the current text alone, which the result handlers use because they set
     * the status themselves afterwards.
     */
    private void showProgress(boolean show, String status) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        if (status != null) {
            statusView.setText(status);
        }
    }

    /**
     * Rounds to the nearest pixel: 6dp at density 2.75 gives 16.5 + 0.5 = 17.0, which becomes 17.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
