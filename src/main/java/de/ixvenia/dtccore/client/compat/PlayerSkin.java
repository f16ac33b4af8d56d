package de.ixvenia.dtccore.client.compat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.client.event.EntityRenderersEvent;

/**
 * Maps the String player skin ids to a {@code PlayerSkin.Model} enum.
 */
public final class PlayerSkin {
    private PlayerSkin() {
    }

    public enum Model {
        WIDE("default"),
        SLIM("slim");

        private final String id;

        Model(String id) {
            this.id = id;
        }

        /** The skin id ("default" / "slim"). */
        public String id() {
            return this.id;
        }

        public static Model byName(String name) {
            // Any id other than "slim", including null or unknown ids, falls back to WIDE.
            return "slim".equals(name) ? SLIM : WIDE;
        }
    }

    /** Skin model for a client player, derived from the loaded skin. */
    public static Model model(AbstractClientPlayer player) {
        return Model.byName(player.m_108564_());
    }

    /** Skin models registered on the AddLayers event, as a Set. */
    public static Set<Model> skins(EntityRenderersEvent.AddLayers event) {
        // EnumSet drops duplicates, so "default" and unknown ids collapse into one WIDE entry;
        // iteration follows enum order.
        Set<Model> result = EnumSet.noneOf(Model.class);
        for (String id : event.getSkins()) {
            result.add(Model.byName(id));
        }
        return result;
    }
}
