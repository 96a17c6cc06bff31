package com.unity3d.player;

import static org.junit.Assert.fail;


import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Reads what the plug-ins logged, and what reached Unity through UnitySendMessage. */
public final class UnityLog {
    private UnityLog() {}

    public static List<String> messages(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    /** What reached Unity, each as "GameObject.Method(message)". */
    public static List<String> sent() {
        return messages("Unity");
    }

    /** Waits up to ten seconds, running the main looper, for a line of the tag that starts with prefix. */
    public static String await(String tag, String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String message : messages(tag)) if (message.startsWith(prefix)) return message;
            ShadowLooper.shadowMainLooper().idle();
            Thread.sleep(20);
        }
        fail("no " + tag + " line starting with " + prefix + " in " + messages(tag));
        return null;
    }
}
