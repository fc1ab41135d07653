package parsing;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implemented by classes that can be serialized into json
 */
public interface JsonSerializable {

    /**
     * Must return a non-null object; failures surface as JSONException.
     */
    @NonNull
    JSONObject toJson() throws JSONException;

}
