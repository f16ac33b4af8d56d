/*
 * Checks on a client boot which renderer draws a villager named with the trader name key. With AI
 * off, the villager gets the HaendlerRenderer, whose submitted render type names the trader
 * texture. A villager with the same name but with AI gets no special renderer.
 */
package de.ixvenia.dtccore.haendler;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import de.calsator.neofab.Start;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import org.junit.jupiter.api.Test;

class HaendlerDarstellungClientTest {
    @Test
    void traderIsDrawnAsHumanWithItsOwnModels() {
        // Passing true boots with a client, which the renderer and Minecraft.getInstance().level
        // need.
        Start start = Start.boot(Path.of("target", "test-server"), true);
        start.client.join("haendler", 8600.5, 100, 0.5);
        Villager haendler = new Villager(EntityTypes.VILLAGER, Minecraft.getInstance().level);
        haendler.setNoAi(true);
        haendler.setCustomName(Component.translatable(HaendlerDarstellung.NAME_SCHLUESSEL));
        HaendlerRenderer renderer = assertInstanceOf(HaendlerRenderer.class, HaendlerDarstellung.fuerZustand());
        // The renderer chosen for the named villager without AI is that very same instance.
        assertSame(renderer, HaendlerDarstellung.fuer(haendler));
        HaendlerRenderState zustand = renderer.createRenderState();
        renderer.extractRenderState(haendler, zustand, 0.0F);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        // Submitting into a fresh collector lets the render type of the first submission be
        // inspected.
        renderer.submit(zustand, new PoseStack(), collector, new CameraRenderState());
        assertTrue(collector.submissions().getFirst().renderType().toString().contains(HaendlerRenderer.TEXTUR.toString()));

        // Same name key, but the AI is left on.
        Villager bewohner = new Villager(EntityTypes.VILLAGER, Minecraft.getInstance().level);
        bewohner.setCustomName(Component.translatable(HaendlerDarstellung.NAME_SCHLUESSEL));
        assertNull(HaendlerDarstellung.fuer(bewohner), "a villager with AI keeps its look");
    }
}
