package de.ixvenia.dtccore.erfahrung;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.common.util.FakePlayer;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.CharacterProgressionApi;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Erfahrungs-Quellen des Spielers.
 *
 * <ul>
 *   <li><b>Abbau</b>: {@code max(1; min(hardness;10) * 10)}; selbst gesetzte Bloecke zahlen nichts.</li>
 *   <li><b>Handwerk</b>: {@code 3} je belegtem Einsatz-Slot; eine einzige Zutat in 1 oder 9 Slots
 *       zahlt nichts.</li>
 *   <li><b>Gutschrift</b>: von aussen gemeldete Betraege ueber {@link #gutschreiben}.</li>
 * </ul>
 *
 * <p>Buchung: Gutschriften sammeln sich je Spieler und werden alle {@link #TAKT} Ticks als
 * {@code HARVEST_CONFIRMED} mit frischer Revision ueber {@link CharacterProgressionApi} gebucht.
 * Beim Abmelden wird der offene Betrag noch einmal gebucht.</p>
 *
 * <p>Jeder Pfad ist in {@code try}/{@code catch}: Fehler hier duerfen den Server nicht stoeren.
 * Der Zustand liegt nur im Speicher.</p>
 */
@EventBusSubscriber(modid = "b7_core")
public final class ErfahrungsQuellen {

    private ErfahrungsQuellen() {}

    static final Logger LOG = LoggerFactory.getLogger("B7Erfahrung");

    // ── Wertetabelle ───────────────────────────────────────────────────────────

    /** EP je Haerte-Punkt (Block). */
    public static final double EP_JE_HAERTE = 10.0;

    /** Haerte-Deckel pro Block. */
    public static final double HAERTE_DECKEL = 10.0;

    /** EP je belegtem Einsatz-Slot beim Handwerk. */
    public static final int EP_JE_ZUTAT = 3;

    /** Ticks zwischen zwei Sammelbuchungen (2 Sekunden). */
    static final int TAKT = 40;

    /** Abbau-Entwertungsguard: Obergrenze gesetzter Blockstellen je Dimension. */
    static final int GESETZT_HOECHSTENS = 200_000;

    /** Alter in Ticks (1 h), ab dem ein gesetzter Block beim Aufraeumen vergessen wird. */
    static final long GESETZT_ALTER = 72_000;

    /** EP je Beute. */
    public static final long EP_JE_BEUTE = 10L;

    // ── Zustand (server thread) ────────────────────────────────────────────────

    /** Offener EP-Betrag je Spieler bis zur naechsten Buchung. */
    static final Map<UUID, Long> OFFEN = new HashMap<>();

    /** Fehlversuche je Spieler — nach Grenze wird der Rest verworfen. */
    static final Map<UUID, Integer> FEHLVERSUCHE = new HashMap<>();

    /** Entwertungsguard: je Dimension, Blockstelle -> Spieltick des Setzens. */
    static final Map<ResourceKey<Level>, Long2LongOpenHashMap> GESETZT = new HashMap<>();

    /** Warnung nur einmal loggen. */
    static boolean gemeldet = false;

    // ── Entscheidungslogik ─────────────────────────────────────────────────────

    /** EP fuer einen Abbau mit dieser Haerte; 0 bei nicht-abbaubaren Bloecken. */
    public static long abbauEp(float haerte) {
        // NaN fails every comparison, so it needs its own test; without it Math.round(NaN) gives 0
        // and the floor of 1 below would still pay 1 EP.
        if (haerte <= 0f || Float.isNaN(haerte)) {
            return 0; // Unzerstoerbar oder sofort abbaubar: keine EP.
        }
        // The result is always 1 to 100. Hardness 1.5 gives 15, hardness 0.04 rounds to 0 and is
        // raised to 1, and hardness 50 is capped at 10 and gives 100.
        return Math.max(1L, Math.round(Math.min(haerte, HAERTE_DECKEL) * EP_JE_HAERTE));
    }

    /**
     * EP fuer ein Handwerk: 3 je belegtem Einsatz-Slot. Eine einzige Zutat in 1 oder 9 Slots
     * zahlt nichts.
     *
     * @param belegteSlots Anzahl belegter Einsatz-Slots
     * @param verschiedene Anzahl verschiedener Zutaten
     */
    public static long handwerkEp(final int belegteSlots, final int verschiedene) {
        if (belegteSlots <= 0) {
            return 0;
        }
        // One item in all 9 slots pays 0, one item in the 4 slots of the 2x2 grid pays 12, and
        // three different items in 3 slots pay 9.
        if (verschiedene == 1 && (belegteSlots == 1 || belegteSlots == 9)) {
            return 0; // Ein Rohstoff in 1 oder 9 Slots: nur Umpacken.
        }
        return belegteSlots * (long) EP_JE_ZUTAT;
    }

    /**
     * Erfahrungs-Gutschrift von aussen. Der Betrag wird je Aufruf auf 1.000.000 gedeckelt und
     * mit dem naechsten Takt gebucht; Spieler, die nicht zaehlen, bekommen nichts.
     *
     * @param spieler  der Spieler, dem gutgeschrieben wird
     * @param betrag   gutzuschreibender Betrag
     */
    public static void gutschreiben(final ServerPlayer spieler, final long betrag) {
        try {
            // The null test must come before zaehlt, which dereferences the player.
            if (spieler == null || betrag <= 0 || !zaehlt(spieler)) {
                return;
            }
            // The cap applies per call only; repeated calls still add up in OFFEN until the next
            // booking.
            OFFEN.merge(spieler.getUUID(), Math.min(betrag, 1_000_000L), Long::sum);
        } catch (final RuntimeException | LinkageError etwas) {
            melde("Gutschrift", etwas);
        }
    }

    /** Zaehlt ueberhaupt etwas? Nur echte Spieler, weder im Kreativ- noch im Zuschauermodus. */
    static boolean zaehlt(final ServerPlayer spieler) {
        if (spieler instanceof FakePlayer || spieler.isCreative() || spieler.isSpectator()) {
            return false;
        }
        return true;
    }

    // ── Abbau ───────────────────────────────────────────────────────────────────

    /**
     * Bucht Abbau-EP nach der Haerte des Blocks. Schutzproben ({@link BlockHpApi#isProtectionProbe})
     * und abgebrochene Ereignisse zaehlen nicht; ein selbst gesetzter Block zahlt nichts.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void abbau(final BreakBlockEvent event) {
        try {
            // With LOWEST priority this runs after the other handlers, so isCanceled reflects
            // their final decision.
            if (event.isCanceled() || BlockHpApi.isProtectionProbe(event)) {
                return; // Abgebrochen oder nur eine Schutzprobe.
            }
            if (!(event.getPlayer() instanceof ServerPlayer spieler) || !zaehlt(spieler)
                    || !(event.getLevel() instanceof ServerLevel welt)) {
                return;
            }
            final var zustand = event.getState();
            final var stelle = event.getPos();
            if (zustand.isAir()) {
                return;
            }
            final var gesetzt = GESETZT.get(welt.dimension());
            // Breaking a recorded block removes its mark, so a later block at the same spot pays
            // again.
            if (gesetzt != null && gesetzt.containsKey(stelle.asLong())) {
                gesetzt.remove(stelle.asLong()); // Selbst gesetzt: Entwertungsschutz.
                return;
            }
            final long ep = abbauEp(zustand.getDestroySpeed(welt, stelle));
            if (ep > 0) {
                OFFEN.merge(spieler.getUUID(), ep, Long::sum);
            }
        } catch (final RuntimeException | LinkageError etwas) {
            melde("Abbau", etwas);
        }
    }

    /** Registriert Spielerplatzierungen fuer den Abbau-Entwertungsguard (mit Obergrenze). */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void gesetzt(final BlockEvent.EntityPlaceEvent event) {
        try {
            // Every ServerPlayer placement is recorded without the zaehlt test, so a block placed
            // in creative mode still pays nothing when it is broken later.
            if (!(event.getEntity() instanceof ServerPlayer)
                    || !(event.getLevel() instanceof ServerLevel welt)) {
                return;
            }
            final Long2LongOpenHashMap karte = GESETZT.computeIfAbsent(welt.dimension(),
                    x -> new Long2LongOpenHashMap());
            // Cleanup only runs once a dimension reaches the limit, not on every placement.
            if (karte.size() >= GESETZT_HOECHSTENS) {
                aufraeumen(karte, welt.getGameTime());
            }
            karte.put(event.getPos().asLong(), welt.getGameTime());
            if (event instanceof BlockEvent.EntityMultiPlaceEvent mehrfach) {
                for (final var teil : mehrfach.getReplacedBlockSnapshots()) {
                    karte.put(teil.getPos().asLong(), welt.getGameTime());
                }
            }
        } catch (final RuntimeException | LinkageError etwas) {
            melde("Setzen", etwas);
        }
    }

    /** Raeumt Eintraege aelter als die Alters-Grenze weg; bleibt die Karte voll, wird sie geleert. */
    static void aufraeumen(final Long2LongOpenHashMap karte, final long jetzt) {
        // Game time is per level. A block placed at tick 1000 is forgotten by a cleanup after tick
        // 73000.
        karte.long2LongEntrySet().removeIf(e -> jetzt - e.getLongValue() > GESETZT_ALTER);
        if (karte.size() >= GESETZT_HOECHSTENS) {
            // After this clear, every earlier placed block in the dimension pays again when
            // broken.
            karte.clear(); // Im Zweifel lieber keine Buchhaltung als ein Speicherloch.
        }
    }

    // ── Handwerk ──────────────────────────────────────────────────────────────

    /**
     * Handwerks-EP: je belegtem Einsatz-Slot 3, nur aus Werkbank oder Spielerinventar.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void gecraftet(final PlayerEvent.ItemCraftedEvent event) {
        try {
            if (!(event.getEntity() instanceof ServerPlayer spieler) || !zaehlt(spieler)
                    || event.getCrafting().isEmpty()) {
                return;
            }
            final var offen = spieler.containerMenu;
            // InventoryMenu is the player's own 2x2 grid; any other open menu earns nothing.
            if (!(offen instanceof CraftingMenu) && !(offen instanceof InventoryMenu)) {
                return; // Weder Werkbank noch Spielerinventar.
            }
            final var matrix = event.getInventory();
            int belegt = 0;
            final Set<Item> verschiedene = new HashSet<>();
            for (int nummer = 0; nummer < matrix.getContainerSize(); nummer++) {
                final var zutat = matrix.getItem(nummer);
                if (!zutat.isEmpty()) {
                    belegt++;
                    verschiedene.add(zutat.getItem());
                }
            }
            final long ep = handwerkEp(belegt, verschiedene.size());
            if (ep > 0) {
                OFFEN.merge(spieler.getUUID(), ep, Long::sum);
            }
        } catch (final RuntimeException | LinkageError etwas) {
            melde("Craften", etwas);
        }
    }

    // ── Buchung ──────────────────────────────────────────────────────────────

    /** Jeder {@link #TAKT}-te Server-Tick bucht alle offenen Betraege. */
    @SubscribeEvent
    static void tick(final ServerTickEvent.Post event) {
        final var server = event.getServer();
        // Booking happens only on ticks 0, 40, 80 and so on. This handler has no catch, which is
        // why buche catches its own errors.
        if (OFFEN.isEmpty() || server.getTickCount() % TAKT != 0) {
            return;
        }
        for (final var iterator = OFFEN.entrySet().iterator(); iterator.hasNext();) {
            final var eintrag = iterator.next();
            final var spieler = server.getPlayerList().getPlayer(eintrag.getKey());
            if (spieler == null) {
                iterator.remove(); // Nicht online: offenen Betrag verwerfen.
                FEHLVERSUCHE.remove(eintrag.getKey());
                continue;
            }
            // merge returns the new count, so the 31st consecutive failure drops the amount, about
            // 62 seconds at 40 ticks per try. One success resets the count.
            if (buche(spieler, eintrag.getValue())) {
                iterator.remove();
                FEHLVERSUCHE.remove(eintrag.getKey());
            } else if (FEHLVERSUCHE.merge(eintrag.getKey(), 1, Integer::sum) > 30) {
                // Mehr als dreissig Fehlversuche: der offene Betrag wird verworfen.
                iterator.remove();
                FEHLVERSUCHE.remove(eintrag.getKey());
            }
        }
    }

    /** Buchungsweg: {@code HARVEST_CONFIRMED} ueber die Erfahrungs-API; {@code true} =
     * endgueltig erledigt (gebucht, Deckel erreicht oder verworfen). */
    static boolean buche(final ServerPlayer spieler, final long betrag) {
        if (betrag <= 0) {
            return true;
        }
        try {
            // Each attempt takes a fresh snapshot and sends its revision with a new random request
            // UUID.
            final var snapshot = CharacterProgressionApi.snapshot(spieler.getUUID());
            if (snapshot.isEmpty()) {
                return false; // Kein Stand verfuegbar: spaeter erneut versuchen.
            }
            // A booking is capped at 1,000,000,000. Because a final answer removes the whole
            // entry, an open 1,500,000,000 books 1,000,000,000 and drops the rest.
            final var result = CharacterProgressionApi.award(
                    spieler.getUUID(),
                    new CharacterProgressionApi.AwardRequest(
                            CharacterProgressionApi.AwardSource.HARVEST_CONFIRMED,
                            UUID.randomUUID(), Math.min(betrag, 1_000_000_000L),
                            snapshot.get().revision()));
            // Nur endgueltige Antworten raeumen den offenen Betrag; alle anderen werden im
            // naechsten Takt mit frischem Stand erneut versucht.
            return switch (result.code()) {
                case "awarded", "at_cap", "invalid_request", "unsupported_source" -> true;
                default -> false;
            };
        } catch (final RuntimeException | LinkageError etwas) {
            melde("Buchen", etwas);
            // This returning true makes the caller discard the amount instead of retrying it.
            return true; // Bei Fehlern verwerfen statt endlos wiederholen.
        }
    }

    // ── Logout ─────────────────────────────────────────────────────────────────

    /** Logout: offenen Betrag noch einmal buchen und den Zustand des Spielers vergessen. */
    @SubscribeEvent
    static void abmelden(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer spieler) {
            // The entry is removed before booking, so the tick loop cannot book it a second time.
            // A logout booking that fails is not retried.
            final Long offen = OFFEN.remove(spieler.getUUID());
            FEHLVERSUCHE.remove(spieler.getUUID());
            if (offen != null) {
                buche(spieler, offen);
            }
        }
    }

    /** Einmal nur laut werden, dann schweigen — die Konsole nicht vollspammen. */
    static void melde(final String wo, final Throwable etwas) {
        // gemeldet is never reset, so only the first failure of any kind is logged.
        if (!gemeldet) {
            gemeldet = true;
            // SLF4J logs the trailing Throwable with its stack trace, even though there is no
            // placeholder for it.
            LOG.warn("B7 Erfahrung: {} fehlgeschlagen (nur einmal gemeldet)", wo, etwas);
        }
    }
}
