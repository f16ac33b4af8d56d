// Stand-in for the game's EntityDataSerializer: plain, only what b7_core calls.
package net.minecraft.network.syncher;

// The kind of a synced value (values are not sent anywhere in the stand-in).
public final class EntityDataSerializer<T> {
    /**
     * Holds only a name; the game's serializer supplies a network codec and a copy function for
     * values.
     */
    private final String name;

    EntityDataSerializer(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
