// Stand-in for the game's Minecraft: plain, only what b7_core calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

/**
 * The one client. Its parts (options, font, GUI, sounds, textures, renderers) exist from the
 * start; player, level, hit result, game mode and connection stay null until the start puts the
 * client into a world.
 */
public class Minecraft {
    private static @Nullable Minecraft instance;

    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable HitResult hitResult;
    public @Nullable MultiPlayerGameMode gameMode;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final Window window = new Window(1.0);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final DeltaTracker deltaTracker = new DeltaTracker(0.0F);
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private EntityModelSet entityModels = new EntityModelSet(Map.of());
    private @Nullable ClientPacketListener connection;
    private boolean paused;
    private boolean windowActive = true;

    /**
     * This creates the client on first call, whereas in the game the instance is set when the
     * client is built at launch and getInstance never creates one.
     */
    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public void setWindowActive(boolean windowActive) {
        this.windowActive = windowActive;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    /** Installs the model layers known after the layer definitions were registered. */
    public void setEntityModels(EntityModelSet entityModels) {
        this.entityModels = entityModels;
    }

    /** A tick of the attack key: held on a block aimed at, the mining goes on; otherwise it stops. */
    public void continueAttack(boolean mouseHeld) {
        // The game also checks the item in use and that the aimed block is not air, and continues
        // mining at the hit position and face. Here any block hit calls startDestroyBlock with no
        // arguments.
        if (gameMode == null) return;
        if (mouseHeld && hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            gameMode.startDestroyBlock();
        } else {
            gameMode.stopDestroyBlock();
        }
    }
}
