/*
 * Immutable list of harvest-permission cells for one chunk, each keyed by a packed block position.
 * Each cell holds a state string and a spent flag. record and consume build a new instance on a
 * change and return this otherwise, so callers can compare by identity to skip a write.
 */
package de.ixvenia.dtccore.harvest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Serverseitige, persistente Ernteerlaubnis fuer weltgenerierte Bloecke. */
public record NaturalHarvestData(List<Cell> cells) {
    public static final int LIMIT = 1024;
    public static final NaturalHarvestData EMPTY = new NaturalHarvestData(List.of());
    /**
     * The list codec accepts 0 to 1024 entries. A constructor rejection for a duplicate or null
     * cell becomes a decode error instead of an exception.
     */
    public static final Codec<NaturalHarvestData> CODEC = Cell.CODEC.listOf(0, LIMIT).flatXmap(values -> {
        try {
            return DataResult.success(new NaturalHarvestData(values));
        } catch (IllegalArgumentException invalid) {
            return DataResult.error(invalid::getMessage);
        }
    }, value -> DataResult.success(value.cells));
    public static final MapCodec<NaturalHarvestData> MAP_CODEC = CODEC.fieldOf("sources");

    public NaturalHarvestData {
        // Copied first so the checks and later reads see a list the caller cannot change.
        cells = List.copyOf(cells);
        if (cells.size() > LIMIT) {
            throw new IllegalArgumentException("Too many natural harvest cells");
        }
        var positions = new HashSet<Long>();
        for (var cell : cells) {
            // Positions must be unique. This is what lets find and consume treat the first match
            // as the only one.
            if (cell == null || !positions.add(cell.position())) {
                throw new IllegalArgumentException("Duplicate natural harvest cell");
            }
        }
    }

    /**
     * Linear scan over at most 1024 cells. Returns null when the position is not recorded.
     */
    public Cell find(long position) {
        for (var cell : cells) {
            if (cell.position == position) {
                return cell;
            }
        }
        return null;
    }

    /** Bei vollem Vorrat oder bereits erfasster Position bleibt der Bestand unveraendert. */
    public NaturalHarvestData record(long position, String state) {
        // Positions are never re-recorded. A cell that was marked spent stays spent even if the
        // same position is written again.
        if (cells.size() >= LIMIT || find(position) != null) {
            return this;
        }
        var next = new ArrayList<>(cells);
        next.add(new Cell(position, state, false));
        return new NaturalHarvestData(next);
    }

    public NaturalHarvestData consume(long position) {
        var old = find(position);
        if (old == null || old.spent) {
            return this;
        }
        var next = new ArrayList<>(cells);
        // Replaces the cell in place, keeping the state and the list order.
        next.set(next.indexOf(old), new Cell(position, old.state, true));
        return new NaturalHarvestData(next);
    }

    public record Cell(long position, String state, boolean spent) {
        private static final Codec<String> STATE = Codec.STRING.flatXmap(Cell::validate, Cell::validate);
        static final Codec<Cell> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("position").forGetter(Cell::position),
                STATE.fieldOf("state").forGetter(Cell::state),
                Codec.BOOL.fieldOf("spent").forGetter(Cell::spent)
        ).apply(i, Cell::new));

        public Cell {
            // The state text must be 1 to 256 characters. Decoding checks the same rule through
            // validate.
            if (state == null || state.isEmpty() || state.length() > 256) {
                throw new IllegalArgumentException("Invalid natural harvest state");
            }
        }

        private static DataResult<String> validate(String value) {
            return value != null && !value.isEmpty() && value.length() <= 256
                    ? DataResult.success(value)
                    : DataResult.error(() -> "Invalid natural harvest state");
        }
    }
}
