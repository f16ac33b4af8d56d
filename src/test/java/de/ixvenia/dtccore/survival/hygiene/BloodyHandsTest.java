/*
 * Tests the bloody-hands rules: blood on the hands makes hand-eaten food risk poisoning, honey
 * cures it, raw meat in the inventory stains the hands, and rain washes blood off. The first test
 * works through events and ticks on the booted server. The second calls the service's helpers
 * directly to pin down the chance, contamination and wash rules.
 */
package de.ixvenia.dtccore.survival.hygiene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.ModConfigSpec;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.living.LivingEntityUseItemEvent;
import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.registry.ModEffects;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class BloodyHandsTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    @SuppressWarnings("unchecked")
    private static <T> ModConfigSpec.ConfigValue<T> config(String path) {
        // The caller picks T; a wrong type is not caught by this cast, only later where the value
        // is used.
        return (ModConfigSpec.ConfigValue<T>) ServerConfig.SPEC.getValues().get(path);
    }

    private static void eat(ServerPlayer player, ItemStack food) {
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(player, food));
    }

    @Test
    void bloodPoisonsHandEatenFoodTreatmentCuresRawMeatStainsAndRainWashes() {
        ModConfigSpec.ConfigValue<Double> chance = config("hygiene.foodPoisoningChance");
        // A chance of 1.0 makes poisoning certain; the finally block sets 0.10 again whatever
        // happens inside.
        chance.set(1.0);
        try {
            ServerPlayer eater = START.join("hyg_eater", 7300.5, 64, 3000.5);
            BloodyHandsService.setBloody(eater);
            eat(eater, new ItemStack(Items.BREAD));
            assertTrue(eater.hasEffect(ModEffects.FOOD_POISONING));
            eat(eater, new ItemStack(Items.HONEY_BOTTLE));
            assertFalse(eater.hasEffect(ModEffects.FOOD_POISONING));
        } finally {
            chance.set(0.10);
        }

        ServerPlayer butcher = START.join("hyg_butcher", 7310.5, 64, 3000.5);
        butcher.getInventory().setItem(0, new ItemStack(Items.BEEF));
        START.tick(20);
        // After 20 ticks with raw beef in slot 0, the hands hold blood level 2.
        assertEquals(2, BloodyHandsService.bloodLevel(butcher));

        // An anonymous subclass sets raining in its initializer, which gives a rainy level without
        // waiting for the weather.
        ServerLevel rainy = new ServerLevel(START.server, Level.OVERWORLD) {
            {
                raining = true;
            }
        };
        ServerPlayer walker = new ServerPlayer(START.server, rainy, UUID.randomUUID(), "hyg_rain");
        walker.setPos(0.5, 64, 0.5);
        rainy.addFreshEntity(walker);
        BloodyHandsService.setBloody(walker);
        for (int i = 0; i < 200; i++) rainy.tick(() -> true);
        assertEquals(2, BloodyHandsService.bloodLevel(walker));
    }

    @Test
    void onlyBloodyHandsAndHandEatenFoodRiskPoisoningAndBloodOnlyRises() {
        ServerPlayer player = START.join("hyg_rules", 7320.5, 64, 3000.5);
        assertFalse(BloodyHandsService.tryApplyFoodPoisoning(player, new ItemStack(Items.BREAD), true, 1.0, 600, 0));
        assertTrue(BloodyHandsService.contaminate(player, 1));
        // Even with bloody hands and a chance of 1.0, raw beef does not poison, and bread does not
        // either once the boolean flag is false.
        assertFalse(BloodyHandsService.tryApplyFoodPoisoning(player, new ItemStack(Items.BEEF), true, 1.0, 600, 0));
        assertFalse(BloodyHandsService.tryApplyFoodPoisoning(player, new ItemStack(Items.BREAD), false, 1.0, 600, 0));
        // The chance scales with blood level out of 3: level 1 turns 1.0 into 1/3, and level 3
        // leaves 0.1 unchanged.
        assertEquals(1.0 / 3.0, BloodyHandsService.effectiveFoodPoisoningChance(1, 1.0), 1e-9);
        assertEquals(0.1, BloodyHandsService.effectiveFoodPoisoningChance(3, 0.1), 1e-9);

        assertTrue(BloodyHandsService.contaminate(player, 3));
        // Contaminating to a level below the current 3 changes nothing and returns false.
        assertFalse(BloodyHandsService.contaminate(player, 2));
        assertTrue(BloodyHandsService.reduceBlood(player, 2));
        assertEquals(1, BloodyHandsService.bloodLevel(player));
        // Reducing by 5 when only 1 is left still returns true and leaves the hands clean.
        assertTrue(BloodyHandsService.reduceBlood(player, 5));
        assertFalse(BloodyHandsService.isBloody(player));
        // The inputs 41 and 40 sit on either side of the wash check's edge, and all-zero input is
        // not due.
        assertFalse(BloodyHandsService.rainWashDue(60, 41, 100));
        assertTrue(BloodyHandsService.rainWashDue(60, 40, 100));
        assertFalse(BloodyHandsService.rainWashDue(0, 0, 0));
    }
}
