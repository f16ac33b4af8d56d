/*
 * Runs the `dtccore` command tree through the server dispatcher, using a CommandSourceStack whose
 * feedback lines go into `messages`. The tests check each command's return value, the feedback
 * text and the TOOL_TIER component on stacks. Operators can show, set, reroll and diagnose the
 * held item's tier; items without tier support, the console and permission level 0 are refused. A
 * vanilla pickaxe gets a tier when picked up and then resolves to its family, tier and material.
 * Return values carry the data: show returns the held tier or 0, set returns the new tier, random
 * returns the rolled tier.
 */
package de.ixvenia.dtccore.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.ItemEntityPickupEvent;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.tier.TieredToolSystem;
import de.ixvenia.dtccore.tier.ToolFamily;
import de.ixvenia.dtccore.tier.ToolMaterialClass;
import de.ixvenia.dtccore.tier.ToolTier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class DtcCoreCommandsTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);
    /**
     * Instance field, so each test method starts with its own list.
     */
    private final List<String> messages = new ArrayList<>();

    private CommandSourceStack source(ServerPlayer player, int permission) {
        // The permission level passed in decides whether the command is allowed; these tests use 2
        // for operators and 0 for others.
        return new CommandSourceStack(START.server, START.server.overworld(), player.position(), player, permission,
                (Component message) -> messages.add(message.getString()));
    }

    private int run(CommandSourceStack source, String command) {
        // Clearing first lets assertions compare against only this command's feedback. Commands
        // with and without a leading slash are both accepted, as the set call below shows.
        messages.clear();
        return START.server.getCommands().performPrefixedCommand(source, command);
    }

    private static int tier(ItemStack stack) {
        // A stack without the component reads as 0, which the tests use as "no tier".
        return stack.getOrDefault(ModDataComponents.TOOL_TIER, 0);
    }

    @Test
    void operatorsShowSetAndRerollTheHeldItemsTier() {
        ServerPlayer player = START.join("command", 6000.5, 64, 160.5);
        ItemStack bow = new ItemStack(Items.BOW);
        player.setItemInHand(InteractionHand.MAIN_HAND, bow);
        CommandSourceStack operator = source(player, 2);
        assertEquals(0, run(operator, "dtccore tier show"));
        // An untiered bow reports its family together with the text for "not assigned".
        assertEquals(List.of("DTC-Tier: nicht vergeben · Familie: bow"), messages);
        assertEquals(5, run(operator, "/dtccore tier set 5"));
        assertEquals(5, tier(bow));
        assertEquals(5, run(operator, "dtccore tier show"));
        int rolled = run(operator, "dtccore tier random");
        assertTrue(rolled >= 1 && rolled <= 6);
        assertEquals(rolled, tier(bow));
        // One tier-capable stack with a valid tier, and none without a tier or invalid, makes
        // diagnose return 1.
        assertEquals(1, run(operator, "dtccore tier diagnose"));
        assertEquals(List.of("DTC-Tierdiagnose: 1 tierfähige Stacks, 0 ohne Tier, 0 ungültig."), messages);
        run(operator, "dtccore metrics");
        // Only the prefix is fixed; the counts after it depend on the shared world.
        assertTrue(messages.get(0).startsWith("DTC_METRICS carcasses="));
        // A value outside 1-6 is refused by the parser; the tier stays.
        assertEquals(0, run(operator, "dtccore tier set 7"));
        assertEquals(rolled, tier(bow));
    }

    @Test
    void aVanillaToolPickedUpIsATierToolOfItsFamilyAndMaterial() {
        ServerPlayer player = START.join("pickaxe", 13000.5, 64, 160.5);
        ItemStack pickaxe = new ItemStack(Items.IRON_PICKAXE);
        // The pickup event is posted directly with an ItemEntity wrapping the stack; the handler
        // assigns a tier to that same stack object.
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, new ItemEntity(player.level(), 13000.5, 64, 161.5, pickaxe)));
        assertTrue(tier(pickaxe) >= 1 && tier(pickaxe) <= 6);
        player.setItemInHand(InteractionHand.MAIN_HAND, pickaxe);
        // Setting tier 4 on the picked-up pickaxe makes it resolve to PICKAXE, TIER_4 and IRON.
        assertEquals(4, run(source(player, 2), "dtccore tier set 4"));
        assertEquals(new TieredToolSystem.ResolvedTool(ToolFamily.PICKAXE, ToolTier.TIER_4, ToolMaterialClass.IRON),
                TieredToolSystem.resolve(pickaxe).orElseThrow());
    }

    @Test
    void itemsWithoutTierSupportTheConsoleAndNonOperatorsAreRefused() {
        ServerPlayer player = START.join("command_refused", 6000.5, 64, 165.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        CommandSourceStack operator = source(player, 2);
        // All three subcommands refuse a stick with the same single message and return 0.
        for (String command : List.of("dtccore tier show", "dtccore tier set 3", "dtccore tier random")) {
            assertEquals(0, run(operator, command));
            assertEquals(List.of("Das gehaltene Item unterstützt kein DTC-Tier."), messages);
        }
        CommandSourceStack console = START.server.createCommandSourceStack();
        // A source with no entity at level 4 stands for the console; it is refused with exactly
        // one message.
        assertEquals(0, run(new CommandSourceStack(START.server, START.server.overworld(), console.getPosition(), null, 4,
                (Component message) -> messages.add(message.getString())), "dtccore tier show"));
        assertEquals(1, messages.size());
        assertEquals(0, run(source(player, 0), "dtccore tier show"));
        // A stored tier outside 1-6 fails the diagnosis; a missing one is counted.
        ItemStack broken = new ItemStack(Items.CROSSBOW);
        // Writing 9 straight into the component skips the argument's 1–6 check.
        broken.set(ModDataComponents.TOOL_TIER.get(), 9);
        player.getInventory().setItem(5, broken);
        player.getInventory().setItem(6, new ItemStack(Items.BOW));
        // The held stick is not tier-capable, so only the crossbow (invalid tier) and the bow (no
        // tier) count: 2 stacks, 1 without a tier, 1 invalid, returning 0.
        assertEquals(0, run(operator, "dtccore tier diagnose"));
        assertEquals(List.of("DTC-Tierdiagnose: 2 tierfähige Stacks, 1 ohne Tier, 1 ungültig."), messages);
    }
}
