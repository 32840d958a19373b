/*
 * Callback that receives a row's position and the full account list when that row is deleted.
 */
package app.account.callback;

import com.example.mtsdk.Fragment.UserInfo;

import java.util.List;

public interface AccountDeleteCallback {
    void onDelete(int position, List<UserInfo> accounts);
}
