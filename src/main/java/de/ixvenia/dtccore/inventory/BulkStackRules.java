package de.ixvenia.dtccore.inventory;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/** Explicit stack rules per item id.
 *
 *  A rule only applies while the current maximum equals its expected maximum,
 *  so an already raised default is not changed again.
 */
public final class BulkStackRules {
    public enum Group {
        CURRENCY, CORE_MATERIAL, WORKSHOP_MATERIAL, VEHICLE_COMPONENT,
        VANILLA_MATERIAL, FOOD, MEDICINE, PUBLICATION, THROWABLE,
        SALVAGE
    }

    /**
     * A rule with either maximum outside 1..CEILING cannot be constructed, so an out-of-range
     * entry throws as soon as its Rule is created.
     */
    public record Rule(Group group, int expectedMaximum, int maximum) {
        public Rule {
            Objects.requireNonNull(group, "group");
            if (expectedMaximum < 1 || expectedMaximum > OriginalStackLimits.CEILING
                    || maximum < 1 || maximum > OriginalStackLimits.CEILING) {
                throw new IllegalArgumentException("Stack maxima must be within the DTC count ceiling");
            }
        }
    }

    private static final Map<String, Rule> RULES = OriginalStackValues.create();

    private BulkStackRules() {}

    public static Map<String, Rule> rules() {
        return RULES;
    }

    public static Optional<Rule> ruleFor(String itemId) {
        return itemId == null ? Optional.empty() : Optional.ofNullable(RULES.get(itemId));
    }

    /** Maximum to apply; only if the current maximum is still the expected one. */
    public static OptionalInt requestedMaximum(String itemId, Integer currentMaximum,
            boolean protectedDefaults) {
        final Rule rule = itemId == null ? null : RULES.get(itemId);
        if (rule == null || currentMaximum == null || protectedDefaults) {
            return OptionalInt.empty();
        }
        // Comparing the Integer against an int unboxes it, so values are compared. Example: with
        // expected 64 and maximum 500, a current 64 gives 500 and a current 500 gives none. A rule
        // whose two maxima are equal never requests anything.
        return currentMaximum == rule.expectedMaximum()
                && currentMaximum != rule.maximum()
                ? OptionalInt.of(rule.maximum())
                : OptionalInt.empty();
    }
}
