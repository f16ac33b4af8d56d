// Stand-in for the game's GiveCommand: plain, only what b7_core calls.
package net.minecraft.server.commands;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public class GiveCommand {
    /**
     * /give: each target gets count items in stacks of at most the item's stack size; what its
     * inventory does not take drops at its feet. Returns the number of targets (the stand-in sends
     * no feedback).
     */
    public static int giveItem(CommandSourceStack source, ItemInput item, Collection<ServerPlayer> targets, int count) {
        // No upper bound on count here, while the game's /give refuses more than 100 stacks' worth
        // and returns 0.
        int maxStackSize = item.createItemStack(1).getMaxStackSize();
        for (ServerPlayer player : targets) {
            int remaining = count;
            while (remaining > 0) {
                int size = Math.min(maxStackSize, remaining);
                remaining -= size;
                ItemStack stack = item.createItemStack(size);
                player.getInventory().add(stack);
                if (!stack.isEmpty()) {
                    player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack));
                }
            }
        }
        return targets.size();
    }
}
