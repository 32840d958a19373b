/*
 * Shows a draggable floating ball in its own PopupWindow. A touch interceptor moves the ball with
 * the finger once movement passes an eighth of its size. On release it snaps the ball to the
 * nearer left or right edge, and it treats a short tap as a click. Five seconds after each
 * release, a Handler message slides the ball half off screen and clears the docked flag. A later
 * tap while undocked only brings the ball back, while a tap when docked opens a UserCenterPopup
 * whose logout goes to the shared click listener.
 */
package app.sdk.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.example.mtsdk.Fragment.Utils;
import com.example.mtsdk.R;

public class FloatingBallPopup<T> extends PopupWindow {
    private LayoutInflater inflater;
    private View contentView;
    /**
     * Static, so the listener set through any instance is the one every instance's logout callback
     * uses.
     */
    private static BallMenuListener clickListener;
    /**
     * True while the ball sits fully on screen at an edge; set false by the delayed half-hide.
     */
    private boolean docked = true;
    private float rawX;
    private float rawY;
    private float downX;
    private float downY;
    private float posX;
    private float posY;
    /**
     * Refreshed on each touch and on each hide message, so later changes in display size are
     * picked up.
     */
    private int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    private int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    /**
     * Ball width and height in pixels. An eighth of it is the drag threshold, so a 120 px ball
     * gives 15 px.
     */
    private int ballSize = Utils.dp2px(40);
    private Message message = null;
    private Handler handler;


    public FloatingBallPopup(final Activity activity) {
        inflater = LayoutInflater.from(activity);
        contentView = inflater.inflate(ResourceUtil.getLayoutResId(activity, "suspension"), null);
        setContentView(contentView);
        ImageButton btnBall = contentView.findViewById(R.id.btnball);
        setWidth(ballSize);
        setHeight(ballSize);
        setFocusable(false);
        setClippingEnabled(false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(false);
        // Returning false lets each event continue on to the content view after it is tracked
        // here.
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                rawX = motionEvent.getRawX();
                rawY = motionEvent.getRawY();

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = motionEvent.getRawX();
                        downY = motionEvent.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Jitter under the threshold leaves the ball in place; beyond it, the ball
                        // is centred under the finger.
                        if (Math.abs(rawX - downX) > ballSize / 8 || Math.abs(rawY - downY) > ballSize / 8) {
                            update((int) rawX - ballSize / 2, (int) rawY - ballSize / 2, -1, -1);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // Release on the left half docks at x 0, otherwise at screenWidth -
                        // ballSize. y centres the ball on the finger unless the finger is within
                        // ballSize of the top, where y is pinned to ballSize. For example, width
                        // 1080, ball 120 and release at (700, 50) give (960, 120).
                        if (rawX < screenWidth / 2) {
                            if (rawY > ballSize) {
                                posX = 0;
                                posY = motionEvent.getRawY() - ballSize / 2;
                            } else {
                                posX = 0;
                                posY = ballSize;
                            }
                        } else {
                            if (rawY > ballSize) {
                                posX = screenWidth - ballSize;
                                posY = motionEvent.getRawY() - ballSize / 2;
                            } else {
                                posX = screenWidth - ballSize;
                                posY = ballSize;
                            }
                        }

                        // The same threshold used during the move tells a drag from a tap. A drag
                        // cancels any pending hide before snapping.
                        if (Math.abs(rawX - downX) > ballSize / 8 || Math.abs(rawY - downY) > ballSize / 8) {
                            handler.removeMessages(10);
                            update((int) posX, (int) posY, -1, -1);
                        } else {
                            // A new UserCenterPopup is built on each docked tap, so toggle always
                            // shows it.
                            if (docked) {
                                final UserCenterPopup userCenterPopup = new UserCenterPopup(activity);
                                userCenterPopup.toggle();
                                userCenterPopup.setListener(new UserCenterPopup.LogoutListener() {
                                    @Override
                                    public void onLogout() {
                                        clickListener.onClick();
                                        userCenterPopup.dismiss();
                                    }
                                });
                            } else {
                                update((int) posX, (int) posY, -1, -1);
                                docked = true;
                            }
                        }

                        // Every release, drag or tap, schedules a hide after 5000 ms, and what 10
                        // is the key that removeMessages matches.
                        message = handler.obtainMessage();
                        message.arg1 = 1;
                        message.what = 10;
                        handler.sendMessageDelayed(message, 5000);
                        break;
                }
                return false;
            }
        });
        // The no-argument Handler binds to the constructing thread's Looper, and it is assigned
        // before the popup can be shown and touched.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                docked = false;
                // posX 0 means the left edge, so x becomes -ballSize/2; otherwise x becomes
                // screenWidth - ballSize/2, leaving half the ball visible either way. posX itself
                // is kept, so the next tap restores the docked spot.
                update(posX == 0 ? -(ballSize / 2) : screenWidth - ballSize / 2, (int) posY, -1, -1);
            }
        };
    }

    /**
     * 显示或隐藏悬浮球
     */
    public void toggle() {
        if (!isShowing()) {
            // The first show puts the ball's top-left corner at the right edge and at half the
            // screen height.
            showAtLocation(getContentView(), Gravity.NO_GRAVITY, screenWidth - ballSize, screenHeight / 2);
        } else {
            dismiss();
        }
    }

    public void setClickListener(BallMenuListener listener) {
        FloatingBallPopup.clickListener = listener;
    }

    //定义监听接口(回调接口)
    @FunctionalInterface
    public interface BallMenuListener {
        void onClick();
    }
}
