// Stand-in for the game's BlockEntity: plain, only what b7_core calls.
package net.minecraft.world.level.block.entity;

/**
 * Empty, unlike the game's block entity, which has a type, position, state and level.
 */
public class BlockEntity {
}
