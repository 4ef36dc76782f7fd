// Stand-in for Skript's SkriptAddon (not served here): loads the classes of a package so that their static blocks
// register their syntax.
package ch.njol.skript;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.plugin.java.JavaPlugin;

public final class SkriptAddon {
    private final JavaPlugin plugin;

    SkriptAddon(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public SkriptAddon loadClasses(String basePackage, String... subPackages) throws IOException {
        // The package is found through the plug-in's class loader, whereas Skript's SkriptAddon
        // reads the classes from the addon's jar file.
        ClassLoader loader = plugin.getClass().getClassLoader();
        List<String> packages = subPackages.length == 0 ? List.of(basePackage)
                : Stream.of(subPackages).map(sub -> basePackage + "." + sub).toList();
        for (String name : packages) {
            URL url = loader.getResource(name.replace('.', '/'));
            if (url == null) {
                throw new IOException("Package not found: " + name);
            }
            try {
                Path root = Path.of(url.toURI());
                List<Path> files;
                try (Stream<Path> walk = Files.walk(root)) {
                    files = walk.filter(path -> path.toString().endsWith(".class")).toList();
                }
                for (Path file : files) {
                    String relative = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    Class.forName(name + "." + relative.substring(0, relative.length() - 6), true, loader);
                }
            } catch (URISyntaxException | ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        return this;
    }
}
