/*
 * Static helpers for game tests: a value assertion that throws on mismatch, a choice between two
 * helper calls for a player depending on game type, an entity query over the test area's bounds
 * read through reflection, and a fixed-size crafting container built from a list of stacks. The
 * container's methods all read and write one list of width times height stacks, so a change made
 * through one method shows up in the others.
 */
package de.ixvenia.dtccore.test;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Compatibility helpers for the game test API.
 */
final class TestCompat {
    /**
     * Filled on the first getEntities call and reused for every later call.
     */
    private static Method bounds;

    private TestCompat() {
    }

    /**
     * Objects.equals makes two nulls count as equal, while null against a non-null value fails.
     */
    static <N> void assertValueEqual(GameTestHelper helper, N actual, N expected, String context) {
        if (!Objects.equals(actual, expected)) {
            throw new GameTestAssertException("Expected " + context + " to be " + expected + ", but was " + actual);
        }
    }

    /**
     * Only CREATIVE takes the first helper call; every other game type, including SURVIVAL,
     * ADVENTURE and SPECTATOR, takes the second.
     */
    static Player makeMockPlayer(GameTestHelper helper, GameType gameType) {
        return gameType == GameType.CREATIVE ? helper.m_177368_() : helper.m_246554_();
    }

    static <T extends Entity> List<T> getEntities(GameTestHelper helper, EntityType<T> type) {
        try {
            if (bounds == null) {
                // The bounds getter is private, so it is looked up and cached once
                Method method = ObfuscationReflectionHelper.findMethod(GameTestHelper.class, "m_177448_");
                method.setAccessible(true);
                bounds = method;
            }
            AABB areaBounds = (AABB) bounds.invoke(helper);
            return helper.m_177100_().m_142425_(type, areaBounds, Entity::m_6084_);
        } catch (ReflectiveOperationException exception) {
            // Failures from both the lookup and the invocation surface here as an unchecked
            // exception that keeps the original as its cause.
            throw new IllegalStateException("GameTestHelper.getBounds unavailable", exception);
        }
    }

    static CraftingContainer craftingInput(int width, int height, List<ItemStack> items) {
        // Every slot starts as the empty stack, and the loop copies at most width times height
        // items: with width 2, height 2 and five items, slots 0 to 3 are filled and the fifth item
        // is dropped; with three items, slot 3 stays empty.
        NonNullList<ItemStack> stacks = NonNullList.m_122780_(width * height, ItemStack.f_41583_);
        for (int i = 0; i < items.size() && i < stacks.size(); i++) {
            stacks.set(i, items.get(i));
        }

        return new CraftingContainer() {
            @Override
            public int m_39347_() {
                return width;
            }

            @Override
            public int m_39346_() {
                return height;
            }

            @Override
            public List<ItemStack> m_280657_() {
                // Returns an immutable snapshot, so later changes to the container do not show up
                // in it.
                return List.copyOf(stacks);
            }

            @Override
            public int m_6643_() {
                return stacks.size();
            }

            @Override
            public boolean m_7983_() {
                return stacks.stream().allMatch(ItemStack::m_41619_);
            }

            @Override
            public ItemStack m_8020_(int slot) {
                // An out-of-range slot gives the empty stack instead of throwing, unlike the
                // setter below, which leaves bounds checking to the list.
                return slot >= 0 && slot < stacks.size() ? stacks.get(slot) : ItemStack.f_41583_;
            }

            @Override
            public ItemStack m_7407_(int slot, int amount) {
                return ContainerHelper.m_18969_(stacks, slot, amount);
            }

            @Override
            public ItemStack m_8016_(int slot) {
                return ContainerHelper.m_18966_(stacks, slot);
            }

            @Override
            public void m_6836_(int slot, ItemStack stack) {
                stacks.set(slot, stack);
            }

            @Override
            public void m_6596_() {
            }

            @Override
            public boolean m_6542_(Player player) {
                return true;
            }

            @Override
            public void m_6211_() {
                stacks.clear();
            }

            @Override
            public void m_5809_(StackedContents contents) {
                // Every slot, empty ones included, is passed to contents in slot order.
                for (ItemStack stack : stacks) {
                    contents.m_36466_(stack);
                }
            }
        };
    }
}
