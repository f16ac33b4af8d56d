/*
 * Callback that receives the level, the consuming mob and the scent handle, and answers with one
 * of three results.
 */
package de.ixvenia.dtccore.api;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

@FunctionalInterface
public interface ScentFeedCallback {
    Result onFeed(ServerLevel level, Mob consumer, ScentHandle handle);

    enum Result {
        CONTINUE,
        SOURCE_DEPLETED,
        STOP
    }
}
