/*
 * Checks that TrackingIO's static calls reach ReYunGame as the formatted strings it records. It
 * also checks that resuming the TrackingIO activity sends a heartbeat only after the app has been
 * in the background. setInFront makes ActivityManager report this process as foreground or cached,
 * and the heartbeat test toggles it around lifecycle steps.
 */
package com.sdk.trackingio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.example.mtsdk.AppTest;
import com.reyun.sdk.ReYunGame;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TrackingIOTest extends AppTest {

    static void setInFront(Context context, boolean inFront) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(context.getPackageName(), 1, null);
        process.importance = inFront ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void gameCallsReachReYun() {
        // levelFinal starts at 1, so the payment before any login records level 1; after Login
        // with level 12, the next payment records 12.
        TrackingIO.levelFinal = 1;
        Robolectric.buildActivity(TrackingIO.class).setup();
        TrackingIO.Init("key1", "mitu");
        TrackingIO.Register("acc1", "s1", "Hero");
        TrackingIO.Pay("t1", "alipay", "CNY", 6f, 60f, "gold");
        TrackingIO.Login("acc1", "s2", "Hero", 12);
        TrackingIO.Order("t2", "alipay", 6f);
        TrackingIO.Pay("t2", "alipay", "CNY", 6f, 60f, "gold");
        // Quest states 0, 1 and 2 map to a, c and f, and any other value, such as 7, also gives f.
        TrackingIO.Quest("q1", 0, "start");
        TrackingIO.Quest("q1", 1, "done");
        TrackingIO.Quest("q1", 2, "failed");
        TrackingIO.Quest("q1", 7, "other");
        // The "{}" parameters reach ReYunGame as null.
        TrackingIO.TrackEvent("open_shop", "{}");
        // Exit is recorded as a quest call with an empty id and text, in state f.
        TrackingIO.Exit();
        assertEquals(Arrays.asList(
                "init TrackingIO key1 mitu",
                "register acc1 ANONYMOUS UNKNOWN UNKNOWN s1 Hero",
                "payment t1 alipay CNY 6.0 60.0 gold 1 1",
                "login acc1 12 s2 Hero UNKNOWN UNKNOWN",
                "payment t2 alipay CNY 6.0 60.0 gold 12 1",
                "quest q1 a start",
                "quest q1 c done",
                "quest q1 f failed",
                "quest q1 f other",
                "event open_shop null",
                "quest  f "), ReYunGame.calls);
    }

    @Test
    public void heartbeatRestartsOnlyAfterATripToTheBackground() {
        ActivityController<TrackingIO> controller = Robolectric.buildActivity(TrackingIO.class).setup();
        TrackingIO.Init("key1", "mitu");
        ReYunGame.calls.clear();
        setInFront(controller.get(), true);
        // Stopping while still in front and then coming back sends nothing.
        controller.pause().stop().restart().start().resume();
        assertEquals(Collections.emptyList(), ReYunGame.calls);

        // When the process is marked cached before the stop and in front again on return, exactly
        // one heartbeat is sent; a pause and resume without a stop adds none.
        setInFront(controller.get(), false);
        controller.pause().stop();
        setInFront(controller.get(), true);
        controller.restart().start().resume();
        controller.pause().resume();
        assertEquals(Collections.singletonList("heartbeat"), ReYunGame.calls);
    }
}
