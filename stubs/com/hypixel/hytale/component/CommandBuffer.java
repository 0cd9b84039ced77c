// Plain stand-in of the game server's API, not the server: handed to systems; the plugin queues nothing on it.
package com.hypixel.hytale.component;

public final class CommandBuffer<ECS> {}
