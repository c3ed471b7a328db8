package us.calnonor.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the web app (the SPA) at the URL it is started with. */
public final class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        web.loadUrl(getIntent().getDataString());
    }
}
