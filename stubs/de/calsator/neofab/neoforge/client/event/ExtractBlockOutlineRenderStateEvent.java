// Stand-in for the loader's ExtractBlockOutlineRenderStateEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when the outline of the looked-at block is prepared; cancelling hides the outline. */
public class ExtractBlockOutlineRenderStateEvent extends Event implements ICancellableEvent {
}
