// Plain stand-in of the game server's API, not the server: a packet that shows a particle system.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Position;

public record SpawnParticleSystem(String particleSystemId, Position position, Direction rotation, float scale, Color color, float time) {}
