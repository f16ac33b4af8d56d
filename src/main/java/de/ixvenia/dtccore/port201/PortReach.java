package de.ixvenia.dtccore.port201;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Interaction-range helpers built on the player's entity and block reach.
 */
public final class PortReach {
    private PortReach() {
    }

    /** The player's entity reach distance. */
    public static double entityInteractionRange(Player player) {
        return player.getEntityReach();
    }

    /** The player's block reach distance. */
    public static double blockInteractionRange(Player player) {
        return player.getBlockReach();
    }

    /** Whether the player, extended by {@code extraRange}, can interact with an entity bounding box. */
    public static boolean canInteractWithEntity(Player player, AABB box, double extraRange) {
        // extraRange is added before squaring, so a negative sum still squares to a positive
        // limit. For example, reach 3 with extra -5 gives -2, which squares to 4.
        double reach = player.getEntityReach() + extraRange;
        // Reach is squared once so the box value can be compared without a square root. Reach 3
        // plus extra 1 accepts values below 16. The test is strict, so a value of exactly 16 is
        // out of range.
        return box.m_272282_(player.m_146892_()) < (reach * reach);
    }

    /** Extra-range variant of the above for an entity. */
    public static boolean canInteractWithEntity(Player player, Entity target, double extraRange) {
        return canInteractWithEntity(player, target.m_20191_(), extraRange);
    }

    /** Whether the player, extended by {@code extraRange}, can interact with the given block position. */
    public static boolean canInteractWithBlock(Player player, BlockPos pos, double extraRange) {
        double reach = player.getBlockReach() + extraRange;
        // A one-block box is built at pos so blocks get the same box test as entities, but
        // measured against the separate block reach.
        return new AABB(pos).m_272282_(player.m_146892_()) < (reach * reach);
    }

    /** Alias of {@link #canInteractWithEntity(Player, AABB, double)}. */
    public static boolean isWithinEntityInteractionRange(Player player, AABB box, double extraRange) {
        return canInteractWithEntity(player, box, extraRange);
    }

    /** Alias of {@link #canInteractWithBlock(Player, BlockPos, double)}. */
    public static boolean isWithinBlockInteractionRange(Player player, BlockPos pos, double extraRange) {
        return canInteractWithBlock(player, pos, extraRange);
    }

    /** The player's eye position, used as the reach origin. */
    public static Vec3 eye(Player player) {
        return player.m_146892_();
    }
}
