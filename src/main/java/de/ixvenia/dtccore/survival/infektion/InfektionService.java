/*
 * Tracks a per-player infection value from 0 to 100 in persistent player data. Direct zombie hits
 * may start or worsen it, a once-per-second player tick either grows it or drains stored cure
 * points, and reaching 100 kills the player. Every change passes through anzeigen, which mirrors
 * the value as an infinite status effect, and then pruefeTod. The compound under TAG holds the
 * keys wert, kur and schutz, which all handlers share. It is removed on death, on respawn and once
 * a healthy player's protection has expired. Consumed items add cure points or protection, and an
 * operator command reads or sets the state.
 */
package de.ixvenia.dtccore.survival.infektion;

import com.mojang.brigadier.arguments.DoubleArgumentType;

import de.calsator.neofab.Bruecke2;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.common.util.FakePlayer;
import de.calsator.neofab.neoforge.event.RegisterCommandsEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingEntityUseItemEvent;
import de.calsator.neofab.neoforge.event.entity.player.ItemTooltipEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.InfektionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die Infektion: Zombie-Treffer können anstecken, der Wert wächst danach jede Sekunde weiter und
 * führt bei 100 zum Tod. Kur-Items bauen den Wert ab, Vorbeuge-Items schützen eine Zeit lang vor
 * Ansteckung. Gespeichert in den persistenten Spielerdaten unter {@code b7_infektion}.
 */
@EventBusSubscriber(modid = "b7_core")
public final class InfektionService {

    /**
     * The attribute deduction in InfektionAttribute also logs through this logger.
     */
    static final Logger LOG = LoggerFactory.getLogger("B7Infektion");

    /** Chance je Zombie-Treffer, angesteckt zu werden */
    public static final double FANG_CHANCE = zahl("b7.infektion.fang", 0.10, 0.0, 1.0);

    /** Anfangswert bei einer Ansteckung */
    public static final double START = 0.10;

    /** Aufschlag bei erneuter Ansteckung eines bereits Infizierten */
    public static final double NACHFANG = 1.0;

    /** Zuwachs je Zombie-Treffer bei bestehender Infektion */
    public static final double JE_TREFFER = 0.04;

    /** Zuwachs je Sekunde ohne Behandlung */
    public static final double ZUWACHS = 0.005;

    /** Abbau je Sekunde unter Behandlung */
    public static final double HEILUNG = 0.007;

    /** Grenze zu Stufe 2 */
    public static final double STUFE_2 = 14.0;

    /** Grenze zu Stufe 3, ab der auch die Attribute sinken */
    public static final double STUFE_3 = 57.0;

    /** Heilwerte der Kur-Items, stark, mittel und leicht */
    public static final double KUR_STARK = 25.0;
    public static final double KUR_MITTEL = 10.0;
    public static final double KUR_LEICHT = 5.0;

    /** Ab diesem Wert stirbt der Spieler */
    public static final double TOD = 100.0;

    /** Schutzdauer nach einem Vorbeuge-Item (12 Minuten) */
    public static final long VITAMIN_TICKS = 12 * 60 * 20L;

    /** Faktor auf Zuwachs und Heilung, per Systemeigenschaft einstellbar */
    static final double TEMPO = zahl("b7.infektion.tempo", 1.0, 0.0, 10_000.0);

    /** Schlüssel in den persistenten Spielerdaten */
    static final String TAG = "b7_infektion";

    /** Item-Tags der Kuren und der Vorbeugung */
    public static final TagKey<Item> KUR_STARK_TAG = item("infection_cure_strong");
    public static final TagKey<Item> KUR_MITTEL_TAG = item("infection_cure_medium");
    public static final TagKey<Item> KUR_LEICHT_TAG = item("infection_cure_mild");
    public static final TagKey<Item> SCHUTZ_TAG = item("infection_prevention");

    /** Schadensart des Infektionstods */
    public static final ResourceKey<DamageType> TOD_ART = ResourceKey.create(Registries.DAMAGE_TYPE, InfektionApi.EFFEKT);

