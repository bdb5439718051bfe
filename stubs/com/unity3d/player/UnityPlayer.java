/**
 * Stand-in for Unity's UnityPlayer (not served by any registry here): only UnitySendMessage,
 * which keeps every message sent so a run can read what the Java side told the game.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** One UnitySendMessage call: the game object, its method and the message string. */
    public static final class Message {
        public final String object;
        public final String method;
        public final String message;

        public Message(String object, String method, String message) {
            this.object = object;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return object + "." + method + "(" + message + ")";
        }
    }

    /** Every message sent so far, oldest first. */
    public static final List<Message> sentMessages =
            Collections.synchronizedList(new ArrayList<Message>());

    public static void UnitySendMessage(String object, String method, String message) {
        // Only recorded; Unity delivers it to the named game object's method.
        sentMessages.add(new Message(object, method, message));
    }
}
