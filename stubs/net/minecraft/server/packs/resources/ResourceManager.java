// Stand-in for the game's ResourceManager: plain, only what b7_core calls.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * The files of one pack type found on the class path: data/<namespace>/<path> (or assets/...)
 * becomes the resource namespace:path. Where several class path roots have the same file, the
 * first one counts.
 */
public class ResourceManager {
    /**
     * Filled once, in the constructor; the game's ResourceManager is an interface over a stack of
     * packs, not a snapshot of the class path.
     */
    private final Map<Identifier, Resource> resources = new TreeMap<>();

    public ResourceManager(PackType type) {
        this(type, Thread.currentThread().getContextClassLoader());
    }

    public ResourceManager(PackType type, ClassLoader loader) {
        String root = type.getDirectory();
        try {
            Enumeration<URL> roots = loader.getResources(root);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    scanDirectory(Paths.get(url.toURI()));
                } else if ("jar".equals(url.getProtocol())) {
                    scanJar(((JarURLConnection) url.openConnection()).getJarFile(), root);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void scanDirectory(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path relative = root.relativize(file);
                if (relative.getNameCount() < 2) continue;
                String namespace = relative.getName(0).toString();
                String path = relative.subpath(1, relative.getNameCount()).toString().replace('\\', '/');
                add(namespace, path, file.toUri().toURL(), root.toString());
            }
        }
    }

    private void scanJar(JarFile jar, String root) throws IOException {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            if (entry.isDirectory() || !name.startsWith(root + "/")) continue;
            String rest = name.substring(root.length() + 1);
            int slash = rest.indexOf('/');
            if (slash <= 0) continue;
            URL url = URI.create("jar:" + Paths.get(jar.getName()).toUri() + "!/" + name).toURL();
            add(rest.substring(0, slash), rest.substring(slash + 1), url, jar.getName());
        }
    }

    private void add(String namespace, String path, URL url, String source) {
        Identifier id = Identifier.tryParse(namespace + ":" + path);
        if (id != null) resources.putIfAbsent(id, new Resource(source, url));
    }

    /** The resources under the folder path (e.g. "tags/item") that pass the filter, sorted by id. */
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        resources.forEach((id, resource) -> {
            if (id.getPath().startsWith(path + "/") && filter.test(id)) found.put(id, resource);
        });
        return found;
    }
}
