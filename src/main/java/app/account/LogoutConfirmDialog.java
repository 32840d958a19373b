/*
 * Defines a dialog that shows a message with cancel and confirm areas. The text comes from the
 * constructor. onCreate inflates the "out_dialog" layout, looks up views by name through
 * ResourceUtil, and attaches the click listeners. Cancel only closes the dialog. Confirm closes it
 * and then calls ConfirmCallback.onConfirm on the listener from setListener.
 */
package app.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.sdk.ui.ResourceUtil;

public class LogoutConfirmDialog extends Dialog {

    public Activity activity;
    public String message;
    public ConfirmCallback listener;
    public RelativeLayout cancelLayout, confirmLayout;
    public TextView textView;

    public LogoutConfirmDialog(Activity activity, String message) {
        super(activity);
        this.activity = activity;
        this.message = message;
    }

    /**
     * Must be called before the user can tap confirm, because ConfirmClickListener calls the
     * listener without a null check.
     */
    public void setListener(ConfirmCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Window features must be requested before setContentView adds content, so this line has
        // to stay ahead of the inflate and set below.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout and view ids are resolved by name at run time, so renaming a resource breaks
        // the lookups in this method instead of failing at compile time.
        final int resID = ResourceUtil.getLayoutResId(activity,"out_dialog");
        View rootView = mLayoutInflater.inflate(resID, null);
        this.setContentView(rootView);
        this.cancelLayout = this.findViewById(ResourceUtil.getIdResId(activity, "out_cancel"));
        this.confirmLayout = this.findViewById(ResourceUtil.getIdResId(activity, "out_confirm"));
        this.textView = this.findViewById(ResourceUtil.getIdResId(activity, "out_text"));
        this.textView.setText(message);
        cancelLayout.setOnClickListener(new CancelClickListener());
        confirmLayout.setOnClickListener(new ConfirmClickListener());
    }

    public class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    }

    public class ConfirmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The dialog is dismissed before the callback runs, so the callback can safely open
            // another dialog.
            dismiss();
            listener.onConfirm();
        }
    }

    public interface ConfirmCallback {

        void onConfirm();

    }
}
