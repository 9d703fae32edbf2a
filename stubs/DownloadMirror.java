// Stands in for two download hosts the Linux and JVM tasks use (README, "Stand-ins"):
// - the Adoptium API that LinkerJDKTask downloads the linker JDK from (-Dconveyor.linker-jdk-api=<url>adoptium/):
//   v3/binary/latest/<feature>/ga/linux/<x64|aarch64>/jdk/hotspot/normal/adoptopenjdk gives a tar.gz of the JDK this
//   program runs on (or the JDK folder given as second argument) under one root folder, when the version and CPU match;
// - the Ubuntu archive that DebianIndexesTask reads Contents indexes from (-Dconveyor.ubuntu-archive=<url>ubuntu/):
//   dists/<dist>/Contents-<debian arch>.gz lists the shared libraries of this machine's installed packages of that
//   architecture (or "all"), from the dpkg database, as "path  section/package[,section/package]".
// Usage: java stubs/DownloadMirror.java [port [jdk dir]]. Listens on 127.0.0.1 only and prints its URL.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class DownloadMirror {
    static final Path DPKG = Path.of("/var/lib/dpkg");
    static final Pattern JDK = Pattern.compile("/adoptium/v3/binary/latest/(\\d+)/ga/linux/(\\w+)/jdk/hotspot/normal/adoptopenjdk");
    static final Pattern CONTENTS = Pattern.compile("/ubuntu/dists/\\w+/Contents-(\\w+)\\.gz");

    public static void main(String[] args) throws IOException {
        Path jdk = Path.of(args.length > 1 ? args[1] : System.getProperty("java.home")).toRealPath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                var jdkMatch = JDK.matcher(path);
                var contentsMatch = CONTENTS.matcher(path);
                if (jdkMatch.matches() && jdkMatch.group(1).equals(feature(jdk)) && jdkMatch.group(2).equals(adoptiumArch()))
                    sendJDK(exchange, jdk);
                else if (contentsMatch.matches())
                    sendContents(exchange, contentsMatch.group(1));
                else
                    exchange.sendResponseHeaders(404, -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static String feature(Path jdk) throws IOException {
        var m = Pattern.compile("JAVA_VERSION=\"(\\d+)").matcher(Files.readString(jdk.resolve("release")));
        return m.find() ? m.group(1) : "";
    }

    static String adoptiumArch() {
        String arch = System.getProperty("os.arch");
        return arch.equals("amd64") ? "x64" : arch;
    }

    static OutputStream gzip(HttpExchange exchange, String fileName) throws IOException {
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + fileName);
        exchange.sendResponseHeaders(200, 0);
        return new GZIPOutputStream(exchange.getResponseBody()) {{ def.setLevel(Deflater.BEST_SPEED); }};
    }

    // The JDK folder with its symbolic links followed (Debian links some files to /etc and /usr/share), leaving out
    // links that lead nowhere.
    static void sendJDK(HttpExchange exchange, Path jdk) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("tar", "-c", "-h", "-C", jdk.getParent().toString()));
        try (Stream<Path> files = Files.walk(jdk)) {
            files.filter(p -> Files.isSymbolicLink(p) && !Files.exists(p)).forEach(p -> cmd.add("--exclude=" + jdk.getParent().relativize(p)));
        }
        cmd.add(jdk.getFileName().toString());
        Process tar = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (OutputStream out = gzip(exchange, "OpenJDK" + feature(jdk) + "U-jdk_" + adoptiumArch() + "_linux_hotspot.tar.gz")) {
            tar.getInputStream().transferTo(out);
        }
        if (tar.waitFor() != 0) throw new IOException("tar failed");
    }

    static void sendContents(HttpExchange exchange, String arch) throws IOException {
        // Package -> section for the installed packages of the architecture, from the dpkg status file.
        Map<String, String> sections = new TreeMap<>();
        for (String stanza : Files.readString(DPKG.resolve("status")).split("\n\n")) {
            Map<String, String> fields = new TreeMap<>();
            for (String line : stanza.split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && !line.startsWith(" ")) fields.put(line.substring(0, colon), line.substring(colon + 1).trim());
            }
            String pkgArch = fields.getOrDefault("Architecture", "");
            if (fields.getOrDefault("Status", "").endsWith(" installed") && (pkgArch.equals(arch) || pkgArch.equals("all")))
                sections.put(fields.get("Package"), fields.getOrDefault("Section", "misc"));
        }
        // Shared library -> the packages that hold it, from each package's file list.
        Map<String, List<String>> locations = new TreeMap<>();
        for (var entry : sections.entrySet()) {
            Path list = DPKG.resolve("info/" + entry.getKey() + ":" + arch + ".list");
            if (!Files.exists(list)) list = DPKG.resolve("info/" + entry.getKey() + ".list");
            if (!Files.exists(list)) continue;
            for (String file : Files.readAllLines(list)) {
                String name = file.substring(file.lastIndexOf('/') + 1);
                if ((name.endsWith(".so") || name.contains(".so.")) && !Files.isDirectory(Path.of(file)))
                    locations.computeIfAbsent(file.substring(1), f -> new ArrayList<>()).add(entry.getValue() + "/" + entry.getKey());
            }
        }
        StringBuilder index = new StringBuilder(String.format("%-60s %s%n", "FILE", "LOCATION"));
        locations.forEach((file, pkgs) -> index.append(String.format("%-60s %s%n", file, String.join(",", pkgs))));
        try (OutputStream out = gzip(exchange, "Contents-" + arch + ".gz")) {
            out.write(index.toString().getBytes());
        }
    }
}
