/*
 * Exercises tool tiers end to end. It covers rolling a tier on pickup, crafting, trading and
 * creative use, showing the tier in tooltips, and scaling attack damage and durability. It also
 * covers carrying tiers through anvil and repair recipes, migrating older stacks, and loading tier
 * weights from data. Mixin handlers are called by reflection through hook with hand-made callback
 * objects. Stack tiers are read through tier, where 0 means the stack has no tier component.
 */
package de.ixvenia.dtccore.tier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.AddServerReloadListenersEvent;
import de.calsator.neofab.neoforge.event.AnvilUpdateEvent;
import de.calsator.neofab.neoforge.event.ItemAttributeModifierEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import de.calsator.neofab.neoforge.event.entity.player.ItemEntityPickupEvent;
import de.calsator.neofab.neoforge.event.entity.player.ItemTooltipEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.ixvenia.dtccore.mixin.MerchantResultSlotTierMixin;
import de.ixvenia.dtccore.mixin.RepairItemRecipeTierMixin;
import de.ixvenia.dtccore.mixin.ServerGamePacketListenerCreativeTierMixin;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.registry.ModItems;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class TieredToolSystemTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    private static int tier(ItemStack stack) {
        return stack.getOrDefault(ModDataComponents.TOOL_TIER, 0);
    }

    private static ItemStack tiered(ItemStack stack, int tier) {
        // The result of setTier is dropped here; returning the stack lets tests build a tiered
        // stack in one expression.
        TieredToolSystem.setTier(stack, tier);
        return stack;
    }

    /** Runs a mixin's handler as the mixin runs it (the stand-in applies no mixins). */
    private static void hook(Class<?> mixin, Object self, String name, Object... arguments) throws Exception {
        // Handlers are matched by name only, so the first declared method with that name runs. A
        // null self suits static handlers; other handlers need an instance.
        for (Method method : mixin.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                // Handlers may be private, so access checks are turned off before invoking.
                method.setAccessible(true);
                method.invoke(self, arguments);
                return;
            }
        }
        // A name with no match fails the calling test with NoSuchMethodException.
        throw new NoSuchMethodException(name);
    }

    @Test
    void tierIsRolledOnPickupAndCraftingShownAppliedAndCarriedThroughTheAnvil() {
        ServerPlayer player = START.join("tier", 6000.5, 64, 140.5);
        ItemStack dropped = new ItemStack(ModItems.IRON_KNUCKLES.get());
        // The Pre pickup event rolls a tier from 1 to 6 onto the dropped stack itself; crafting
        // does the same for the crafted bow.
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, new ItemEntity(player.level(), 6000.5, 64, 141.5, dropped)));
        assertTrue(tier(dropped) >= 1 && tier(dropped) <= 6);
        ItemStack crafted = new ItemStack(Items.BOW);
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, crafted, null));
        assertTrue(tier(crafted) >= 1 && tier(crafted) <= 6);

        ItemStack knuckles = tiered(new ItemStack(ModItems.IRON_KNUCKLES.get()), 4);
        // The tooltip must gain a translatable line with key tooltip.b7_core.tier whose first
        // argument is the tier, 4.
        var tooltip = NeoForge.EVENT_BUS.post(new ItemTooltipEvent(knuckles, player, new ArrayList<>())).getToolTip();
        assertTrue(tooltip.stream().anyMatch(line -> line.getContents() instanceof TranslatableContents text
                && text.getKey().equals("tooltip.b7_core.tier") && text.getArgs()[0].equals(4)));

        var modifiers = NeoForge.EVENT_BUS.post(new ItemAttributeModifierEvent(knuckles,
                knuckles.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY))).getModifiers();
        // Iron knuckles: the melee reference's 11.5 * 0.2 damage, then tier 4's 1.3.
        assertEquals(2.3 * 1.3, modifiers.compute(Attributes.ATTACK_DAMAGE, 1.0, net.minecraft.world.entity.EquipmentSlot.MAINHAND), 1e-9);

        ItemStack left = tiered(new ItemStack(ModItems.NETHERITE_KNUCKLES.get()), 6);
        // The anvil output is a copy stripped of the tier and max-damage components; the handler
        // has to put back tier 6 and the left item's max damage.
        ItemStack output = left.copy();
        output.remove(ModDataComponents.TOOL_TIER.get());
        output.remove(DataComponents.MAX_DAMAGE);
        var anvil = NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, ItemStack.EMPTY, null, output, 1, 0, player));
        // Not cancelled means the anvil still offers a result.
        assertFalse(anvil.isCanceled());
        assertEquals(6, tier(anvil.getOutput()));
        assertEquals(left.getMaxDamage(), anvil.getOutput().getMaxDamage());
    }

    @Test
    void theAnvilPricesRepairMaterialByTheLeftTier() {
        ServerPlayer player = START.join("tier_anvil", 6000.5, 64, 142.5);
        ItemStack left = tiered(new ItemStack(ModItems.IRON_KNUCKLES.get()), 6);
        left.setDamageValue(400);
        // Tier 6 repairs at 1.75 times the material: two ingots become four.
        var priced = NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, new ItemStack(Items.IRON_INGOT, 4), null, left.copy(), 1, 2, player));
        assertFalse(priced.isCanceled());
        // The base cost of 2 times 1.75 is 3.5, which comes out as 4.
        assertEquals(4, priced.getMaterialCost());
        assertEquals(6, tier(priced.getOutput()));
        // Too few ingots for the priced cost leave no result; a right item that is no repair material keeps its cost.
        assertTrue(NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, new ItemStack(Items.IRON_INGOT, 3), null, left.copy(), 1, 2, player)).isCanceled());
        assertEquals(2, NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, new ItemStack(Items.COPPER_INGOT, 4), null, left.copy(), 1, 2, player)).getMaterialCost());
    }

    @Test
    void legacyStacksMigrateOnLoginAndEquipmentChange() {
        ServerPlayer player = START.join("tier_legacy", 6000.5, 64, 145.5);
        ItemStack wraps = new ItemStack(ModItems.HAND_WRAPS.get());
        // A tier-6 swing patch the older tier layout wrote (10 ticks) goes back to the default.
        wraps.set(DataComponents.ATTACK_ANIMATION, new SwingAnimation(net.minecraft.world.item.SwingAnimationType.NONE, 10));
        wraps.set(ModDataComponents.TOOL_TIER, 6);
        ItemStack legacy = new ItemStack(Items.BOW);
        player.getInventory().setItem(3, wraps);
        player.getInventory().setItem(4, legacy);
        // Logging in migrates inventory stacks: the untiered bow gets a fixed tier 3, unlike the
        // random roll on pickup, and the wraps' swing is rewritten while their tier 6 stays.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals(3, tier(legacy));
        assertEquals(new SwingAnimation(net.minecraft.world.item.SwingAnimationType.NONE, 12), wraps.get(DataComponents.ATTACK_ANIMATION));
        ItemStack equipped = new ItemStack(Items.CROSSBOW);
        // An equipment change migrates the newly equipped crossbow the same way, while a stick,
        // having no tier, stays at 0.
        NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(player, equipped));
        assertEquals(3, tier(equipped));
        ItemStack stick = new ItemStack(Items.STICK);
        NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(player, stick));
        assertEquals(0, tier(stick));
    }

    @Test
    void repairRecipeTradeAndCreativeHooksKeepOrAssignTiers() throws Exception {
        ServerPlayer player = START.join("tier_hooks", 6000.5, 64, 150.5);
        // RepairItemRecipeTierMixin: different tiers may not combine, equal ones keep their tier.
        var combine = new CallbackInfoReturnable<Boolean>("canCombine", true, true);
        hook(RepairItemRecipeTierMixin.class, null, "dtc$requireMatchingTiers",
                tiered(new ItemStack(ModItems.IRON_KNUCKLES.get()), 1), tiered(new ItemStack(ModItems.IRON_KNUCKLES.get()), 6), combine);
        assertFalse(combine.getReturnValue());
        combine = new CallbackInfoReturnable<>("canCombine", true, true);
        // An untiered stack beside a tier-3 one still combines, so a missing tier does not count
        // as a mismatch.
        hook(RepairItemRecipeTierMixin.class, null, "dtc$requireMatchingTiers",
                new ItemStack(ModItems.IRON_KNUCKLES.get()), tiered(new ItemStack(ModItems.IRON_KNUCKLES.get()), 3), combine);
        assertTrue(combine.getReturnValue());
        ItemStack repaired = new ItemStack(ModItems.IRON_KNUCKLES.get());
        // This handler is not static, so an empty anonymous subclass serves as self; it copies
        // tier 5 from the two inputs onto the result held in the callback.
        hook(RepairItemRecipeTierMixin.class, new RepairItemRecipeTierMixin() { }, "dtc$copyTierToRepairResult",
                CraftingInput.of(2, 1, List.of(tiered(new ItemStack(ModItems.IRON_KNUCKLES.get()), 5), tiered(new ItemStack(ModItems.IRON_KNUCKLES.get()), 5))),
                new CallbackInfoReturnable<>("assemble", false, repaired));
        assertEquals(5, tier(repaired));
        // Max damage is 360 scaled by tier 5's multiplier and then rounded.
        assertEquals(Math.round(360 * ToolTier.TIER_5.durabilityMultiplier()), repaired.getMaxDamage());

        // MerchantResultSlotTierMixin: a bought tool gets a survival tier, an existing tier stays.
        ItemStack bought = new ItemStack(Items.BOW);
        // A bought bow with no tier gets a tier of at least 1.
        hook(MerchantResultSlotTierMixin.class, new MerchantResultSlotTierMixin() { }, "dtc$assignPurchasedTier",
                player, bought, new CallbackInfo("onTake", false));
        assertTrue(tier(bought) >= 1);
        // A bow that already has tier 2 keeps it through the same handler.
        ItemStack kept = tiered(new ItemStack(Items.BOW), 2);
        hook(MerchantResultSlotTierMixin.class, new MerchantResultSlotTierMixin() { }, "dtc$assignPurchasedTier",
                player, kept, new CallbackInfo("onTake", false));
        assertEquals(2, tier(kept));

        // ServerGamePacketListenerCreativeTierMixin: only players with infinite materials.
        var listener = new ServerGamePacketListenerCreativeTierMixin() { };
        // The anonymous listener is given the player that the handler checks; slot 36 is sent in
        // both calls.
        listener.player = player;
        ItemStack survival = new ItemStack(Items.BOW);
        hook(ServerGamePacketListenerCreativeTierMixin.class, listener, "dtc$assignFreshCreativeTier",
                new ServerboundSetCreativeModeSlotPacket(36, survival), new CallbackInfo("handleSetCreativeModeSlot", false));
        // In survival mode the bow stays untiered; after switching to creative, which has infinite
        // materials, the same handler assigns a tier.
        assertEquals(0, tier(survival));
        player.setGameMode(GameType.CREATIVE);
        ItemStack creative = new ItemStack(Items.BOW);
        hook(ServerGamePacketListenerCreativeTierMixin.class, listener, "dtc$assignFreshCreativeTier",
                new ServerboundSetCreativeModeSlotPacket(36, creative), new CallbackInfo("handleSetCreativeModeSlot", false));
        assertTrue(tier(creative) >= 1);
    }

    @Test
    void setTierRulesAndDurabilityScaling() {
        // Iron knuckles: 360 durability, half worn; the worn fraction is kept.
        ItemStack worn = new ItemStack(ModItems.IRON_KNUCKLES.get());
        worn.setDamageValue(180);
        // 360 durability at tier 3 gives 504, a factor of 1.4, and half wear becomes 252 of 504.
        assertEquals(ToolTier.TIER_3, TieredToolSystem.setTier(worn, 3));
        assertEquals(504, worn.getMaxDamage());
        assertEquals(252, worn.getDamageValue());
        // A second change scales from the item's own durability, never compounding.
        TieredToolSystem.setTier(worn, 6);
        assertEquals(792, worn.getMaxDamage());
        assertEquals(396, worn.getDamageValue());
        ItemStack unworn = tiered(new ItemStack(ModItems.IRON_KNUCKLES.get()), 2);
        // A stack with no wear stays at 0 damage after tiering.
        assertEquals(0, unworn.getDamageValue());
        // Tier 7 and a stick both return null, and the failed call leaves worn at tier 6.
        assertNull(TieredToolSystem.setTier(worn, 7));
        assertNull(TieredToolSystem.setTier(new ItemStack(Items.STICK), 3));
        assertEquals(6, tier(worn));
        // Brawling stacks get the swing of their tier's attack rate: tier 1 hand wraps 1200 / 100 = 12 ticks.
        ItemStack wraps = tiered(new ItemStack(ModItems.HAND_WRAPS.get()), 1);
        assertEquals(12, wraps.get(DataComponents.ATTACK_ANIMATION).duration());
        // resolve places hand wraps in the BRAWLING family.
        assertEquals(ToolFamily.BRAWLING, TieredToolSystem.resolve(wraps).orElseThrow().family());
    }

    @Test
    void survivalWeightsComeFromDataAndFallBackToTheDefaults() throws Exception {
        // With no data applied, the survival weights are the defaults, which sum to 100.
        assertArrayEquals(new int[]{35, 25, 18, 12, 7, 3}, TierDistribution.weights());
        // The reload listener is picked out of those registered by its class being nested in
        // TierDistribution.
        SimpleJsonResourceReloadListener<?> listener = NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent())
                .getListeners().values().stream().filter(each -> each.getClass().getEnclosingClass() == TierDistribution.class)
                .findFirst().orElseThrow();
        // The shipped file lies where the listener lists its data.
        Method prepare = SimpleJsonResourceReloadListener.class.getDeclaredMethod("prepare",
                net.minecraft.server.packs.resources.ResourceManager.class, net.minecraft.util.profiling.ProfilerFiller.class);
        // prepare is called by reflection against server data to read the b7_core:survival
        // definition.
        prepare.setAccessible(true);
        assertEquals(List.of(35, 25, 18, 12, 7, 3), ((TierDistribution.Definition) ((Map<?, ?>) prepare.invoke(listener,
                new net.minecraft.server.packs.resources.ResourceManager(PackType.SERVER_DATA), null))
                .get(Identifier.parse("b7_core:survival"))).weights());
        // apply installs the given weights. With 1,000,000 against five weights of 1, tier 6 has
        // odds of 1,000,000 in 1,000,005, so the roll is effectively certain.
        Method apply = listener.getClass().getDeclaredMethod("apply", Map.class,
                net.minecraft.server.packs.resources.ResourceManager.class, net.minecraft.util.profiling.ProfilerFiller.class);
        apply.setAccessible(true);
        try {
            apply.invoke(listener, Map.of(Identifier.parse("b7_core:survival"),
                    new TierDistribution.Definition(List.of(1, 1, 1, 1, 1, 1_000_000))), null, null);
            assertEquals(ToolTier.TIER_6, TieredToolSystem.assignSurvivalTier(new ItemStack(Items.BOW), START.server.overworld().getRandom()));
        } finally {
            // Applying an empty map in finally brings back the defaults, which the next assert
            // confirms.
            apply.invoke(listener, Map.of(), null, null);
        }
        assertArrayEquals(new int[]{35, 25, 18, 12, 7, 3}, TierDistribution.weights());
        // Five weights, or a weight of 0, do not decode.
        assertTrue(TierDistribution.Definition.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"weights\":[1,1,1,1,1]}")).isError());
        assertTrue(TierDistribution.Definition.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"weights\":[0,1,1,1,1,1]}")).isError());
    }
}
