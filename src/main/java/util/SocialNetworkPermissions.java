/*
 * Holds the VKontakte permission bit mask as a decimal string, read through asString().
 */
package util;

public enum SocialNetworkPermissions {

    // VKontakte: friends (2) + wall (8192) + offline (65536)
    VK_REQUIRED_PREMISSION_BIT_MASK("73730");

    private final String value;

    SocialNetworkPermissions(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }
}
