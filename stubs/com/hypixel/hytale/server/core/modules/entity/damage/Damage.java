// Plain stand-in of the game server's API, not the server: damage sent to an entity through Store.invoke.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Damage {
    public static final String IMPACT_SOUND_EFFECT = "ImpactSoundEffect";
    private final Source source;
    private final DamageCause cause;
    private float amount;
    private final Map<String, Object> meta = new ConcurrentHashMap<>();

    public Damage(Source source, DamageCause cause, float amount) {
        this.source = source;
        this.cause = cause;
        this.amount = amount;
    }

    public Source getSource() { return source; }

    public float getAmount() { return amount; }

    public void setAmount(float amount) { this.amount = amount; }

    public void putMetaObject(String key, Object value) { meta.put(key, value); }

    @Override
    public String toString() { return amount + " " + cause + " damage from " + source + (meta.isEmpty() ? "" : " " + meta); }

    public interface Source {}

    public static class EntitySource implements Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) { this.ref = ref; }

        public Ref<EntityStore> getRef() { return ref; }

        @Override
        public String toString() { return ref.toString(); }
    }

    public record SoundEffect(int soundEventIndex) {}
}
