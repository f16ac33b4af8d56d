/*
 * Checks how a held item maps to a butchering tool profile, and what that profile does to skinning
 * yield, yield bonuses and work durations. Every case runs against one booted test server.
 * skinYield turns a tool into a real leather count by building a cow carcass, locking it for a
 * worker and completing a SKIN action. withTag rebinds an item tag for the length of a check, so
 * data-pack overrides can be tested and then undone.
 */
package de.ixvenia.dtccore.survival.harvesting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.calsator.neofab.Start;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.data.AnimalYieldDataManager;
import de.ixvenia.dtccore.data.ResolvedAnimalYieldDefinition;
import de.ixvenia.dtccore.data.ToolQuality;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.registry.ModEntities;
import de.ixvenia.dtccore.registry.ModItems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ButcheringToolsTest {
    /**
     * Booted once when the class loads; every test here shares its overworld.
     */
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    /** Leather from skinning a carcass with 100 hide, with the profile of the held tool. */
    private static int skinYield(ItemStack tool) {
        ServerLevel level = START.server.overworld();
        Cow cow = new Cow(EntityTypes.COW, level);
        CarcassEntity carcass = new CarcassEntity(ModEntities.ANIMAL_CARCASS.get(), level);
        carcass.initializeFrom(cow, AnimalYieldDataManager.find(EntityTypes.COW).orElseThrow(),
                new ResolvedAnimalYieldDefinition.YieldRoll(Items.BEEF, 100, 100, 0, 0, 100, Map.of()), level.getGameTime());
        UUID worker = UUID.randomUUID();
        // completeAction gets the same worker UUID and 1L that locked the carcass, so the lock has
        // to come first; the leather stacks in its result are then summed.
        carcass.tryLock(worker, 1L, HarvestAction.SKIN, level.getGameTime(), 1);
        return carcass.completeAction(worker, 1L, HarvestAction.SKIN, ButcheringTools.forStack(tool), level.getGameTime())
                .stream().filter(stack -> stack.is(Items.LEATHER)).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void shippedToolTagsSetCategoryQualityAndYield() {
        List<String> found = new ArrayList<>();
        // Pairs of items in one category with different materials show the quality bonus: GOOD
        // raises the sword's 80 to 88 and OTHER's 50 to 55, ten percent each.
        for (Item item : List.of(Items.IRON_SWORD, Items.DIAMOND_SWORD, Items.IRON_AXE, Items.SHEARS, Items.FLINT,
                Items.IRON_HOE, ModItems.STELLIUM_SPEAR.get(), Items.STICK, Items.IRON_PICKAXE)) {
            ButcheringTools.Profile profile = ButcheringTools.forStack(new ItemStack(item));
            found.add(profile.category() + " " + profile.quality() + " " + skinYield(new ItemStack(item)));
        }
        // The stick and the iron pickaxe both resolve to NONE with UNSUITABLE quality and give no
        // leather at all.
        assertEquals(List.of("SWORD SIMPLE 80", "SWORD GOOD 88", "AXE SIMPLE 60", "SHEARS SIMPLE 50",
                "OTHER IMPROVISED 30", "OTHER SIMPLE 50", "OTHER GOOD 55", "NONE UNSUITABLE 0", "NONE UNSUITABLE 0"), found);
    }

    /** Binds an item tag for the duration of the check, as a data pack would. */
    private static void withTag(TagKey<Item> tag, Item item, Runnable check) {
        var items = BuiltInRegistries.ITEM;
        // Snapshot of the tag's current holders; if the tag is unbound this list stays empty, and
        // the restore then binds an empty tag.
        List<Holder<Item>> before = new ArrayList<>();
        items.get(tag).ifPresent(set -> set.forEach(before::add));
        List<Holder<Item>> with = new ArrayList<>(before);
        with.add(items.wrapAsHolder(item));
        items.bindTag(tag, with);
        try {
            check.run();
        } finally {
            // Restoring in finally puts the original binding back even when the check throws, so
            // later checks see the shipped tags.
            items.bindTag(tag, before);
        }
    }

    @Test
    void exclusionQualityTagsAndCategoryOrderOverrideTheRest() {
        // Putting the iron sword in the exclusion tag makes it unsuitable, although it is still a
        // sword in the shipped category tags.
        withTag(ButcheringTools.EXCLUDED, Items.IRON_SWORD,
                () -> assertFalse(ButcheringTools.isSuitable(new ItemStack(Items.IRON_SWORD))));
        // An explicit quality tag beats the flint's improvised material.
        withTag(ToolQuality.PROFESSIONAL.itemTag(), Items.FLINT, () -> assertEquals(
                new ButcheringTools.Profile(ButcheringTools.Category.OTHER, ToolQuality.PROFESSIONAL),
                ButcheringTools.forStack(new ItemStack(Items.FLINT))));
        // Knife wins over axe for an item in both category tags.
        withTag(TagKey.create(Registries.ITEM, DtcCore.id("butchering_tools/knives")),
                Items.IRON_AXE, () -> assertEquals(ButcheringTools.Category.KNIFE,
                        ButcheringTools.forStack(new ItemStack(Items.IRON_AXE)).category()));
    }

    @Test
    void yieldAndDurationMathKeepItsBounds() {
        ButcheringTools.Profile knife = new ButcheringTools.Profile(ButcheringTools.Category.KNIFE, ToolQuality.SIMPLE);
        // Each clean-dressing rank adds 20 %; freshness above 1 does not raise the yield.
        assertEquals(List.of(10, 20, 12, 5, 0), List.of(CleanDressingYield.adjust(knife, 10, 1.0F, 0),
                CleanDressingYield.adjust(knife, 10, 1.0F, 5), CleanDressingYield.adjust(knife, 10, 2.0F, 1),
                CleanDressingYield.adjust(knife, 10, 0.5F, 0), CleanDressingYield.adjust(knife, 10, Float.NaN, 3)));
        // Ranks above 5 are rejected with an exception, not clamped.
        assertThrows(IllegalArgumentException.class, () -> CleanDressingYield.adjust(knife, 10, 1.0F, 6));
        // A huge base is capped at 16,384, the same ceiling adjustYield reaches below.
        assertEquals(16_384, CleanDressingYield.adjust(knife, 1_000_000, 1.0F, 5));
        // Durations and durability costs never round positive work down to nothing; all stay capped.
        assertEquals(List.of(1, 0, 180_000, 1, 16_384), List.of(ToolQuality.PROFESSIONAL.adjustDurationTicks(1),
                ToolQuality.GOOD.adjustDurationTicks(0), ToolQuality.UNSUITABLE.adjustDurationTicks(1_000_000),
                ToolQuality.PROFESSIONAL.adjustDurabilityCost(1), ToolQuality.PROFESSIONAL.adjustYield(100_000, 1.0F)));
    }
}
