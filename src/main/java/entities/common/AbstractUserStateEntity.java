/*
 * Holds the fields that every stored user state shares: the state id, the network user id and
 * network name, the person's own profile, friends, subscribers, posts, liked object ids and
 * context scores. Subclasses pass every value to the protected constructor. It copies each set, so
 * later changes to the caller's sets do not reach the entity, and it turns null sets into empty
 * ones. Each set getter returns a fresh copy, so callers cannot change the stored sets through it
 * either, although the elements themselves are shared.
 */
package entities.common;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonProperty;

import entities.interfaces.UserState;

import java.util.HashSet;
import java.util.Set;

/**
 * What a stored user state holds on any network; each network's state keeps it in its own bucket.
 */
public abstract class AbstractUserStateEntity implements UserState {

    @JsonProperty
    @RiakKey
    private final String userStateId;
    @JsonProperty
    private final String socialNetworkUserId;
    @JsonProperty
    private final String socialNetworkName;
    @JsonProperty
    private final UserProfileVO me;
    @JsonProperty
    private final Set<UserProfileVO> friends;
    @JsonProperty
    private final Set<UserProfileVO> subscribers;
    @JsonProperty
    private final Set<PostVO> posts;
    @JsonProperty
    private final Set<String> likedObjectIds;
    @JsonProperty
    private final Set<ContextVO> contexts;

    protected AbstractUserStateEntity(String userStateId, String socialNetworkUserId, String socialNetworkName,
                                      UserProfileVO me, Set<UserProfileVO> friends, Set<UserProfileVO> subscribers,
                                      Set<PostVO> posts, Set<String> likedObjectIds, Set<ContextVO> contexts) {
        this.userStateId = userStateId;
        this.socialNetworkUserId = socialNetworkUserId;
        this.socialNetworkName = socialNetworkName;
        this.me = me;
        this.friends = copy(friends);
        this.subscribers = copy(subscribers);
        this.posts = copy(posts);
        this.likedObjectIds = copy(likedObjectIds);
        this.contexts = copy(contexts);
    }

    /**
     * Returns a new HashSet with the source's elements, or an empty one for null, so no set field
     * is ever null.
     */
    private static <T> Set<T> copy(Set<T> source) {
        Set<T> result = new HashSet<>();
        if (source != null) {
            result.addAll(source);
        }
        return result;
    }

    @Override
    public String getUserStateId() {
        return userStateId;
    }

    @Override
    public String getSocialNetworkUserId() {
        return socialNetworkUserId;
    }

    @Override
    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    @Override
    public UserProfileVO getMe() {
        return me;
    }

    @Override
    public Set<UserProfileVO> getFriends() {
        return new HashSet<>(friends);
    }

    public Set<UserProfileVO> getSubscribers() {
        return new HashSet<>(subscribers);
    }

    public Set<PostVO> getPosts() {
        return new HashSet<>(posts);
    }

    public Set<String> getLikedObjectIds() {
        return new HashSet<>(likedObjectIds);
    }

    @Override
    public Set<ContextVO> getContexts() {
        return new HashSet<>(contexts);
    }
}
