/*
 * Static bridge from Unity to the ReYunGame tracking SDK. Init, Register, Login, Pay, Quest,
 * TrackEvent and Exit each print to stdout and forward to ReYunGame; Order only prints. Register
 * and Login store account, server, role name and level in static fields shared by all calls, and
 * Pay reads the stored level. As a UnityPlayerActivity, the class also restarts ReYunGame's
 * heartbeat when the app comes back from the background.
 */
package com.sdk.trackingio;

import android.os.Bundle;

import com.reyun.sdk.ReYunGame;
import com.reyun.sdk.ReYunGame.AccountType;
import com.reyun.sdk.ReYunGame.Gender;
import com.reyun.sdk.ReYunGame.QuestStatus;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class TrackingIO extends UnityPlayerActivity {


    /**
     * Overwritten by each Register or Login call and read by the calls that follow.
     */
    static String accountIdFinal = "";
    static String serverIdFinal = "";
    static String rolenameFinal = "";
    /**
     * Pay reports 1 if Login has not run since the process started.
     */
    static int levelFinal = 1;

    /**
     * Set false by onStop once the app is in the background; the next onResume uses it to restart
     * the heartbeat.
     */
    boolean isActive = true;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //初始化， appkey TrackingIO的appkey
    // channelId 渠道号
    public static void Init(String appkey, String channelId) {

        System.out.println("InitTrackIo=========appKey:" + appkey + "|channelId:" + channelId);

        // Passes UnityPlayer.currentActivity, so Unity must have set it before Init is called.
        ReYunGame.initWithKeyAndChannelId(UnityPlayer.currentActivity, appkey, channelId);


    }


    //注册时调用，accountId 用户ID，serverId 服务器ID，rolename 用户昵称（名称）
    public static void Register(String accountId, String serverId, String rolename) {

        accountIdFinal = accountId;
        serverIdFinal = serverId;
        rolenameFinal = rolename;


        System.out.println("RegisterTrackIo=========accountId:" + accountIdFinal);


        // Always sends AccountType.ANONYMOUS and Gender.UNKNOWN, together with the fixed text
        // "UNKNOWN".
        ReYunGame.setRegisterWithAccountID(accountIdFinal, AccountType.ANONYMOUS.name(), Gender.UNKNOWN, "UNKNOWN", serverIdFinal, rolenameFinal);


    }

    //登录时调用
    public static void Login(String accountId, String serverId, String rolename, int level) {

        accountIdFinal = accountId;
        serverIdFinal = serverId;
        rolenameFinal = rolename;
        levelFinal = level;


        System.out.println("LoginTrackIo=========accountId:" + accountIdFinal);

        // Updates levelFinal first, so later Pay calls report this level.
        ReYunGame.setLoginWithAccountID(accountIdFinal, levelFinal, serverIdFinal, rolenameFinal, Gender.UNKNOWN, "UNKNOWN");


    }


    public static void Order(String transactionId, String paymentType, float currencyAmount) {
        System.out.println("orderTrackIo=========transactionId:" + transactionId + "|currencyType" + paymentType + "|currencyAmount:" + currencyAmount);
    }

    //支付充值成功调用
    public static void Pay(String transactionId, String paymentType, String currencyType, float currencyAmount, float diamondAmountSrcFinal, String productNameFinal) {
        System.out.println("PayTrackIo=========transactionId:" + transactionId + "|paymentType:" + paymentType + "|currencyType:" + currencyType + "|currencyAmount:" + currencyAmount + "|diamondAmountFinal:" + diamondAmountSrcFinal + "|productNameFinal:" + productNameFinal + "|levelFinal:" + levelFinal);


        // Reports the level stored by the last Login; the final argument is always 1.
        ReYunGame.setPayment(transactionId, paymentType, currencyType, currencyAmount, diamondAmountSrcFinal, productNameFinal, levelFinal, 1);

    }

    //任务系统调用 questId任务名字，status任务类型,0 开始任务  1 任务完成 2 任务失败， questDetail任务描述
    public static void Quest(String questId, int status, String questDetail) {

        // 0 maps to QuestStatus.a and 1 to QuestStatus.c; any other value, e.g. 2 or -1, maps to
        // QuestStatus.f.
        QuestStatus questStatus = (status == 0) ? QuestStatus.a : (status == 1) ? QuestStatus.c : QuestStatus.f;

        System.out.println("QuestTrackIo=========questIdFinal:" + questId);
        ReYunGame.setQuest(questId, questStatus, questDetail);
    }

    //事件调用
    public static void TrackEvent(String eventId, String jsonParameters) {
        System.out.println("TrackEventTrackIo=========eventName:" + eventId);
        ReYunGame.setEvent(eventId, null);
    }


    public static void Exit() {
        System.out.println("ExitTrackIo=========!");
        // Sends a quest with an empty id and description and status QuestStatus.f.
        ReYunGame.setQuest("", QuestStatus.f, "");
    }


    protected void onResume() {
        super.onResume();

        System.out.println("onResumeTrackIo=========isActive:" + isActive);

        // isActive starts true, so the first resume skips this. The heartbeat restarts only after
        // onStop has seen the app leave the foreground.
        if (!isActive) {
            ReYunGame.startHeartBeat(UnityPlayer.currentActivity);
            isActive = true;
        }

    }


    protected void onStop() {
        super.onStop();
        System.out.println("onStopTrackIo=========isActive:" + isActive);
        // Stopping while still in the foreground, e.g. when another of the app's own activities
        // covers this one, leaves isActive true.
        if (!ReYunGame.isAppOnForeground()) {
            isActive = false;
        }
    }

}
