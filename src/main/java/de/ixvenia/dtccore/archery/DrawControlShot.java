/*
 * Immutable receipt of one draw-controlled shot: arrow and owner UUIDs, bow or crossbow, rank,
 * tool tier, material and launch position. The compact constructor rejects out-of-range or
 * non-finite values. encode writes a fixed tag layout, and decode accepts only that exact layout
 * with state "ready", returning empty rather than throwing on anything else. entityQuality and
 * blockProfile turn the stored tier, material and rank into damage factors.
 */
package de.ixvenia.dtccore.archery;

import de.ixvenia.dtccore.blockhp.BlockDamageProfile;
import de.ixvenia.dtccore.blockhp.BlockDamageProfiles;
import de.ixvenia.dtccore.tier.ToolFamily;
import de.ixvenia.dtccore.tier.ToolMaterialClass;
import de.ixvenia.dtccore.tier.ToolTier;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.phys.Vec3;

public record DrawControlShot(
        UUID arrow,
        UUID owner,
        boolean crossbow,
        int rank,
        int tier,
        ToolMaterialClass material,
        Vec3 origin
) {
    /**
     * Key under which the receipt, or the pending marker, is stored in an arrow's persistent data.
     */
    public static final String KEY = "b7_core:draw_control_shot";

    // Exact key set of an encoded receipt; any other layout is rejected on decode.
    private static final Set<String> KEYS = Set.of("v", "state", "arrow", "owner", "kind", "rank", "tier", "material", "x", "y", "z");
    /**
     * Rank must be 1..5 and tier 1..6; rank 0, which DrawControlRules accepts, never forms a
     * receipt.
     */
    public DrawControlShot {
        if (arrow == null
                || owner == null
                || rank < 1
                || rank > 5
                || tier < 1
                || tier > 6
                || material == null
                || origin == null
                || !Double.isFinite(origin.x)
                || !Double.isFinite(origin.y)
                || !Double.isFinite(origin.z)) {
            throw new IllegalArgumentException("shot receipt");
        }
    }

    public double entityQuality() {
        // Depends on the tier alone; the rank bonus is added separately in
        // DrawControlRules.damage.
        return ToolTier.byNumber(tier).damageMultiplier();
    }

    public BlockDamageProfile blockProfile() {
        var base = crossbow ? BlockDamageProfiles.CROSSBOW : BlockDamageProfiles.BOW;
        var family = crossbow ? ToolFamily.CROSSBOW : ToolFamily.BOW;
        // For example, a material factor of 1.0, a tier multiplier of 0.5 and rank 2 give 1.0 ×
        // (0.5 + 0.4) = 0.9.
        double factor = material.blockFactor(family)
                * (ToolTier.byNumber(tier).unsuitableBlockMultiplier() + DrawControlRules.blockBonus(rank));
        // Only baseBlockDamage is scaled; every other field is copied from the bow or crossbow
        // base profile.
        return new BlockDamageProfile(
                base.id(), base.weaponClass(), base.baseBlockDamage() * factor,
                base.attacksPerMinute(), base.impactTimeSeconds(), base.hitWindowEndSeconds(),
                base.powerAttacksPerMinute(), base.powerImpactTimeSeconds(), base.powerHitWindowEndSeconds(),
                base.exhaustionCost(), base.powerExhaustionMultiplier(), base.softMultiplier(),
                base.woodMultiplier(), base.glassMultiplier(), base.earthMultiplier(), base.organicMultiplier(),
                base.stoneMultiplier(), base.masonryMultiplier(), base.concreteMultiplier(), base.metalMultiplier(),
                base.reinforcedMetalMultiplier(), base.armorPenetration(), base.projectilePenetration(),
                base.effectiveRange(), base.falloffPerBlock(), base.qualityMultiplier(),
                base.powerAttackMultiplier(), base.durabilityCost(), base.ammoProfile(), base.explosionProfile(),
                base.maxAssemblyDamage()
        );
    }

    public CompoundTag encode() {
        var tag = new CompoundTag();
        tag.putInt("v", 1);
        // "ready" sets a finished receipt apart from the "pending" marker written during a spawn.
        tag.putString("state", "ready");
        tag.putString("arrow", arrow.toString());
        tag.putString("owner", owner.toString());
        tag.putString("kind", crossbow ? "crossbow" : "bow");
        tag.putInt("rank", rank);
        tag.putInt("tier", tier);
        tag.putString("material", material.name());
        tag.putDouble("x", origin.x);
        tag.putDouble("y", origin.y);
        tag.putDouble("z", origin.z);
        return tag;
    }

    public static Optional<DrawControlShot> decode(CompoundTag tag) {
        if (tag == null) return Optional.empty();
        try {
            // Key-set equality rejects extra or missing keys, so the two-key pending marker never
            // decodes.
            if (!tag.keySet().equals(KEYS)
                    || integer(tag, "v") != 1
                    || !text(tag, "state").equals("ready")) {
                return Optional.empty();
            }
            String kind = text(tag, "kind");
            if (!kind.equals("bow") && !kind.equals("crossbow")) {
                return Optional.empty();
            }
            // Bad rank, tier, UUID or material names throw IllegalArgumentException from the
            // constructor, the UUID parser or the enum valueOf, which is caught below.
            return Optional.of(new DrawControlShot(
                    uuid(tag, "arrow"),
                    uuid(tag, "owner"),
                    kind.equals("crossbow"),
                    integer(tag, "rank"),
                    integer(tag, "tier"),
                    ToolMaterialClass.valueOf(text(tag, "material")),
                    new Vec3(number(tag, "x"), number(tag, "y"), number(tag, "z"))
            ));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private static int integer(CompoundTag tag, String key) {
        // The tag type is checked, so a value stored as another type, such as the string "1", is
        // rejected rather than converted.
        if (!(tag.get(key) instanceof IntTag value)) throw new IllegalArgumentException("integer");
        return value.value();
    }

    private static double number(CompoundTag tag, String key) {
        if (!(tag.get(key) instanceof DoubleTag value)) throw new IllegalArgumentException("double");
        return value.value();
    }

    private static String text(CompoundTag tag, String key) {
        if (!(tag.get(key) instanceof StringTag value)) throw new IllegalArgumentException("text");
        return value.value();
    }

    // Accepts only the canonical string form of a UUID.
    private static UUID uuid(CompoundTag tag, String key) {
        String raw = text(tag, key);
        UUID value = UUID.fromString(raw);
        // The round trip rejects forms that fromString still parses but toString would print
        // differently, such as uppercase hex.
        if (!raw.equals(value.toString())) throw new IllegalArgumentException("UUID");
        return value;
    }
}
