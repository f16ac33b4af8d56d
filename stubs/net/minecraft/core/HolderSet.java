// Stand-in for the game's HolderSet: plain, only what b7_core calls.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

import java.util.Iterator;
import java.util.List;

/** A list of holders. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    /** The contents of one tag, as bound by the registry. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = List.copyOf(contents);
        }

        /**
         * Always true here; the game's Named set counts as unbound until its contents are set.
         */
        public boolean isBound() {
            return true;
        }

        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }

        @Override
        public String toString() {
            return "Named[" + key + "=" + contents + "]";
        }
    }
}
