/*
 * Shows the page named by the "URL" intent extra in a WebView from R.layout.main, with JavaScript
 * enabled and a button that finishes the Activity. The inner client makes links followed in the
 * page load in the same WebView.
 */
package com.pritevo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class WebViewActivity extends Activity {
    private WebView webView;
    private Button close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Intent intent = getIntent();
        // Null when the starting intent carries no "URL" extra.
        String url = intent.getStringExtra("URL");

        Log.e("AAA", "url: " + url);

        webView = this.findViewById(R.id.webView);
        Log.e("AAA", "WebView: " + (webView == null));
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        close = this.findViewById(R.id.button);

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WebViewActivity.this.finish();
            }
        });
    }


    /**
     * Keeps followed links inside this WebView instead of handing them to another app.
     */
    private class WebViewClient extends android.webkit.WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The client loads the URL itself and then returns super's result.
            view.loadUrl(url);
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
