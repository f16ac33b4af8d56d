/*
 * Pays block-repair experience only when one hammer repair by a player is observed consistently
 * from start to finish. The player, hammer, inventory, chunk and damage record must all match
 * their expected states before and after the repair. open registers one scope per player in
 * COMPLETING. beforeRepair snapshots that state and computes the base XP; beforeDebit checks the
 * repaired block before the material is taken; afterDebit checks the one-unit debit and submits to
 * the bound BlockRepairCompletion source; close unregisters the scope. The source calls back into
 * sourceCurrent to confirm that a submission still matches the live state, and any mismatch or
 * runtime exception quietly withholds the XP.
 */
package de.ixvenia.dtccore.server;

import de.ixvenia.dtccore.api.BlockRepairCompletion;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.blockhp.BlockDamageRecord;
import de.ixvenia.dtccore.blockhp.BlockHpService;
import de.ixvenia.dtccore.blockhp.ChunkDamageData;
import de.ixvenia.dtccore.blockhp.RepairExperienceRules;
import de.ixvenia.dtccore.registry.ModAttachments;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

final class RepairExperienceScope implements AutoCloseable {
    /**
     * This maps each player UUID to the scope currently open for that player. It is a plain
     * HashMap with no locking, so the server-thread checks in actorUnchanged and the thread check
     * in close keep it to one thread.
     */
    private static final Map<UUID, RepairExperienceScope> COMPLETING = new HashMap<>();
    /**
     * The source is bound once, when the class initialises. If binding fails, SOURCE stays null,
     * which disables payment and makes bootstrap throw.
     */
    private static final BlockRepairCompletion.SourceHandle SOURCE = BlockRepairCompletion
            .bindSource(RepairExperienceScope::sourceCurrent).orElse(null);

    private final ServerPlayer player;
    private final ServerLevel level;
    private final Object connection;
    private final Thread thread;
    private final InteractionHand hand;
    private final ItemStack hammer;
    private final ItemStack hammerCopy;
    private final int selected;
    private final long tick;
    private boolean open = true;
    private boolean valid = true;
    private boolean measured;
    private boolean paid;
    private boolean submitted;

    private ItemStack material;
    private ItemStack materialBefore;
    private ItemStack materialAfter;
    private List<ItemStack> inventory;
    private ItemStack[] references;
    private ItemStack[] copies;
    private int materialSlot = -1;
    private int baseXp;
    private int expectedRepaired;
    private int remaining;
    private BlockPos master;
    private BlockState state;
    private LevelChunk chunk;
    private ChunkDamageData damage;
    private BlockDamageRecord beforeRecord;
    private CharacterProgressionApi.RepairObservation observation;

    static void bootstrap() {
        if (SOURCE == null) {
            throw new IllegalStateException(
                    "DTC block-repair XP source is already bound by another owner");
        }
    }

    static boolean completing(ServerPlayer player) {
        return COMPLETING.containsKey(player.getUUID());
    }

    static RepairExperienceScope open(
            ServerPlayer player,
            InteractionHand hand,
            ItemStack hammer
    ) {
        RepairExperienceScope result = new RepairExperienceScope(player, hand, hammer);
        // An overlapping open for the same player invalidates both the existing scope and the new
        // one, so neither pays. The new scope never enters the map.
        RepairExperienceScope previous = COMPLETING.putIfAbsent(player.getUUID(), result);
        if (previous != null) {
            previous.valid = false;
            result.valid = false;
        }
        return result;
    }

    private RepairExperienceScope(ServerPlayer player, InteractionHand hand, ItemStack hammer) {
        this.player = player;
        this.hand = hand;
        this.hammer = hammer;
        // The copy lets ItemStack.matches detect changes to the hammer's contents, such as
        // durability, which the identity check alone would miss.
        hammerCopy = hammer.copy();
        level = player.level();
        connection = player.connection;
        thread = Thread.currentThread();
        tick = level.getGameTime();
        selected = player.getInventory().getSelectedSlot();
    }

