// Stand-in for Unity's native player activity: the same as UnityPlayerActivity here.
package com.unity3d.player;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
