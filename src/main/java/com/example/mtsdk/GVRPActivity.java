/*
 * Shows a web page in a WebView with JavaScript enabled, plus a back button whose listener
 * finishes this activity to return to whatever launched it.
 */
package com.example.mtsdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

public class GVRPActivity extends Activity {
    public WebView webView;
    public Button backButton;

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gvrp);
        backButton = findViewById(R.id.goback);
        webView = findViewById(R.id.reg_webView);
        backButton.setOnClickListener( new FinishClickListener());
        WebSettings webSettings = webView.getSettings();
        // JavaScript is switched on before loadUrl, so scripts on the page run from the first
        // load.
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl("https://www.sdk-portal.example/ystk.html");
    }

    public class FinishClickListener implements View.OnClickListener {
        @Override
        public void onClick( View v) {
            finish();
        }
    }
}
