// Plain stand-in of the game server's API, not the server: NPC roles by name, and spawning NPCs of a role.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;
import org.joml.Vector3d;

import java.util.List;
import java.util.UUID;

public final class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();

    public static NPCPlugin get() { return INSTANCE; }

    /** Negative when no loaded role has this name. */
    public int getIndex(String roleName) {
        for (Role role : AssetModule.get().roles) if (role.getRoleName().equals(roleName)) return role.getRoleIndex();
        return -1;
    }

    /**
     * An NPC of the role at this position, or null for an unknown role. The stand-in keeps no
     * rotation, and the last two arguments are not used.
     */
    public Spawned spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position, Rotation3f rotation, Object model, Object callback) {
        List<Role> roles = AssetModule.get().roles;
        if (roleIndex < 0 || roleIndex >= roles.size()) return null;
        Role role = roles.get(roleIndex);
        Ref<EntityStore> ref = store.addEntity();
        NPCEntity npc = new NPCEntity(role);
        TransformComponent transform = new TransformComponent(new Vector3d(position));
        store.putComponent(ref, NPCEntity.getComponentType(), npc);
        store.putComponent(ref, TransformComponent.getComponentType(), transform);
        store.putComponent(ref, UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        store.putComponent(ref, WorldSupport.getComponentType(), new WorldSupport(role.getDefaultPlayerAttitude()));
        store.putComponent(ref, MarkedEntitySupport.getComponentType(), new MarkedEntitySupport());
        System.out.println("spawn " + ref + " " + role.getRoleName() + " at " + transform);
        return new Spawned(ref, npc);
    }

    public record Spawned(Ref<EntityStore> first, NPCEntity second) {}
}
