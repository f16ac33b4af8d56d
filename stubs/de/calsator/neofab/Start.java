// Stand-in for the host (the loader's launcher and the game's dedicated server): starts b7_core as they would.
package de.calsator.neofab;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import de.calsator.neofab.api.distmarker.Dist;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.fml.common.asm.enumextension.EnumProxy;
import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.fml.loading.FMLEnvironment;
import de.calsator.neofab.fml.loading.FMLPaths;
import de.calsator.neofab.neoforge.client.event.ClientPlayerNetworkEvent;
import de.calsator.neofab.neoforge.client.event.ClientTickEvent;
import de.calsator.neofab.neoforge.client.event.EntityRenderersEvent;
import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.event.ModelEvent;
import de.calsator.neofab.neoforge.client.event.RegisterGuiLayersEvent;
import de.calsator.neofab.neoforge.client.event.RegisterItemDecorationsEvent;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.event.RenderGuiLayerEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import de.calsator.neofab.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import de.calsator.neofab.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.AddPackFindersEvent;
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
import de.calsator.neofab.neoforge.network.PacketDistributor;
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
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.model.BakingResult;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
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
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import org.joml.Vector3f;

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
    /** The client side when started with the client flag, else null. */
    public final Client client;

    private Start(Path serverDirectory) throws Exception {
        for (String holder : VANILLA) Class.forName(holder);
        URL modRoot = Start.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        container = new ModContainer(MOD_ID, "1.0.0", modRoot == null ? Path.of(".") : rootOf(modRoot));
        ModList.get().add(container);
        // The enums the mod extends are client classes: the loader extends them on the client only.
        if (FMLEnvironment.getDist() == Dist.CLIENT) applyEnumExtensions();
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
        client = FMLEnvironment.getDist() == Dist.CLIENT ? new Client() : null;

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
                FMLPaths.setGameDir(serverDirectory);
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
            for (String line; start.server.isRunning() && (line = console.poll()) != null; ) {
                if (!line.isBlank()) start.server.getCommands().performPrefixedCommand(start.server.createCommandSourceStack(), line.strip());
            }
            // Each pass sleeps a fixed 50 ms after the tick, so the rate falls below 20 ticks per
            // second by however long commands and the tick take; the game's server loop schedules
            // each tick against a target time and catches up when behind.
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
        loadDamageTypes(manager);
        for (Registry<?> registry : BuiltInRegistries.registries()) loadTags(manager, registry);
        AddServerReloadListenersEvent listeners = NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent());
        for (SimpleJsonResourceReloadListener<?> listener : listeners.getListeners().values()) listener.reload(manager);
        de.calsator.neofab.neoforge.common.CommonHooks.LOOT_MODIFIERS.reload(manager);
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent.ServerDataLoad());
    }

    /**
     * The loader's enum extension: each entry of the JSON file that enumExtensions names in the mod's
     * neoforge.mods.toml adds a constant, by its name and the arguments of the EnumProxy field named under
     * parameters, through the extensible type's static extend method whose parameters match the entry's
     * constructor descriptor.
     */
    private static void applyEnumExtensions() throws Exception {
        ClassLoader loader = Start.class.getClassLoader();
        String file = null;
        try (InputStream toml = loader.getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (toml == null) return;
            for (String line : new String(toml.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] pair = line.split("=", 2);
                // The mods.toml is split into lines rather than parsed as TOML: any line whose key
                // is enumExtensions counts, in whatever table, the last one wins, and quotes are
                // stripped from its value; FML reads this key from the mod's own entry.
                if (pair.length == 2 && pair[0].strip().equals("enumExtensions")) file = pair[1].strip().replace("\"", "");
            }
        }
        if (file == null) return;
        JsonObject extensions;
        try (InputStream in = loader.getResourceAsStream(file)) {
            if (in == null) throw new IllegalStateException("no enum extension file " + file);
            extensions = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement element : extensions.getAsJsonArray("entries")) {
            JsonObject entry = element.getAsJsonObject();
            Class<?> type = Class.forName(entry.get("enum").getAsString().replace('/', '.'), true, loader);
            String constructor = entry.get("constructor").getAsString();
            Method extend = Stream.of(type.getMethods())
                    .filter(method -> method.getName().equals("extend") && Modifier.isStatic(method.getModifiers())
                            && method.getParameterCount() > 0 && method.getParameterTypes()[0] == String.class
                            && descriptor(List.of(method.getParameterTypes()).subList(1, method.getParameterCount())).equals(constructor))
                    .findFirst().orElseThrow(() -> new IllegalStateException("cannot extend " + type.getName() + " with " + constructor));
            JsonObject parameters = entry.getAsJsonObject("parameters");
            Class<?> holder = Class.forName(parameters.get("class").getAsString().replace('/', '.'), true, loader);
            EnumProxy<?> proxy = (EnumProxy<?>) holder.getField(parameters.get("field").getAsString()).get(null);
            List<Object> arguments = new ArrayList<>();
            arguments.add(entry.get("name").getAsString());
            arguments.addAll(proxy.getArgs());
            // Constants are added here by calling extend on the loaded enum; FML adds them by
            // transforming the enum class as it loads, so they exist before any code sees the
            // enum.
            extend.invoke(null, arguments.toArray());
        }
    }

    private static String descriptor(List<Class<?>> parameters) {
        StringBuilder descriptor = new StringBuilder("(");
        for (Class<?> parameter : parameters) {
            descriptor.append(parameter == boolean.class ? "Z" : parameter == int.class ? "I" : parameter == float.class ? "F"
                    : parameter == double.class ? "D" : parameter == long.class ? "J" : "L" + parameter.getName().replace('.', '/') + ";");
        }
        return descriptor.append(")V").toString();
    }

    private void buildCreativeTabs() {
        Registry<CreativeModeTab> tabs = BuiltInRegistries.registry(Registries.CREATIVE_MODE_TAB);
        for (Identifier id : tabs.keySet()) {
            CreativeModeTab tab = tabs.getValue(id);
            // Each tab is built once, at startup, with operator items shown and no feature flags
            // passed; the game rebuilds tab contents when the enabled features, the operator
            // setting or the registries change.
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
            ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, id);
            List<ItemStack> contents = new ArrayList<>(tab.getDisplayItems());
            // Event entries are appended after the tab's own items, while NeoForge's event also
            // lets mods insert entries before or after existing ones and remove them.
            contents.addAll(modBus.post(new BuildCreativeModeTabContentsEvent(tab, key)).getEntries());
            tabContents.put(key, contents);
        }
    }

    /** The data-driven damage types, data/<ns>/damage_type/<name>.json ("message_id", "exhaustion"), join their registry. */
    private static void loadDamageTypes(ResourceManager manager) {
        Registry<DamageType> registry = BuiltInRegistries.registry(Registries.DAMAGE_TYPE);
        manager.listResources("damage_type", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(),
                    file.getPath().substring("damage_type/".length(), file.getPath().length() - ".json".length()));
            if (registry.containsKey(id)) return;
            try (BufferedReader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Only message_id and exhaustion are read, so a file without scaling still loads
                // here, whereas the game's damage type codec requires scaling and also reads
                // effects and death_message_type.
                registry.register(id, new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("bad damage type file " + file, e);
            }
        });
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
        // A tag already visited in this expansion, as in a cycle, adds nothing again; the game's
        // tag loader reports circular references as errors instead of resolving them.
        if (!visiting.add(tag) || !files.containsKey(tag)) return;
        for (String value : files.get(tag)) {
            if (value.startsWith("#")) {
                collect(registry, files, Identifier.parse(value.substring(1)), into, visiting);
            } else {
                // Ids not in the registry and tags with no file are dropped silently, and an
                // entry's required flag is never read; the game's tag loader rejects a tag whose
                // required entry is missing.
                registry.get(ResourceKey.create(registry.key(), Identifier.parse(value))).ifPresent(into::add);
            }
        }
    }

    private Object construct(Class<?> type) throws Exception {
        // The first public constructor is taken and every parameter that is not exactly IEventBus
        // or ModContainer receives the Dist, so any other parameter type fails in newInstance with
        // an IllegalArgumentException; NeoForge accepts IEventBus, ModContainer, FMLModContainer
        // and Dist parameters in any order.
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
            // A listener's exception arrives wrapped in an IllegalStateException, with the thrown
            // exception as its cause, whereas on NeoForge's event bus the exception a listener
            // throws propagates unchanged.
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
            // A class counts when its bytes contain the annotation's type descriptor anywhere, not
            // only as an annotation, and the constructor checks the real annotation after loading;
            // FML instead reads annotations from its ASM scan of the mod file.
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

    /**
     * The client side (Dist.CLIENT): the loader posts the client's registration events, the game keeps what
     * they registered (HUD layers, item decorations, entity models and renderers, block models,
     * resource packs); then one local player can join a client level, and the client ticks, takes key and
     * mouse input and draws its HUD layers as the game does.
     */
    public final class Client {
        /** The GUI size a frame is drawn at (a 1280 x 720 window at GUI scale 3). */
        public static final int GUI_WIDTH = 427;
        public static final int GUI_HEIGHT = 240;

        public final Minecraft minecraft = Minecraft.getInstance();
        /** The HUD layers, bottom to top. */
        public final List<RegisterGuiLayersEvent.Layer> guiLayers;
        public final RegisterItemDecorationsEvent itemDecorations;
        /** The resource packs the pack finders offered. */
        public final List<Pack> resourcePacks = new ArrayList<>();
        /** The baked block models (after the loader's ModifyBakingResult), see shapeModel. */
        public final Map<BlockState, BlockStateModel> blockModels = new LinkedHashMap<>();

        /** One drawn HUD frame: what was drawn and the layers that ran, bottom to top. */
        public record Frame(GuiGraphicsExtractor graphics, List<Identifier> layers) {
        }

        private Client() {
            modBus.post(new RegisterClientPayloadHandlersEvent());
            modBus.post(new RegisterKeyMappingsEvent());
            guiLayers = modBus.post(new RegisterGuiLayersEvent()).getLayers();
            itemDecorations = modBus.post(new RegisterItemDecorationsEvent());
            modBus.post(new RegisterClientExtensionsEvent());
            modBus.post(new RegisterRenderStateModifiersEvent());
            // Layer definitions first: the renderers made next bake their models from the installed set.
            minecraft.setEntityModels(new EntityModelSet(
                    modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions()).getLayerDefinitions()));
            EntityRendererProvider.Context context = new EntityRendererProvider.Context(minecraft.getEntityModels(),
                    minecraft.getItemModelResolver());
            Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new LinkedHashMap<>();
            modBus.post(new EntityRenderersEvent.RegisterRenderers()).getRenderers()
                    .forEach((type, provider) -> renderers.put(type, provider.create(context)));
            Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> players = new LinkedHashMap<>();
            for (PlayerModelType skin : PlayerModelType.values()) players.put(skin, new AvatarRenderer<>(context, skin == PlayerModelType.SLIM));
            minecraft.getEntityRenderDispatcher().setRenderers(renderers, players);
            modBus.post(new EntityRenderersEvent.AddLayers(context, players));
            for (Block block : BuiltInRegistries.BLOCK) blockModels.put(block.defaultBlockState(), shapeModel(block.defaultBlockState()));
            modBus.post(new ModelEvent.ModifyBakingResult(new BakingResult(blockModels)));
            for (Consumer<Consumer<Pack>> source : modBus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES)).getRepositorySources()) {
                source.accept(resourcePacks::add);
            }
        }

        /**
         * The game bakes a model for every block state from its model files; with none here, each block's
         * default state gets a model of its outline boxes: one quad per box face (on the block's side: culled
         * by that side), UVs from the face's own coordinates, the block's sprite as material.
         */
        private static BlockStateModel shapeModel(BlockState state) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            Material.Baked sprite = new Material.Baked(Identifier.withDefaultNamespace("blocks"),
                    Identifier.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath()));
            BakedQuad.MaterialInfo material = new BakedQuad.MaterialInfo(sprite, -1, 0);
            Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
            for (Direction side : Direction.values()) culled.put(side, new ArrayList<>());
            List<BakedQuad> unculled = new ArrayList<>();
            for (AABB box : state.getBlock().shapeOf(state).toAabbs()) {
                double[] min = {box.minX, box.minY, box.minZ};
                double[] max = {box.maxX, box.maxY, box.maxZ};
                for (Direction side : Direction.values()) {
                    int axis = side.getAxis().ordinal();
                    boolean positive = side.getStepX() + side.getStepY() + side.getStepZ() > 0;
                    boolean onSide = positive ? max[axis] >= 1.0 : min[axis] <= 0.0;
                    (onSide ? culled.get(side) : unculled).add(faceQuad(min, max, side, positive, material));
                }
            }
            BlockStateModelPart part = new BlockStateModelPart() {
                @Override
                public List<BakedQuad> getQuads(Direction side) {
                    return side == null ? unculled : culled.get(side);
                }

                @Override
                public boolean useAmbientOcclusion() {
                    return true;
                }

                @Override
                public Material.Baked particleMaterial() {
                    return sprite;
                }

                @Override
                public int materialFlags() {
                    return 0;
                }
            };
            return new BlockStateModel() {
                @Override
                public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
                    output.add(part);
                }

                @Override
                public Material.Baked particleMaterial() {
                    return sprite;
                }

                @Override
                public int materialFlags() {
                    return 0;
                }
            };
        }

        /** One face of a box, wound to face outward; u and v run along the two other axes in cyclic order. */
        private static BakedQuad faceQuad(double[] min, double[] max, Direction side, boolean positive,
                BakedQuad.MaterialInfo material) {
            int axis = side.getAxis().ordinal();
            int u = (axis + 1) % 3;
            int v = (axis + 2) % 3;
            double[][] corners = {{min[u], min[v]}, {max[u], min[v]}, {max[u], max[v]}, {min[u], max[v]}};
            if (!positive) corners = new double[][] {corners[0], corners[3], corners[2], corners[1]};
            Vector3f[] positions = new Vector3f[4];
            long[] uvs = new long[4];
            for (int i = 0; i < 4; i++) {
                float[] xyz = new float[3];
                xyz[axis] = (float) (positive ? max[axis] : min[axis]);
                xyz[u] = (float) corners[i][0];
                xyz[v] = (float) corners[i][1];
                positions[i] = new Vector3f(xyz[0], xyz[1], xyz[2]);
                uvs[i] = UVPair.pack(xyz[u], xyz[v]);
            }
            return new BakedQuad(positions[0], positions[1], positions[2], positions[3], uvs[0], uvs[1], uvs[2], uvs[3],
                    side, material);
        }

        /** The client joins the server as this player: a local player in a new client level, with its connection. */
        public ServerPlayer join(String name, double x, double y, double z) {
            leave();
            ServerPlayer player = Start.this.join(name, x, y, z);
            ClientLevel level = new ClientLevel(player.level().dimension());
            LocalPlayer local = new LocalPlayer(level, player.getUUID(), name);
            local.setId(player.getId());
            local.setPos(x, y, z);
            level.addFreshEntity(local);
            minecraft.level = level;
            minecraft.player = local;
            minecraft.gameMode = new MultiPlayerGameMode();
            minecraft.setConnection(new ClientPacketListener(player));
            PacketDistributor.clientOf = sent -> sent == player ? minecraft.player : null;
            return player;
        }

        /**
         * The client leaves its world (LoggingOut is posted first) and ticks once without it, as the game goes
         * on ticking out of a world; nothing happens when it is in none.
         */
        public void leave() {
            if (minecraft.player == null) return;
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            PacketDistributor.clientOf = null;
            minecraft.setConnection(null);
            minecraft.gui.setScreen(null);
            minecraft.hitResult = null;
            minecraft.gameMode = null;
            minecraft.player = null;
            minecraft.level = null;
            tick(1);
        }

        /** Client ticks: pending attack clicks start attacks, the level ticks, then ClientTickEvent.Post. */
        public void tick(int ticks) {
            for (int i = 0; i < ticks; i++) {
                // Only the attack mapping is handled and hitResult is not updated here; the game's
                // keybind handling also runs use, pick-block, inventory and hotbar mappings, and
                // picks the aimed-at target every frame.
                if (minecraft.player != null && minecraft.gui.screen() == null) {
                    while (minecraft.options.keyAttack.consumeClick()) startAttack();
                }
                if (minecraft.level != null) minecraft.level.tick();
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            }
        }

        /** The attack mapping fired: mods may take it over; otherwise the game attacks or starts mining what is aimed at. */
        private void startAttack() {
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(0, minecraft.options.keyAttack, InteractionHand.MAIN_HAND));
            if (!event.isCanceled()) {
                // The game skips the click while a miss delay runs and, on a miss, resets the
                // attack strength and may set that delay; none of that happens here, where a miss
                // only swings.
                if (minecraft.hitResult instanceof EntityHitResult hit) {
                    minecraft.gameMode.attack(minecraft.player, hit.getEntity());
                } else if (minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                    minecraft.gameMode.startDestroyBlock();
                }
            }
            if (event.shouldSwingHand()) {
                minecraft.player.swing(InteractionHand.MAIN_HAND, minecraft.player.getMainHandItem().getAttackAnimation(), false);
            }
        }

        /**
         * A keyboard key changes (InputConstants.PRESS or RELEASE). Without a screen the key's mappings follow
         * it; an open screen gets the release instead. InputEvent.Key is posted either way.
         */
        public void key(int key, int action) {
            KeyEvent event = new KeyEvent(key, 0, 0);
            Screen screen = minecraft.gui.screen();
            // With a screen open, a press posts no screen event and a release posts only
            // ScreenEvent.KeyReleased.Pre, and the screen's own handlers are never called; the
            // game also posts the KeyPressed events and the Post events.
            if (screen == null) {
                KeyMapping.set(InputConstants.getKey(event), action != InputConstants.RELEASE);
            } else if (action == InputConstants.RELEASE) {
                NeoForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Pre(screen, event));
            }
            NeoForge.EVENT_BUS.post(new InputEvent.Key(event, action));
        }

        /** A mouse button changes: MouseButton.Pre (cancelling drops it), the mappings without a screen, then Post. */
        public void mouse(int button, int action) {
            if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action)).isCanceled()) return;
            // The open screen is never told of the button here, while the game passes clicks to it
            // through ScreenEvent.MouseButtonPressed and MouseButtonReleased events.
            if (minecraft.gui.screen() == null) {
                KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), action != InputConstants.RELEASE);
            }
            NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action));
        }

        /** Draws one entity as the level renderer does: its renderer extracts a render state, then submits it. */
        @SuppressWarnings("unchecked")
        public SubmitNodeCollector drawEntity(Entity entity) {
            EntityRenderer<Entity, EntityRenderState> renderer =
                    (EntityRenderer<Entity, EntityRenderState>) minecraft.getEntityRenderDispatcher().getRenderer(entity);
            EntityRenderState state = renderer.createRenderState();
            renderer.extractRenderState(entity, state, minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false));
            SubmitNodeCollector collector = new SubmitNodeCollector();
            renderer.submit(state, new PoseStack(), collector, new CameraRenderState());
            return collector;
        }

        /** Draws the HUD: each layer, bottom to top, unless its RenderGuiLayerEvent.Pre is cancelled. */
        public Frame drawHud() {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
            List<Identifier> drawn = new ArrayList<>();
            for (RegisterGuiLayersEvent.Layer layer : guiLayers) {
                // Only the Pre event is posted; NeoForge also posts RenderGuiLayerEvent.Post after
                // each layer it draws.
                if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(layer.id(), graphics, minecraft.getDeltaTracker())).isCanceled()) {
                    continue;
                }
                if (layer.layer() != null) layer.layer().render(graphics, minecraft.getDeltaTracker());
                drawn.add(layer.id());
            }
            return new Frame(graphics, List.copyOf(drawn));
        }
    }
}
