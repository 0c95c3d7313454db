/*
 * Immutable value for one person's profile on one social network, filled from JSON through the
 * annotated constructor. Equality uses both the id and the network name, while the hash uses the
 * id alone, so equal profiles always share a hash. As a result, a HashSet of profiles, such as a
 * state's friends or subscribers, holds one entry per id and network.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import entities.interfaces.UserProfile;

/**
 * A person's profile on one social network. Equal when id and network are equal.
 */
public class UserProfileVO implements UserProfile {

    @JsonProperty
    private final String id;
    @JsonProperty
    private final String name;
    @JsonProperty
    private final String gender;
    @JsonProperty
    private final String locale;
    @JsonProperty
    private final String email;
    @JsonProperty
    private final String pictureUrl;
    /**
     * A count carried with the profile; the score calculator counts the friends set and does not
     * read this field.
     */
    @JsonProperty
    private final int friendCount;
    @JsonProperty
    private final String socialNetworkName;

    @JsonCreator
    public UserProfileVO(@JsonProperty("id") String id,
                         @JsonProperty("name") String name,
                         @JsonProperty("gender") String gender,
                         @JsonProperty("locale") String locale,
                         @JsonProperty("email") String email,
                         @JsonProperty("pictureUrl") String pictureUrl,
                         @JsonProperty("friendCount") int friendCount,
                         @JsonProperty("socialNetworkName") String socialNetworkName) {
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.friendCount = friendCount;
        this.socialNetworkName = socialNetworkName;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getGender() {
        return gender;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPictureUrl() {
        return pictureUrl;
    }

    @Override
    public int getFriendCount() {
        return friendCount;
    }

    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserProfileVO that = (UserProfileVO) o;
        // Throws NullPointerException when this profile's id is null; a null network name equals
        // only another null one.
        return id.equals(that.id)
                && (socialNetworkName != null ? socialNetworkName.equals(that.socialNetworkName) : that.socialNetworkName == null);
    }

    @Override
    public int hashCode() {
        // The same id on two networks gives equal hashes but unequal objects, which HashSet tells
        // apart through equals; as in equals, a null id throws here.
        return id.hashCode();
    }
}
