/*
 * Boots a client test server and checks three client hooks that a companion skills mod fills: the
 * character level view, the skill ranks view and the skills screen opener. Each hook accepts only
 * its first registration, which returns true; later ones return false and have no effect. The
 * level provider reads a shared AtomicLong and a one-slot owner array, and the rank provider reads
 * the shared RANKS map, so changing them between calls changes what the next read reports.
 */
package de.ixvenia.dtccore.api.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.ixvenia.dtccore.api.CharacterSkillsClientApi;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.Test;

/** The client views a companion skills mod fills. */
public class CharacterViewsClientTest {
    /** The ranks the companion's client view shows; its provider is registered once per JVM, as the first wins. */
    public static final Map<CharacterSkillRanks.Role, Integer> RANKS = new EnumMap<>(CharacterSkillRanks.Role.class);

    /**
     * Fills RANKS with each role's baseline rank and registers the provider only on the first
     * call. A non-empty map means it already ran, so later callers in the same JVM skip a
     * registration that would now return false and fail the assertion.
     */
    public static synchronized void provideRanks() {
        if (!RANKS.isEmpty()) return;
        for (CharacterSkillRanks.Role role : CharacterSkillRanks.Role.values()) RANKS.put(role, role.baselineRank());
        assertTrue(ClientSkillRanks.registerProvider(player -> Optional.of(new ClientSkillRanks.Projection(
                player.getUUID(), CharacterSkillRanks.CATALOG_ID, 1, 2, RANKS))));
    }

    @Test
    void theLevelViewFeedsTheXpNoticeAndOnlyTheLocalPlayersViewsCount() {
        var start = Start.boot(Path.of("target", "test-server"), true);
        ServerPlayer server = start.client.join("views", 10000.5, 100, 200.5);
        Player local = Minecraft.getInstance().player;
        var lifetimeXp = new AtomicLong(100);
        UUID[] owner = {local.getUUID()};
        // The provider ignores its player argument and always names owner[0] as the view's owner,
        // so the emptiness checked below is decided after the provider returns.
        assertTrue(ClientCharacterLevel.registerProvider(player -> Optional.of(new ClientCharacterLevel.View(
                owner[0], 3, 0, 10, 100, lifetimeXp.get(), false))));
        assertFalse(ClientCharacterLevel.registerProvider(player -> Optional.empty()));
        start.client.tick(1);
        // Lifetime XP goes from 100 to 130 between two ticks, and the HUD shows the 30 difference
        // as the "+30" notice.
        lifetimeXp.set(130);
        start.client.tick(1);
        assertTrue(start.client.drawHud().graphics().drawnText().contains("+30"));
        // The server-side player gets no view, and once owner[0] stops matching the local UUID,
        // neither does the local player.
        assertTrue(ClientCharacterLevel.read(server).isEmpty());
        owner[0] = UUID.randomUUID();
        assertTrue(ClientCharacterLevel.read(local).isEmpty());

        provideRanks();
        // RANKS is read on every call, so raising DRAW_CONTROL to 4 after registration shows up in
        // the next read.
        RANKS.put(CharacterSkillRanks.Role.DRAW_CONTROL, 4);
        assertFalse(ClientSkillRanks.registerProvider(player -> Optional.empty()));
        assertEquals(4, ClientSkillRanks.read(local).orElseThrow().rank(CharacterSkillRanks.Role.DRAW_CONTROL));
        assertTrue(ClientSkillRanks.read(server).isEmpty());

        var opened = new AtomicInteger();
        var screen = new Object();
        // With no screen hook registered yet, open reports false.
        assertFalse(CharacterSkillsClientApi.open());
        // incrementAndGet() > 0 is always true, so open succeeds and counts one call; the
        // predicate accepts only this exact screen object.
        assertTrue(CharacterSkillsClientApi.register(() -> opened.incrementAndGet() > 0, candidate -> candidate == screen));
        assertFalse(CharacterSkillsClientApi.register(() -> false, candidate -> true));
        assertTrue(CharacterSkillsClientApi.open());
        assertEquals(1, opened.get());
        assertTrue(CharacterSkillsClientApi.isSkillsScreen(screen));
        assertFalse(CharacterSkillsClientApi.isSkillsScreen(new Object()));
    }
}
