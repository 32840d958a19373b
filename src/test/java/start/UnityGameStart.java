/*
 * A Robolectric test in native graphics mode: after BridgeTest.startGame() and the mitu channel's
 * Login("sanguo") call, it passes the game activity and dialog() to Screen.show under the name
 * unity-game.
 */
package start;

import com.example.mtsdk.AppTest;
import com.pritevo.sdk.AndroidSDKManager;
import com.pritevo.sdk.BridgeTest;
import com.pritevo.sdk.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Starts the Unity game's activity; then, as the game's C# would, asks the mitu channel to log in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityGameStart extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity game = BridgeTest.startGame();
        AndroidSDKManager.GetAndroidSDK("mitu").Login("sanguo");
        Screen.show(game, dialog(), "unity-game");
    }
}
