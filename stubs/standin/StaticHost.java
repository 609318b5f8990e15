/*
 * Stand-in for the static host that serves the OTA bundles (and the update APK), which can't be had
 * here: it serves the files of one folder over HTTP and keeps the paths asked for.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StaticHost extends StubServer {
    private final List<String> requested = new CopyOnWriteArrayList<>();

    public StaticHost(File root) throws IOException {
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            File file = new File(root, path);
            reply(exchange, file.isFile() ? 200 : 404,
                file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
    }

    /** The paths asked for so far, in order. */
    public List<String> requested() {
        return requested;
    }
}
