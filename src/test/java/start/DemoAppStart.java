/*
 * Starts the demo's launcher activity and then opens its login dialog, with Screen printing and
 * saving each screen; native graphics mode makes drawing produce real pixels for the PNGs.
 */
package start;

import com.example.mtsdk.AppTest;
import com.example.mtsdk.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Starts the demo app's launcher activity, then opens the login dialog as its Login button does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoAppStart extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = startDemo();
        Screen.show(activity, null, "demo-app");
        activity.loginButton.performClick();
        Screen.show(activity, dialog(), "demo-app-login");
    }
}
