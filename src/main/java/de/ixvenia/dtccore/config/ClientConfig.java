/*
 * Declares the client config spec for a square-perimeter progress HUD and block-HP display, and
 * exposes typed getters over it. The static block builds every value and SPEC once, when the class
 * loads. Getters read the live value on each call. size and thickness adjust the stored numbers
 * before returning them.
 */
package de.ixvenia.dtccore.config;

import de.calsator.neofab.neoforge.common.ModConfigSpec;

/** Client-only presentation values. */
public final class ClientConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.IntValue SIZE;
    private static final ModConfigSpec.IntValue THICKNESS;
    private static final ModConfigSpec.IntValue OFFSET_X;
    private static final ModConfigSpec.IntValue OFFSET_Y;
    private static final ModConfigSpec.IntValue PROGRESS_COLOR;
    private static final ModConfigSpec.IntValue TRACK_COLOR;
    private static final ModConfigSpec.BooleanValue BLOCK_HP_HUD;
    private static final ModConfigSpec.BooleanValue PERSISTENT_DAMAGE_OVERLAY;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment("Square-perimeter HUD. Positions are GUI-scaled pixels from screen centre.",
                "Odd sizes are rounded down to preserve an exactly closed, uniformly paced perimeter.");
        SIZE = builder.defineInRange("size", 36, 16, 160);
        THICKNESS = builder.defineInRange("lineThickness", 2, 1, 8);
        OFFSET_X = builder.defineInRange("offsetX", 0, -2000, 2000);
        OFFSET_Y = builder.defineInRange("offsetY", 16, -2000, 2000);
        // The range spans every int, so any ARGB word is accepted. 0xFFE09B47 is negative as a
        // signed int, which is why the key is described as signed.
        PROGRESS_COLOR = builder.comment("ARGB signed integer. Default FFE09B47.")
                .defineInRange("progressColorArgb", 0xFFE09B47, Integer.MIN_VALUE, Integer.MAX_VALUE);
        TRACK_COLOR = builder.comment("ARGB signed integer. Default 66303030.")
                .defineInRange("trackColorArgb", 0x66303030, Integer.MIN_VALUE, Integer.MAX_VALUE);
        // push and pop nest these two switches under blockHp, so their keys become
        // blockHp.hudEnabled and blockHp.persistentDamageOverlay.
        builder.push("blockHp");
        BLOCK_HP_HUD = builder.define("hudEnabled", true);
        PERSISTENT_DAMAGE_OVERLAY = builder.define("persistentDamageOverlay", true);
        builder.pop();
        SPEC = builder.build();
    }

    private ClientConfig() {
    }

    public static int size() {
        // Clearing the low bit rounds odd sizes down: 37 becomes 36. The 16..160 range keeps the
        // result even and in range.
        return SIZE.get() & ~1;
    }

    public static int thickness() {
        // Caps thickness at a quarter of the even size, and never below 1: size 16 with
        // lineThickness 8 gives min(8, max(1, 4)) = 4.
        return Math.min(THICKNESS.get(), Math.max(1, size() / 4));
    }

    public static int offsetX() {
        return OFFSET_X.get();
    }

    public static int offsetY() {
        return OFFSET_Y.get();
    }

    public static int progressColor() {
        return PROGRESS_COLOR.get();
    }

    public static int trackColor() {
        return TRACK_COLOR.get();
    }

    public static boolean blockHpHudEnabled() {
        return BLOCK_HP_HUD.get();
    }

    public static boolean persistentDamageOverlayEnabled() {
        return PERSISTENT_DAMAGE_OVERLAY.get();
    }
}
