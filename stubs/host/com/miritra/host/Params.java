// Backend replacement: the parameters of one request to Backend, read from a JSON or form body.
package com.miritra.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Request parameters, read leniently: a JSON object body or a form-encoded one (nested form keys
 * such as Marks[0][Mark] become nested objects), plus the query string. Absent values read as ""
 * or the given default, and numbers may arrive as strings.
 */
final class Params {
    private final JsonObject json;

    Params(JsonObject json) {
        this.json = json;
    }

    /** Throws a RuntimeException on a malformed body. */
    static Params parse(String rawQuery, String body) {
        JsonObject root = new JsonObject();
        if (rawQuery != null) {
            putForm(root, rawQuery);
        }
        String text = body.trim();
        if (text.startsWith("{")) {
            JsonParser.parseString(text).getAsJsonObject().entrySet()
                    .forEach(e -> root.add(e.getKey(), e.getValue()));
        } else if (!text.isEmpty()) {
            putForm(root, text);
        }
        return new Params(root);
    }

    boolean has(String key) {
        JsonElement e = json.get(key);
        return e != null && !e.isJsonNull();
    }

    String str(String key) {
        JsonElement e = json.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    int num(String key, int fallback) {
        Double d = dbl(key);
        return d == null ? fallback : (int) Math.round(d);
    }

    /** The number under key, or null when it is absent or not a finite number. */
    Double dbl(String key) {
        try {
            double d = Double.parseDouble(str(key).trim());
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The nested object under key, or null. */
    Params object(String key) {
        JsonElement e = element(key);
        return e instanceof JsonObject o ? new Params(o) : null;
    }

    /** The objects of the list under key: a JSON array, or a form list keyed 0, 1, 2, … */
    List<Params> list(String key) {
        JsonElement e = element(key);
        List<Params> out = new ArrayList<>();
        if (e instanceof JsonArray array) {
            array.forEach(x -> {
                if (x.isJsonObject()) {
                    out.add(new Params(x.getAsJsonObject()));
                }
            });
        } else if (e instanceof JsonObject o) {
            o.entrySet().stream()
                    .filter(x -> x.getValue().isJsonObject())
                    .sorted(Comparator.comparingInt(x -> index(x.getKey())))
                    .forEach(x -> out.add(new Params(x.getValue().getAsJsonObject())));
        }
        return out;
    }

    /** The element under key; a string holding JSON is parsed. */
    private JsonElement element(String key) {
        JsonElement e = json.get(key);
        if (e != null && e.isJsonPrimitive()) {
            String s = e.getAsString().trim();
            if (s.startsWith("{") || s.startsWith("[")) {
                return JsonParser.parseString(s);
            }
        }
        return e;
    }

    private static int index(String key) {
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static void putForm(JsonObject root, String form) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            put(root, key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Stores a[b][c]=v as {"a":{"b":{"c":"v"}}}; an empty segment (a[]) appends. */
    private static void put(JsonObject root, String key, String value) {
        int bracket = key.indexOf('[');
        if (bracket <= 0 || !key.endsWith("]")) {
            root.addProperty(key, value);
            return;
        }
        List<String> path = new ArrayList<>();
        path.add(key.substring(0, bracket));
        path.addAll(List.of(key.substring(bracket + 1, key.length() - 1).split("\\]\\[", -1)));
        JsonObject node = root;
        for (int i = 0; i < path.size(); i++) {
            String seg = path.get(i).isEmpty() ? String.valueOf(node.size()) : path.get(i);
            if (i == path.size() - 1) {
                node.addProperty(seg, value);
            } else {
                if (!(node.get(seg) instanceof JsonObject)) {
                    node.add(seg, new JsonObject());
                }
                node = node.getAsJsonObject(seg);
            }
        }
    }
}
