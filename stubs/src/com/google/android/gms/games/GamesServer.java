/*
 * Stand-in for Google's game server and its two HTTPS endpoints that the plugin calls
 * (stubs/, see README). It keeps the players that signed in, their unlocked achievements and
 * increments, the server auth codes it issued and the access tokens they were exchanged for.
 *
 * start() serves POST /oauth2/v4/token and POST /games/v1management/achievements/[{id}/]reset on
 * 127.0.0.1, stores that address in the system property googleapis.url, and has every
 * https://www.googleapis.com URL of this JVM open a connection there instead.
 */
package com.google.android.gms.games;

import android.accounts.Account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class GamesServer {
    public static final String URL_PROPERTY = "googleapis.url";
    private static final String HOST = "www.googleapis.com";
    private static final String TOKEN_PATH = "/oauth2/v4/token";
    private static final String ACHIEVEMENTS_PATH = "/games/v1management/achievements/";

    private static final Map<String, Player> sPlayers = new HashMap<>();
    private static final Map<String, Set<String>> sUnlocked = new HashMap<>();
    private static final Map<String, Map<String, Integer>> sSteps = new HashMap<>();
    private static final Map<String, String> sClientSecrets = new HashMap<>();
    private static final Map<String, String[]> sAuthCodes = new HashMap<>();
    private static final Map<String, String> sAccessTokens = new HashMap<>();

    private GamesServer() {
    }

    /** Signs the account in and answers its player, made on its first sign-in. */
    public static synchronized Player signIn(Account account) {
        String id = "g" + Long.toUnsignedString(UUID.nameUUIDFromBytes(account.name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits());
        Player player = sPlayers.get(id);
        if (player == null) {
            int at = account.name.indexOf('@');
            player = new Player(id, at > 0 ? account.name.substring(0, at) : account.name);
            sPlayers.put(id, player);
        }
        return player;
    }

    static synchronized Player findPlayer(String playerId) {
        return sPlayers.get(playerId);
    }

    static synchronized void unlock(String playerId, String achievementId) {
        achievements(sUnlocked, playerId, new HashSet<String>()).add(achievementId);
    }

    static synchronized void increment(String playerId, String achievementId, int numSteps) {
        Map<String, Integer> steps = achievements(sSteps, playerId, new HashMap<String, Integer>());
        Integer current = steps.get(achievementId);
        steps.put(achievementId, (current == null ? 0 : current) + numSteps);
    }

    private static <T> T achievements(Map<String, T> all, String playerId, T empty) {
        T mine = all.get(playerId);
        if (mine == null) {
            mine = empty;
            all.put(playerId, mine);
        }
        return mine;
    }

    public static synchronized boolean isUnlocked(String playerId, String achievementId) {
        Set<String> unlocked = sUnlocked.get(playerId);
        return unlocked != null && unlocked.contains(achievementId);
    }

    public static synchronized int getSteps(String playerId, String achievementId) {
        Map<String, Integer> steps = sSteps.get(playerId);
        Integer n = (steps == null) ? null : steps.get(achievementId);
        return n == null ? 0 : n;
    }

    /** Registers an OAuth client of the game, whose secret the token endpoint checks. */
    public static synchronized void registerClient(String clientId, String clientSecret) {
        sClientSecrets.put(clientId, clientSecret);
    }

    static synchronized String issueAuthCode(String playerId, String serverClientId) {
        String code = "4/" + UUID.randomUUID();
        sAuthCodes.put(code, new String[] { playerId, serverClientId });
        return code;
    }

    private static synchronized String exchange(Map<String, String> form) {
        String secret = sClientSecrets.get(form.get("client_id"));
        if (secret == null || !secret.equals(form.get("client_secret"))) {
            return null;
        }
        String[] grant = sAuthCodes.get(form.get("code"));
        if (!"authorization_code".equals(form.get("grant_type")) || grant == null || !grant[1].equals(form.get("client_id"))) {
            return "";
        }
        sAuthCodes.remove(form.get("code"));
        String token = "ya29." + UUID.randomUUID();
        sAccessTokens.put(token, grant[0]);
        return token;
    }

    private static synchronized boolean reset(String accessToken, String achievementId) {
        String playerId = sAccessTokens.get(accessToken);
        if (playerId == null) {
            return false;
        }
        if (achievementId == null) {
            sUnlocked.remove(playerId);
            sSteps.remove(playerId);
        } else {
            achievements(sUnlocked, playerId, new HashSet<String>()).remove(achievementId);
            achievements(sSteps, playerId, new HashMap<String, Integer>()).remove(achievementId);
        }
        return true;
    }

    /** Starts the endpoints once for this JVM and points https://www.googleapis.com at them. */
    public static synchronized void start() throws IOException {
        if (System.getProperty(URL_PROPERTY) != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        server.start();
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                if (!"https".equals(protocol)) {
                    return null;
                }
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        // Every other HTTPS host fails with an IOException, where the JVM's
                        // default handler would open a real connection; http URLs keep the default
                        // handler, since the factory answers null for them.
                        if (!HOST.equals(url.getHost())) {
                            throw new IOException("No network to " + url.getHost());
                        }
                        return new URL(System.getProperty(URL_PROPERTY) + url.getFile()).openConnection();
                    }
                };
            }
        });
    }

    private static void respond(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        int status = 404;
        String body = "{\"error\":\"not_found\"}";
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            body = "{\"error\":\"method_not_allowed\"}";
        } else if (TOKEN_PATH.equals(path)) {
            String token = exchange(parseForm(readBody(exchange.getRequestBody())));
            if (token == null) {
                status = 401;
                body = "{\"error\":\"invalid_client\"}";
            } else if (token.isEmpty()) {
                status = 400;
                body = "{\"error\":\"invalid_grant\"}";
            } else {
                status = 200;
                // expires_in claims 3600 seconds, but the token stays valid in sAccessTokens for
                // the life of the JVM, unlike Google's access tokens, which stop working after
                // that time.
                body = "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
            }
        } else if (path.startsWith(ACHIEVEMENTS_PATH) && path.endsWith("reset")) {
            String rest = path.substring(ACHIEVEMENTS_PATH.length());
            String achievementId = "reset".equals(rest) ? null : rest.substring(0, rest.length() - "/reset".length());
            // The token is read only from the access_token query parameter; Google's API also
            // accepts it in an Authorization: Bearer header, which this stub ignores, answering
            // 401.
            if (reset(query.get("access_token"), achievementId)) {
                status = 200;
                body = (achievementId == null)
                        ? "{\"kind\":\"gamesManagement#achievementResetAllResponse\"}"
                        : "{\"kind\":\"gamesManagement#achievementResetResponse\",\"definitionId\":\"" + achievementId + "\"}";
            } else {
                status = 401;
                body = "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (form == null) {
            return values;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }
}