    /**
     * Every condition must hold at once: same thread, same game tick, same connection and level,
     * the player still online and alive, not a spectator and not using infinite materials, the
     * same selected slot, and the same, unchanged hammer in hand. A repair that spans two ticks
     * therefore never pays.
     */
    private boolean actorUnchanged() {
        return Thread.currentThread() == thread
                && open && valid
                && COMPLETING.get(player.getUUID()) == this
                && level.getServer().isSameThread()
                && player.level() == level
                && level.getGameTime() == tick
                && connection != null
                && player.connection == connection
                && !player.hasDisconnected()
                && level.getServer().getPlayerList()
                        .getPlayer(player.getUUID()) == player
                && !player.isRemoved()
                && player.isAlive()
                && !player.isSpectator()
                && !player.hasInfiniteMaterials()
                && player.getInventory().getSelectedSlot() == selected
                && player.getItemInHand(hand) == hammer
                && ItemStack.matches(hammerCopy, hammer);
    }

    void beforeRepair(
            ItemStack material,
            BlockPos master,
            int repairHp
    ) {
        try {
            // Early returns leave measured false, so no XP is paid, but they do not mark the scope
            // invalid.
            if (SOURCE == null || !actorUnchanged()
                    || material == null || material.isEmpty()
                    || repairHp <= 0) return;
            this.material = material;
            materialBefore = material.copy();
            materialAfter = material.copy();
            // materialAfter is the expected stack once one unit has been taken; for example, a
            // stack of 5 becomes 4.
            materialAfter.shrink(1);
            String itemId = BuiltInRegistries.ITEM
                    .getKey(material.getItem()).toString();
            if (RepairExperienceRules.singlePaidUnit(itemId) == 0) return;
            this.master = master.immutable();
            inventory = player.getInventory().getNonEquipmentItems();
            references = inventory.toArray(ItemStack[]::new);
            copies = inventory.stream().map(ItemStack::copy)
                    .toArray(ItemStack[]::new);
            // The material must be the same object in exactly one non-equipment slot. If it
            // appears in two slots the scope becomes invalid; if it appears in none, materialSlot
            // stays -1 and the method returns.
            for (int i = 0; i < references.length; i++) {
                if (references[i] != material) continue;
                if (materialSlot != -1) {
                    valid = false;
                    return;
                }
                materialSlot = i;
            }
            if (materialSlot < 0 || !inventoryMatches(false)) return;
            // getChunkNow only finds a chunk that is already loaded. Shifting right by 4 turns
            // block coordinates into chunk coordinates, so x = -17 becomes chunk -2.
            chunk = level.getChunkSource().getChunkNow(
                    master.getX() >> 4, master.getZ() >> 4);
            if (chunk == null) return;
            state = chunk.getBlockState(master);
            damage = chunk.getExistingDataOrNull(
                    ModAttachments.BLOCK_DAMAGE.get());
            if (damage == null) return;
            beforeRecord = damage.get(BlockHpService.packLocal(master));
            // The stored fingerprint must equal the hash of the current block's registry id
            // string, so a record left behind by a different block is not paid for.
            if (beforeRecord == null
                    || beforeRecord.damageMilliHp() <= 0
                    || beforeRecord.blockFingerprint()
                            != BuiltInRegistries.BLOCK.getKey(
                                    state.getBlock()).toString().hashCode()) {
                return;
            }
            // The repair is capped at the damage present. For example, with 2500 milli-HP of
            // damage and repairHp 5, repairMilli is 2500, remaining is 0 and expectedRepaired is
            // (2500+999)/1000 = 3. With repairHp 1, repairMilli is 1000, remaining is 1500 and
            // expectedRepaired is 1.
            int repairMilli = (int) Math.min(
                    beforeRecord.damageMilliHp(), repairHp * 1_000L);
            baseXp = RepairExperienceRules.proportionalPaidUnit(
                    itemId, repairMilli, repairHp);
            if (baseXp == 0) return;
            remaining = beforeRecord.damageMilliHp() - repairMilli;
            expectedRepaired = (int) ((repairMilli + 999L) / 1_000L);
            observation = CharacterProgressionApi.repairObservation(
                    level.getServer(), player.getUUID()).orElse(null);
            // Everything is checked again after the observation lookup, so a change made during
            // that call stops the payment.
            measured = observation != null && actorUnchanged()
                    && inventoryMatches(false) && physicalBefore();
        } catch (RuntimeException unavailable) {
            valid = false;
        }
    }

