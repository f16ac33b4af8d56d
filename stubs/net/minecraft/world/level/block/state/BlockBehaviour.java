// Stand-in for the game's BlockBehaviour: plain, only what b7_core calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** Outline of a state at a place, in block-local coordinates; a full cube unless a subclass knows better. */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    /** Block settings. The chained setters besides strength are the stand-in's own way to describe vanilla blocks. */
    public static class Properties {
        float destroyTime;
        SoundType sound = SoundType.STONE;
        boolean requiresTool;
        boolean collision = true;
        boolean air;
        boolean blockEntity;
        boolean liquid;

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties source = block.properties;
            Properties copy = new Properties();
            copy.destroyTime = source.destroyTime;
            copy.sound = source.sound;
            copy.requiresTool = source.requiresTool;
            copy.collision = source.collision;
            copy.air = source.air;
            copy.blockEntity = source.blockEntity;
            copy.liquid = source.liquid;
            return copy;
        }

        public Properties strength(float destroyTime) {
            // The game's strength also sets explosion resistance; this stub keeps no resistance at
            // all.
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties sound(SoundType sound) {
            this.sound = sound;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresTool = true;
            return this;
        }

        public Properties noCollision() {
            this.collision = false;
            return this;
        }

        public Properties air() {
            this.air = true;
            // The game's air() sets only the air flag; here it also drops collision.
            this.collision = false;
            return this;
        }

        public Properties blockEntity() {
            this.blockEntity = true;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            this.collision = false;
            return this;
        }

        public float destroyTime() {
            return destroyTime;
        }
    }

    /** One immutable combination of property values of a block; the block hands out one instance per combination. */
    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Object> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Object> values) {
            this.owner = owner;
            this.values = values;
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag);
        }

        public boolean isAir() {
            return owner.properties.air;
        }

        public boolean isSolid() {
            // The game works this out from the collision shape's size; here any non-liquid block
            // with collision counts, whatever its size.
            return owner.properties.collision && !owner.properties.liquid;
        }

        public boolean hasBlockEntity() {
            return owner.properties.blockEntity;
        }

        public boolean requiresCorrectToolForDrops() {
            return owner.properties.requiresTool;
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.properties.destroyTime;
        }

        public SoundType getSoundType() {
            return owner.properties.sound;
        }

        public FluidState getFluidState() {
            // Every liquid reads as a water source whatever its level, unlike the game, where the
            // block's own fluid and level decide.
            return owner.properties.liquid ? FluidState.WATER_SOURCE : FluidState.EMPTY;
        }

        // The block's shape for this state at the place; air has none.
        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return owner.properties.air ? Shapes.empty() : owner.getShape(asState(), level, pos, new CollisionContext());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, new CollisionContext());
        }

        // What an entity collides with: the block's shape, none for blocks without collision.
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.properties.collision ? owner.getShape(asState(), level, pos, context) : Shapes.empty();
        }

        // What blocks the view: the collision shape.
        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return getCollisionShape(level, pos, context);
        }

        // What a player aims at to use the block: its outline.
        public VoxelShape getInteractionShape(BlockGetter level, BlockPos pos) {
            // The game's default interaction shape is empty, with only some blocks giving one;
            // here every block gives its outline.
            return getShape(level, pos);
        }

        public boolean hasProperty(Property<?> property) {
            return values.containsKey(property);
        }

        @SuppressWarnings("unchecked")
        public <T> T getValue(Property<T> property) {
            if (!values.containsKey(property)) {
                throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            }
            return (T) values.get(property);
        }

        public <T, V extends T> BlockState setValue(Property<T> property, V value) {
            if (!values.containsKey(property)) {
                throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
            }
            // No check that the value is one the property allows, unlike the game, which throws
            // for a value not allowed.
            Map<Property<?>, Object> changed = new LinkedHashMap<>(values);
            changed.put(property, value);
            return owner.stateWith(changed);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public Stream<Property.Value<?>> getValues() {
            return values.entrySet().stream().map(entry -> new Property.Value(entry.getKey(), entry.getValue()));
        }

        @Override
        public String toString() {
            if (values.isEmpty()) return owner.toString();
            StringBuilder text = new StringBuilder(owner.toString()).append('[');
            getValues().forEach(value -> text.append(value.property().getName()).append('=').append(value.valueName()).append(','));
            text.setLength(text.length() - 1);
            return text.append(']').toString();
        }
    }
}
