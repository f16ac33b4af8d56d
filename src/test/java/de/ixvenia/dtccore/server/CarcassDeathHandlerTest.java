/*
 * Checks that an animal with carcass yield data leaves one CarcassEntity instead of its normal
 * drops, and that exclusions, babies, named animals, the per-chunk cap and the global switch keep
 * the normal drops. `kill` spawns a mob holding a bone, deals 1000 generic damage, and counts
 * carcasses and item entities in that mob's chunk column as "carcasses/items". Each kill uses its
 * own 16-block z band, so counts from earlier kills never mix in. Tag bindings and config values
 * are changed inside try/finally, so later tests on the shared server see the restored values.
 */
package de.ixvenia.dtccore.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.ModConfigSpec;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.living.LivingDropsEvent;
import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.entity.CarcassEntity;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class CarcassDeathHandlerTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);
    /**
     * Holds the most recent mob so a test can post a second drops event for that same entity.
     */
    private static Mob lastKilled;

    /** Kills a mob holding a bone at (x, 64, z); gives "carcasses/dropped items" then in its chunk column. */
    private static String kill(EntityType<? extends Mob> type, double x, double z, Consumer<Mob> setup) {
        ServerLevel level = START.server.overworld();
        // The bone goes into the main hand before `setup` runs, so a setup hook still sees and can
        // change it.
        Mob mob = type.create(level, null);
        mob.setPos(x, 64, z);
        mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BONE));
        setup.accept(mob);
        level.addFreshEntity(mob);
        lastKilled = mob;
        // A damage of 1000 is enough to kill any of the mobs used here in one hit, which fires the
        // drops event synchronously.
        mob.hurtServer(level, level.damageSources().generic(), 1000.0F);
        // Flooring to a multiple of 16 gives the chunk's lowest block coordinate: for x 5000.5,
        // 5000.5/16 = 312.53, which floors to 312, and 312×16 = 4992. That matches the 4992–5008
        // box used in the first test.
        double minX = Math.floor(x / 16) * 16, minZ = Math.floor(z / 16) * 16;
        // A y range of −100 to 400 covers the whole height, so carcasses or items that fell or
        // bounced are still counted.
        AABB column = new AABB(minX, -100, minZ, minX + 16, 400, minZ + 16);
        return level.getEntitiesOfClass(CarcassEntity.class, column).size() + "/"
                + level.getEntitiesOfClass(ItemEntity.class, column).size();
    }

    /**
     * Looks up a config value by its dotted path in ServerConfig.SPEC and sets it; the unchecked
     * cast relies on T matching the type stored under that path.
     */
    @SuppressWarnings("unchecked")
    private static <T> void config(String path, T value) {
        ((ModConfigSpec.ConfigValue<T>) ServerConfig.SPEC.getValues().get(path)).set(value);
    }

    @Test
    void animalDeathReplacesItsDropsWithOneCarcass() {
        assertEquals("1/0", kill(EntityTypes.COW, 5000.5, 0.5, mob -> { }));
        CarcassEntity carcass = START.server.overworld().getEntitiesOfClass(CarcassEntity.class,
                new AABB(4992, -100, 0, 5008, 400, 16)).get(0);
        assertEquals("minecraft:cow", carcass.originalEntityType());
        // The roll is random, so only the range of the cow's yield data is asserted.
        assertTrue(carcass.remainingMeat() >= 4 && carcass.remainingMeat() <= 6, "meat rolled from the cow's yield data");
        // A repeated drops event for the same animal makes no second carcass.
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(lastKilled, START.server.overworld().damageSources().generic(),
                new ArrayList<>(), true));
        assertEquals(1, START.server.overworld().getEntitiesOfClass(CarcassEntity.class,
                new AABB(4992, -100, 0, 5008, 400, 16)).size());
        // A mob without a yield definition keeps its drops.
        assertEquals("0/1", kill(EntityTypes.ZOMBIE, 5000.5, 16.5, mob -> { }));
    }

    @Test
    void excludedTagConfigFiltersAndChunkCapKeepTheNormalDrops() {
        var types = BuiltInRegistries.ENTITY_TYPE;
        List<Holder<EntityType<?>>> excluded = new ArrayList<>();
        // Copies the tag's current members, or none if the tag is unbound, so the finally block
        // can restore exactly that set.
        types.get(CarcassDeathHandler.EXCLUDED_CARCASS_ENTITIES).ifPresent(set -> set.forEach(excluded::add));
        List<Holder<EntityType<?>>> withGoat = new ArrayList<>(excluded);
        withGoat.add(types.wrapAsHolder(EntityTypes.GOAT));
        // Rebinding the tag with the goat added excludes goats only for the one kill inside the
        // try block.
        types.bindTag(CarcassDeathHandler.EXCLUDED_CARCASS_ENTITIES, withGoat);
        try {
            assertEquals("0/1", kill(EntityTypes.GOAT, 5000.5, 32.5, mob -> { }));
        } finally {
            types.bindTag(CarcassDeathHandler.EXCLUDED_CARCASS_ENTITIES, excluded);
        }
        // An age of −24000 makes the sheep a baby, and babies keep their normal drops.
        assertEquals("0/1", kill(EntityTypes.SHEEP, 5000.5, 48.5, mob -> ((AgeableMob) mob).setAge(-24000)));
        try {
            config("carcass.processNamedAnimals", false);
            assertEquals("0/1", kill(EntityTypes.COW, 5000.5, 64.5, mob -> mob.setCustomName(Component.literal("Bessie"))));
            config("carcass.maxPerChunk", 1);
            // With a cap of 1, the first cow in the chunk column z 80–96 still gets a carcass.
            assertEquals("1/0", kill(EntityTypes.COW, 5000.5, 80.5, mob -> { }));
            // This cow at (5002.5, 82.5) is in the same column, so it keeps its drops, and the
            // count shows both the earlier carcass and its item.
            assertEquals("1/1", kill(EntityTypes.COW, 5002.5, 82.5, mob -> { }));
            config("carcass.enabled", false);
            assertEquals("0/1", kill(EntityTypes.COW, 5000.5, 96.5, mob -> { }));
        } finally {
            // Resets to true, 32 and true so later tests on the shared server run with these
            // values.
            config("carcass.processNamedAnimals", true);
            config("carcass.maxPerChunk", 32);
            config("carcass.enabled", true);
        }
    }
}
