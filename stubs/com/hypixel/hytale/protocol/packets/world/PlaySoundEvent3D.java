// Plain stand-in of the game server's API, not the server: a packet that plays a sound at a position.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;

public record PlaySoundEvent3D(int soundEventIndex, SoundCategory category, Position position, float volume, float pitch) {}
