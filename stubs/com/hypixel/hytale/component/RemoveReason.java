// Plain stand-in of the game server's API, not the server: why an entity is removed.
package com.hypixel.hytale.component;

public enum RemoveReason { REMOVE }
