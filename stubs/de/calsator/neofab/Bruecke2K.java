// Stand-in for the loader's Bruecke2K: plain, only what b7_core calls.
package de.calsator.neofab;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.util.context.ContextKey;

import org.jspecify.annotations.Nullable;

/** Client helpers of the loader bridge; each delegates to the game class that carries the member. */
public final class Bruecke2K {
    private Bruecke2K() {
    }

    public static <T> void renderDataSet(EntityRenderState state, ContextKey<T> key, @Nullable T value) {
        state.setRenderData(key, value);
    }

    public static <T> @Nullable T renderDataGet(EntityRenderState state, ContextKey<T> key) {
        return state.getRenderData(key);
    }

    /** The innermost scissor area of the GUI being drawn; the stand-in's GUI never sets one. */
    public static @Nullable ScreenRectangle scissorPeek(GuiGraphicsExtractor graphics) {
        // The graphics is never read, so a scissor area enabled on it is not reported; the game's
        // own scissor stack yields null only while it is empty.
        return null;
    }

    public static void guiElement(GuiGraphicsExtractor graphics, GuiElementRenderState element) {
        graphics.submitGuiElement(element);
    }

    public static NativeImage originalImage(SpriteContents contents) {
        return contents.getOriginalImage();
    }

    public static int screen_getLeftPos(InventoryScreen screen) {
        return screen.getLeftPos();
    }

    public static int screen_getTopPos(InventoryScreen screen) {
        return screen.getTopPos();
    }

    public static int screen_getImageHeight(InventoryScreen screen) {
        return screen.getImageHeight();
    }
}
