/*
 * Wraps one spinner ProgressDialog that cannot be cancelled by the user; show creates it lazily
 * and hide dismisses it.
 */
package app.account;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {

    public ProgressDialog progressDialog;

	/**
	 * 显示加载框
	 * @param mess 加载文案
	 * @param activity mactivity对象用于创建dialog
	 */
    public void show(String mess, Context activity) {
        if (this.progressDialog == null) {
            // Created only on the first show, so later calls reuse the Context passed the first
            // time.
            this.progressDialog = new ProgressDialog(activity);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
		this.progressDialog.setMessage(mess);
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
    }

	/**
	 * 关闭加载框
	 */
	public void hide() {
		// Calling hide before any show, or calling it again, does nothing.
		if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
			this.progressDialog.dismiss();
		}
	}

}
