/*
 * Holds a copy-on-write listener list, and firePost hands the given entity to each listener in
 * registration order; a listener added during a dispatch is not seen by that dispatch.
 */
package de.ixvenia.dtccore.port;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;

/**
 * Listeners called after an entity tick via {@link #firePost}.
 */
public final class PortEntityTickEvents {

    private static final List<Consumer<Entity>> POST = new CopyOnWriteArrayList<>();

    private PortEntityTickEvents() {
    }

    public static void addPostListener(Consumer<Entity> listener) {
        POST.add(listener);
    }

    public static void firePost(Entity entity) {
        for (Consumer<Entity> listener : POST) {
            listener.accept(entity);
        }
    }
}
