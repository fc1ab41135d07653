package json.codec.core;

import com.google.gson.Gson;

import java.util.Map;

/**
 * JSON text of a map; "" for null.
 */
public class JsonCodec {
    private static final Gson gson = new Gson();

    public static String toJsonString(Map<?, ?> map) {
        return map == null ? "" : gson.toJson(map);
    }
}
