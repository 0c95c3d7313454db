/*
 * Facebook user state stored in the Riak bucket fb.user.state. All fields and their copying live
 * in AbstractUserStateEntity; this class names the bucket and gives Jackson a creator.
 */
package entities.fb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import entities.common.AbstractUserStateEntity;
import entities.common.ContextVO;
import entities.common.PostVO;
import entities.common.UserProfileVO;

import java.util.Set;

import riak.RiakEntity;

/**
 * A Facebook user state.
 */
@RiakEntity(bucketName = "fb.user.state")
public class FbUserStateEntity extends AbstractUserStateEntity {

    /**
     * Jackson maps each JSON field to the parameter with the same name; the superclass turns null
     * sets into empty ones.
     */
    @JsonCreator
    public FbUserStateEntity(@JsonProperty("userStateId") String userStateId,
                             @JsonProperty("socialNetworkUserId") String socialNetworkUserId,
                             @JsonProperty("socialNetworkName") String socialNetworkName,
                             @JsonProperty("me") UserProfileVO me,
                             @JsonProperty("friends") Set<UserProfileVO> friends,
                             @JsonProperty("subscribers") Set<UserProfileVO> subscribers,
                             @JsonProperty("posts") Set<PostVO> posts,
                             @JsonProperty("likedObjectIds") Set<String> likedObjectIds,
                             @JsonProperty("contexts") Set<ContextVO> contexts) {
        super(userStateId, socialNetworkUserId, socialNetworkName, me, friends, subscribers, posts, likedObjectIds, contexts);
    }
}
