// Plain stand-in of the game server's API, not the server: the kind of damage.
package com.hypixel.hytale.server.core.modules.entity.damage;

public enum DamageCause { PHYSICAL }
