// Stand-in for the game's KnownPack: plain, only what b7_core calls.
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}
