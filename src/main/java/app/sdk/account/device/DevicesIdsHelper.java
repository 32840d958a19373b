/*
 * Each init call starts a new thread, so the listener runs once per call and never on the main
 * thread; code in it that updates views has to post back to the main thread first.
 */
package app.sdk.account.device;

import android.content.Context;

import com.oaid.service.OaidService;

/**
 * Asks the phone maker's OAID service for the device's advertising id off the main thread and
 * hands the answer to the listener on that thread.
 */
public class DevicesIdsHelper {

    public interface OaidListener {
        void onOaid(String oaid);
    }

    private final OaidListener listener;

    public DevicesIdsHelper(OaidListener listener) {
        this.listener = listener;
    }

    public void init(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Whatever getOaid returns is handed on unchanged, and nothing catches an
                // exception, so a failing lookup ends the thread without any callback.
                listener.onOaid(OaidService.getOaid(context));
            }
        }).start();
    }
}
