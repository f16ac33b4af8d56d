// Stand-in for the game's GameRules: plain, only what b7_core calls.
package net.minecraft.world.level.gamerules;

/** Rule values of a level; the stand-in's rules keep their defaults. */
public class GameRules {
    public static final GameRule<Boolean> BLOCK_DROPS = new GameRule<>("block_drops", true);

    public <T> T get(GameRule<T> rule) {
        // Always the rule's default here; the game returns the value set on the level.
        return rule.defaultValue();
    }
}
