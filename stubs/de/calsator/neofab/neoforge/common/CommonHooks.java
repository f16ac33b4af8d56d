// Stand-in for the loader's CommonHooks: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.common;

import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.common.loot.LootModifierManager;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.level.BlockDropsEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;

public class CommonHooks {
    // The global loot modifiers of the running server; the host's data reload loads them.
    public static final LootModifierManager LOOT_MODIFIERS = new LootModifierManager();

    // The game's loot generation hands the items a loot table rolled to the loader here: the loaded
    // global loot modifiers change them before they reach the world.
    public static ObjectArrayList<ItemStack> modifyLoot(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        return LOOT_MODIFIERS.modifyLoot(generatedLoot, context);
    }

    // Posts BlockDropsEvent for the drops of a broken block; unless a listener cancels it, the
    // drops (as the listeners left the list) are added to the level.
    public static void handleBlockDrops(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity,
            List<ItemEntity> drops, Entity breaker, ItemStack tool) {
        BlockDropsEvent event = NeoForge.EVENT_BUS.post(
                new BlockDropsEvent(level, pos, state, blockEntity, drops, breaker, tool));
        // Unlike the loader's hook, nothing follows the added drops here: the block state's
        // after-break spawns are not run and no experience is dropped.
        if (!event.isCanceled()) {
            for (ItemEntity drop : event.getDrops()) {
                level.addFreshEntity(drop);
            }
        }
    }

    // The hurt call hands its damage container here: LivingIncomingDamageEvent is posted, and the
    // amount the listeners leave becomes the container's new damage. True when a listener canceled.
    public static boolean onEntityIncomingDamage(LivingEntity entity, DamageContainer container) {
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(entity, container));
        container.setNewDamage(event.getAmount());
        return event.isCanceled();
    }

    // Posts BreakBlockEvent for a player about to break a block; it starts canceled when the
    // player's game mode may not break blocks there.
    public static BreakBlockEvent fireBlockBreak(Level level, GameType gameType, ServerPlayer player, BlockPos pos,
            BlockState state) {
        BreakBlockEvent event = new BreakBlockEvent(level, pos, state, player);
        if (player.blockActionRestricted(level, pos, gameType)) {
            event.setCanceled(true);
        }
        return NeoForge.EVENT_BUS.post(event);
    }
}
