/*
 * Declares the data attachment types this mod hangs on game objects, all through one deferred
 * register under the "b7_core" namespace. Each type gets a default-value factory, and some also
 * get a codec for saving, copy-on-death and client sync. The presence or absence of serialize,
 * copyOnDeath and sync on each builder decides whether a value survives reloads, respawns and
 * reaches the client. Holders resolve only after ATTACHMENT_TYPES has been registered.
 */
package de.ixvenia.dtccore.registry;

import com.mojang.serialization.Codec;

import de.ixvenia.dtccore.blockhp.ChunkDamageData;
import de.ixvenia.dtccore.harvest.NaturalHarvestData;
import de.ixvenia.dtccore.survival.hazard.DangerPlayerData;
import de.ixvenia.dtccore.survival.perception.PerceptionMemory;

import net.minecraft.network.codec.ByteBufCodecs;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;

public final class ModAttachments {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister.create(
        NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
        "b7_core"
    );

    /**
     * The second serialize argument decides whether to write at all, so the flag is saved only
     * while true and reloads as the default false otherwise; it is kept across death and synced as
     * a boolean.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> BLOODY_HANDS =
        ATTACHMENT_TYPES.register("bloody_hands", () -> AttachmentType.<Boolean>builder(() -> false)
            .serialize(Codec.BOOL.fieldOf("value"), value -> value)
            .copyOnDeath()
            .sync(ByteBufCodecs.BOOL)
            .build());

    /**
     * The codec limits saved values to 0 through 3, so an out-of-range value fails encoding or
     * decoding. Zero is not written: a level of 2 saves as value 2, while 0 is omitted and comes
     * back as the default 0.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> BLOOD_LEVEL =
        ATTACHMENT_TYPES.register("blood_level", () -> AttachmentType.<Integer>builder(() -> 0)
            .serialize(Codec.intRange(0, 3).fieldOf("value"), value -> value != 0)
            .copyOnDeath()
            .sync(ByteBufCodecs.VAR_INT)
            .build());

    /**
     * Synced to clients but never serialized, so the value is lost on reload and restarts at 0.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> ACTIVE_ACTION =
        ATTACHMENT_TYPES.register("active_action", () -> AttachmentType.<Integer>builder(() -> 0)
            .sync(ByteBufCodecs.VAR_INT)
            .build());

    /**
     * Neither serialized nor synced; each holder gets a fresh PerceptionMemory on first access and
     * loses it on unload.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PerceptionMemory>> PERCEPTION_MEMORY =
        ATTACHMENT_TYPES.register("perception_memory", () -> AttachmentType.<PerceptionMemory>builder(PerceptionMemory::new)
            .build());

    /**
     * In-memory flag only, defaulting to false and not saved or synced.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> CARCASS_CAPTURED =
        ATTACHMENT_TYPES.register("carcass_captured", () -> AttachmentType.<Boolean>builder(() -> false)
            .build());

    /**
     * Uses serializable with a ChunkDamageData factory, so saving and loading go through
     * ChunkDamageData's own serialization rather than a codec.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ChunkDamageData>> BLOCK_DAMAGE =
        ATTACHMENT_TYPES.register("block_damage", () -> AttachmentType.serializable(ChunkDamageData::new)
            .build());

    /**
     * Per-player danger state, serialized with {@code DangerPlayerData.CODEC} and copied on death.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<DangerPlayerData>> DANGER_STATE =
        ATTACHMENT_TYPES.register("danger_state", () -> AttachmentType.builder(DangerPlayerData::initial)
            .serialize(DangerPlayerData.CODEC)
            .copyOnDeath()
            .build());

    /**
     * Natural-harvest cell data; serialized only when it holds cells and not copied on death.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<NaturalHarvestData>> NATURAL_HARVEST =
        ATTACHMENT_TYPES.register("natural_harvest", () -> AttachmentType
            .builder(() -> NaturalHarvestData.EMPTY)
            .serialize(NaturalHarvestData.MAP_CODEC, data -> !data.cells().isEmpty())
            .build());

    private ModAttachments() {
    }
}
