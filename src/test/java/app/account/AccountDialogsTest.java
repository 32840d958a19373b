/*
 * Drives the mobile-bind prompt that opens after a login. One test binds a valid number and checks
 * the stored binding flag and the Bearer header sent with the user's token. The other test sends
 * bad input that fails validation, then stops the server so that a valid bind fails in the network
 * and leaves the dialog open.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.mtsdk.AppTest;
import com.example.mtsdk.Fragment.Utils;
import com.example.mtsdk.MainActivity;
import com.example.standin.StandInServer;

import org.junit.Test;

public class AccountDialogsTest extends AppTest {

    @Test
    public void bindPromptAfterLoginBindsTheMobile() throws Exception {
        account("player01", "secret01");
        MainActivity activity = startDemo();
        login(activity, "player01", "secret01");
        bindMobile((MobileBindDialog) dialog());
        assertEquals("绑定成功", toast());
        assertTrue(Utils.getuserInfo(activity).getMobile_binding());
        assertEquals("Bearer " + Utils.getuserInfo(activity).getToken(), last("/mp/mobile_auth").authorization);
    }

    @Test
    public void bindChecksNumberAndNameAndReportsNoAnswer() throws Exception {
        account("player01", "secret01");
        MainActivity activity = startDemo();
        login(activity, "player01", "secret01");
        MobileBindDialog bind = (MobileBindDialog) dialog();
        // Each pair breaks one rule: a ten-digit number, a number containing a letter, and a name
        // in Latin letters; all three produce the same toast.
        String[][] cases = {{"1380013800", "张三"}, {"1380013800a", "张三"}, {"13800138000", "Zhang"}};
        for (String[] c : cases) {
            type(bind, "mobile", c[0]);
            type(bind, "mobile_name", c[1]);
            click(bind, "bind");
            assertEquals("请输入正确的手机号码&格式", toast());
        }
        // None of the rejected attempts reached the server.
        assertEquals(0, requests("/mp/mobile_auth"));
        // The mobile field still holds the valid eleven-digit number from the last case, so once
        // the name is fixed the bind passes validation and fails only because the server is gone.
        StandInServer.stop();
        type(bind, "mobile_name", "张三");
        click(bind, "bind");
        idleUntil(() -> "连接超时，实名失败！".equals(toast()));
        assertTrue(bind.isShowing());
        assertFalse(Utils.getuserInfo(activity).getMobile_binding());
    }
}
