// Stand-in for the game's EntityDataAccessor: plain, only what b7_core calls.
package net.minecraft.network.syncher;

// The key of one synced value: its id within the entity class chain and its serializer.
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
