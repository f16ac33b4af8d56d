// Stand-in for the loader's DeferredBlock: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

// A DeferredHolder of a block.
public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> {
    protected DeferredBlock(Identifier id) {
        super(Registries.BLOCK, id);
    }
}
