package constants;

/**
 * VKontakte request parts, read from the Java system properties "vkontakte.schema" and
 * "vkontakte.host" (host and method path), with the real service as default.
 */
public enum VkConstants {

    HTTPS_SCHEMA("vkontakte.schema", "https"),
    VKONTAKTE_GRAPH_HOST("vkontakte.host", "api.vk.com/method");

    private final String setting;
    private final String value;

    VkConstants(String setting, String value) {
        this.setting = setting;
        this.value = value;
    }

    public String asString() {
        // Every constant needs a non-null setting, since System.getProperty throws on a null key.
        // The host value includes the method path.
        return System.getProperty(setting, value);
    }
}
