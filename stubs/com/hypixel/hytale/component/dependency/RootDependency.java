// Plain stand-in of the game server's API, not the server: orders a system after the others.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public final class RootDependency<ECS> implements Dependency<ECS> {
    public static <ECS> Set<Dependency<ECS>> lastSet() { return Set.of(new RootDependency<>()); }
}
