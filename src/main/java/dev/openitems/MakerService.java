/*
 * Serves a browser editor over HTTP to holders of session tokens issued by create. handle routes
 * each request by the token in the third path segment: GET returns the bundled page or a download
 * copy, POST action starts an asynchronous task through Actions, and GET jobs/{id} polls that
 * task's result. Sessions and their jobs live in concurrent maps shared by request threads, and
 * each session's pending flag allows one running task at a time, cleared when the future
 * completes. origin must be set before any POST can succeed.
 */
package dev.openitems;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class MakerService {
  private static final Gson JSON = new Gson();

  /**
   * Runs the named action for the session's owner; the future's value becomes the job's data.
   */
  interface Actions {
    CompletableFuture<JsonObject> execute(UUID owner, String action, JsonObject input);
  }

  private static final class Session {
    final UUID owner;
    final long expires;
    /**
     * Set by compareAndSet before a task starts and cleared when it ends, so a second POST
     * meanwhile gets 409.
     */
    final AtomicBoolean pending = new AtomicBoolean();
    /**
     * Keyed by random UUID strings; a Job's result stays null while its task runs.
     */
    final Map<String, Job> jobs = new ConcurrentHashMap<>();

    Session(UUID owner, long expires) {
      this.owner = owner;
      this.expires = expires;
    }
  }

  private static final class Job {
    /**
     * Finished jobs older than 1,800,000 ms (30 minutes) are dropped when the next task starts.
     */
    final long created = System.currentTimeMillis();
    volatile JsonObject result;
  }

  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final Actions actions;
  /**
   * Compared exactly with the request's Origin header; while empty, every POST gets 403.
   */
  private volatile String origin = "";

  MakerService(Actions actions) { this.actions = actions; }

  void origin(String value) {
    var uri = URI.create(value);
    origin = uri.getScheme() + "://" + uri.getAuthority();
  }

  /**
   * Synchronized so purging, the size check and the insert act as one step; expired sessions are
   * purged before at most 16 live ones are counted.
   */
  synchronized String create(UUID owner) {
    long now = System.currentTimeMillis();
    sessions.values().removeIf(session -> session.expires < now);
    if (sessions.size() >= 16)
      throw new IllegalArgumentException(
          "Close old Maker sessions or wait for them to expire (maximum 16)");
    var bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    // 32 random bytes give 64 lowercase hex characters, the exact form handle accepts; the
    // lifetime is 7,200,000 ms, or two hours.
    var token = HexFormat.of().formatHex(bytes);
    sessions.put(token, new Session(owner, now + 2L * 60 * 60 * 1000));
    return token;
  }

  /**
   * Reads the classpath resource on each call, with no caching.
   */
  static String offlineHtml() throws IOException {
    try (var input = MakerService.class.getResourceAsStream("/maker/index.html")) {
      if (input == null)
        throw new IOException("Maker page is missing from this build");
      return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  void handle(HttpExchange exchange) throws IOException {
    // The try-with-resources closes the exchange on every return path, including early replies.
    try (exchange) {
      Headers headers = exchange.getResponseHeaders();
      headers.set("Cache-Control", "no-store");
      headers.set("Referrer-Policy", "no-referrer");
      headers.set("X-Content-Type-Options", "nosniff");

      // The -1 limit keeps trailing empty strings, so a path ending in token plus slash has length
      // 4 with an empty route and is served like the bare token.
      String[] path = exchange.getRequestURI().getPath().split("/", -1);
      if (path.length < 3 || path.length > 5 || !path[2].matches("[a-f0-9]{64}")) {
        reply(exchange, 404, "text/plain", "Unknown Maker link");
        return;
      }
      String token = path[2];
      Session session = sessions.get(token);
      // Expired sessions are also removed lazily here, not only in create.
      if (session == null || session.expires < System.currentTimeMillis()) {
        sessions.remove(token);
        reply(exchange, 404, "text/plain", "Maker link expired. Run /oi maker for a new link.");
        return;
      }
      String method = exchange.getRequestMethod();
      String route = path.length == 3 ? "" : path[3];
      if (method.equals("GET") && path.length <= 4 && (route.isEmpty() || route.equals("offline"))) {
        var nonce = UUID.randomUUID().toString();
        // A fresh nonce per response replaces the page's placeholder so only scripts carrying it
        // run.
        headers.set("Content-Security-Policy",
            "default-src 'none'; script-src 'nonce-" + nonce
                + "'; style-src 'unsafe-inline'; img-src data: blob:; connect-src 'self'; frame-ancestors 'none'; base-uri 'none'; form-action 'none'");
        if (route.equals("offline"))
          headers.set("Content-Disposition", "attachment; filename=OpenItems-Maker.html");
        String html = offlineHtml().replace("__NONCE__", nonce);
        // The served page gets SERVER set to its own path without a trailing slash, so its
        // requests go back under the token; the download keeps null.
        if (!route.equals("offline"))
          html = html.replace("const SERVER = null;",
              "const SERVER = location.pathname.replace(/\\/$/, '');");
        reply(exchange, 200, "text/html; charset=utf-8", html);
      } else if (method.equals("GET") && route.equals("jobs") && path.length == 5) {
        var job = session.jobs.get(path[4]);
        if (job == null) {
          reply(exchange, 404, "text/plain", "Unknown task");
          return;
        }
        // The volatile field is read once so the null check and serialization see the same object.
        var result = job.result;
        if (result == null) {
          result = new JsonObject();
          result.addProperty("state", "working");
        }
        reply(exchange, 200, "application/json", JSON.toJson(result));
      } else if (method.equals("POST") && route.equals("action") && path.length == 4) {
        String requestOrigin = exchange.getRequestHeaders().getFirst("Origin");
        if (origin.isBlank() || !origin.equals(requestOrigin)) {
          reply(exchange, 403, "text/plain", "Open Maker at the configured public address");
          return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
          reply(exchange, 415, "text/plain", "Use application/json");
          return;
        }
        // Read one byte past the limit so oversized bodies can be detected.
        byte[] body = exchange.getRequestBody().readNBytes(4 * 1024 * 1024 + 1);
        if (body.length > 4 * 1024 * 1024) {
          reply(exchange, 413, "text/plain", "Project exceeds 4 MiB; save fewer entries");
          return;
        }
        final JsonObject input;
        final String action;
        try {
          input = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
          action = input.get("action").getAsString();
          if (!Set.of("catalog", "load", "save", "undo", "try").contains(action))
            throw new IllegalArgumentException("Unknown action");
        } catch (RuntimeException exception) {
          reply(exchange, 400, "text/plain", "Invalid Maker request");
          return;
        }
        // Claims the session's single task slot atomically; every path below must clear it again.
        if (!session.pending.compareAndSet(false, true)) {
          reply(exchange, 409, "text/plain", "Wait for the current Maker task");
          return;
        }
        // Measured before the purge: at 16 or more jobs, every finished job is dropped, otherwise
        // only finished ones past 30 minutes; running jobs are kept.
        boolean full = session.jobs.size() >= 16;
        session.jobs.entrySet()
            .removeIf(entry -> entry.getValue().result != null && (full
                || entry.getValue().created < System.currentTimeMillis() - 1_800_000));
        var id = UUID.randomUUID().toString();
        var job = new Job();
        session.jobs.put(id, job);
        try {
          // The callback may run at once or later on another thread; result is written before
          // pending is cleared so a new task cannot start before the outcome is visible.
          actions.execute(session.owner, action, input).whenComplete((value, failure) -> {
            var outcome = new JsonObject();
            outcome.addProperty("state", failure == null ? "done" : "failed");
            if (failure == null) {
              outcome.add("data", value);
            } else {
              // Unwrap to the underlying failure for a useful message.
              Throwable cause = failure;
              while (cause instanceof CompletionException
                  && cause.getCause() != null)
                cause = cause.getCause();
              outcome.addProperty("message", cause.getMessage() == null
                  ? "The task failed; check the server log" : cause.getMessage());
            }
            job.result = outcome;
            session.pending.set(false);
          });
        } catch (RuntimeException exception) {
          var result = new JsonObject();
          result.addProperty("state", "failed");
          result.addProperty("message", exception.getMessage());
          job.result = result;
          session.pending.set(false);
        }
        var accepted = new JsonObject();
        accepted.addProperty("job", id);
        reply(exchange, 202, "application/json", JSON.toJson(accepted));
      } else {
        headers.set("Allow", "GET, POST");
        reply(exchange, 405, "text/plain", "Unsupported Maker route or method");
      }
    }
  }

  /**
   * Sends a fixed-length body without closing the exchange; the caller's try-with-resources closes
   * it.
   */
  private static void reply(HttpExchange exchange, int status, String type, String text)
      throws IOException {
    var bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  /**
   * Existing tokens then answer 404; callbacks of running tasks still write to their own Job
   * objects.
   */
  void close() {
    sessions.clear();
  }
}
