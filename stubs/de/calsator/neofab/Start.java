// Stand-in for the host (the loader's launcher and the game's dedicated server): starts b7_core as they would.
package de.calsator.neofab;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.calsator.neofab.api.distmarker.Dist;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.fml.loading.FMLEnvironment;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.AddServerReloadListenersEvent;
import de.calsator.neofab.neoforge.event.BuildCreativeModeTabContentsEvent;
import de.calsator.neofab.neoforge.event.ModifyDefaultComponentsEvent;
import de.calsator.neofab.neoforge.event.RegisterCommandsEvent;
import de.calsator.neofab.neoforge.event.RegisterGameTestsEvent;
import de.calsator.neofab.neoforge.event.TagsUpdatedEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;
import de.calsator.neofab.neoforge.gametest.GameTestHooks;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;
import de.calsator.neofab.neoforge.registries.RegisterEvent;
import de.calsator.neofab.neoforge.server.ServerLifecycleHooks;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * The loader's part (construct the @Mod classes with the mod bus and their ModContainer, register the
 * @EventBusSubscriber classes, post the registration events), then a dedicated server: an overworld, data
 * reload from data/ on the class path, commands, tags; main() ticks it and runs console lines as commands.
 */
public final class Start {
    public static final String MOD_ID = "b7_core";
    private static final String[] VANILLA = {"net.minecraft.core.component.DataComponents",
            "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.EntityTypes", "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.sounds.SoundEvents", "net.minecraft.world.damagesource.DamageTypes",
            "net.minecraft.world.item.CreativeModeTabs"};
    private static Start started;

    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container;
    public final List<Object> mods = new ArrayList<>();
    /** The contents of every creative tab: its own items, then what the tab event added. */
    public final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabContents = new LinkedHashMap<>();
    public final MinecraftServer server;

