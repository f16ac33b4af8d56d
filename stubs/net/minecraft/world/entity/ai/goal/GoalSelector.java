// Stand-in for the game's GoalSelector: plain, only what b7_core calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

// Goals by priority (lower runs first). Each tick running goals that may not continue stop, idle
// goals whose flags no running goal holds may start, and running goals tick.
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(entry -> entry.priority));
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        goals.removeIf(entry -> {
            if (!filter.test(entry.goal)) return false;
            if (entry.running) entry.goal.stop();
            return true;
        });
    }

    public void tick() {
        for (Entry entry : goals) {
            if (entry.running && !entry.goal.canContinueToUse()) {
                entry.running = false;
                entry.goal.stop();
            }
        }
        for (Entry entry : goals) {
            if (!entry.running && flagsFree(entry.goal.getFlags()) && entry.goal.canUse()) {
                entry.running = true;
                entry.goal.start();
            }
        }
        for (Entry entry : List.copyOf(goals)) {
            if (entry.running) entry.goal.tick();
        }
    }

    /**
     * Only a free flag lets a goal start; the game also lets a higher-priority goal take flags
     * from a running, interruptable lower-priority one.
     */
    private boolean flagsFree(EnumSet<Goal.Flag> flags) {
        for (Entry entry : goals) {
            if (entry.running && !java.util.Collections.disjoint(entry.goal.getFlags(), flags)) return false;
        }
        return true;
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
