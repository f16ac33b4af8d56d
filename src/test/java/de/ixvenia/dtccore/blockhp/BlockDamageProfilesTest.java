/*
 * Boots the server, whose data reload binds block-damage profiles to items, then checks how
 * BlockDamageProfiles.resolve chooses one. The repair hammer gets its data profile, which is the
 * same instance held in resolvedDataProfiles. An empty stack gets HAND, and an item without a
 * profile, here a stick, falls back to GENERIC_TOOL.
 */
package de.ixvenia.dtccore.blockhp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.calsator.neofab.Start;
import de.ixvenia.dtccore.registry.ModItems;
import java.nio.file.Path;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class BlockDamageProfilesTest {
    @Test
    void theServerDataReloadBindsDataProfilesToItemsAndOthersFallBack() {
        Start.boot(Path.of("target", "test-server"), false);
        BlockDamageProfile hammer = BlockDamageProfiles.resolve(new ItemStack(ModItems.REPAIR_HAMMER.get()));
        assertEquals("b7_core:repair_hammer", hammer.id());
        assertEquals(12.5, hammer.baseBlockDamage());
        assertSame(hammer, BlockDamageProfiles.resolvedDataProfiles().get(ModItems.REPAIR_HAMMER.get()));
        assertSame(BlockDamageProfiles.HAND, BlockDamageProfiles.resolve(ItemStack.EMPTY));
        assertSame(BlockDamageProfiles.GENERIC_TOOL, BlockDamageProfiles.resolve(new ItemStack(Items.STICK)));
    }
}
