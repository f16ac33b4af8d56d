/*
 * Asks an optional provider class, looked up by name once, which log positions it reports for a
 * given spot, and treats the spot as a generated log only when every reported position lacks the
 * given marker in the per-chunk history map. Any absence of the class or reflective failure yields
 * false.
 */
package de.ixvenia.dtccore.blockhp;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Optional reflective adapter for the weathered-oak provider. */
final class StarterWeatheredOak {
    /**
     * Resolved once at class load; null when the provider class or its static find method cannot
     * be loaded.
     */
    private static final Method FIND = findProvider();

    private StarterWeatheredOak() {
    }

    static boolean isGenerated(ServerLevel level, BlockPos pos, Map<String, Integer> data, int marker) {
        if (FIND == null) return false;
        try {
            // A result that is not a List, or is empty, counts as not generated.
            if (!(FIND.invoke(null, level, pos) instanceof List<?> protectedLogs) || protectedLogs.isEmpty()) return false;
            for (Object value : protectedLogs) {
                // Any non-position element rejects the whole result.
                if (!(value instanceof BlockPos logPosition)) return false;
                // Keys use the same packed-position string format as the harvest history map.
                String key = Long.toString(logPosition.asLong());
                // A log carrying the marker, such as the placed marker, rules out the whole tree;
                // absent keys read as 0.
                if (data.getOrDefault(key, 0) == marker) return false;
            }
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    private static Method findProvider() {
        try {
            return Class.forName("com.dtc.cities.city.materialization.v4.DtcV4WeatheredOak", false,
                    StarterWeatheredOak.class.getClassLoader()).getMethod("find", ServerLevel.class, BlockPos.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
