// Plain stand-in of the game server's API, not the server: a piece of entity data.
package com.hypixel.hytale.component;

public interface Component {}
