/*
 * Registers the mod's sound events on one deferred register, each through the sound helper. The
 * helper files a supplier under the given name that builds a variable-range event whose id comes
 * from DtcCore.id with the same name. Harvest sounds come in three numbered variants held in
 * lists, so callers can pick one by index 0 to 2. Every other field calls sound during class
 * initialisation, so SOUND_EVENTS must stay declared first. Moved below them, it would still be
 * null at the first call and throw a NullPointerException.
 */
package de.ixvenia.dtccore.registry;

import de.ixvenia.dtccore.DtcCore;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "b7_core");

    public static final DeferredHolder<SoundEvent, SoundEvent> SKINNING_START = sound("skinning_start");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKINNING_CUT_1 = sound("skinning_cut_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKINNING_CUT_2 = sound("skinning_cut_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKINNING_LOOP = sound("skinning_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKINNING_FINISH = sound("skinning_finish");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKINNING_CANCEL = sound("skinning_cancel");
    public static final DeferredHolder<SoundEvent, SoundEvent> GUTTING_CUT = sound("gutting_cut");
    public static final DeferredHolder<SoundEvent, SoundEvent> BUTCHER_CUT = sound("butcher_cut");
    public static final DeferredHolder<SoundEvent, SoundEvent> BONE_CUT = sound("bone_cut");
    public static final DeferredHolder<SoundEvent, SoundEvent> BUTCHER_FINISH = sound("butcher_finish");
    public static final DeferredHolder<SoundEvent, SoundEvent> WASH_HANDS = sound("wash_hands");

    /**
     * The variants sit in order 0, 1, 2, and List.of makes the list unmodifiable.
     */
    public static final List<DeferredHolder<SoundEvent, SoundEvent>> HARVEST_SKIN = List.of(
            sound("harvest_skin_0"),
            sound("harvest_skin_1"),
            sound("harvest_skin_2")
    );
    public static final List<DeferredHolder<SoundEvent, SoundEvent>> HARVEST_BUTCHER = List.of(
            sound("harvest_butcher_0"),
            sound("harvest_butcher_1"),
            sound("harvest_butcher_2")
    );
    public static final List<DeferredHolder<SoundEvent, SoundEvent>> HARVEST_BONE = List.of(
            sound("harvest_bone_0"),
            sound("harvest_bone_1"),
            sound("harvest_bone_2")
    );

    public static final DeferredHolder<SoundEvent, SoundEvent> ZOMBIE_FEED = sound("zombie_feed");
    public static final DeferredHolder<SoundEvent, SoundEvent> BRAWLING_CLOTH_HIT =
            sound("brawling_cloth_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> BRAWLING_METAL_HIT =
            sound("brawling_metal_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> BRAWLING_HEAVY_HIT =
            sound("brawling_heavy_hit");

    private ModSounds() {
    }

    /**
     * The register entry is made at once on each call, in field order, while the SoundEvent itself
     * is only built when the supplier runs.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUND_EVENTS.register(name,
                () -> SoundEvent.createVariableRangeEvent(DtcCore.id(name)));
    }
}
