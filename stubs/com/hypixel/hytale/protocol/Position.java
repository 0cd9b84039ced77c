// Plain stand-in of the game server's API, not the server: a position in a packet.
package com.hypixel.hytale.protocol;

public record Position(double x, double y, double z) {}
