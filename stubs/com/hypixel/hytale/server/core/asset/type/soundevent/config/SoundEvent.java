// Plain stand-in of the game server's API, not the server: sound events by name.
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.server.core.asset.AssetModule;

public final class SoundEvent {
    public static AssetMap getAssetMap() { return AssetModule.get().soundEvents; }
}
