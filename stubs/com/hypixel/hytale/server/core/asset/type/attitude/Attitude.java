// Plain stand-in of the game server's API, not the server: how an NPC role treats players.
package com.hypixel.hytale.server.core.asset.type.attitude;

public enum Attitude { HOSTILE, NEUTRAL }
