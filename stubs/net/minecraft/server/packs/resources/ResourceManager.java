// Stand-in for Minecraft's ResourceManager: finds assets/<namespace>/<path> on a class loader.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

public class ResourceManager {
    private final ClassLoader loader;
    private final String root;

    public ResourceManager(ClassLoader loader, String root) { this.loader = loader; this.root = root; }

    public static ResourceManager assets(ClassLoader loader) { return new ResourceManager(loader, "assets"); }

    public Optional<Resource> getResource(Identifier id) {
        URL u = loader.getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
        return u == null ? Optional.empty() : Optional.of(new Resource(u));
    }

    /** Every file under assets/<namespace>/<path> (namespaces minecraft and ronova) whose id passes the filter. */
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>();
        // Only the minecraft and ronova namespaces are searched, unlike Minecraft's resource
        // manager, which lists every namespace its loaded packs provide.
        for (String ns : new String[] {"minecraft", "ronova"}) {
            try {
                for (URL u : Collections.list(loader.getResources(root + "/" + ns + "/" + path))) {
                    Path dir;
                    try { dir = Path.of(u.toURI()); } catch (java.nio.file.FileSystemNotFoundException e) {
                        try { FileSystems.newFileSystem(u.toURI(), Map.of()); dir = Path.of(u.toURI()); } catch (Exception x) { continue; }
                    } catch (Exception e) { continue; }
                    Path base = dir;
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.filter(Files::isRegularFile).forEach(f -> {
                            Identifier id = Identifier.tryParse(ns + ":" + path + "/" + base.relativize(f).toString().replace('\\', '/'));
                            if (id != null && filter.test(id)) {
                                try { out.putIfAbsent(id, new Resource(f.toUri().toURL())); } catch (IOException ignored) {}
                            }
                        });
                    }
                }
            } catch (IOException ignored) {
                // an unreadable location lists nothing
            }
        }
        return out;
    }

    public InputStream open(Identifier id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }
}
