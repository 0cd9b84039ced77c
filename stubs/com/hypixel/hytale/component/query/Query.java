// Plain stand-in of the game server's API, not the server: which entities a system applies to.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

public interface Query<ECS> {
    boolean test(Archetype<ECS> archetype);
}
