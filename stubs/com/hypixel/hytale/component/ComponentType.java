// Plain stand-in of the game server's API, not the server: the key a component is stored under.
package com.hypixel.hytale.component;

public final class ComponentType<T> {}
