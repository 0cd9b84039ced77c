// Plain stand-in of the game server's API, not the server: block types are named by the items that hold a BlockType.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.server.core.asset.AssetModule;

public final class BlockType {
    public static AssetMap getAssetMap() { return AssetModule.get().blockTypes; }
}
