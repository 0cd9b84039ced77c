// Plain stand-in of the game server's API, not the server: an entity's position.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import org.joml.Vector3d;

import java.util.Locale;

public final class TransformComponent implements Component {
    private static final ComponentType<TransformComponent> TYPE = new ComponentType<>();
    private volatile Vector3d position;

    public TransformComponent(Vector3d position) { this.position = position; }

    public static ComponentType<TransformComponent> getComponentType() { return TYPE; }

    public Vector3d getPosition() { return position; }

    public void setPosition(Vector3d position) { this.position = position; }

    @Override
    public String toString() { return String.format(Locale.ROOT, "%.2f %.2f %.2f", position.x, position.y, position.z); }
}
