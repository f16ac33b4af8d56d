/*
 * Calls the mod's hooks the way their mixins call them from vanilla entry points: key dispatch,
 * entity renderer registration, sprite atlas stitching and bow draw timing. Each check shows that
 * the hook hands back vanilla's value unchanged when its triggering condition is absent, and the
 * key test also shows the one case where dispatch is blocked. The server and client boot once,
 * when the class loads.
 */
package de.ixvenia.dtccore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.ixvenia.dtccore.archery.DrawControlTiming;
import de.ixvenia.dtccore.client.compat.RendererRegistrationConcurrencyGuard;
import de.ixvenia.dtccore.client.texture.TextureBudgetApplier;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The client entry points, the bow draw among them, as their mixins call them. */
class EntryPointJoinClientTest {
    /**
     * The raw key code these tests use for the harvest key.
     */
    private static final int HARVEST_KEY = 8;
    private static final Start START = Start.boot(Path.of("target", "test-server"), true);

    /** KeyboardHandler.keyPress: the loader's key event first, then the mappings unless the package claims the key. */
    private static KeyEvent press(int key) {
        KeyEvent event = new KeyEvent(key, 0, 0);
        // Posts the press on the loader's event bus first; the same event is then asked whether
        // keyboard dispatch should be blocked.
        NeoForge.EVENT_BUS.post(new InputEvent.Key(event, InputConstants.PRESS));
        return event;
    }

    @Test
    void theKeyAGroundPackageClaimsIsNotDispatched() {
        START.client.join("keys", 9000.5, 100, 0.5);
        Minecraft minecraft = Minecraft.getInstance();
        KeyEvent other = press(GLFW.GLFW_KEY_W);
        assertFalse(GroundPackageControls.blocksKeyboardDispatch(other));
        // An item entity just ahead of the player, at 9000.5, 101.3, 1.8, acts as the ground
        // package that makes the harvest key claimed.
        minecraft.level.addFreshEntity(new ItemEntity(minecraft.level, 9000.5, 101.3, 1.8, new ItemStack(Items.FLINT)));
        KeyEvent harvest = press(HARVEST_KEY);
        assertTrue(GroundPackageControls.blocksKeyboardDispatch(harvest));
        // W stays unblocked even while a package is in view; only the harvest key is claimed.
        assertFalse(GroundPackageControls.blocksKeyboardDispatch(other));
        // Releases the harvest key before leaving the world.
        NeoForge.EVENT_BUS.post(new InputEvent.Key(new KeyEvent(HARVEST_KEY, 0, 0), InputConstants.RELEASE));
        START.client.leave();
        // After leaving, no package is in view, so the harvest key is no longer blocked.
        assertFalse(GroundPackageControls.blocksKeyboardDispatch(new KeyEvent(HARVEST_KEY, 0, 0)));
    }

    @Test
    void registrationsAndAtlasesPassTheirJoinsUnchangedWithoutACause() {
        // EntityRenderers.register: without the two conflicting mods the provider goes straight into the map.
        Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
        EntityRendererProvider<ItemEntity> first = context -> null;
        // Returns the previous value like Map.put: null on the first insert, the first provider on
        // the second. The map keeps a single entry.
        assertNull(RendererRegistrationConcurrencyGuard.put(providers, EntityTypes.ITEM, first));
        assertSame(first, RendererRegistrationConcurrencyGuard.put(providers, EntityTypes.ITEM, context -> null));
        assertEquals(1, providers.size());
        // SpriteLoader.stitch: atlases other than the block atlas keep their very sprite list.
        List<SpriteContents> sprites = List.of();
        // The items atlas gets back the identical list instance, not a copy.
        assertSame(sprites, TextureBudgetApplier.apply(Identifier.withDefaultNamespace("textures/atlas/items.png"), sprites));
    }

    @Test
    void theBowDrawKeepsVanillaValuesWithoutATrustworthyDraw() {
        START.client.join("bow_view", 9010.5, 100, 0.5);
        var player = Minecraft.getInstance().player;
        ItemStack bow = new ItemStack(Items.BOW);
        // AbstractClientPlayer.getFieldOfViewModifier: not drawing this bow leaves the ticks and the 20-tick draw.
        assertEquals(7, DrawControlTiming.clientBowTicks(7, bow, player));
        assertEquals(20.0F, DrawControlTiming.clientBowDuration(20.0F, bow, player));
        player.setItemInHand(InteractionHand.MAIN_HAND, bow);
        player.startUsingItem(InteractionHand.MAIN_HAND);
        // A duration some other code already changed stays as it is.
        assertEquals(18.0F, DrawControlTiming.clientBowDuration(18.0F, bow, player));
        START.client.leave();
    }
}
