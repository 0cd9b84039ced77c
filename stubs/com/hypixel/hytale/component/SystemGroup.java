// Plain stand-in of the game server's API, not the server: a group a system runs in; the stand-in runs systems in the order registered.
package com.hypixel.hytale.component;

public final class SystemGroup<ECS> {}
