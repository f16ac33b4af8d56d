/*
 * Swaps the item stack codec's count field for OriginalStackCountCodec.field() at the one
 * MapCodec.orElse call found in ItemStack.
 */
package de.ixvenia.dtccore.mixin.stack;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.serialization.MapCodec;

import de.ixvenia.dtccore.inventory.OriginalStackCountCodec;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the count field of the item stack codec (vanilla: 1 to 99, 1 when missing) with the
 * mod's field up to OriginalStackLimits.CEILING. The field is built inside the codec's builder
 * lambda, so every method is searched; require and allow of 1 demand the single count field.
 */
@Mixin(ItemStack.class)
public abstract class ItemStackOriginalCountMixin {
    /**
     * remap is false because MapCodec comes from the serialization library, not the game, so its
     * method name is never remapped.
     */
    @WrapOperation(
            method = "*",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/serialization/MapCodec;orElse(Ljava/lang/Object;)Lcom/mojang/serialization/MapCodec;",
                    remap = false),
            require = 1,
            allow = 1)
    private static MapCodec<Integer> dtcCore$originalCount(MapCodec<Integer> count, Object fallback,
            Operation<MapCodec<Integer>> original) {
        // The vanilla count field and its fallback are ignored, and original is never called. What
        // a missing count decodes to is decided entirely by the replacement field.
        return OriginalStackCountCodec.field();
    }
}
