/*
 * Checks that at draw-control rank 5, two client readings of a drawn bow reach a full draw at 14
 * ticks but not at 10. One reading is the field of view, the other the held item. The mixin
 * handlers are invoked by reflection on anonymous subclasses, with a lambda standing in for the
 * wrapped operation. Ranks come from CharacterViewsClientTest, and the player joins, holds a bow
 * and starts using it before any ticks.
 */
package de.ixvenia.dtccore.mixin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import de.calsator.neofab.Start;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Role;
import de.ixvenia.dtccore.api.skill.CharacterViewsClientTest;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The client's two readings of a drawn bow each take the draw-control rank once, as the server's release does. */
class BowDrawReadingClientTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), true);

    /** Runs a mixin's handler as the mixin runs it (the stand-in applies no mixins). */
    private static Object hook(Object mixin, String name, Object... arguments) throws Exception {
        // The first declared method with that name is used, and the arguments must fit its
        // parameters.
        Method method = Stream.of(mixin.getClass().getSuperclass().getDeclaredMethods())
                .filter(each -> each.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        return method.invoke(mixin, arguments);
    }

    @Test
    void atRankFiveTheDrawIsFullAtFourteenTicksAsOnTheServer() throws Exception {
        CharacterViewsClientTest.provideRanks();
        CharacterViewsClientTest.RANKS.put(Role.DRAW_CONTROL, 5);
        START.client.join("bow_draw", 13000.5, 100, 0.5);
        LocalPlayer player = Minecraft.getInstance().player;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
        player.startUsingItem(InteractionHand.MAIN_HAND);
        var view = new AbstractClientPlayerDrawControlTimingMixin() { };
        var hand = new ItemInHandRendererDrawControlTimingMixin() { };
        // The field of view leaves its 20-tick constant alone: it takes the rank through the ticks only.
        assertTrue(Stream.of(AbstractClientPlayerDrawControlTimingMixin.class.getDeclaredMethods())
                .noneMatch(method -> method.getReturnType() == float.class));
        for (int ticks : new int[] {10, 14}) {
            // Ticks only the difference, so the second pass goes from 10 to 14.
            START.client.tick(ticks - player.getTicksUsingItem());
            assertEquals(ticks, player.getTicksUsingItem());
            // getFieldOfViewModifier: getTicksUsingItem() / 20.0F; renderArmWithItem: the ticks drawn / 20.0F.
            float viewDraw = (int) hook(view, "dtc$bowTicks", player, (Operation<Integer>) arguments -> player.getTicksUsingItem()) / 20.0F;
            // The hand's fraction divides the ticks by the handler's adjusted duration instead of
            // 20.
            float handDraw = player.getTicksUsingItem() / (float) hook(hand, "dtc$bowDuration", 20.0F);
            // Full at 14 but not at 10 means the adjusted threshold lies above 10 and at most 14
            // ticks.
            assertEquals(ticks == 14, viewDraw >= 1.0F, "view at " + ticks);
            assertEquals(ticks == 14, handDraw >= 1.0F, "hand at " + ticks);
        }
        START.client.leave();
    }
}
