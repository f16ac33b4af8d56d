// Stand-in for the game's Player: plain, only what b7_core calls.
package net.minecraft.world.entity.player;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.AttackEntityEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Player extends Avatar {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, UUID uuid, String name) {
        super(EntityTypes.PLAYER, level);
        setUUID(uuid);
        this.name = name;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0D);
    }

    public String getScoreboardName() {
        return name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public void causeFoodExhaustion(float exhaustion) {
        // This adds exhaustion on the client side too. Minecraft adds it only on the server.
        if (!abilities.invulnerable) foodData.addExhaustion(exhaustion);
    }

    // Loader extension: true for players that no client controls.
    public boolean isFakePlayer() {
        return false;
    }

    public boolean isCreative() {
        // Always false here. In Minecraft it depends on the player's game mode.
        return false;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    // The main hand is the selected hotbar slot of the inventory.
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }

    // ---- reach ----

    public double blockInteractionRange() {
        // Both ranges are fixed here. Minecraft reads them from the block and entity interaction
        // range attributes, whose defaults are these values.
        return 4.5D;
    }

    public double entityInteractionRange() {
        return 3.0D;
    }

    public boolean isWithinBlockInteractionRange(BlockPos pos, double buffer) {
        double range = blockInteractionRange() + buffer;
        return distanceToBoxSqr(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1.0D, pos.getY() + 1.0D, pos.getZ() + 1.0D)
                < range * range;
    }

    public boolean isWithinEntityInteractionRange(AABB box, double buffer) {
        double range = entityInteractionRange() + buffer;
        return distanceToBoxSqr(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ) < range * range;
    }

    public boolean isWithinEntityInteractionRange(Entity entity, double buffer) {
        return entity.isRemoved() ? false : isWithinEntityInteractionRange(entity.getBoundingBox(), buffer);
    }

    // Squared distance from the eyes to the nearest point of a box.
    private double distanceToBoxSqr(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(minX - eye.x, 0.0D), eye.x - maxX);
        double dy = Math.max(Math.max(minY - eye.y, 0.0D), eye.y - maxY);
        double dz = Math.max(Math.max(minZ - eye.z, 0.0D), eye.z - maxZ);
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- actions ----

    // A melee hit: the loader's attack event may cancel it; the damage is the attack-damage attribute.
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        if (!target.isAttackable() || !(level() instanceof ServerLevel serverLevel)) return;
        // No attack-strength scaling, critical hits, knockback, sweeping or exhaustion are applied
        // here. Minecraft's attack applies all of these.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        target.hurtServer(serverLevel, serverLevel.damageSources().playerAttack(this), damage);
    }

    // Ticks until a melee hit is fully charged again: 20 divided by the attack speed.
    public float getCurrentItemAttackStrengthDelay() {
        return (float) (20.0D / getAttributeValue(Attributes.ATTACK_SPEED));
    }

    // The item entity hands over the given count; the pickup animation is not shown.
    public void take(Entity entity, int count) {
    }

    public void onItemPickup(ItemEntity itemEntity) {
    }

    // Statistics are not kept by the stand-in.
    public void awardStat(Stat<?> stat, int amount) {
    }

    // A player moves by its client's input, which the stand-in does not simulate.
    @Override
    public void aiStep() {
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) foodData.tick();
        cooldowns.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }
}
