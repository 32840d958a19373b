package com.example.mtsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import app.account.LoginDialog;

import org.junit.Test;

public class DemoAppTest extends AppTest {

    @Test
    public void startShowsButtonsAndLoginOpensTheDialog() {
        MainActivity activity = startDemo();
        assertEquals("Login", ((Button) activity.findViewById(R.id.btn_login)).getText().toString());
        assertEquals("Pay", ((Button) activity.findViewById(R.id.btn_pay)).getText().toString());
        activity.loginButton.performClick();
        assertTrue(dialog() instanceof LoginDialog);
        assertTrue(dialog().isShowing());
    }
}
