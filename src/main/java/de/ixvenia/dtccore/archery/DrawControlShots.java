/*
 * Marks arrows fired from an eligible player's bow or crossbow with a DrawControlShot receipt in
 * the arrow's persistent data. shoot holds a Frame of the player, hand, weapon, slot, tool and
 * skill ranks around the firing call. spawn runs inside it: it writes a pending marker, uses
 * insert to learn whether the level accepted that entity, and only then swaps in the encoded
 * receipt after checking the Frame again. shot reads the receipt back and checks it against the
 * arrow's UUID and owner. All state lives in two thread-locals that each wrapper saves and
 * restores.
 */
package de.ixvenia.dtccore.archery;

import de.calsator.neofab.Bruecke2;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.BlockDamageProfiles;
import de.ixvenia.dtccore.tier.TieredToolSystem;
import de.ixvenia.dtccore.tier.ToolFamily;

import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.SpectralArrow;
import net.minecraft.world.item.ItemStack;

public final class DrawControlShots {
    /**
     * Frame of the shot being fired on this thread, or null when the current shot is not eligible.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();
    /**
     * Tracks the projectile being spawned and whether the level's insert ran and succeeded for it.
     */
    private static final ThreadLocal<Emission> EMISSION = new ThreadLocal<>();

    private DrawControlShots() {
    }

    private record Frame(
            ServerPlayer player,
            ServerLevel level,
            InteractionHand hand,
            ItemStack weapon,
            ItemStack components,
            int slot,
            CharacterSkillRanks.Snapshot ranks,
            TieredToolSystem.ResolvedTool tool,
            boolean crossbow
    ) {
    }

    private static final class Emission {
        final Projectile projectile;
        boolean attempted;
        boolean accepted;

        Emission(Projectile projectile) {
            this.projectile = projectile;
        }
    }

    private static boolean eligible(ServerPlayer player, ServerLevel level) {
        return player.level() == level
                && level.getServer().isSameThread()
                && !player.isRemoved()
                && player.isAlive()
                && !player.isCreative()
                && !player.isSpectator()
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    // Copy of the stack without its damage value, used to detect any other change to the weapon.
    private static ItemStack normalized(ItemStack item) {
        // Damage is removed so wear from firing does not count as a change to the weapon.
        var copy = item.copy();
        copy.remove(DataComponents.DAMAGE);
        return copy;
    }

    private static Frame capture(ServerLevel level, LivingEntity shooter, InteractionHand hand, ItemStack weapon) {
        if (!(shooter instanceof ServerPlayer player)
                || !eligible(player, level)
                || player.getItemInHand(hand) != weapon
                || weapon.getCount() != 1) {
            return null;
        }
        var family = DrawControlWeapons.family(weapon);
        if (family == null) return null;
        boolean crossbow = family == ToolFamily.CROSSBOW;
        var tool = TieredToolSystem.resolve(weapon).orElse(null);
        // The tool family must match and the weapon must use exactly the base bow or crossbow
        // block profile.
        if (tool == null
                || tool.family() != family
                || BlockDamageProfiles.resolve(weapon) != (crossbow ? BlockDamageProfiles.CROSSBOW : BlockDamageProfiles.BOW)) {
            return null;
        }
        var components = normalized(weapon);
        int selectedSlot = player.getInventory().getSelectedSlot();
        var snapshot = readRanks(level, player);
        // A missing snapshot or rank 0 produces no frame, consistent with receipts requiring rank
        // 1 or more.
        if (snapshot.isEmpty() || snapshot.get().rank(CharacterSkillRanks.Role.DRAW_CONTROL) == 0) {
            return null;
        }
        var frame = new Frame(
                player,
                level,
                hand,
                weapon,
                components,
                selectedSlot,
                snapshot.get(),
                tool,
                crossbow
        );
        // The structural checks run again after the rank read, so a frame is returned only if the
        // weapon, hand and slot still hold once that read completes.
        return structural(frame) ? frame : null;
    }

    private static boolean structural(Frame frame) {
        return eligible(frame.player, frame.level)
                && frame.player.getItemInHand(frame.hand) == frame.weapon
                && frame.player.getInventory().getSelectedSlot() == frame.slot
                && ItemStack.matches(frame.components, normalized(frame.weapon))
                && TieredToolSystem.resolve(frame.weapon).filter(frame.tool::equals).isPresent()
                && BlockDamageProfiles.resolve(frame.weapon)
                        == (frame.crossbow ? BlockDamageProfiles.CROSSBOW : BlockDamageProfiles.BOW);
    }

    private static Optional<CharacterSkillRanks.Snapshot> readRanks(ServerLevel level, ServerPlayer player) {
        try {
            // Any runtime failure counts as having no ranks, so the shot fires unmarked instead of
            // failing.
            return CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID());
        } catch (RuntimeException unavailable) {
            return Optional.empty();
        }
    }

