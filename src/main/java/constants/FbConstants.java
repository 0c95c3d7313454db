package constants;

/**
 * Facebook request parts. A constant with a setting name takes its value from that Java system
 * property when it is read, and the real service's value otherwise.
 */
public enum FbConstants {

    HTTPS_SCHEMA("facebook.schema", "https"),
    FACEBOOK_GRAPH_HOST("facebook.host", "graph.facebook.com"),
    /**
     * A null setting makes the constant fixed. Only constants with a setting name can be
     * overridden by a property.
     */
    FACEBOOK_TOCKEN_PATH(null, "/oauth/access_token"),
    PARAM_GRANT_TYPE(null, "grant_type"),
    PARAM_FB_EXCHANGE_TOKEN(null, "fb_exchange_token"),
    PARAM_CLIENT_ID(null, "client_id"),
    PARAM_CLIENT_SECRET(null, "client_secret"),
    APPLICATION_ID("facebook.app.id", ""),
    APPLICATION_SECRET("facebook.app.secret", "");

    private final String setting;
    private final String value;

    FbConstants(String setting, String value) {
        this.setting = setting;
        this.value = value;
    }

    public String asString() {
        // The property is read on every call, so a change applies to the next request built.
        return (setting == null) ? value : System.getProperty(setting, value);
    }
}
