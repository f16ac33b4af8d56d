// Stand-in for the game's GiveCommand: plain, only what b7_core calls.
package net.minecraft.server.commands;

public class GiveCommand {
}