    private static boolean current(Frame frame) {
        if (!structural(frame)) return false;
        var snapshot = readRanks(frame.level, frame.player);
        // Structure is checked before and after the rank read, and the ranks must equal the
        // captured ones, so a rank change between draw and spawn drops the mark.
        return snapshot.filter(frame.ranks::equals).isPresent() && structural(frame);
    }

    public static void shoot(
            ServerLevel level,
            LivingEntity shooter,
            InteractionHand hand,
            ItemStack weapon,
            Runnable original
    ) {
        var before = ACTIVE.get();
        var own = capture(level, shooter, hand, weapon);
        // A null capture is still set, which hides an outer frame so a nested shot cannot borrow
        // it.
        ACTIVE.set(own);
        try {
            original.run();
        } finally {
            if (before == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(before);
            }
        }
    }

    public static boolean nativeArrow(Projectile projectile) {
        // Exact class comparison leaves out subclasses of the two arrow types.
        return projectile.getClass() == Arrow.class || projectile.getClass() == SpectralArrow.class;
    }

    public static boolean marked(Projectile projectile) {
        // Checks only that the key is present, so an arrow holding the pending marker also counts.
        return nativeArrow(projectile)
                && Bruecke2.persistentData(projectile).contains(DrawControlShot.KEY);
    }

    public static Optional<DrawControlShot> shot(Projectile projectile) {
        if (!nativeArrow(projectile)
                || !(projectile.level() instanceof ServerLevel level)
                || !level.getServer().isSameThread()
                || projectile.isRemoved()
                || !(Bruecke2.persistentData(projectile).get(DrawControlShot.KEY) instanceof CompoundTag raw)) {
            return Optional.empty();
        }
        var result = DrawControlShot.decode(raw);
        var owner = projectile.getOwner();
        // The receipt must name this arrow's UUID and its current owner's UUID, so a copied tag or
        // a changed owner gives empty.
        return result.filter(shot -> shot.arrow().equals(projectile.getUUID())
                && owner != null
                && shot.owner().equals(owner.getUUID()));
    }

    public static Projectile spawn(Projectile projectile, ServerLevel level, Supplier<Projectile> original) {
        var frame = ACTIVE.get();
        if (frame == null
                || frame.level != level
                || !nativeArrow(projectile)
                || !current(frame)
                || projectile.level() != level
                || projectile.isRemoved()
                || projectile.getOwner() != frame.player
                || Bruecke2.persistentData(projectile).contains(DrawControlShot.KEY)) {
            return original.get();
        }
        DrawControlShot receipt;
        try {
            receipt = new DrawControlShot(
                    projectile.getUUID(),
                    frame.player.getUUID(),
                    frame.crossbow,
                    frame.ranks.rank(CharacterSkillRanks.Role.DRAW_CONTROL),
                    frame.tool.tier().number(),
                    frame.tool.materialClass(),
                    projectile.position()
            );
        } catch (IllegalArgumentException invalidPosition) {
            // A non-finite position, or any other value the receipt rejects, lets the arrow spawn
            // unmarked.
            return original.get();
        }
        // A pending marker is stored first and only replaced by the receipt once the spawn was accepted.
        var pending = new CompoundTag();
        pending.putInt("v", 1);
        pending.putString("state", "pending");
        Bruecke2.persistentData(projectile).put(DrawControlShot.KEY, pending);
        // The previous emission is saved so nested spawns each track their own projectile.
        var previous = EMISSION.get();
        var own = new Emission(projectile);
        EMISSION.set(own);
        try {
            var result = original.get();
            if (current(frame)
                    && result == projectile
                    && own.attempted
                    && own.accepted
                    && projectile.level() == level
                    && !projectile.isRemoved()
                    && level.getEntity(projectile.getUUID()) == projectile
                    && projectile.getOwner() == frame.player
                    && Bruecke2.persistentData(projectile).get(DrawControlShot.KEY) == pending) {
                Bruecke2.persistentData(projectile).put(DrawControlShot.KEY, receipt.encode());
            }
            return result;
        } finally {
            if (previous == null) {
                EMISSION.remove();
            } else {
                EMISSION.set(previous);
            }
        }
    }

    public static boolean insert(ServerLevel level, Entity entity, BooleanSupplier original) {
        var emission = EMISSION.get();
        // Only the first insert of the exact tracked projectile is recorded; later or unrelated
        // inserts pass straight through.
        if (emission == null || emission.projectile != entity || entity.level() != level || emission.attempted) {
            return original.getAsBoolean();
        }
        // attempted is set before the call, so a re-entrant insert of the same entity is not
        // recorded.
        emission.attempted = true;
        boolean accepted = original.getAsBoolean();
        emission.accepted = accepted;
        return accepted;
    }
}
