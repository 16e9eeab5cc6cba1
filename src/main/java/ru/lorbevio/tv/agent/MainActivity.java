/*
 * Starts the agent service and then shows the agent's local page in a full-screen WebView with
 * JavaScript enabled. Until the agent answers, each failed load of that page is retried one second
 * later.
 */
package ru.lorbevio.tv.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Запускает AgentService и показывает страницу агента, где виден код для мастера. */
public class MainActivity extends Activity {
    static final String PAGE = "http://127.0.0.1:" + AgentService.PORT + "/";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent service = new Intent(this, AgentService.class);
        // From Android O on, an app may need to start a service as a foreground service, so the
        // call is chosen by SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service); else startService(service);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            // Пока агент запускается, страница недоступна — загружаем её снова чуть позже.
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only main-frame failures trigger a retry, so a failed sub-resource never reloads
                // the page. Each retry that fails schedules another, until the agent answers.
                if (r.isForMainFrame()) v.postDelayed(() -> v.loadUrl(PAGE), 1000);
            }
        });
        setContentView(web);
        web.loadUrl(PAGE);
    }
}
