/*
 * Keeps at most one timed sound per key and calls the supplied stop callback whenever a sound
 * leaves the map, whether it is replaced, stopped, expired or cleared. Callers register a sound
 * with replace and an expiry tick, then call expire each tick to stop the sounds that are due.
 */
package de.ixvenia.dtccore.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/** Verwaltet zeitlich begrenzte Sounds je Schlüssel ohne Minecraft-Abhängigkeiten. */
final class TableSoundSessions<T> {
    private final Map<Key, Entry<T>> entries = new HashMap<>();
    private final Consumer<T> stopSound;

    TableSoundSessions(final Consumer<T> stopSound) {
        this.stopSound = Objects.requireNonNull(stopSound);
    }

    void replace(final Key key, final T sound, final long expiresAtTick) {
        Objects.requireNonNull(sound);
        // Stops any previous sound for the key first; a null sound throws before that point, so
        // the old sound keeps playing.
        stop(key);
        this.entries.put(key, new Entry<>(sound, expiresAtTick));
    }

    void stop(final Key key) {
        final Entry<T> removed = this.entries.remove(key);
        if (removed != null) {
            this.stopSound.accept(removed.sound());
        }
    }

    void expire(final long nowTick) {
        final Iterator<Map.Entry<Key, Entry<T>>> iterator = this.entries.entrySet().iterator();
        while (iterator.hasNext()) {
            final Entry<T> entry = iterator.next().getValue();
            // Expiry is inclusive, so a sound expiring at tick 100 stops when nowTick is 100.
            // Removal goes through the iterator because removing from the HashMap directly during
            // the loop would throw.
            if (nowTick >= entry.expiresAtTick()) {
                iterator.remove();
                this.stopSound.accept(entry.sound());
            }
        }
    }

    /**
     * Stops every sound before emptying the map.
     */
    void clear() {
        for (final Entry<T> entry : this.entries.values()) {
            this.stopSound.accept(entry.sound());
        }
        this.entries.clear();
    }

    int size() {
        return this.entries.size();
    }

    /** Schlüssel aus Session, Dimension und Position; hält gleichzeitige Sounds auseinander. */
    record Key(long sessionId, String dimension, long position) {
    }

    private record Entry<T>(T sound, long expiresAtTick) {
    }
}
