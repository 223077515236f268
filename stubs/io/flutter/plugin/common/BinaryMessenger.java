// Stand-in for the Flutter engine's BinaryMessenger: messages pass between the platform and the Dart
// side by channel name as plain Java objects, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sends a message from the platform to the Dart side's handler of the channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets the platform's handler of the messages the Dart side sends on the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
