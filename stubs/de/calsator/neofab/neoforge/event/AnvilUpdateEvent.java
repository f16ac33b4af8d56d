// Stand-in for the loader's AnvilUpdateEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

// The anvil's inputs changed: left/right slots, the entered name, the output the game computed,
// its level cost and how many right-hand items it uses. Canceled: no output.
public class AnvilUpdateEvent extends Event implements ICancellableEvent {
    private final ItemStack left;
    private final ItemStack right;
    private final String name;
    /**
     * The output and level cost are fixed here, and only the material cost has a setter, while the
     * loader's event also lets listeners replace the output and the cost.
     */
    private final ItemStack output;
    private final long cost;
    private int materialCost;
    private final Player player;

    public AnvilUpdateEvent(ItemStack left, ItemStack right, String name, ItemStack output, long cost,
            int materialCost, Player player) {
        this.left = left;
        this.right = right;
        this.name = name;
        this.output = output;
        this.cost = cost;
        this.materialCost = materialCost;
        this.player = player;
    }

    public ItemStack getLeft() {
        return left;
    }

    public ItemStack getRight() {
        return right;
    }

    public ItemStack getOutput() {
        return output;
    }

    public int getMaterialCost() {
        return materialCost;
    }

    public void setMaterialCost(int materialCost) {
        this.materialCost = materialCost;
    }
}
