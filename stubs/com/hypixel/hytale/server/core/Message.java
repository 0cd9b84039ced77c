// Plain stand-in of the game server's API, not the server: a chat message.
package com.hypixel.hytale.server.core;

public record Message(String text) {
    public static Message raw(String text) { return new Message(text); }
}
