/*
 * Drives a verification-code resend button. While counting down it disables the TextView and shows
 * the remaining whole seconds over the pressed background, with the text styled by spans. On
 * finish it makes the view clickable again with the normal background. The caller must call
 * start(), and the TextView is held for the timer's whole life.
 */
package app.sdk.ui;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.example.mtsdk.R;

/**
 * description: 验证码倒计时
 */
public class CodeCountDownTimer extends CountDownTimer {

    private TextView textView;

    public CodeCountDownTimer(TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
    }

    @Override
    public void onFinish() {
        textView.setText("重新获取");
        textView.setClickable(true);
        textView.setBackgroundResource(R.drawable.validate_code_normal_bg);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        textView.setClickable(false);
        // Integer division truncates, so 59999 ms remaining shows as 59.
        textView.setText(millisUntilFinished / 1000 + "秒后可重新发送");
        textView.setBackgroundResource(R.drawable.validate_code_press_bg);

        // The span source is read back from the view after setText, so it holds exactly the
        // countdown string just set.
        SpannableString spannableString = new SpannableString(textView.getText().toString());//获取按钮上的文字
        ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(36);//字体大小
        // Only the seconds turn red, e.g. "59" of "59秒后可重新发送" or "9" of "9秒后可重新发送".
        spannableString.setSpan(span, 0, String.valueOf(millisUntilFinished / 1000).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // The size span covers the whole text, and the int constructor of AbsoluteSizeSpan takes
        // the size in pixels.
        spannableString.setSpan(absoluteSizeSpan, 0, textView.getText().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }
}
