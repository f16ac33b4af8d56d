// Stand-in for the loader's JarContentsPackResources: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.packs.repository.Pack;

// Resources of a pack that lies inside a mod's files.
public class JarContentsPackResources {
    // The pack's files: the directory prefix within the mod's contents.
    public static class JarContentsResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path contents;
        private final String prefix;

        public JarContentsResourcesSupplier(Path contents, String prefix) {
            this.contents = contents;
            this.prefix = prefix;
        }

        @Override
        public InputStream openRoot(String file) throws IOException {
            Path path = contents.resolve(prefix).resolve(file);
            return Files.isRegularFile(path) ? Files.newInputStream(path) : null;
        }
    }
}
