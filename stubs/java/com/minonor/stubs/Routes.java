// Stand-in for the MinoNor server's request routing: method + host + path pattern -> handler.
package com.minonor.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The routing table. Patterns are literal segments and {@code {name}} placeholders, matched
 * against the path without its query. The first registered route that matches wins, so areas
 * listed earlier in {@link StandInServer} take precedence over later ones.
 */
public final class Routes {
    /** Host of the REST API and WebSockets. */
    public static final String API = "api.server.example";
    /** Host of the release server. */
    public static final String UPDATES = "updates.example";

    private final List<Route> routes = new ArrayList<>();

    public Routes get(String host, String pattern, Area.Handler handler) {
        return add("GET", host, pattern, handler);
    }

    public Routes post(String host, String pattern, Area.Handler handler) {
        return add("POST", host, pattern, handler);
    }

    public Routes put(String host, String pattern, Area.Handler handler) {
        return add("PUT", host, pattern, handler);
    }

    public Routes patch(String host, String pattern, Area.Handler handler) {
        return add("PATCH", host, pattern, handler);
    }

    public Routes delete(String host, String pattern, Area.Handler handler) {
        return add("DELETE", host, pattern, handler);
    }

    public Routes add(String method, String host, String pattern, Area.Handler handler) {
        if (!pattern.startsWith("/")) throw new IllegalArgumentException("pattern must be absolute");
        routes.add(new Route(method, host, split(pattern), pattern, handler));
        return this;
    }

    /** A route that matched, with its path parameters. */
    public record Match(Route route, Map<String, String> parameters) {}

    /** The outcome of a lookup: a match, a known path with another method, or nothing. */
    public record Lookup(Match match, boolean pathKnown) {}

    Lookup find(String method, String host, String path) {
        String[] segments = split(path);
        boolean pathKnown = false;
        for (Route route : routes) {
            if (!route.host().equals(host)) continue;
            Map<String, String> parameters = route.match(segments);
            if (parameters == null) continue;
            if (route.method().equals(method)) return new Lookup(new Match(route, parameters), true);
            pathKnown = true;
        }
        return new Lookup(null, pathKnown);
    }

    private static String[] split(String path) {
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/", -1);
    }

    /** One registered route. */
    public record Route(String method, String host, String[] segments, String pattern,
                        Area.Handler handler) {
        Map<String, String> match(String[] path) {
            if (path.length != segments.length) return null;
            Map<String, String> parameters = new LinkedHashMap<>();
            for (int i = 0; i < path.length; i++) {
                String expected = segments[i];
                if (expected.startsWith("{") && expected.endsWith("}")) {
                    if (path[i].isEmpty()) return null;
                    parameters.put(expected.substring(1, expected.length() - 1), path[i]);
                } else if (!expected.equals(path[i])) {
                    return null;
                }
            }
            return parameters;
        }
    }
}
