/*
 * Reorders listeners on the Forge game bus by reflecting into the eventbus internals. Within each
 * priority list, listeners whose owning class matches a RULES entry are sorted into SEGMENTS
 * order, and static handlers of classes named in SUBSCRIBERS are ordered further by their position
 * there. install adds a one-time hook for mod construction, and apply checks the system property
 * before running sort and logging its counts or any failure. sort builds a rank for each listener
 * entry from the bus's registration map, then rewrites in every ListenerList instance of this bus
 * only the slots that ranked entries already hold, so unranked listeners keep their indices.
 */
package de.ixvenia.dtccore.port201;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLConstructModEvent;

import org.slf4j.Logger;

/**
 * Sortiert die Block-7-Listener auf dem Spielbus innerhalb jeder Prioritaetsliste
 * nach ihrem Segment aus {@link #SEGMENTS}. Listener ohne Regel bleiben an ihrem Platz.
 *
 * <p>{@code -Db7.listenerOrder=off} laesst den Spielbus wie geladen.
 */
public final class ListenerOrder {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Reihenfolge der Segmente; der Index ist der Rang. */
    static final String[] SEGMENTS = {
            "b7_leistung", "b7_biomes", "b7_blood", "b7_stadtbild", "b7_roads",
            "b7_platzieren", "b7_gear", "b7_core", "b7_butcher", "b7_settlements",
            "b7_decor", "b7_prologue", "b7_physik", "b7_loot", "b7_furniture:deko",
            "b7_furniture", "b7_survival", "b7_aufzug", "b7_cities", "b7_ruins",
            "b7_behelf", "b7_survival:spaet", "b7_zombies", "b7_doorkick", "b7_skills",
            "b7_power", "b7_arsenal", "b7_vehicles", "b7_wild", "b7_wracks",
            "b7_overgrowth"
    };

    /**
     * Wem wir ein Segment geben. Die erste passende Zeile gilt, deshalb stehen die
     * einzelnen Klassen vor den allgemeinen Paketzeilen.
     */
    static final String[][] RULES = {
            {"de.calsator.deko.DekoDoors", "b7_furniture:deko"},
            {"de.calsator.deko.machine.", "b7_furniture:deko"},
            {"de.calsator.deko.hit.", "b7_furniture:deko"},

            {"com.dtc.survival.weaponmod.WeaponMods", "b7_survival:spaet"},
            {"com.dtc.survival.weaponmod.WeaponModService", "b7_survival:spaet"},
            {"com.dtc.survival.weaponmod.ToolBreakage", "b7_survival:spaet"},
            {"com.dtc.survival.water.WaterInteractionService", "b7_survival:spaet"},
            {"com.dtc.survival.water.TapWaterService", "b7_survival:spaet"},
            {"com.dtc.survival.water.WaterQuestService", "b7_survival:spaet"},
            {"com.dtc.survival.equipment.BackpackLifecycle", "b7_survival:spaet"},
            {"com.dtc.survival.equipment.BackpackGroundPackagePickup", "b7_survival:spaet"},
            {"com.dtc.survival.recovery.DeathRecoveryService", "b7_survival:spaet"},
            {"com.dtc.survival.respawn.DeathRespawnService", "b7_survival:spaet"},
            {"com.dtc.survival.respawn.DeathNeedsReserve", "b7_survival:spaet"},
            {"com.dtc.survival.recovery.RecoveryMarkerService", "b7_survival:spaet"},
            {"com.dtc.survival.knowledge.KnowledgeRecipeGateManager", "b7_survival:spaet"},
            {"com.dtc.survival.knowledge.KnowledgeCraftingIntegration", "b7_survival:spaet"},
            {"com.dtc.survival.station.WorkbenchLockpickRelay", "b7_survival:spaet"},
            {"com.dtc.survival.challenge.ChallengeRuntime", "b7_survival:spaet"},
            {"com.dtc.survival.ForeignSurvivalGuard", "b7_survival:spaet"},
            {"com.dtc.survival.vehiclebuild.VehicleBuildRefund", "b7_survival:spaet"},

            // Ganze Pakete.
            {"de.calsator.leistung.", "b7_leistung"},
            {"de.sevendaystocraft.dtc.", "b7_biomes"},
            {"de.ixvenia.dtcblood.", "b7_blood"},
            {"de.calsator.stadtbild.", "b7_stadtbild"},
            {"com.dtc.roadnetwork.", "b7_roads"},
            {"de.calsator.platzieren.", "b7_platzieren"},
            {"de.ixvenia.dtcausruestung.", "b7_gear"},
            {"de.ixvenia.dtccore.", "b7_core"},
            {"de.calsator.butcher.", "b7_butcher"},
            {"de.sevendaystocraft.settlements.", "b7_settlements"},
            {"de.calsator.world.", "b7_settlements"},
            {"de.ixvenia.dtcdecor.", "b7_decor"},
            {"com.dtc.prologue.", "b7_prologue"},
            {"de.calsator.physik.", "b7_physik"},
            {"com.dtc.immersiveloot.", "b7_loot"},
            {"de.ixvenia.dtcfurniture.", "b7_furniture"},
            {"de.calsator.deko.", "b7_furniture"},
            {"de.calsator.furniture.", "b7_furniture"},
            {"com.dtc.survival.", "b7_survival"},
            {"de.calsator.aufzug.", "b7_aufzug"},
            {"com.dtc.cities.", "b7_cities"},
            {"de.ixvenia.dtcruinwerk.", "b7_ruins"},
            {"de.calsator.behelf.", "b7_behelf"},
            {"de.ixvenia.dtczombie.", "b7_zombies"},
            {"de.calsator.doorkick.", "b7_doorkick"},
            {"de.ixvenia.pathweaver.", "b7_skills"},
            {"de.ixvenia.b7power.", "b7_power"},
            {"de.ixvenia.b7arsenal.", "b7_arsenal"},
            {"com.dtc.vehicles.", "b7_vehicles"},
            {"de.ixvenia.b7wild.", "b7_wild"},
            {"de.calsator.wracks.", "b7_wracks"},
            {"de.ixvenia.b7overgrowth.", "b7_overgrowth"}
    };

