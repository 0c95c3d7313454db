package helpers.inside;

import org.json.JSONObject;

/**
 * Reading of optional values from the rows that the social networks answer.
 */
class JsonRows {

    /**
     * The value's text, or null when the key is absent or null.
     */
    static String optText(JSONObject row, String key) {
        // isNull is true for a missing key too, so opt here never returns null.
        return (row.isNull(key)) ? null : row.opt(key).toString();
    }

    /**
     * The "count" of the object under key (as in "likes":{"count":3}), or 0 when there is none.
     */
    static int optCount(JSONObject row, String key) {
        JSONObject object = row.optJSONObject(key);
        // A plain number under the key, rather than an object, also gives 0.
        return (object == null) ? 0 : object.optInt("count");
    }
}
