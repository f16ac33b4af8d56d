/*
 * Maps a protection type to its icon texture under `textures/gui/protection`, named by the type's
 * serialized name.
 */
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.api.ProtectionType;

import net.minecraft.resources.Identifier;

public final class ProtectionIcons {
    private ProtectionIcons() {}

    public static Identifier texture(ProtectionType type) {
        return DtcCore.id("textures/gui/protection/" + type.serializedName() + ".png");
    }
}
