/*
 * Holds the mod's block register and its single entry, the butchering table.
 */
package de.ixvenia.dtccore.registry;

import de.ixvenia.dtccore.DtcCore;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

/**
 * Blocks register under "b7_core". The butchering table is a plain block; the timed table work
 * lives in TimedInteractionService.
 */
public final class ModBlocks {
    /**
     * Keyed by DtcCore.MOD_ID; the boot test finds the table as DtcCore.id("butchering_table").
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(DtcCore.MOD_ID);

    /**
     * The properties are a full copy of oak planks and are built by the supplier when the block is
     * registered.
     */
    public static final DeferredBlock<Block> BUTCHERING_TABLE = BLOCKS.registerSimpleBlock("butchering_table",
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS));

    private ModBlocks() {
    }
}
