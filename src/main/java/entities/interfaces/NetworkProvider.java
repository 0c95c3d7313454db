/*
 * Declares the calls the back end makes to one social network, most of them in pairs: a form
 * returning a Scala Future and a Sync form that returns the value directly and declares Exception.
 * Each call takes the caller's Token, and most also take the network access token.
 * NetworkProviderFactory picks the implementation for each network. Profiles come back as
 * UserProfile and wall posts as Post; a post may arrive without comments, which
 * fetchCommentsRelatedToPostsByIdsAndAccessToken supplies for Post.attachComments.
 */
package entities.interfaces;

import identity.Token;

import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.concurrent.Future;

/**
 * The calls that the back end makes to one social network. A network answers those it does not
 * support with IllegalStateException.
 */
public interface NetworkProvider {

    /**
     * Gives a Boolean for each String key for the permissions asked about; the Sync twin gives the
     * same kind of map without a future.
     */
    Future<Map<String, Boolean>> checkPermissionsStatusByAccessToken(String socialNetworkAccessToken, List<String> permissions, Token token);

    Map<String, Boolean> checkPermissionsStatusByAccessTokenSync(String socialNetworkAccessToken, List<String> permissions, Token token) throws Exception;

    Future<Set<String>> fetchUserAllUserLikesByAccessToken(String socialNetworkAccessToken, Token token);

    Set<String> fetchUserAllUserLikesByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception;

    /**
     * Only a direct form exists here, with no throws clause, so any failure reaches the caller as
     * an unchecked exception.
     */
    Set<String> fetchUserAllUserLikesByUserId(String userId, String socialNetworkAccessToken, Token token);

    Future<UserProfile> fetchUserProfileByAccessToken(String socialNetworkAccessToken, Token token);

    UserProfile fetchUserProfileByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception;

    /**
     * Reads a profile by the network's user id, still authorised by the caller's access token.
     */
    Future<UserProfile> fetchUserProfileByUserId(String userId, String socialNetworkAccessToken, Token token);

    UserProfile fetchUserProfileByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception;

    Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(String socialNetworkAccessToken, Token token);

    Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception;

    Future<Set<Post>> fetchUserPostsFromFriendWallByUserId(String userId, String socialNetworkAccessToken, Token token);

    Set<Post> fetchUserPostsFromFriendWallByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception;

    Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(String socialNetworkAccessToken, Token token);

    Set<UserProfile> fetchUserSubscribersByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception;

    Future<Set<UserProfile>> fetchUserSubscribersByUserId(String userId, String socialNetworkAccessToken, Token token);

    Set<UserProfile> fetchUserSubscribersByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception;

    Future<Set<UserProfile>> fetchUserFriendsByAccessToken(String socialNetworkAccessToken, Token token);

    Set<UserProfile> fetchUserFriendsByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception;

    /**
     * Like the likes call by user id, this has no future form and declares no checked exception.
     */
    Set<UserProfile> fetchUserFriendsByUserId(String userId, String socialNetworkAccessToken, Token token);

    /**
     * Sharing exists only as futures that resolve to Void once the network call is done.
     */
    Future<Void> shareOnOwnWall(String eventCode, String locale, String socialNetworkAccessToken, Token token);

    Future<Void> shareOnUserWall(String eventCode, String locale, String socialNetworkAccessToken, String userId, Token token);

    /**
     * Takes only the short-lived token to extend and answers with a String-to-String map.
     */
    Future<Map<String, String>> extendSocialNetworkAccessToken(String sourceShortLivedToken, Token token);

    Map<String, String> extendSocialNetworkAccessTokenSync(String sourceShortLivedToken, Token token) throws Exception;

    /**
     * One call for the profile, friends, subscribers and posts, under the keys "me", "friends",
     * "subscribers", "posts" and "postsWithComments" (ids of posts that have comments).
     */
    Future<Map<String, Object>> fetchUserProfileFriendsSubscribersAndPostsByAccessToken(String socialNetworkAccessToken, Token token);

    /**
     * The i-th set holds the comments of the i-th post id.
     */
    Future<List<Set<Comment>>> fetchCommentsRelatedToPostsByIdsAndAccessToken(List<Integer> postIds, String socialNetworkAccessToken, Token token);
}