    /**
     * Builds item tags in the b7_core namespace, for example b7_core:infection_cure_strong.
     */
    private static TagKey<Item> item(String name) {
        return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("b7_core", name));
    }

    private InfektionService() {
    }

    /** Liest eine Zahl aus einer Systemeigenschaft, begrenzt auf [ab, bis] */
    private static double zahl(String key, double fallback, double ab, double bis) {
        // Examples: a catch-chance property of 1.5 is clamped to 1.0, abc throws
        // NumberFormatException and yields the fallback 0.10, and NaN or Infinity parse but fail
        // the finiteness check and also yield the fallback. This runs during static
        // initialisation, so the properties must be set before the class loads.
        try {
            String wert = System.getProperty(key);
            double zahl = wert == null ? fallback : Double.parseDouble(wert);
            if (!Double.isFinite(zahl)) {
                return fallback;
            }
            return Math.max(ab, Math.min(bis, zahl));
        } catch (RuntimeException parsing) {
            return fallback;
        }
    }

    /**
     * With anlegen false an absent entry returns null, which the readers treat as healthy. With
     * anlegen true an empty compound is first put under TAG and then read back.
     */
    private static CompoundTag daten(ServerPlayer spieler, boolean anlegen) {
        CompoundTag kerndaten = Bruecke2.persistentData(spieler);
        if (!kerndaten.contains(TAG)) {
            if (!anlegen) {
                return null;
            }
            kerndaten.put(TAG, new CompoundTag());
        }
        return kerndaten.getCompoundOrEmpty(TAG);
    }

    /**
     * Neither reader creates data, so querying a healthy player leaves the persistent data as it
     * was, and a missing key reads as 0.0.
     */
    public static double wert(ServerPlayer spieler) {
        CompoundTag d = daten(spieler, false);
        return d == null ? 0.0 : d.getDoubleOr("wert", 0.0);
    }

    public static double kur(ServerPlayer spieler) {
        CompoundTag d = daten(spieler, false);
        return d == null ? 0.0 : d.getDoubleOr("kur", 0.0);
    }

    /** Stufe 0–3 aus dem Infektionswert */
    public static int stufe(double wert) {
        // Zero and negative values are stage 0. The bounds are half-open, so 14.0 is already stage
        // 2 and 57.0 already stage 3.
        if (wert <= 0.0) {
            return 0;
        }
        if (wert < STUFE_2) {
            return 1;
        }
        if (wert < STUFE_3) {
            return 2;
        }
        return 3;
    }

    /** Ausdauer-Faktor je Stufe; unter Behandlung fällt der Abzug geringer aus */
    public static float ausdauerFaktor(int stufe, boolean behandelt) {
        // Stages 0 and 1 leave endurance unchanged. At stage 3, treatment raises the factor from
        // 0.65 to 0.83.
        return switch (stufe) {
            case 2 -> behandelt ? 0.875F : 0.75F;
            case 3 -> behandelt ? 0.83F : 0.65F;
            default -> 1.0F;
        };
    }

    /** Setzt den Infektionswert; null oder weniger heilt den Spieler */
    public static void setzen(ServerPlayer spieler, double wert) {
        // The negated comparison also sends NaN to gesund, since NaN > 0.0 is false.
        if (!(wert > 0.0)) {
            gesund(spieler);
            return;
        }
        CompoundTag d = daten(spieler, true);
        // Values above 100 are capped at TOD. A value of exactly 100 is then caught by the death
        // check.
        d.putDouble("wert", Math.min(TOD, wert));
        anzeigen(spieler, d);
        pruefeTod(spieler, d);
    }

    /** Schreibt einem Infizierten Heilwert gut */
    public static void heilen(ServerPlayer spieler, double heilwert) {

        CompoundTag d = daten(spieler, false);
        // Cure points are booked only for an existing positive infection, so a healthy player
        // cannot bank cures in advance. Zero, negative and NaN amounts are ignored.
        if (d == null || !(heilwert > 0.0) || !(d.getDoubleOr("wert", 0.0) > 0.0)) {
            return;
        }
        // Cure points accumulate. The tick drains them at up to HEILUNG times TEMPO per second and
        // lowers the value by the same amount.
        d.putDouble("kur", d.getDoubleOr("kur", 0.0) + heilwert);
        anzeigen(spieler, d);
    }

    /** Entfernt Infektion und Effekt; ein noch laufender Schutz bleibt erhalten */
    static void gesund(ServerPlayer spieler) {
        CompoundTag roh = Bruecke2.persistentData(spieler);
        // The protection end time, an absolute game time, is read before the compound is removed.
        // It is written back into a fresh compound only if it still lies in the future.
        long ticks = roh.contains(TAG) ? roh.getCompoundOrEmpty(TAG).getLongOr("schutz", 0L) : 0L;
        roh.remove(TAG);
        if (ticks > spieler.level().getGameTime()) {
            daten(spieler, true).putLong("schutz", ticks);
        }
        if (spieler.hasEffect(InfektionApi.INFEKTION)) {
            spieler.removeEffect(InfektionApi.INFEKTION);
        }
    }

    private static boolean ruht(ServerPlayer spieler) {
        // Creative, spectator and fake players are exempt: hits never start or worsen their
        // infection, the tick freezes their value, and pruefeTod never kills them.
        return spieler.isCreative() || spieler.isSpectator() || spieler instanceof FakePlayer;
    }

    /** Direkter Zombie-Treffer: steckt mit FANG_CHANCE an oder verschlimmert eine bestehende Infektion */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void getroffen(LivingDamageEvent.Post ereignis) {
        // Runs at lowest priority after damage is applied, and only when health damage was
        // actually dealt, so hits that dealt no health damage do not count.
        if (!(ereignis.getEntity() instanceof ServerPlayer spieler) || ruht(spieler) || !spieler.isAlive() || !(ereignis.getHealthDamage() > 0.0F)) {
            return;
        }
        DamageSource quelle = ereignis.getSource();
        Entity angreifer = quelle.getEntity();
        // The attacker must be a Zombie, subclasses included, and must itself be the direct
        // source, so projectiles and other indirect damage are ignored.
        if (!(angreifer instanceof Zombie) || quelle.getDirectEntity() != angreifer) {
            return;
        }
        CompoundTag d = daten(spieler, false);
        double vorher = d == null ? 0.0 : d.getDoubleOr("wert", 0.0);
        boolean geschützt = (d == null ? 0L : d.getLongOr("schutz", 0L)) > spieler.level().getGameTime();
        double wert = vorher;
        if (vorher > 0.0) {
            wert += JE_TREFFER; // schon infiziert: jeder Treffer verschlimmert, auch unter Schutz
        }
        // Protection blocks only the catch roll. Example: at 20.0 without protection, a caught hit
        // gives 20.0 + 0.04 + 1.0 = 21.04 and an uncaught hit gives 20.04. A healthy player who is
        // caught starts at START, 0.10.
        boolean gefangen = !geschützt && spieler.getRandom().nextDouble() < FANG_CHANCE;
        if (gefangen) {
            wert = vorher > 0.0 ? wert + NACHFANG : START;
        }
        // A healthy player who is protected or whose roll failed leaves no trace, because no
        // compound is created.
        if (wert == vorher) {
            return;
        }
        CompoundTag angelegt = daten(spieler, true);
        angelegt.putDouble("wert", Math.min(TOD, wert));
        if (gefangen) {
            LOG.info("B7Infektion {} angesteckt durch {}: {} -> {} %", spieler.getScoreboardName(), angreifer.getType().builtInRegistryHolder().getRegisteredName(), runde(vorher), runde(wert));
        }
        anzeigen(spieler, angelegt);
        pruefeTod(spieler, angelegt);
    }

    /** Einmal je Sekunde: Kur baut den Wert ab, sonst wächst er weiter */
    @SubscribeEvent
    static void tick(PlayerTickEvent.Post ereignis) {
        // tickCount is a multiple of 20 once every 20 ticks, which is once per second at the
        // normal tick rate. Example with TEMPO 1: untreated growth of 0.005 per second takes about
        // 2780 seconds from 0.10 to stage 2 at 14.0, and about 19980 seconds from 0.10 to 100.
        if (!(ereignis.getEntity() instanceof ServerPlayer spieler) || spieler.tickCount % 20 != 0) {
            return;
        }
        CompoundTag d = daten(spieler, false);
        if (d == null) {
            return;
        }
        double wert = d.getDoubleOr("wert", 0.0);
        if (!(wert > 0.0)) {
            // nicht infiziert: Daten erst nach Ablauf des Schutzes entfernen
            if (d.getLongOr("schutz", 0L) <= spieler.level().getGameTime()) {
                Bruecke2.persistentData(spieler).remove(TAG);
            }
            // This also clears an effect left behind when only a protection time remains, as
            // gesund leaves it.
            if (spieler.hasEffect(InfektionApi.INFEKTION)) {
                spieler.removeEffect(InfektionApi.INFEKTION);
            }
            return;
        }
        // Dead players keep their data here, because gestorben and kopie clear it.
        if (!spieler.isAlive()) {
            return;
        }
        // Exempt players keep their value unchanged, but the effect display below is still
        // refreshed.
        if (!ruht(spieler)) {
            double kur = d.getDoubleOr("kur", 0.0);
            double nach;
            if (kur > 0.0) {
                // Each second drains at most HEILUNG times TEMPO from both the cure points and the
                // value. Example: 25 cure points from a strong cure last about 3571 seconds and
                // remove 25 from the value. If the cure exceeds the value, the value reaches zero
                // first.
                double zug = Math.min(kur, HEILUNG * TEMPO);
                nach = wert - zug;
                d.putDouble("kur", Math.max(0.0, kur - zug));
            } else {
                nach = wert + ZUWACHS * TEMPO;
            }
            // The small threshold treats floating-point remainders near zero as cured. gesund
            // keeps any running protection.
            if (nach <= 1e-9) {
                LOG.info("B7Infektion {} geheilt", spieler.getScoreboardName());
                gesund(spieler);
                return;
            }
            d.putDouble("wert", Math.min(TOD, nach));
        }

        anzeigen(spieler, d);
        pruefeTod(spieler, d);
    }

    /** Zeigt den Wert als unendlichen Effekt; Amplifier = ganzzahliger Wert, ambient = in Behandlung */
    static void anzeigen(ServerPlayer spieler, CompoundTag d) {
        // A non-positive value removes the effect instead of showing amplifier 0.
        double wert = d.getDoubleOr("wert", 0.0);
        if (!(wert > 0.0)) {
            if (spieler.hasEffect(InfektionApi.INFEKTION)) {
                spieler.removeEffect(InfektionApi.INFEKTION);
            }
            return;
        }

        // Example: a value of 13.7 shows as amplifier 13, and 100.0 shows as 100.
        int ganzzahl = (int) Math.max(0.0, Math.min(TOD, Math.floor(wert)));
        boolean behandelt = d.getDoubleOr("kur", 0.0) > 0.0;
        MobEffectInstance alt = spieler.getEffect(InfektionApi.INFEKTION);
        // Returning early when the shown effect already matches means the once-per-second tick
        // replaces the effect only when the whole-number part or the treatment state changes.
        if (alt != null && alt.getAmplifier() == ganzzahl && alt.isAmbient() == behandelt && alt.isInfiniteDuration()) {
            return;
        }
        if (alt != null) {
            spieler.removeEffect(InfektionApi.INFEKTION);
        }

        // Duration -1 makes the effect infinite. The flags then set ambient to the treatment
        // state, hide particles and show the icon.
        spieler.addEffect(new MobEffectInstance(InfektionApi.INFEKTION, -1, ganzzahl, behandelt, false, true));
    }

    /** Tötet den Spieler, sobald der Wert TOD erreicht; ohne eigene Schadensart per kill */
    private static void pruefeTod(ServerPlayer spieler, CompoundTag d) {
        // Exempt players, dead players and values below 100 are skipped, which lets every change
        // path call this check unconditionally.
        if (ruht(spieler) || !spieler.isAlive() || d.getDoubleOr("wert", 0.0) < TOD) {
            return;
        }
        ServerLevel welt = spieler.level();
        LOG.info("B7Infektion {} erliegt der Infektion", spieler.getScoreboardName());
        try {
            // The damage type is looked up under TOD_ART. If the registry lacks it, the exception
            // is logged and the kill below takes over.
            spieler.hurtServer(welt, new DamageSource(welt.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(TOD_ART)), Float.MAX_VALUE);
        } catch (RuntimeException kein_satz) {
            LOG.warn("B7Infektion Todesart fehlt ({}), allgemeiner Tod", kein_satz.toString());
        }
        // A player who survives the damage, for whatever reason, is still killed here.
        if (spieler.isAlive()) {
            spieler.kill(welt);
        }

    }

    /** Mit dem Tod endet die Infektion samt Schutz */
    @SubscribeEvent
    static void gestorben(LivingDeathEvent ereignis) {
        if (ereignis.getEntity() instanceof ServerPlayer spieler) {
            // Unlike gesund, this removes a running protection as well.
            Bruecke2.persistentData(spieler).remove(TAG);
        }
    }

    /** Nach dem Respawn startet der Spieler gesund */
    @SubscribeEvent
    static void kopie(PlayerEvent.Clone ereignis) {
        // Only deaths count. A copy made for any other reason keeps the infection data.
        if (!ereignis.isWasDeath() || !(ereignis.getEntity() instanceof ServerPlayer spieler)) {
            return;
        }
        // The data are cleared again on the new player instance and the effect is stripped, so the
        // respawned player starts healthy.
        Bruecke2.persistentData(spieler).remove(TAG);
        if (spieler.hasEffect(InfektionApi.INFEKTION)) {
            spieler.removeEffect(InfektionApi.INFEKTION);
        }
    }

    /** Stellt beim Anmelden den Effekt passend zum gespeicherten Wert her */
    @SubscribeEvent
    static void angemeldet(PlayerEvent.PlayerLoggedInEvent ereignis) {
        if (!(ereignis.getEntity() instanceof ServerPlayer spieler)) {
            return;
        }
        // With data present, anzeigen rebuilds or removes the effect from the stored value.
        // Without data, any lingering infection effect is removed.
        CompoundTag d = daten(spieler, false);
        if (d != null) {
            anzeigen(spieler, d);
            return;

        }
        if (spieler.hasEffect(InfektionApi.INFEKTION)) {
            spieler.removeEffect(InfektionApi.INFEKTION);
        }
    }

    /** Heilwert eines Items nach seinem Kur-Tag, sonst 0 */
    public static double heilwert(ItemStack stapel) {
        // Tags are checked from strongest to weakest, so an item in several cure tags gets the
        // highest value.
        if (stapel.is(KUR_STARK_TAG)) {
            return KUR_STARK;
        }
        if (stapel.is(KUR_MITTEL_TAG)) {
            return KUR_MITTEL;
        }
        if (stapel.is(KUR_LEICHT_TAG)) {
            return KUR_LEICHT;
        }
        return 0.0;
    }

    /** Verzehrte Kur-Items heilen, Vorbeuge-Items verlängern den Schutz */
    @SubscribeEvent
    static void eingenommen(LivingEntityUseItemEvent.Finish ereignis) {
        // Fake players never receive cures or protection. Creative and spectator players still do.
        if (!(ereignis.getEntity() instanceof ServerPlayer spieler) || spieler instanceof FakePlayer) {
            return;
        }

        ItemStack stapel = ereignis.getItem();
        double kurwert = heilwert(stapel);
        // A cure item consumed while healthy has no infection effect, and no data are created.
        if (kurwert > 0.0 && wert(spieler) > 0.0) {
            heilen(spieler, kurwert);

            LOG.info("B7Infektion {} behandelt mit {}: Heilwert jetzt {}", spieler.getScoreboardName(), stapel.getItem().builtInRegistryHolder().getRegisteredName(), runde(kur(spieler)));
        }

        if (stapel.is(SCHUTZ_TAG)) {
            CompoundTag d = daten(spieler, true);
            // Protection ends at the later of the stored end time and now plus 14400 ticks.
            // Repeated use therefore never extends it beyond 12 minutes after the latest use.
            d.putLong("schutz", Math.max(d.getLongOr("schutz", 0L), spieler.level().getGameTime() + VITAMIN_TICKS));
        }

    }

    /** Tooltip-Hinweise für Kur- und Vorbeuge-Items */
    @SubscribeEvent
    static void hinweis(ItemTooltipEvent ereignis) {

        ItemStack stapel = ereignis.getItemStack();
        if (stapel.isEmpty()) {
            return;
        }
        // The cure value is cast to int for display, so 25.0 shows as 25.
        double kur = heilwert(stapel);
        if (kur > 0.0) {
            ereignis.getToolTip()
                    .add(Component.translatable("tooltip.b7_core.infection_cure", (int) kur)
                            .withStyle(ChatFormatting.DARK_AQUA));

        }
        // 14400 ticks divided by 20 and then by 60 shows 12 minutes.
        if (stapel.is(SCHUTZ_TAG)) {
            ereignis.getToolTip()
                    .add(Component.translatable("tooltip.b7_core.infection_prevention", (int) (VITAMIN_TICKS / 20 / 60))
                            .withStyle(ChatFormatting.DARK_AQUA));
        }

    }

    /** /b7infektion &lt;spieler&gt; [setzen &lt;prozent&gt; | heilen &lt;heilwert&gt;] */
    @SubscribeEvent
    static void befehle(RegisterCommandsEvent ereignis) {
        // Requires game-master permission. Without a subcommand it reports value, cure points,
        // stage, endurance factor, attribute deduction and two ranks, both to the log and to the
        // caller.
        ereignis.getDispatcher()
                .register(Commands.literal("b7infektion")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("spieler", EntityArgument.player())
                                .executes(quelle -> {

                                    ServerPlayer spieler = EntityArgument.getPlayer(quelle, "spieler");
                                    // The ranks part shows awareness after U and power after K, or
                                    // a dash when no snapshot exists.
                                    String tagebuch = "B7Infektion " + spieler.getScoreboardName()
                                            + " wert=" + runde(wert(spieler))
                                            + " kur=" + runde(kur(spieler))
                                            + " stufe=" + stufe(wert(spieler))
                                            + " ausdauer=" + ausdauerFaktor(stufe(wert(spieler)), kur(spieler) > 0.0)
                                            + " attribute=" + InfektionAttribute.betroffen(spieler)
                                            + " raenge=" + CharacterProgressionApi.skillRanksSnapshot(spieler.level().getServer(), spieler.getUUID())
                                                    .map(kopie -> "U" + kopie.rank(CharacterSkillRanks.Role.AWARENESS) + " K" + kopie.rank(CharacterSkillRanks.Role.POWER))
                                                    .orElse("-");
                                    LOG.info(tagebuch);
                                    quelle.getSource().sendSuccess(() -> Component.literal(tagebuch), false);
                                    return 1;

                                })
                                .then(Commands.literal("setzen")
                                        .then(Commands.argument("prozent", DoubleArgumentType.doubleArg(0.0, 100.0))
                                                .executes(quelle -> {

                                                    ServerPlayer spieler = EntityArgument.getPlayer(quelle, "spieler");
                                                    // The argument is limited to 0 to 100. A value of 0
                                                    // cures the player through setzen's call to gesund,
                                                    // which keeps any protection.
                                                    setzen(spieler, DoubleArgumentType.getDouble(quelle, "prozent"));
                                                    LOG.info("B7Infektion {} gesetzt auf {}", spieler.getScoreboardName(), runde(wert(spieler)));
                                                    return 1;

                                                })))
                                .then(Commands.literal("heilen")
                                        .then(Commands.argument("heilwert", DoubleArgumentType.doubleArg(0.0, 1000.0))
                                                .executes(quelle -> {

                                                    // Goes through heilen, so it does nothing for a
                                                    // healthy player or for a heilwert of 0.
                                                    heilen(EntityArgument.getPlayer(quelle, "spieler"), DoubleArgumentType.getDouble(quelle, "heilwert"));
                                                    return 1;

                                                })))));

    }

    /** Zahl mit drei Nachkommastellen für Log und Befehl */
    static String runde(double wert) {
        // Locale.ROOT keeps a dot as the decimal separator, so 0.1 becomes 0.100.
        return String.format(Locale.ROOT, "%.3f", wert);
    }

}
