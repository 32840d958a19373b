// Stand-in for the ReYun analytics SDK (an analytics service, not rebuilt here): it records each
// call, as "method arg1 arg2 ...", in the order made.
package com.reyun.sdk;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReYunGame {
    public enum AccountType { ANONYMOUS }

    public enum Gender { UNKNOWN }

    public enum QuestStatus { a, c, f }

    public static final List<String> calls = new CopyOnWriteArrayList<>();
    private static Context context;

    private static void record(Object... call) {
        StringBuilder line = new StringBuilder();
        for (Object part : call) {
            line.append(line.length() == 0 ? "" : " ").append(part);
        }
        // Unlike the real SDK, nothing is reported to any service; a test reads these lines from
        // calls instead.
        calls.add(line.toString());
    }

    public static void initWithKeyAndChannelId(Context context, String appKey, String channelId) {
        ReYunGame.context = context.getApplicationContext();
        record("init", context.getClass().getSimpleName(), appKey, channelId);
    }

    public static void setRegisterWithAccountID(String accountId, String accountType, Gender gender, String age,
                                                String serverId, String roleName) {
        record("register", accountId, accountType, gender, age, serverId, roleName);
    }

    public static void setLoginWithAccountID(String accountId, int level, String serverId, String roleName,
                                             Gender gender, String age) {
        record("login", accountId, level, serverId, roleName, gender, age);
    }

    public static void setPayment(String transactionId, String paymentType, String currencyType, float currencyAmount,
                                  float virtualCoinAmount, String iapName, int level, int iapAmount) {
        record("payment", transactionId, paymentType, currencyType, currencyAmount, virtualCoinAmount, iapName, level, iapAmount);
    }

    public static void setQuest(String questId, QuestStatus status, String questDetail) {
        record("quest", questId, status, questDetail);
    }

    public static void setEvent(String eventName, Map extra) {
        record("event", eventName, extra);
    }

    public static void startHeartBeat(Context context) {
        // The context is ignored and no work starts; the call only adds the line heartbeat.
        record("heartbeat");
    }

    /** Whether this app's process is the one in front, as the system's activity manager says. */
    public static boolean isAppOnForeground() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
