// Stands in for Electron's release downloads (app.electron.download-base-url, by default GitHub's electron/electron
// releases). It serves /v<version>/electron-v<version>-<os>-<cpu>.zip for os linux, win32 or mas and cpu x64 or arm64,
// made on request with the layout of a real release: the electron executable (a shell script printing its version and
// arguments; for win32 the PE file given as the optional second argument, for mas the Mach-O file given as the third,
// if any), resources/default_app.asar, LICENSE and version; for mas an Electron.app bundle with an Info.plist, Resources
// and one helper app.
// Run: java stubs/ElectronReleases.java [port] [electron.exe] [Electron]   (listens on 127.0.0.1 only; port 0 picks a free one)

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.regex.Pattern;

public class ElectronReleases {
    static final Pattern NAME = Pattern.compile("/v([^/]+)/electron-v\\1-(linux|win32|mas)-(x64|arm64)\\.zip");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        byte[] exe = args.length > 1 ? Files.readAllBytes(Path.of(args[1])) : null;
        byte[] machO = args.length > 2 ? Files.readAllBytes(Path.of(args[2])) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            var m = NAME.matcher(exchange.getRequestURI().getPath());
            byte[] body = m.matches() ? release(m.group(1), m.group(2), m.group(3), exe, machO) : "Not found".getBytes();
            exchange.sendResponseHeaders(m.matches() ? 200 : 404, body.length);
            try (var os = exchange.getResponseBody()) { os.write(body); }
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static byte[] release(String version, String os, String cpu, byte[] exe, byte[] machO) throws IOException {
        Path zip = Files.createTempFile("electron", ".zip");
        Files.delete(zip);
        try (FileSystem fs = FileSystems.newFileSystem(URI.create("jar:" + zip.toUri()), Map.of("create", "true", "enablePosixFileAttributes", "true"))) {
            String script = "#!/bin/sh\necho \"Electron " + version + " " + os + "-" + cpu + " $0 $*\"\n";
            put(fs, "LICENSE", "Stand-in Electron release.\n", false);
            put(fs, "version", version, false);
            switch (os) {
                case "linux" -> {
                    put(fs, "electron", script, true);
                    put(fs, "resources/default_app.asar", "default app", false);
                }
                case "win32" -> {
                    Files.write(fs.getPath("electron.exe"), exe != null ? exe : script.getBytes(StandardCharsets.UTF_8));
                    put(fs, "resources/default_app.asar", "default app", false);
                }
                default -> {
                    String c = "Electron.app/Contents/";
                    put(fs, c + "Info.plist", plist("Electron", "com.github.Electron", version), false);
                    put(fs, c + "MacOS/Electron", machO != null ? machO : script.getBytes(StandardCharsets.UTF_8), true);
                    put(fs, c + "Resources/electron.icns", "icns", false);
                    put(fs, c + "Resources/default_app.asar", "default app", false);
                    String h = c + "Frameworks/Electron Helper (GPU).app/Contents/";
                    put(fs, h + "Info.plist", plist("Electron Helper (GPU)", "com.github.Electron.helper", version), false);
                    put(fs, h + "MacOS/Electron Helper (GPU)", machO != null ? machO : script.getBytes(StandardCharsets.UTF_8), true);
                }
            }
        }
        byte[] bytes = Files.readAllBytes(zip);
        Files.delete(zip);
        return bytes;
    }

    static void put(FileSystem fs, String name, String content, boolean executable) throws IOException {
        put(fs, name, content.getBytes(StandardCharsets.UTF_8), executable);
    }

    static void put(FileSystem fs, String name, byte[] content, boolean executable) throws IOException {
        Path p = fs.getPath(name);
        if (p.getParent() != null) Files.createDirectories(p.getParent());
        Files.write(p, content);
        Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(executable ? "rwxr-xr-x" : "rw-r--r--"));
    }

    static String plist(String executable, String id, String version) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\">\n<dict>\n  <key>CFBundleExecutable</key>\n  <string>" + executable + "</string>\n"
            + "  <key>CFBundleIdentifier</key>\n  <string>" + id + "</string>\n  <key>CFBundleName</key>\n  <string>" + executable + "</string>\n"
            + "  <key>CFBundleShortVersionString</key>\n  <string>" + version + "</string>\n</dict>\n</plist>\n";
    }
}
