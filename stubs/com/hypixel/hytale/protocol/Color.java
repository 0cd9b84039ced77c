// Plain stand-in of the game server's API, not the server: a colour; the plugin sends none.
package com.hypixel.hytale.protocol;

public final class Color {}
