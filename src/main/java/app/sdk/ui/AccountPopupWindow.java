/*
 * Builds a focusable popup with a white background that holds a ListView. The adapter reads the
 * caller's account list through the same reference and does not copy it, so an entry the delete
 * callback removes from that list disappears from the rows once the adapter refreshes. Row clicks
 * go straight to the caller's item listener, and the popup itself never changes the list.
 */
package app.sdk.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.account.callback.AccountDeleteCallback;

import com.example.mtsdk.Fragment.UserInfo;
import com.example.mtsdk.Fragment.Utils;

import java.util.List;

/**
 * Drop-down list of the saved accounts: a row click goes to the item listener, a row's delete
 * button to the delete callback, and the rows then show the list as it is.
 */
public class AccountPopupWindow<T> extends PopupWindow {
    private Activity activity;
    private List<UserInfo> accounts;
    private AccountDeleteCallback deleteCallback;
    private BaseAdapter adapter;

    public AccountPopupWindow(Activity activity, List<UserInfo> accounts,
                              AdapterView.OnItemClickListener itemListener, AccountDeleteCallback deleteCallback) {
        super(activity);
        this.activity = activity;
        this.accounts = accounts;
        this.deleteCallback = deleteCallback;
        this.adapter = new AccountAdapter();
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemListener);
        setContentView(listView);
        // Width comes from Utils.dp2px(268), and the height wraps the rows.
        setWidth(Utils.dp2px(268));
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Together with the background drawable, outside touches dismiss the popup, and focus lets
        // it take key events such as back.
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /**
     * Inner class so that it reads the outer popup's activity, accounts and deleteCallback
     * directly.
     */
    class AccountAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null list counts as empty, so getItem and getView are never asked for a row of a
            // null list.
            return accounts == null ? 0 : accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored; the layout and the
            // view ids are looked up by name through ResourceUtil.
            View row = activity.getLayoutInflater().inflate(ResourceUtil.getLayoutResId(activity, "account_item"), parent, false);
            ((TextView) row.findViewById(ResourceUtil.getIdResId(activity, "account_name"))).setText(accounts.get(position).getName());
            row.findViewById(ResourceUtil.getIdResId(activity, "account_delete")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the value captured when this row was built, and the callback
                    // gets the same list object the adapter reads, so any removal it makes there
                    // is what the next draw shows.
                    deleteCallback.onDelete(position, accounts);
                    // Refreshing redraws every row, so the positions captured by older rows are
                    // rebuilt to match the changed list.
                    notifyDataSetChanged();
                }
            });
            return row;
        }
    }
}