    /**
     * Klassen mit statischen Handlern, die innerhalb ihres Segments nach ihrer
     * Position in dieser Liste geordnet werden.
     */
    static final String[] SUBSCRIBERS = {
            "de.ixvenia.dtccore.blockhp.BlockDamageProfiles",
            "de.ixvenia.dtccore.data.AnimalYieldDataManager",
            "de.ixvenia.dtccore.ai.scent.ScentGoalInstaller",
            "de.ixvenia.dtccore.survival.hazard.DangerRules",
            "de.ixvenia.dtccore.survival.infektion.InfektionService",
            "de.ixvenia.dtccore.survival.scent.DtcScentPublishers",
            "de.ixvenia.dtccore.erfahrung.ErfahrungsQuellen",
            "de.ixvenia.dtccore.survival.scent.ScentRuntimeEvents",
            "de.ixvenia.dtccore.tier.TierDistribution",
            "de.ixvenia.dtczombie.b7.BuildingSleepers",
            "de.ixvenia.dtczombie.b7.NightAggression",
            "de.ixvenia.dtczombie.dismember.CarcassGore",
            "de.ixvenia.dtczombie.dismember.ZombieCorpses",
            "de.ixvenia.pathweaver.server.CharacterOwnerLifecycle",
            "de.ixvenia.pathweaver.server.ServerEvents"
    };

    /**
     * Keeps the construct hook from being added twice; it is read and written only inside the
     * synchronized install.
     */
    private static boolean installed;

    private ListenerOrder() {
    }

    public static synchronized void install(IEventBus bus) {
        if (installed) {
            return;
        }
        installed = true;
        // Die Umordnung laeuft als enqueueWork-Arbeit des FMLConstructModEvent.
        bus.addListener((FMLConstructModEvent event) -> event.enqueueWork(ListenerOrder::apply));
    }

    /**
     * Any other value of b7.listenerOrder, or none, runs the sort. Catching Throwable means an
     * unexpected bus layout or a reflection failure ends in a logged warning only.
     */
    static void apply() {
        if ("off".equalsIgnoreCase(System.getProperty("b7.listenerOrder", ""))) {
            LOGGER.info("B7 Core: Listener-Reihenfolge abgeschaltet (-Db7.listenerOrder=off), "
                    + "Spielbus bleibt wie geladen");
            return;
        }
        try {
            int[] stats = sort(MinecraftForge.EVENT_BUS);
            LOGGER.info("B7 Core: Block-7-Spielbus-Listener in 26.2-Reihenfolge: {} Listen geprueft, "
                    + "{} umgestellt, {} Block-7-Listener, {} Plaetze geaendert",
                    stats[0], stats[1], stats[2], stats[3]);
        } catch (Throwable t) {
            LOGGER.warn("B7 Core: Listener-Reihenfolge nicht angepasst (eventbus-Aufbau unerwartet), "
                    + "Spielbus bleibt wie geladen", t);
        }
    }

