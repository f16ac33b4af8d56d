/*
 * Computes a mining-damage multiplier from a block material and the held tool. The stack overload
 * reads tag membership and vanilla efficiency from the stack. The flag overload then decides in a
 * fixed order: empty hand 0.0125, repair hammer 0.35, primary tool 1.6, alternate tool 1.0, and
 * otherwise 1.15 when vanilla finds the tool efficient or 0.06 when it does not.
 */
package de.ixvenia.dtccore.blockhp;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

final class MiningToolEffectiveness {

    static final double BARE_HAND = 0.0125;
    static final double WRONG_TOOL = 0.06;
    static final double GENERAL_EFFECTIVE_TOOL = 1.15;
    // Primary ×1,6, Alternativtool ×1,0 und allgemein wirksames Vanilla-Werkzeug ×1,15.
    static final double PRIMARY_TOOL = 1.6;
    static final double ALTERNATE_TOOL = 1.0;
    static final double REPAIR_HAMMER = 0.35;

    private MiningToolEffectiveness() {
    }

    static double multiplier(BlockMaterial material, BlockState state, ItemStack tool) {
        if (tool.isEmpty()) {
            return BARE_HAND;
        }
        // A real stack counts as efficient by destroy speed or as the correct tool for drops.
        boolean vanillaEfficient = tool.getDestroySpeed(state) > 1.0F
                || (state.requiresCorrectToolForDrops() && tool.isCorrectToolForDrops(state));
        // empty is passed as false because an empty stack has already returned above.
        return multiplier(material, false, vanillaEfficient,
                tool.is(BlockHpTags.AXES), tool.is(BlockHpTags.PICKAXES),
                tool.is(BlockHpTags.SLEDGEHAMMERS), tool.is(BlockHpTags.CROWBARS),
                tool.is(BlockHpTags.WRENCHES), tool.is(BlockHpTags.REPAIR_TOOLS));
    }

    static double multiplier(BlockMaterial material, boolean empty, boolean vanillaEfficient,
            boolean axe, boolean pickaxe, boolean sledgehammer,
            boolean crowbar, boolean wrench, boolean repairHammer) {
        if (empty) {
            return BARE_HAND;
        }
        // The repair tag is checked before the material, so a repair hammer gets 0.35 even when it
        // also carries a primary tag.
        if (repairHammer) {
            return REPAIR_HAMMER;
        }
        // For example, a crowbar-tagged item on STONE is not primary but is alternate, giving 1.0,
        // while on LOOT_CONTAINER it is primary, giving 1.6. A tool that is both primary and
        // alternate always gets the primary value.
        boolean primary = switch (material) {
            case WOOD, REINFORCED_WOOD, DOOR_WOOD -> axe;
            case STONE, BRICK, MASONRY, CONCRETE, REINFORCED_CONCRETE -> pickaxe || sledgehammer;
            case GLASS -> pickaxe;
            case METAL, STEEL, REINFORCED_METAL, DOOR_METAL, VAULT_DOOR, GARAGE_DOOR -> pickaxe || sledgehammer || wrench;
            case MACHINE -> wrench || pickaxe;
            case LOOT_CONTAINER -> axe || crowbar;
            // These materials have no primary or alternate tool, so only the vanilla efficiency
            // check decides their multiplier.
            case SOFT, THIN_DECOR, EARTH, ORGANIC, UNKNOWN -> false;
        };
        if (primary) {
            return PRIMARY_TOOL;
        }
        boolean alternate = switch (material) {
            case WOOD, REINFORCED_WOOD, DOOR_WOOD -> crowbar || sledgehammer;
            case STONE, BRICK, MASONRY, CONCRETE, REINFORCED_CONCRETE -> crowbar;
            case GLASS -> crowbar;
            case METAL, STEEL, REINFORCED_METAL, DOOR_METAL, VAULT_DOOR, GARAGE_DOOR -> crowbar;
            case MACHINE -> crowbar;
            case LOOT_CONTAINER -> pickaxe || wrench;
            case SOFT, THIN_DECOR, EARTH, ORGANIC, UNKNOWN -> false;
        };
        if (alternate) {
            return ALTERNATE_TOOL;
        }
        return vanillaEfficient ? GENERAL_EFFECTIVE_TOOL : WRONG_TOOL;
    }
}
