/*
 * Stand-in for the cl.netswitch.lib middleware, which no registry serves: only what imserver
 * calls (see README).
 */
package cl.netswitch.lib.layout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads layouts from a URI where '*' stands for the layout name. "file:///./" is the working
 * directory, so file:///./layouts/*.asp reads layouts/NAME.asp under it.
 */
public final class LayoutLoader {
    private final URI uri;
    private final Map<String, Layout> layouts = new HashMap<>();

    public LayoutLoader(URI uri) {
        this.uri = uri;
    }

    public Layout getLayout(String name) throws IOException {
        name = Layout.normalizeName(name);
        Layout layout = layouts.get(name);
        if (layout == null) {
            String location = uri.toString().replace("*", name);
            List<String> lines;
            if (location.startsWith("file:///./")) {
                lines = Files.readAllLines(Path.of(location.substring("file:///./".length())), StandardCharsets.UTF_8);
            } else {
                try (InputStream in = URI.create(location).toURL().openStream()) {
                    lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
                }
            }
            layouts.put(name, layout = new Layout(name, lines));
        }
        return layout;
    }
}
