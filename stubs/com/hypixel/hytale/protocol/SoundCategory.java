// Plain stand-in of the game server's API, not the server: the mixer channel of a sound.
package com.hypixel.hytale.protocol;

public enum SoundCategory { SFX }
