/*
 * Read-only profile fields; UserProfileHelper builds them as UserProfileVO from network rows.
 */
package entities.interfaces;

public interface UserProfile {

    String getId();

    String getName();

    String getGender();

    String getLocale();

    String getEmail();

    String getPictureUrl();

    int getFriendCount();
}
