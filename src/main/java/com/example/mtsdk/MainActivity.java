/*
 * Demo screen that drives the SDK singleton. onCreate hands the singleton this activity and then
 * an app id, wires the login, exit, logout and pay buttons, and fills a small JSON object. Login
 * shows the SDK login dialog, prints the returned name, password and token, and registers a switch
 * handler that runs login again. Exit and logout both ask the SDK to confirm and log out: exit
 * then finishes the activity, which ends the process in onDestroy, while logout reopens login. Pay
 * sends a random order id with fixed role details.
 */
package com.example.mtsdk;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.mtsdk.Fragment.UserInfo;
import com.example.mtsdk.Fragment.Utils;
import com.example.mtsdk.Listner.ExitListener;
import com.example.mtsdk.Listner.LoginListener;
import com.example.mtsdk.Listner.PayListener;
import com.example.mtsdk.Listner.SwitchListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public TextView infoText;
    public Button loginButton;
    public Button exitButton;
    public Button logoutButton;
    public Button payButton;

    public String logTag = "TAG1";


    public JSONObject userJson = new JSONObject();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loginButton = findViewById(R.id.btn_login);
        exitButton = findViewById(R.id.btn_exit);
        logoutButton = findViewById(R.id.btn_logout);
        payButton = findViewById(R.id.btn_pay);
        Button payButton2 = findViewById(R.id.btn_pay_local);
        infoText = findViewById(R.id.text1);

        // Must come before setApp_id, which stores the app id, OAID and IP through the activity
        // held by the SDK.
        MtSDK.getInstance().setActivity(MainActivity.this);

        MtSDK.getInstance().setApp_id(9);

        loginButton.setOnClickListener(new LoginClickListener());
        exitButton.setOnClickListener(new ExitClickListener());
        logoutButton.setOnClickListener(new LogoutClickListener());

        payButton.setOnClickListener(new PayClickListener());

        try {
            // With org.json, putting a null value removes the key, so userJson ends up holding
            // only age and b.
            userJson.put("name",null);
            userJson.put("age",3);
            userJson.put("b","");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public class PayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {


//             传值1，通过随机生成orderid
            int i = (int) ((Math.random() * 9 + 1) * 100000);
            // i falls in 100000–999999 and j in 200000–1999999, so the id ranges 300000–2999998;
            // with both randoms at 0.5, i = 550000, j = 1100000 and orderid is "1650000".
            int j = (int) ((Math.random() * 9 + 1) * 200000);
            String orderid = String.valueOf(i + j);


            // The fee goes in as a double. The strings become PayActivity extras in order:
            // description, zone, server id, VIP level, role level, role creation time, profession
            // and nickname. If no user is logged in, neither callback fires and only a toast
            // shows.
            MtSDK.getInstance().PayListener(orderid,0.01,
                    "10个元宝",
                    "加班一服",
                    "996",
                    "贵族V8",
                    "43",
                    "1609151749",
                    "最强加班佬",
                    "我加班我开心",new PayListener() {
                        @Override
                        public void pay_success() {
                            Toast.makeText(MainActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void pay_fail() {
                            Toast.makeText(MainActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    });

        }
    }

    @Override
    public void onPause() {
        Log.d(logTag,"on+Pause...");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(logTag,"on+Stop...");
        super.onStop();
    }

    @Override
    public void onRestart() {
        Log.d(logTag,"on+Restart...");
        super.onRestart();
    }

    @Override
    public void onResume() {
        Log.d(logTag,"on+Resume...");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ending the process once this activity finishes means the SDK singleton and its static
        // listeners never outlive it; a rotation's recreation keeps the process.
        if (isFinishing()) {
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public class LoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Reads the IP that ipHandler stored after the background lookup; it is only logged,
            // and login does not use it.
            UserInfo userInfo = Utils.getuserInfo(MainActivity.this);
            String ip = userInfo.getIp();
            Log.e("TAGip", ip+"11");
            login();

        }
    }


    /**
     * Each call opens a new login dialog; a switch or a logout re-enters here, so the chain runs
     * through callbacks, not the call stack.
     */
    public void login() {
        MtSDK.getInstance().LoginListener(new LoginListener() {
            @Override
            public void loginsuccess(UserInfo userInfo) {
                String name = userInfo.getName();
                String password = userInfo.getPassword();
                String token = userInfo.getToken();
                infoText.setText("用户名:" + name + ", " + "    密码:" + password + ", " + "   token:" + token);
                // The SDK creates its floating ball just before calling loginsuccess, so the ball
                // already exists and receives this click handler.
                MtSDK.getInstance().SwitchListener(new SwitchListener() {
                    @Override
                    public void switchLogin() {
                        // Re-reads stored user info instead of using this login's userInfo, so the
                        // text shows what the store holds after the SDK's logout.
                        UserInfo userInfo = Utils.getuserInfo(MainActivity.this);
                        infoText.setText("用户名:" + userInfo.getName() + ", " + "    密码:" + userInfo.getPassword() + ", " + "   token:" + userInfo.getToken());
                        Toast.makeText(MainActivity.this, "成功退出了吗？"+userInfo.getName(), Toast.LENGTH_SHORT).show();
                        login();
                    }
                });
            }
        });
    }

    public class ExitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            MtSDK.getInstance().ExitListener(new ExitListener() {
                @Override
                public void exitLogin() {
                    Toast.makeText(MainActivity.this, "退出成功。", Toast.LENGTH_SHORT).show();
                    UserInfo userInfo = Utils.getuserInfo(MainActivity.this);
                    infoText.setText("用户名:" + userInfo.getName() + ", " + "    密码:" + userInfo.getPassword() + ", " + "   token:" + userInfo.getToken());
                    // Finishing makes isFinishing() true in onDestroy, which then ends the
                    // process.
                    finish();
                }
            },"退出游戏？");
        }
    }

    public class LogoutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            MtSDK.getInstance().ExitListener(new ExitListener() {
                @Override
                public void exitLogin() {
                    Toast.makeText(MainActivity.this, "退出成功。", Toast.LENGTH_SHORT).show();
                    UserInfo userInfo = Utils.getuserInfo(MainActivity.this);
                    infoText.setText("用户名:" + userInfo.getName() + ", " + "    密码:" + userInfo.getPassword() + ", " + "   token:" + userInfo.getToken());
                    // Unlike exit, the activity stays open and the login dialog appears again.
                    login();
                }
            },"退出登录？");
        }
    }

}
