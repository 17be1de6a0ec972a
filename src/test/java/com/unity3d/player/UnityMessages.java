package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Reads the messages that reached Unity, "GameObject.Method: message", from the stand-in's log. */
public final class UnityMessages {
    private UnityMessages() {
    }

    public static List<String> all() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main looper until a message starting with prefix arrives, and returns its text after the prefix. */
    public static String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : all()) {
                if (message.startsWith(prefix)) {
                    return message.substring(prefix.length());
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No Unity message " + prefix + " in " + all());
    }
}
