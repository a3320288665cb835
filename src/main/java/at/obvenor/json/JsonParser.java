package at.obvenor.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns the server's JSON replies into Gson's plain objects: an array becomes a list of maps, an
 * object a map (numbers come back as Double).
 */
public class JsonParser {

    @SuppressWarnings("unchecked")
    public static <T> List<T> parseList(String json, Gson gson) {
        return gson.fromJson(json, List.class);
    }

    public static <T> List<T> parse(String json, Gson gson) {
        return parseList(json, gson);
    }

    public static <T> List<T> parseArray(String json, Gson gson) {
        return parseList(json, gson);
    }

    public static <T> List<T> toList(String json, Gson gson) {
        return parseList(json, gson);
    }

    public static <T> List<T> toMapList(String json, Gson gson) {
        return parseList(json, gson);
    }

    public static <T> List<T> parseToMapList(String json, Gson gson) {
        return parseList(json, gson);
    }

    public static List<Map<String, Object>> parseMapList(String json, Gson gson) {
        return gson.fromJson(json, new TypeToken<List<Map<String, Object>>>() {}.getType());
    }

    public static Map<String, Object> parseMap(String json, Gson gson) {
        return gson.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> toMap(String json, Gson gson) {
        return gson.fromJson(json, Map.class);
    }

    /**
     * The list of strings under key: either a JSON array or the text of one. Empty when the key
     * is absent.
     */
    public static List<String> parseStringList(Map map, String key, Gson gson) {
        Object value = map.get(key);
        if (value == null) {
            return new ArrayList<>();
        }
        String json = value instanceof String ? (String) value : gson.toJson(value);
        return gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
    }
}
