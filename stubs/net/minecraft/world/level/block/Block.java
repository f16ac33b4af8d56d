// Stand-in for the game's Block: plain, only what b7_core calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements net.minecraft.world.level.ItemLike {
    public static final int UPDATE_ALL = 3;

    /** Every state of this block, by its property values, so equal states are the same object. */
    private final Map<Map<Property<?>, Object>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        this(properties, new Property<?>[0]);
    }

    /** Subclasses name the state properties their states carry; each starts at its default value. */
    protected Block(BlockBehaviour.Properties properties, Property<?>... stateProperties) {
        super(properties);
        Map<Property<?>, Object> values = new LinkedHashMap<>();
        for (Property<?> property : stateProperties) values.put(property, property.defaultValue());
        this.defaultState = stateWith(values);
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public float defaultDestroyTime() {
        return properties.destroyTime();
    }

    public boolean isEnabled(FeatureFlagSet features) {
        // Always true here; the game checks the block's required feature flags against the given
        // set.
        return true;
    }

    public Item asItem() {
        // Looks the item up by the block's own id; the game keeps a block-to-item map filled as
        // block items register, and those items may have another id.
        return BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(this));
    }

    public Component getName() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath());
    }

    /** The state with these values (stand-in plumbing for BlockState.setValue). */
    public BlockState stateWith(Map<Property<?>, Object> values) {
        synchronized (states) {
            return states.computeIfAbsent(Map.copyOf(values), key -> new BlockState(this, new LinkedHashMap<>(values)));
        }
    }

    /**
     * A player destroyed the (already removed) block with the tool as it was before the break. The
     * game drops the block's loot here; the stand-in has no loot tables, so nothing drops.
     */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity,
            ItemStack tool) {
    }

    /** Outline of a state in block-local coordinates, standing in no level (the stand-in's block models draw it). */
    public VoxelShape shapeOf(BlockState state) {
        return getShape(state, null, new BlockPos(0, 0, 0), new CollisionContext());
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
