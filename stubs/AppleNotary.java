// Stands in for Apple's notary service (https://appstoreconnect.apple.com/notary/v2/), the S3 store submissions are
// uploaded to, and the CloudKit ticket lookup that stapling asks (api.apple-cloudkit.com ... /records/lookup).
// Run: java stubs/AppleNotary.java [port [apple id [app-specific password]]]
// It listens on 127.0.0.1 only (port 0 picks a free one) and prints its URL. Point the settings at it:
// -Dconveyor.apple-notary-service=<url>notary/v2/ -Dconveyor.apple-notary-upload=<url> -Dconveyor.apple-ticket-lookup=<url>lookup
// It hands a token to the account it was started with (any account when none is given), takes submissions, accepts an
// upload only with the credentials it issued for it, and checks the upload's MD5 and SHA-256 against the submission.
// A submission is accepted when the hashes match and every Mach-O file in the zip carries a code signature; each
// signature's cdhash (SHA-256 code directory, 20 bytes) then gets a ticket. Otherwise it is invalid, with a log.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppleNotary {
    static class Submission {
        String id, name, md5, sha256, accessKey, secret, sessionToken, status = "In Progress";
        List<String> issues = new ArrayList<>();
    }

    static final Map<String, Submission> submissions = new ConcurrentHashMap<>();
    static final Map<String, String> tickets = new ConcurrentHashMap<>();
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static String account;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        if (args.length > 2) account = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/lookup") && method.equals("POST")) {
            String record = field(new String(body, StandardCharsets.UTF_8), "recordName");
            String ticket = tickets.get(record.substring(record.lastIndexOf('/') + 1));
            send(ex, 200, "{\n  \"records\" : [ {\n    \"recordName\" : \"" + record + "\",\n" + (ticket == null
                ? "    \"reason\" : \"Record not found\",\n    \"serverErrorCode\" : \"NOT_FOUND\"\n"
                : "    \"fields\" : {\n      \"signedTicket\" : {\n        \"value\" : \"" + ticket + "\",\n        \"type\" : \"BYTES\"\n      }\n    }\n") + "  } ]\n}");
        } else if (path.startsWith("/logs/")) {
            Submission s = submissions.get(path.substring(6));
            if (s == null) { send(ex, 404, "Not found"); return; }
            List<String> issues = s.issues.stream().map(i -> "{\"severity\": \"error\", " + i + ", \"docUrl\": null}").toList();
            send(ex, 200, "{\"logFormatVersion\": 1, \"jobId\": \"" + s.id + "\", \"status\": \"" + s.status + "\", \"issues\": "
                + (issues.isEmpty() ? "null" : "[" + String.join(", ", issues) + "]") + "}");
        } else if (path.startsWith("/notary/v2/")) {
            notary(ex, path.substring(11), method, new String(body, StandardCharsets.UTF_8));
        } else if (method.equals("PUT")) {
            upload(ex, path, body);
        } else {
            send(ex, 404, "Not found");
        }
    }

    static void notary(HttpExchange ex, String path, String method, String body) throws IOException {
        if (path.equals("asp")) {
            String auth = ex.getRequestHeaders().getFirst("X-Developer-Authorization");
            // When started without an account, any X-Developer-Authorization value gets a token
            // here; the real service issues one only for a valid Apple ID and app-specific
            // password.
            if (auth == null || account != null && !account.equals(auth)) {
                send(ex, 403, "{\"errors\": [{\"title\": \"Invalid credentials\", \"detail\": \"The Apple ID or app-specific password is not valid.\"}]}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(ex, 200, data("token", null, "\"token\": \"" + token + "\""));
            return;
        }
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        if (bearer == null || !tokens.contains(bearer.replaceFirst("^Bearer ", ""))) {
            send(ex, 401, "{\"errors\": [{\"title\": \"Unauthenticated\", \"detail\": \"No valid token.\"}]}");
            return;
        }
        if (path.equals("submissions") && method.equals("POST")) {
            Submission s = new Submission();
            s.id = UUID.randomUUID().toString();
            s.name = field(body, "submissionName");
            s.md5 = field(body, "md5");
            s.sha256 = field(body, "sha256");
            s.accessKey = "AKIA" + HexFormat.of().formatHex(random(8)).toUpperCase();
            s.secret = Base64.getEncoder().encodeToString(random(30));
            s.sessionToken = Base64.getEncoder().encodeToString(random(60));
            submissions.put(s.id, s);
            send(ex, 200, data("newSubmissions", s.id, "\"awsAccessKeyId\": \"" + s.accessKey + "\", \"awsSecretAccessKey\": \"" + s.secret
                + "\", \"awsSessionToken\": \"" + s.sessionToken + "\", \"bucket\": \"notary-submissions-prod\", \"object\": \"prod/" + s.id + "\""));
            return;
        }
        Matcher m = Pattern.compile("submissions/([^/]+)(/logs)?").matcher(path);
        Submission s = m.matches() ? submissions.get(m.group(1)) : null;
        if (s == null) {
            send(ex, 404, "{\"errors\": [{\"title\": \"Not found\", \"detail\": \"There is no submission " + path + ".\"}]}");
        } else if (m.group(2) == null) {
            send(ex, 200, data("submissions", s.id, "\"status\": \"" + s.status + "\", \"name\": \"" + s.name + "\""));
        } else {
            String host = ex.getRequestHeaders().getFirst("Host");
            send(ex, 200, data("submissionsLog", s.id, "\"developerLogUrl\": \"http://" + host + "/logs/" + s.id + "\""));
        }
    }

    /** An S3 PutObject, path style: /bucket/prod/<id>. */
    static void upload(HttpExchange ex, String path, byte[] body) throws Exception {
        Submission s = submissions.get(path.substring(path.lastIndexOf('/') + 1));
        var headers = ex.getRequestHeaders();
        String auth = headers.getFirst("Authorization");
        // Only the access key in the Credential field and the session token are compared; the
        // SigV4 request signature that S3 verifies is never checked.
        if (s == null || auth == null || !auth.contains("Credential=" + s.accessKey + "/") || !s.sessionToken.equals(headers.getFirst("x-amz-security-token"))) {
            send(ex, 403, "<Error><Code>AccessDenied</Code></Error>");
            return;
        }
        if (String.valueOf(headers.getFirst("x-amz-content-sha256")).startsWith("STREAMING-"))
            body = unchunk(body);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
        if (!Base64.getEncoder().encodeToString(md5).equals(headers.getFirst("Content-MD5"))) {
            send(ex, 400, "<Error><Code>BadDigest</Code></Error>");
            return;
        }
        if (!HexFormat.of().formatHex(md5).equals(s.md5) || !HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)).equals(s.sha256))
            s.issues.add(issue(s.name, "The uploaded file's hashes don't match the submission."));
        List<String> cdhashes = new ArrayList<>();
        // Only a zip body is read here; the real notary service also accepts disk images and
        // installer packages.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                if (!e.isDirectory()) scan(e.getName(), zip.readAllBytes(), cdhashes, s.issues);
        }
        // The verdict is set as soon as the upload finishes, so status polls after it never see In
        // Progress; the real service processes a submission afterwards and takes time.
        s.status = s.issues.isEmpty() ? "Accepted" : "Invalid";
        if (s.issues.isEmpty())
            for (String cdhash : cdhashes)
                tickets.put(cdhash, Base64.getEncoder().encodeToString(("Notarization ticket\ncdhash " + cdhash + "\nsubmission " + s.id + "\n").getBytes(StandardCharsets.UTF_8)));
        ex.getResponseHeaders().set("ETag", "\"" + s.md5 + "\"");
        send(ex, 200, "");
    }

    /** Adds the cdhash of each signed slice of a Mach-O file, or an issue for an unsigned one. */
    static void scan(String name, byte[] file, List<String> cdhashes, List<String> issues) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(file);
        if (file.length < 32) return;
        if (b.getInt(0) == 0xcafebabe) {
            for (int i = 0, n = b.getInt(4); i < n; i++)
                slice(name, b.slice(b.getInt(16 + 20 * i), b.getInt(20 + 20 * i)), cdhashes, issues);
        } else if (b.order(ByteOrder.LITTLE_ENDIAN).getInt(0) == 0xfeedfacf) {
            slice(name, b, cdhashes, issues);
        }
    }

    static void slice(String name, ByteBuffer b, List<String> cdhashes, List<String> issues) throws Exception {
        b.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0, at = 32; i < b.getInt(16); i++, at += b.getInt(at + 4)) {
            if (b.getInt(at) != 0x1d) continue;  // LC_CODE_SIGNATURE
            ByteBuffer sig = b.slice(b.getInt(at + 8), b.getInt(at + 12)).order(ByteOrder.BIG_ENDIAN);
            for (int k = 0; sig.getInt(0) == 0xfade0cc0 && k < sig.getInt(8); k++) {
                ByteBuffer blob = sig.slice(sig.getInt(16 + 8 * k), sig.limit() - sig.getInt(16 + 8 * k));
                // Any embedded signature with a SHA-256 code directory counts as signed; the
                // certificate, hardened runtime and secure timestamp that Apple's service requires
                // are not examined.
                if (blob.getInt(0) == 0xfade0c02 && blob.get(37) == 2) {
                    byte[] cd = new byte[blob.getInt(4)];
                    blob.get(0, cd);
                    cdhashes.add(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cd), 0, 20));
                    return;
                }
            }
        }
        issues.add(issue(name, "The binary is not signed with a valid Developer ID certificate."));
    }

    /** Decodes an aws-chunked body: hex size;chunk-signature=... CRLF data CRLF, ending with a zero-size chunk. */
    static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int at = 0; ; ) {
            int eol = at;
            while (body[eol] != '\r') eol++;
            // The chunk signature after the semicolon is dropped unchecked, whereas S3 verifies
            // each chunk's signature in an aws-chunked upload.
            int size = Integer.parseInt(new String(body, at, eol - at, StandardCharsets.US_ASCII).split(";")[0], 16);
            if (size == 0) return out.toByteArray();
            out.write(body, eol + 2, size);
            at = eol + 2 + size + 2;
        }
    }

    static String issue(String path, String message) {
        return "\"path\": \"" + path + "\", \"message\": \"" + message + "\"";
    }

    static String data(String type, String id, String attributes) {
        return "{\"data\": {\"type\": \"" + type + "\", " + (id == null ? "" : "\"id\": \"" + id + "\", ") + "\"attributes\": {" + attributes + "}}, \"meta\": {}}";
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static byte[] random(int n) {
        byte[] bytes = new byte[n];
        new java.security.SecureRandom().nextBytes(bytes);
        return bytes;
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
