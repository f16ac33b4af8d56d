// Stand-in for the loader's RegisterRenderStateModifiersEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client.renderstate;

import de.calsator.neofab.fml.event.IModBusEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.bus.api.Event;

/**
 * Registers render state modifiers. They are kept for the whole client, like the loader's own
 * registry: avatar renderers run every avatar modifier, in registration order, after extracting.
 * Each new event starts a new registration round that replaces the modifiers of the last one.
 */
public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
    private static final List<AvatarRenderStateModifier> AVATAR_MODIFIERS = new CopyOnWriteArrayList<>();

    public RegisterRenderStateModifiersEvent() {
        AVATAR_MODIFIERS.clear();
    }

    public void registerAvatarEntityModifier(AvatarRenderStateModifier modifier) {
        AVATAR_MODIFIERS.add(modifier);
    }

    public static List<AvatarRenderStateModifier> avatarModifiers() {
        return List.copyOf(AVATAR_MODIFIERS);
    }
}
