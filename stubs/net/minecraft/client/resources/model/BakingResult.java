// Stand-in for the game's model baking result: plain, only what b7_core calls.
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

/** The baked models, which the loader lets mods replace before they are used. */
public class BakingResult {
    private final Map<BlockState, BlockStateModel> blockStateModels;

    /** The map is used as given, so replacements land in it. */
    public BakingResult(Map<BlockState, BlockStateModel> blockStateModels) {
        this.blockStateModels = blockStateModels;
    }

    public Map<BlockState, BlockStateModel> blockStateModels() {
        return blockStateModels;
    }
}
