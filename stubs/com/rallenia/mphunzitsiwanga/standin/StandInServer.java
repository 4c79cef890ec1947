// Stand-in for every server the app calls (https://<host>.example): one local HTTP server
// (JDK com.sun.net.httpserver) in the app's own JVM, so it shares the Firestore and Auth stand-ins.
// Its parts: OtpStandIn (sign-in: plain), CurriculumStandIn (curriculum API: working),
// BillingStandIn (payments: plain), AiStandIn (AI tools: plain), and the files it serves.
package com.rallenia.mphunzitsiwanga.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the stand-in server on a free port of 127.0.0.1 and sets the system property
 * {@code mphunzitsiwanga.server} to its base address, which the app's
 * {@code Network.ServerAddress} puts in front of every server address:
 * {@code https://backend.example/api/x} is served here as {@code <base>/backend.example/api/x}.
 * Besides the hosts it serves {@code /files/...} (a sample PDF and MP4, under stubs/data) and
 * {@code /storage/...} (files that the Storage stand-in keeps under target/storage).
 */
public final class StandInServer {

    /** The system property that the app's ServerAddress reads. */
    public static final String PROPERTY = "mphunzitsiwanga.server";

    private static HttpServer server;
    private static ExecutorService executor;
    private static volatile String base;

    private StandInServer() {}

    /** Starts the server once (per class loader), sets the property and returns the base address. */
    public static synchronized String start() {
        if (base != null) {
            System.setProperty(PROPERTY, base);
            return base;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 64);
            AtomicInteger n = new AtomicInteger();
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.createContext("/", StandInServer::dispatch);
            // HttpServer's dispatcher thread takes its daemon flag from the thread that starts it:
            // start it from a daemon thread so that the server never keeps the JVM alive.
            Thread starter = new Thread(s::start, "stand-in-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            base = "http://127.0.0.1:" + s.getAddress().getPort();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
        System.setProperty(PROPERTY, base);
        StandInHttp.log("server", "listening at " + base + " (" + PROPERTY + ")");
        return base;
    }

    /** Stops the server and clears the property. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
        if (base != null && base.equals(System.getProperty(PROPERTY))) System.clearProperty(PROPERTY);
        base = null;
    }

    /** The base address while running, else null. */
    public static String base() {
        return base;
    }

    /** Forgets every part's state: codes and sessions, bookmarks, tokens, charges, counters. */
    public static void reset() {
        OtpStandIn.reset();
        CurriculumStandIn.reset();
        BillingStandIn.reset();
        AiStandIn.reset();
    }

    // ---------------------------------------------------------------- routing

    private static void dispatch(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawPath();
        try {
            String path = raw == null ? "/" : raw;
            int slash = path.indexOf('/', 1);
            String first = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String rest = slash < 0 ? "/" : path.substring(slash);
            if ("files".equals(first) || "storage".equals(first)) {
                serveFile(new StandInHttp(ex, path));
                return;
            }
            if (!first.endsWith(".example")) {
                new StandInHttp(ex, path).reply(404, StandInHttp.obj("success", false, "error", "Unknown address: " + path));
                return;
            }
            String host = first.substring(0, first.length() - ".example".length()).toLowerCase(Locale.ROOT);
            StandInHttp req = new StandInHttp(ex, rest);
            switch (host) {
                case "otp-api":
                case "otp-service":
                case "backend":
                    OtpStandIn.handle(req);
                    break;
                case "curriculum-api":
                    CurriculumStandIn.handle(req);
                    break;
                case "learning-portal":
                case "api-proxy":
                    // Relative download addresses are resolved against these hosts' "/api/".
                    serveFile(new StandInHttp(ex, rest.startsWith("/api/") ? rest.substring(4) : rest));
                    break;
                case "payment-api":
                case "learning-backend":
                    BillingStandIn.handle(host, req);
                    break;
                case "lessonplans":
                case "api":
                case "quizgen":
                case "quiz-api":
                case "marking-api":
                case "deconstruct":
                case "syllabus-api":
                    AiStandIn.handle(host, req);
                    break;
                default:
                    req.reply(404, StandInHttp.obj("success", false, "error", "No stand-in for host " + first));
            }
        } catch (Throwable t) {
            StandInHttp.log("server", "error on " + raw + ": " + t);
            try {
                new StandInHttp(ex, raw).reply(500, StandInHttp.obj("success", false, "error", "Stand-in error: " + t));
            } catch (Throwable ignored) {
                ex.close();
            }
        }
    }

    // ---------------------------------------------------------------- files

    /** The folder with the stand-ins' data: property mphunzitsiwanga.standin.data, else stubs/data. */
    static Path dataDir() {
        String p = System.getProperty("mphunzitsiwanga.standin.data");
        if (p != null && !p.isEmpty()) return Paths.get(p);
        Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        for (Path d = dir; d != null; d = d.getParent()) {
            Path candidate = d.resolve("stubs").resolve("data");
            if (Files.isRegularFile(candidate.resolve("curriculum.json"))) return candidate;
        }
        return dir.resolve("stubs").resolve("data");
    }

    /** Where the Storage stand-in keeps uploads: target/storage below the working folder. */
    static Path storageDir() {
        return Paths.get(System.getProperty("user.dir")).toAbsolutePath().resolve("target").resolve("storage");
    }

    /**
     * /files/resources/{id}/{name}?token=… : a redeemed resource (its PDF, or MP4 for a video);
     * /files/sample.pdf, /files/sample.mp4 : the samples;
     * /storage/{path} : an upload kept by the Storage stand-in.
     */
    private static void serveFile(StandInHttp req) throws IOException {
        if (!"GET".equals(req.method) && !"HEAD".equals(req.method)) {
            req.reply(405, StandInHttp.obj("success", false, "error", "Method not allowed"));
            return;
        }
        String path = URLDecoder.decode(req.path, StandardCharsets.UTF_8);
        Path file;
        if (path.startsWith("/storage/")) {
            Path root = storageDir();
            file = root.resolve(path.substring("/storage/".length())).normalize();
            if (!file.startsWith(root)) file = null;
        } else if (path.startsWith("/files/resources/")) {
            String[] parts = path.substring("/files/resources/".length()).split("/");
            Integer id = parts.length == 2 ? StandInHttp.parseInt(parts[0]) : null;
            if (id == null || !CurriculumStandIn.fileTokenValid(req.query.get("token"), id)) {
                req.reply(403, StandInHttp.obj("success", false, "error", "This link is not valid. Open the resource again."));
                return;
            }
            file = dataDir().resolve(parts[1].endsWith(".mp4") ? "sample.mp4" : "sample.pdf");
        } else if (path.equals("/files/sample.pdf") || path.equals("/files/sample.mp4")) {
            file = dataDir().resolve(path.substring("/files/".length()));
        } else {
            file = null;
        }
        if (file == null || !Files.isRegularFile(file)) {
            req.reply(404, StandInHttp.obj("success", false, "error", "File not found"));
            return;
        }
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : "application/octet-stream";
        req.send(200, type, Files.readAllBytes(file));
    }
}
