// Stand-in for the game's TridentItem: plain, only what b7_core calls.
package net.minecraft.world.item;

public class TridentItem extends Item {
    /**
     * Unlike vanilla, this stub has no throwing or use behaviour.
     */
    public TridentItem(Properties properties) {
        super(properties);
    }
}