    /**
     * The live list must be the same object with the same size, and each slot must hold the same
     * stack reference with matching contents. With after set, the material slot is compared
     * against materialAfter instead of its copy.
     */
    private boolean inventoryMatches(boolean after) {
        if (inventory == null
                || player.getInventory().getNonEquipmentItems() != inventory
                || inventory.size() != references.length) return false;
        for (int i = 0; i < references.length; i++) {
            if (inventory.get(i) != references[i]
                    || !ItemStack.matches(
                            after && i == materialSlot
                                    ? materialAfter : copies[i],
                            inventory.get(i)))
                return false;
        }
        return true;
    }

    /**
     * The chunk and the BlockState are compared by reference, so replacing the chunk or changing
     * the block's state fails the check.
     */
    private boolean sameBlock() {
        return chunk != null
                && level.getChunkSource().getChunkNow(
                    master.getX() >> 4, master.getZ() >> 4) == chunk
                && chunk.getBlockState(master) == state;
    }

    /**
     * This requires the same attachment object and a record still equal to the snapshot taken in
     * beforeRepair.
     */
    private boolean physicalBefore() {
        return sameBlock()
                && chunk.getExistingDataOrNull(
                        ModAttachments.BLOCK_DAMAGE.get()) == damage
                && beforeRecord.equals(damage.get(
                        BlockHpService.packLocal(master)));
    }

    private boolean physicalAfter() {
        if (!sameBlock()) return false;
        ChunkDamageData currentDamage = chunk.getExistingDataOrNull(
                ModAttachments.BLOCK_DAMAGE.get());
        BlockDamageRecord current = currentDamage == null ? null
                : currentDamage.get(BlockHpService.packLocal(master));
        // A full repair needs the record gone from both the current map and the snapshotted map.
        // The attachment must either be the same object, or be gone entirely when the original map
        // became empty.
        if (remaining == 0) {
            return current == null
                    && damage.get(BlockHpService.packLocal(master)) == null
                    && (currentDamage == damage
                    || currentDamage == null && damage.isEmpty());
        }
        // With damage left, the record must hold exactly the expected remainder.
        return currentDamage == damage
                && current != null
                && current.localPosition() == beforeRecord.localPosition()
                && current.damageMilliHp() == remaining
                && current.blockFingerprint()
                        == beforeRecord.blockFingerprint()
                && current.lastDamageTick() == (int) tick
                && current.barricadeHp() == 0
                && current.flags() == 0;
    }

    /**
     * At this point the block must already show the repaired state, while the material is still
     * untouched. The repaired count must equal the rounded-up HP computed in beforeRepair.
     */
    void beforeDebit(int repaired) {
        measured = measured
                && repaired == expectedRepaired
                && repaired > 0 && actorUnchanged()
                && inventoryMatches(false)
                && ItemStack.matches(materialBefore, material)
                && physicalAfter();
    }

    void afterDebit() {
        try {
            // Payment also requires the one-unit shrink in the material slot, checked through
            // inventoryMatches(true).
            paid = measured && actorUnchanged()
                    && inventoryMatches(true) && physicalAfter();
            // submitted ensures a scope submits at most once, even if afterDebit runs again.
            if (!paid || submitted) return;
            submitted = true;
            try {
                // The scope itself is passed as the token, and sourceCurrent checks it again when
                // the source calls back. Each submission gets a fresh random UUID.
                SOURCE.submit(this, player, UUID.randomUUID(),
                        observation, baseXp);
            } catch (RuntimeException unavailable) {
                valid = false;
            }
        } catch (RuntimeException unavailable) {
            valid = false;
        }
    }

    private static boolean sourceCurrent(
            Object token,
            BlockRepairCompletion.Receipt receipt
    ) {
        // The receipt must carry the same player and observation objects and the same baseXp. The
        // world must still be in the checked post-debit state.
        return token instanceof RepairExperienceScope s
                && s.submitted && s.paid && s.actorUnchanged()
                && receipt.player() == s.player
                && receipt.observation() == s.observation
                && receipt.baseXp() == s.baseXp
                && s.inventoryMatches(true) && s.physicalAfter();
    }

    @Override
    public void close() {
        // A close from another thread does nothing. remove(uuid, this) only unmaps this exact
        // scope, so a rejected overlapping scope cannot unregister the first one.
        if (Thread.currentThread() != thread) return;
        open = false;
        COMPLETING.remove(player.getUUID(), this);
    }
}
