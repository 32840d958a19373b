/*
 * Checks the floating ball shown after login by sending synthetic touches to its window and
 * reading its position from the window's layout params. The tests cover the drag, the snap to an
 * edge, the tuck after idle time, and the user-center window a tap opens, including its contact
 * web panel, mobile binding and logout. Each check relies on AppTest's loggedIn state.
 */
package app.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.account.LoginDialog;
import app.account.MobileBindDialog;

import com.example.mtsdk.AppTest;
import com.example.mtsdk.MainActivity;
import com.example.mtsdk.MtSDK;
import com.example.mtsdk.R;

import java.time.Duration;

import org.junit.Test;

public class FloatingBallTest extends AppTest {

    /** The ball's window: its content's decor view. */
    static View ball() {
        // The content view sits inside a decor view; walking up to the top view reaches the one
        // whose layout params are the window's WindowManager.LayoutParams, where x and y are its
        // screen position.
        View view = MtSDK.floatingBall.getContentView();
        while (view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    static int[] at() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball().getLayoutParams();
        return new int[]{params.x, params.y};
    }

    /** A touch at (x, y) on the screen, inside the ball. */
    public static void touch(int action, float x, float y) {
        // obtain sets both the raw and the local point to (x, y); offsetLocation then moves only
        // the local point, to (20, 20). The ball therefore always sees a touch inside itself,
        // while the raw point carries the screen position the drag logic uses.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        event.offsetLocation(20 - x, 20 - y);
        ball().dispatchTouchEvent(event);
    }

    public static void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void ballDragsSnapsTucksAndOpensTheUserCenter() throws Exception {
        loggedIn();
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        assertTrue(MtSDK.floatingBall.isShowing());
        // Right after login the ball sits 40 pixels in from the right edge, halfway down the
        // screen.
        assertEquals(width - 40, at()[0]);
        assertEquals(height / 2, at()[1]);

        // Pressing at (width - 20, height / 2 + 20) grabs the ball 20 pixels into both axes;
        // moving to (60, 100) keeps that grab, so the window lands at (40, 80).
        touch(MotionEvent.ACTION_DOWN, width - 20, height / 2 + 20);
        touch(MotionEvent.ACTION_MOVE, 60, 100);
        assertEquals(40, at()[0]);
        assertEquals(80, at()[1]);
        // Release snaps x to 0, the nearer left edge, and keeps y.
        touch(MotionEvent.ACTION_UP, 60, 100);
        assertEquals(0, at()[0]);
        assertEquals(80, at()[1]);
        // After five idle seconds the ball tucks half out of view, to x -20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(-20, at()[0]);

        // The first tap on a tucked ball only brings it back to x 0 and opens nothing; the next
        // tap opens the user center.
        tap(5, 100);
        assertEquals(0, at()[0]);
        assertNull(window(R.id.text_uid));
        tap(10, 100);
        View center = window(R.id.text_uid);
        assertEquals("Uid:10001", text(center, R.id.text_uid));
        assertEquals("player01", text(center, R.id.text_name));
        // A new account shows the verify prompt and the unbound label.
        assertEquals("立即认证", text(center, R.id.text_ID));
        assertEquals("未绑定", text(center, R.id.text_phone));
        assertEquals("联系客服", text(center, R.id.new_text));

        // The contact button shows the web panel with a fixed page, and btn_goback returns to
        // pull_up.
        center.findViewById(R.id.btn_newgame).performClick();
        assertEquals(View.VISIBLE, center.findViewById(R.id.web).getVisibility());
        assertEquals("https://www.support.example/lxkf.html",
                shadowOf((android.webkit.WebView) center.findViewById(R.id.webView)).getLastLoadedUrl());
        center.findViewById(R.id.btn_goback).performClick();
        assertEquals(View.VISIBLE, center.findViewById(R.id.pull_up).getVisibility());
        assertEquals(View.GONE, center.findViewById(R.id.web).getVisibility());

        // Binding from the center updates its phone label and disables the bind button.
        center.findViewById(R.id.btn_phone).performClick();
        bindMobile((MobileBindDialog) dialog());
        assertEquals("已绑定", text(center, R.id.text_phone));
        assertFalse(center.findViewById(R.id.btn_phone).isEnabled());
    }

    @Test
    public void userCenterLogoutSwitchesTheAccount() throws Exception {
        MainActivity activity = loggedIn();
        // The ball still sits at the right edge, so a raw x of width - 20 lands on it; touch()
        // places the local point inside the ball whatever y is.
        tap(Resources.getSystem().getDisplayMetrics().widthPixels - 20, 300);
        View center = window(R.id.btn_outgame);
        center.findViewById(R.id.btn_outgame).performClick();
        // Confirming logout sends one request, hides the ball, reopens the login dialog and resets
        // the demo's info text.
        click(dialog(), "out_confirm");
        idleUntil(() -> !MtSDK.floatingBall.isShowing());
        assertEquals(1, requests("/mp/login_out"));
        assertTrue(dialog() instanceof LoginDialog);
        assertTrue(dialog().isShowing());
        assertEquals("用户名:,     密码:null,    token:", activity.infoText.getText().toString());
    }
}
