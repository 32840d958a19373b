/*
 * Defines a dialog that fills the display and shows a fixed HTTPS page in a WebView with
 * JavaScript turned on. onCreate inflates the "gvrp" layout, sizes the window to the display's
 * width and height, and loads the page. The back button only dismisses the dialog; there is no
 * in-page navigation.
 */
package app.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import app.sdk.ui.ResourceUtil;

public class WebPageDialog extends Dialog {
    public Activity activity;
    public Button backButton;

    public WebView webView;

    public WebPageDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout and the "goback" and "reg_webView" ids are resolved by name, so they must
        // exist in the host app's resources.
        int resID = ResourceUtil.getLayoutResId(activity,"gvrp");
        View rootView = mLayoutInflater.inflate(resID, null);
        this.setContentView(rootView);
        WindowManager.LayoutParams wl = this.getWindow().getAttributes();
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        // The size comes from the default display in pixels, so the dialog covers the whole screen
        // in its current orientation.
        wl.width = display.getWidth();
        wl.height = display.getHeight();
        // Writing the changed attributes back is what applies the new width and height to the
        // window.
        this.getWindow().setAttributes(wl);
        this.backButton = this.findViewById(ResourceUtil.getIdResId(activity, "goback"));
        this.webView = this.findViewById(ResourceUtil.getIdResId(activity, "reg_webView"));
        this.backButton.setOnClickListener(new BackClickListener());
        // JavaScript must be on for scripts in the loaded page to run.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.loadUrl("https://www.publisher.example/ystk.html");
    }

    public class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Closing drops the WebView with the dialog; a later show reloads the page in onCreate
            // only if the dialog is created again.
            dismiss();
        }
    }
}