    /**
     * Segmentnummer nach den {@link #RULES}, {@code -1} fuer keine Angabe. Eine Regel
     * mit Punkt am Ende gilt fuer das ganze Paket, sonst fuer die Klasse und ihre
     * inneren Klassen.
     */
    static int segment(String owner) {
        // The first matching rule wins. Example: "de.calsator.deko.DekoDoors$Inner" matches the
        // first rule through prefix + "$" and gets b7_furniture:deko, index 14, while
        // "de.calsator.deko.Other" falls through to the package rule "de.calsator.deko." and gets
        // b7_furniture, index 15.
        for (String[] rule : RULES) {
            String prefix = rule[0];
            boolean hit = prefix.endsWith(".")
                    ? owner.startsWith(prefix)
                    : (owner.equals(prefix) || owner.startsWith(prefix + "$"));
            if (!hit) {
                continue;
            }
            // A rule whose segment name is missing from SEGMENTS returns nothing here, and the
            // scan moves on to later rules.
            for (int i = 0; i < SEGMENTS.length; i++) {
                if (SEGMENTS[i].equals(rule[1])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Klassenname des Listeners ohne Lambda-Anhang; bei statischen Handlern die Klasse selbst. */
    static String owner(Object listener) {
        // A Class key stands for static handlers. Any other listener uses its runtime class, and a
        // lambda class name is cut at "$$Lambda" so it maps to its defining class, e.g.
        // "com.dtc.cities.X$$Lambda$1" becomes "com.dtc.cities.X".
        String name = listener instanceof Class<?> c ? c.getName() : listener.getClass().getName();
        int lambda = name.indexOf("$$Lambda");
        return lambda < 0 ? name : name.substring(0, lambda);
    }

    /**
     * Sortiert alle Listeneintraege des Busses neu.
     *
     * @return {Listen geprueft, Listen umgestellt, Block-7-Listener, Plaetze geaendert}
     */
    static int[] sort(IEventBus bus) throws ReflectiveOperationException {
        // Only this exact bus class is accepted, because the private field and method names read
        // below are looked up on it; any other bus throws, and apply logs that.
        Class<?> busClass = bus.getClass();
        if (!busClass.getName().equals("net.minecraftforge.eventbus.EventBus")) {
            throw new IllegalStateException("unbekannter Bus " + busClass.getName());
        }

        // The bus id selects this bus's instance inside each ListenerList further down.
        Field busIdField = busClass.getDeclaredField("busID");
        busIdField.setAccessible(true);
        int busId = busIdField.getInt(bus);

        // The elements of each value list are the same objects that later appear in the priority
        // lists, which is why ranks are stored and matched by identity.
        Field lookupField = busClass.getDeclaredField("listeners");
        lookupField.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Object, List<?>> listeners = (Map<Object, List<?>>) lookupField.get(bus);

        // Rang je Listener: Segment * 1000, bei statischen Handlern aus SUBSCRIBERS
        // zusaetzlich deren Position in der Liste plus eins.
        Map<Object, Integer> pos = new IdentityHashMap<>();
        // Sorted and deduplicated, so the log line lists each unmatched owner once.
        TreeSet<String> offRule = new TreeSet<>();
        for (Map.Entry<Object, List<?>> entry : listeners.entrySet()) {
            Object listener = entry.getKey();
            String owner = owner(listener);
            int segment = segment(owner);
            if (segment < 0) {
                // Block-7-Listener ohne Regel bleiben an ihrem Platz und werden nur gemeldet.
                if (owner.startsWith("de.calsator.") || owner.startsWith("de.ixvenia.")
                        || owner.startsWith("com.dtc.") || owner.startsWith("de.sevendaystocraft.")) {
                    offRule.add(owner);
                }
                continue;
            }
            // sub stays 0 for instance listeners and for classes not in SUBSCRIBERS, so within a
            // segment they rank ahead of listed subscribers. Example:
            // de.ixvenia.dtczombie.b7.NightAggression is segment 22 (b7_zombies) at SUBSCRIBERS
            // index 10, giving rank 22*1000+11 = 22011. SUBSCRIBERS has far fewer than 1000
            // entries, so segments never overlap.
            int sub = 0;
            if (listener instanceof Class<?>) {
                for (int i = 0; i < SUBSCRIBERS.length; i++) {
                    if (SUBSCRIBERS[i].equals(owner)) {
                        sub = i + 1;
                        break;
                    }
                }
            }
            List<?> listed = entry.getValue();
            synchronized (listed) {
                for (Object instance : listed) {
                    pos.put(instance, segment * 1000 + sub);
                }
            }
        }

        // Loaded through the bus's own class loader without initializing it, so the reflective
        // names resolve against the same eventbus classes as the bus.
        Class<?> llClass = Class.forName("net.minecraftforge.eventbus.ListenerList",
                false, busClass.getClassLoader());
        Field allField = llClass.getDeclaredField("allLists");
        allField.setAccessible(true);
        List<?> allLists;
        // The static list of all ListenerLists is copied while the class monitor is held, and the
        // loop below walks the copy.
        synchronized (llClass) {
            allLists = new ArrayList<>((List<?>) allField.get(null));
        }
        Method getInst = llClass.getDeclaredMethod("getInstance", int.class);
        getInst.setAccessible(true);

        Class<?> instClass = Class.forName("net.minecraftforge.eventbus.ListenerList$ListenerListInst",
                false, busClass.getClassLoader());
        Field prioField = instClass.getDeclaredField("priorities");
        prioField.setAccessible(true);
        Field lockField = instClass.getDeclaredField("writeLock");
        lockField.setAccessible(true);
        Method rebuild = instClass.getDeclaredMethod("forceRebuild");
        rebuild.setAccessible(true);

        int listsChecked = 0;
        int listsFixed = 0;
        int ownListeners = 0;
        int placesMoved = 0;
        for (Object ll : allLists) {
            Object inst;
            // A list whose lookup fails or that has no instance for this bus is skipped and not
            // counted as checked.
            try {
                inst = getInst.invoke(ll, busId);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                continue;
            }
            if (inst == null) {
                continue;
            }
            listsChecked++;
            Object[] prios = (Object[]) prioField.get(inst);
            Semaphore writeLock = (Semaphore) lockField.get(inst);

            boolean changed = false;
            // The instance's writeLock is held while its priority lists are rewritten and is
            // released in finally, even if a cast fails midway.
            writeLock.acquireUninterruptibly();
            try {
                for (Object prio : prios) {
                    if (prio == null) {
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    ArrayList<Object> listenerList = (ArrayList<Object>) prio;
                    List<Integer> slots = new ArrayList<>();
                    List<Object> owns = new ArrayList<>();
                    // Records which indices ranked entries occupy. Example: [A, x, B, C] with
                    // ranks A=22000, B=7000, C=22011 and unranked x gives slots [0, 2, 3]. The
                    // sorted entries are [B, A, C], so the list becomes [B, x, A, C]: two places
                    // change and x keeps index 1.
                    for (int i = 0; i < listenerList.size(); i++) {
                        if (pos.containsKey(listenerList.get(i))) {
                            slots.add(i);
                            owns.add(listenerList.get(i));
                        }
                    }
                    ownListeners += owns.size();
                    // With fewer than two ranked entries there is nothing to swap, though they
                    // still count toward ownListeners.
                    if (owns.size() < 2) {
                        continue;
                    }
                    // Nur die Plaetze der eigenen Listener werden neu belegt.
                    List<Object> ordered = new ArrayList<>(owns);
                    // List.sort is stable, so entries with equal rank keep their current relative
                    // order.
                    ordered.sort(Comparator.comparingInt(pos::get));
                    for (int i = 0; i < slots.size(); i++) {
                        if (listenerList.get(slots.get(i)) != ordered.get(i)) {
                            listenerList.set(slots.get(i), ordered.get(i));
                            placesMoved++;
                            changed = true;
                        }
                    }
                }
            } finally {
                writeLock.release();
            }

            // forceRebuild runs only for instances that changed, and only after writeLock has been
            // released.
            if (changed) {
                listsFixed++;
                rebuild.invoke(inst);
            }
        }

        if (!offRule.isEmpty()) {
            LOGGER.info("B7 Core: Listener-Reihenfolge ohne Regel (bleiben an ihrem Platz): {}",
                    offRule);
        }
        // The order matches the placeholders in apply's log line: lists checked, lists changed,
        // ranked listener entries seen, and slots rewritten.
        return new int[]{listsChecked, listsFixed, ownListeners, placesMoved};
    }
}