    private Start(Path serverDirectory) throws Exception {
        for (String holder : VANILLA) Class.forName(holder);
        URL modRoot = Start.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        container = new ModContainer(MOD_ID, "1.0.0", modRoot == null ? Path.of(".") : rootOf(modRoot));
        ModList.get().add(container);
        Set<String> classes = modRoot == null ? Set.of() : annotatedClasses(modRoot);
        for (String name : classes) {
            Class<?> type = Class.forName(name, false, Start.class.getClassLoader());
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(MOD_ID)) mods.add(construct(type));
        }
        for (String name : classes) {
            Class<?> type = Class.forName(name, false, Start.class.getClassLoader());
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(MOD_ID))
                    && List.of(subscriber.value()).contains(FMLEnvironment.getDist())) subscribe(type);
        }
        // Blocks before items (block items need their block), then every other registry.
        Set<Registry<?>> order = new LinkedHashSet<>(List.of(BuiltInRegistries.registry(Registries.BLOCK),
                BuiltInRegistries.registry(Registries.DATA_COMPONENT_TYPE), BuiltInRegistries.registry(Registries.ITEM)));
        order.addAll(BuiltInRegistries.registries());
        for (Registry<?> registry : order) modBus.post(new RegisterEvent(registry.key()));
        modBus.post(new ModifyDefaultComponentsEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterGameTestsEvent());
        buildCreativeTabs();

        server = new MinecraftServer(serverDirectory);
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        reloadData();
    }

    /** Boots the mod and its server once per process (a second call returns the first); client sets up Dist.CLIENT. */
    public static synchronized Start boot(Path serverDirectory, boolean client) {
        if (started == null) {
            try {
                FMLEnvironment.setDist(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
                GameTestHooks.setGametestEnabled(Boolean.getBoolean("neoforge.enableGameTest"));
                started = new Start(serverDirectory);
            } catch (Exception e) {
                throw new IllegalStateException("b7_core failed to start", e);
            }
        }
        if (client != (FMLEnvironment.getDist() == Dist.CLIENT)) throw new IllegalStateException("started with the other dist");
        return started;
    }

    /** A player logs in: it joins the overworld in survival at the given position. */
    public ServerPlayer join(String name, double x, double y, double z) {
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(x, y, z);
        server.getPlayerList().placeNewPlayer(player);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    public static void main(String[] args) throws Exception {
        Start start = boot(Path.of("run"), List.of(args).contains("--client"));
        System.out.println("b7_core started (" + FMLEnvironment.getDist() + "): " + start.mods.size() + " mod classes, "
                + BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals(MOD_ID)).count()
                + " items, " + BuiltInRegistries.BLOCK.keySet().stream().filter(id -> id.getNamespace().equals(MOD_ID)).count()
                + " blocks; type a command, or stop");
        LinkedBlockingQueue<String> console = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) console.add(line);
            } catch (IOException ignored) {
                // End of the console: stop like the stop command.
            }
            console.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        while (start.server.isRunning()) {
            for (String line; (line = console.poll()) != null; ) {
                if (!line.isBlank()) start.server.getCommands().performPrefixedCommand(start.server.createCommandSourceStack(), line.strip());
            }
            start.server.tickServer();
            Thread.sleep(50L);
        }
        start.stop();
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.halt(false);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        System.out.println("b7_core stopped");
    }

    /** The server's data reload: the mod's reload listeners and the tags, then the tag update event. */
    public void reloadData() {
        ResourceManager manager = new ResourceManager(PackType.SERVER_DATA);
        for (Registry<?> registry : BuiltInRegistries.registries()) loadTags(manager, registry);
        AddServerReloadListenersEvent listeners = NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent());
        for (SimpleJsonResourceReloadListener<?> listener : listeners.getListeners().values()) listener.reload(manager);
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent.ServerDataLoad());
    }

    private void buildCreativeTabs() {
        Registry<CreativeModeTab> tabs = BuiltInRegistries.registry(Registries.CREATIVE_MODE_TAB);
        for (Identifier id : tabs.keySet()) {
            CreativeModeTab tab = tabs.getValue(id);
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
            ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, id);
            List<ItemStack> contents = new ArrayList<>(tab.getDisplayItems());
            contents.addAll(modBus.post(new BuildCreativeModeTabContentsEvent(tab, key)).getEntries());
            tabContents.put(key, contents);
        }
    }

    /** data/<ns>/tags/<registry path>/<name>.json: "values" of ids and #tags (an entry may be {"id", "required"}). */
    private static <T> void loadTags(ResourceManager manager, Registry<T> registry) {
        String folder = "tags/" + registry.key().identifier().getPath();
        Map<Identifier, List<String>> files = new LinkedHashMap<>();
        manager.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath().substring(folder.length() + 1, file.getPath().length() - ".json".length());
            try (BufferedReader reader = resource.openAsReader()) {
                List<String> values = new ArrayList<>();
                for (JsonElement value : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
                    values.add(value instanceof JsonObject entry ? entry.get("id").getAsString() : value.getAsString());
                }
                files.put(Identifier.fromNamespaceAndPath(file.getNamespace(), path), values);
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("bad tag file " + file, e);
            }
        });
        registry.resetTags();
        for (Identifier tag : files.keySet()) {
            Set<Holder<T>> holders = new LinkedHashSet<>();
            collect(registry, files, tag, holders, new TreeSet<>());
            registry.bindTag(TagKey.create(registry.key(), tag), holders);
        }
    }

    private static <T> void collect(Registry<T> registry, Map<Identifier, List<String>> files, Identifier tag,
            Set<Holder<T>> into, Set<Identifier> visiting) {
        if (!visiting.add(tag) || !files.containsKey(tag)) return;
        for (String value : files.get(tag)) {
            if (value.startsWith("#")) {
                collect(registry, files, Identifier.parse(value.substring(1)), into, visiting);
            } else {
                registry.get(ResourceKey.create(registry.key(), Identifier.parse(value))).ifPresent(into::add);
            }
        }
    }

    private Object construct(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> parameter = constructor.getParameterTypes()[i];
            arguments[i] = parameter == IEventBus.class ? modBus : parameter == ModContainer.class ? container : FMLEnvironment.getDist();
        }
        return constructor.newInstance(arguments);
    }

    /** Each static @SubscribeEvent method listens on the mod bus for mod-bus events, else on the game bus. */
    @SuppressWarnings("unchecked")
    private void subscribe(Class<?> type) {
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || !Modifier.isStatic(method.getModifiers())) continue;
            Class<? extends Event> event = (Class<? extends Event>) method.getParameterTypes()[0];
            method.setAccessible(true);
            IEventBus bus = IModBusEvent.class.isAssignableFrom(event) ? modBus : NeoForge.EVENT_BUS;
            bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), (Class<Event>) event, e -> {
                try {
                    method.invoke(null, e);
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException(method.toString(), failure.getCause());
                }
            });
        }
    }

    /** Names of the classes beside the mod file that carry @Mod or @EventBusSubscriber. */
    private static Set<String> annotatedClasses(URL modFile) throws Exception {
        Set<String> found = new TreeSet<>();
        byte[][] markers = {"Lde/calsator/neofab/fml/common/Mod;".getBytes(StandardCharsets.UTF_8),
                "Lde/calsator/neofab/fml/common/EventBusSubscriber;".getBytes(StandardCharsets.UTF_8)};
        Path root = rootOf(modFile);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(file -> file.toString().endsWith(".class")).toList();
        }
        for (Path file : files) {
            byte[] bytes;
            try (InputStream in = Files.newInputStream(file)) {
                bytes = in.readAllBytes();
            }
            for (byte[] marker : markers) {
                if (contains(bytes, marker)) {
                    String relative = root.relativize(file).toString().replace('\\', '/');
                    found.add(relative.substring(0, relative.length() - ".class".length()).replace('/', '.'));
                }
            }
        }
        return found;
    }

    private static Path rootOf(URL modFile) throws Exception {
        if ("jar".equals(modFile.getProtocol())) {
            throw new IllegalStateException("start from the class folder, not a jar: " + ((JarURLConnection) modFile.openConnection()).getJarFileURL());
        }
        return Paths.get(modFile.toURI()).getParent().getParent();
    }

    private static boolean contains(byte[] bytes, byte[] marker) {
        outer:
        for (int i = 0; i + marker.length <= bytes.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (bytes[i + j] != marker[j]) continue outer;
            }
            return true;
        }
        return false;
    }
}
