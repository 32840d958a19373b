/*
 * Unity host Activity that passes each lifecycle event on to AndroidSDKManager, which fans it out
 * to the channel SDKs. In every forwarded override, the superclass handler runs first and the
 * channels are notified afterwards. onWindowFocusChanged only calls super and does not forward the
 * event. onRequestPermissionsResult forwards the event without calling super.
 */
package com.pritevo.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

public class MainActivity extends UnityPlayerNativeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the Unity activity is set up before the channels
        // initialise and channel.json is first read.
        AndroidSDKManager.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidSDKManager.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AndroidSDKManager.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onPause() {
        super.onPause();
        AndroidSDKManager.onPause();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AndroidSDKManager.onRestart();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The channels are told only after the default back handling, which may already have begun
        // finishing the Activity.
        AndroidSDKManager.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AndroidSDKManager.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AndroidSDKManager.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The channels are destroyed after the Unity player's own teardown has run.
        AndroidSDKManager.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AndroidSDKManager.onStart();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // super is not called here, so the result reaches only the channel SDKs.
        AndroidSDKManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
