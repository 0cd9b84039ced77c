// Plain stand-in of the game server's API, not the server: an ordering rule of a system.
package com.hypixel.hytale.component.dependency;

public interface Dependency<ECS> {}
