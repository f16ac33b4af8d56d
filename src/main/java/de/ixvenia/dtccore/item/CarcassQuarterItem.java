package de.ixvenia.dtccore.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Ein Viertel-Körper. Benutzen auf einem Block löst über diesen Pfad nichts aus.
 */
public final class CarcassQuarterItem extends Item {

    public CarcassQuarterItem(Properties properties) {
        super(properties);
    }

    /**
     * PASS leaves the use to other handlers, so this item never acts on a targeted block by
     * itself.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }
}
