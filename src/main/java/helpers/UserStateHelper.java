/*
 * Builds, loads, stores and shares per-user social-network snapshots for Facebook and Vkontakte,
 * returning Scala futures that run on one static execution context supplied through initialize.
 * Each public method except initialize first checks that context, then switches on the
 * SocialNetworks value and hands off to a private per-network method, throwing
 * IllegalArgumentException for other values. Network calls go through a NetworkProvider from
 * NetworkProviderFactory and are timed by a JMonitor stopped when the future completes. Building a
 * state gathers profile, friends, subscribers and posts, scores them with NetworksScoreCalculator,
 * converts them to value objects, and stores the entity in Riak before handing it back.
 */
package helpers;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import calculator.NetworksScoreCalculator;

import constants.SocialNetworks;

import entities.common.ContextVO;
import entities.common.PostVO;
import entities.common.UserProfileVO;
import entities.fb.FbUserStateEntity;
import entities.interfaces.Comment;
import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;
import entities.interfaces.UserState;
import entities.vk.VkUserStateEntity;

import exceptions.ServiceException;

import helpers.inside.NetworkProviderFactory;
import helpers.inside.vk.VkNetworkProvider;

import identity.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import jmonitor.JMonitor;
import jmonitor.JMonitorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import riak.Riak;
import riak.RiakCommon;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

import util.AccountIdGenerator;

public class UserStateHelper {

    private final static Logger logger = LoggerFactory.getLogger(UserStateHelper.class);
    /**
     * Shared by the futures built here, except the Riak store stages, which use
     * Riak.getExecutionContext(). It stays null until initialize runs, and isInitialized rejects
     * calls until then.
     */
    private static ExecutionContext executionContext = null;

    /**
     * Must be called before any other public method. A later call simply replaces the stored
     * context.
     */
    public static void initialize(ExecutionContext context) {
        logger.info("UserStateHelper : initialize()");
        executionContext = context;
    }

    /**
     * Guard run at the top of the public entry points. It throws a ServiceException with no cause
     * when the context is missing, before any flatMap or Futures.future call receives it.
     */
    private static void isInitialized() {
        if (executionContext == null) {
            throw new ServiceException("UserStateHelper has not been initialized correctly", null);
        }
    }

    /**
     * Blocking build for Facebook only, delegating to createFromFacebookByAccessTokenSync, which
     * also stores the result before returning. Vkontakte is refused with IllegalStateException and
     * other values with IllegalArgumentException; a null network throws NullPointerException from
     * the enum switch itself.
     */
    @Deprecated
    public static UserState constructUserStateFromSocialNetworkWithAccessTokenSync(String socialNetworkAccessToken, SocialNetworks socialNetwork, Token token) {
        isInitialized();
        switch (socialNetwork) {
            case Facebook:
                return createFromFacebookByAccessTokenSync(socialNetworkAccessToken, token);
            case Vkontakte:
                throw new IllegalStateException("Sync not supported any more");
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    /**
     * Asynchronous build. The returned future completes with the stored entity only after the Riak
     * write finishes, and it fails if any fetch, the scoring or the write fails. An unsupported
     * network throws directly instead of producing a failed future.
     */
    public static Future<UserState> constructUserStateFromSocialNetworkWithAccessToken(String socialNetworkAccessToken, SocialNetworks socialNetwork, Token token) {
        isInitialized();
        switch (socialNetwork) {
            case Facebook:
                return createFromFacebookByAccessToken(socialNetworkAccessToken, token);
            case Vkontakte:
                // Vkontakte has only this asynchronous path; the sync variant refuses it.
                return createFromVkontakteByAccessToken(socialNetworkAccessToken, token);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }


    /**
     * Passes the permission list to the chosen network's provider. The resulting map comes
     * unchanged from the provider, and the private helpers only add timing.
     */
    public static Future<Map<String, Boolean>> checkPermissionsStatusFromSocialNetworkByAccessToken(String socialNetworkAccessToken,
                                                                                                    SocialNetworks socialNetwork,
                                                                                                    List<String> permissions,
                                                                                                    Token token) {
        isInitialized();
        switch (socialNetwork) {
            case Facebook:
                return checkPermissionsStatusFromFacebookByAccessToken(socialNetworkAccessToken, permissions, token);
            case Vkontakte:
                return checkPermissionsStatusFromVkontakteByAccessToken(socialNetworkAccessToken, permissions, token);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    /**
     * Loads a stored state from Riak by id, choosing the concrete entity class from the network.
     * The flatMap with Futures.successful only widens the fetched entity to UserState, so a failed
     * read passes through unchanged.
     */
    public static Future<UserState> fetchUserState(String userStateId, SocialNetworks socialNetwork, Token token) {
        isInitialized();
        switch (socialNetwork) {
            case Facebook:
                // Facebook states are read as FbUserStateEntity, so the class must match the one
                // the state was stored as.
                return RiakCommon.fetchEntityById(userStateId, FbUserStateEntity.class, token)
                        .flatMap(new Mapper<FbUserStateEntity, Future<UserState>>() {
                            @Override
                            public Future<UserState> apply(FbUserStateEntity fbUserStateEntity) {
                                return Futures.successful(fbUserStateEntity);
                            }
                        }, executionContext);
            case Vkontakte:
                // Vkontakte states are read as VkUserStateEntity, the class
                // createFromVkontakteByAccessToken stores.
                return RiakCommon.fetchEntityById(userStateId, VkUserStateEntity.class, token)
                        .flatMap(new Mapper<VkUserStateEntity, Future<UserState>>() {
                            @Override
                            public Future<UserState> apply(VkUserStateEntity vkUserStateEntity) {
                                return Futures.successful(vkUserStateEntity);
                            }
                        }, executionContext);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    /**
     * Facebook-only blocking read. Vkontakte is rejected as in
     * constructUserStateFromSocialNetworkWithAccessTokenSync.
     */
    @Deprecated
    public static UserState fetchUserStateSync(String userStateId, SocialNetworks socialNetwork, Token token) {
        isInitialized();
        switch (socialNetwork) {
            case Facebook:
                // Blocks the caller until Riak returns the Facebook entity, which is handed back
                // directly as UserState.
                return RiakCommon.fetchEntityByIdSync(userStateId, FbUserStateEntity.class, token);
            case Vkontakte:
                throw new IllegalStateException("Sync not supported any more");
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    /**
     * Forwards eventCode, locale and the access token to the per-network own-wall helper. Both
     * networks are accepted here, unlike in shareOnFriendWall.
     */
    public static Future<Void> shareOnOwnWall(SocialNetworks socialNetwork,
                                              String eventCode,
                                              String locale,
                                              String socialNetworkAccessToken,
                                              Token token) {
        isInitialized();
        switch (socialNetwork) {
            case Facebook:
                return shareOnOwnWallInFacebook(eventCode, locale, socialNetworkAccessToken, token);
            case Vkontakte:
                return shareOnOwnWallInVkontakte(eventCode, locale, socialNetworkAccessToken, token);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }


    /**
     * Writing to another user's wall exists only for Vkontakte, where friendId is passed as the
     * target user id. Facebook is refused with an exception thrown synchronously before any
     * provider is created, so callers get no failed future for it.
     */
    public static Future<Void> shareOnFriendWall(SocialNetworks socialNetwork,
                                                 String eventCode,
                                                 String locale,
                                                 String socialNetworkAccessToken,
                                                 String friendId,
                                                 Token token) {
        isInitialized();
        switch (socialNetwork) {
            case Facebook:
                throw new IllegalArgumentException("Do not support for Facebook");
            case Vkontakte:
                return shareOnUserWallInVkontakte(eventCode, locale, socialNetworkAccessToken, friendId, token);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    /**
     * A fresh provider is created per call. andThen stops the monitor whether the share succeeds
     * or fails, and it returns a future with the original outcome, so callers still see any error
     * from the provider.
     */
    private static Future<Void> shareOnOwnWallInFacebook(final String eventCode,
                                                         final String locale,
                                                         final String socialNetworkAccessToken,
                                                         Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.shareOnOwnWallInFacebook");
        NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Facebook, executionContext);
        return provider.shareOnOwnWall(eventCode, locale, socialNetworkAccessToken, token)
                .andThen(new OnComplete<Void>() {
                    @Override
                    public void onComplete(Throwable throwable, Void parameter) throws Throwable {
                        monitor.stop();
                    }
                }, executionContext);
    }

    /**
     * Same shape as the own-wall helpers, but it calls shareOnUserWall with userId as the target.
     * The monitor measures from before provider creation until the share future completes.
     */
    private static Future<Void> shareOnUserWallInVkontakte(final String eventCode,
                                                           final String locale,
                                                           final String socialNetworkAccessToken,
                                                           final String userId,
                                                           Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.shareOnUserWallInVkontakte");
        NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Vkontakte, executionContext);
        return provider.shareOnUserWall(eventCode, locale, socialNetworkAccessToken, userId, token)
                .andThen(new OnComplete<Void>() {
                    @Override
                    public void onComplete(Throwable throwable, Void parameter) throws Throwable {
                        monitor.stop();
                    }
                }, executionContext);
    }

    /**
     * Vkontakte counterpart of shareOnOwnWallInFacebook; only the provider network and the monitor
     * label differ.
     */
    private static Future<Void> shareOnOwnWallInVkontakte(final String eventCode,
                                                          final String locale,
                                                          final String socialNetworkAccessToken,
                                                          final Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.shareOnOwnWallInVkontakte");
        NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Vkontakte, executionContext);
        return provider.shareOnOwnWall(eventCode, locale, socialNetworkAccessToken, token)
                .andThen(new OnComplete<Void>() {
                    @Override
                    public void onComplete(Throwable throwable, Void parameter) throws Throwable {
                        monitor.stop();
                    }
                }, executionContext);
    }

    /**
     * Timed pass-through to the Facebook provider's permission check. The OnComplete ignores both
     * the result map and any failure, and both reach the caller untouched.
     */
    private static Future<Map<String, Boolean>> checkPermissionsStatusFromFacebookByAccessToken(String socialNetworkAccessToken,
                                                                                                List<String> permissions,
                                                                                                Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.checkPermissionsStatusFromFacebookByAccessToken");
        NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Facebook, executionContext);
        return provider.checkPermissionsStatusByAccessToken(socialNetworkAccessToken, permissions, token)
                .andThen(new OnComplete<Map<String, Boolean>>() {
                    @Override
                    public void onComplete(Throwable throwable, Map<String, Boolean> stringBooleanMap) throws Throwable {
                        monitor.stop();
                    }
                }, executionContext);
    }

    /**
     * Vkontakte version of the permission check, identical apart from the provider and the monitor
     * label.
     */
    private static Future<Map<String, Boolean>> checkPermissionsStatusFromVkontakteByAccessToken(String socialNetworkAccessToken,
                                                                                                 List<String> permissions,
                                                                                                 Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.checkPermissionsStatusFromVkontakteByAccessToken");
        NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Vkontakte, executionContext);
        return provider.checkPermissionsStatusByAccessToken(socialNetworkAccessToken, permissions, token)
                .andThen(new OnComplete<Map<String, Boolean>>() {
                    @Override
                    public void onComplete(Throwable throwable, Map<String, Boolean> stringBooleanMap) throws Throwable {
                        monitor.stop();
                    }
                }, executionContext);
    }

    /**
     * Three chained stages build the Vkontakte state. First, one provider call returns the
     * profile, friends, subscribers, posts and the ids of commented posts in a single map. Second,
     * the comments for those ids are fetched. Third, the comments are attached to posts, and
     * everything is scored and converted. The monitor stops once the entity is built, so the Riak
     * write that follows is not timed. A failure in any stage fails the returned future.
     */
    private static Future<UserState> createFromVkontakteByAccessToken(final String vkontakteAccessToken, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.createFromVkontakteByAccessToken");
        NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Vkontakte, executionContext);
        // The combined profile call and the comment fetch are called on VkNetworkProvider, so the
        // factory must return that class for Vkontakte or this cast throws ClassCastException.
        final VkNetworkProvider vkProvider = (VkNetworkProvider) provider;

        // The keys read later from this map are me, friends, subscribers, posts and
        // postsWithComments.
        Future<Map<String, Object>> bigMapFuture = vkProvider.fetchUserProfileFriendsSubscribersAndPostsByAccessToken(vkontakteAccessToken, token);

        Future<Map<String, Object>> biggestMapFuture = bigMapFuture.flatMap(new Mapper<Map<String, Object>, Future<Map<String, Object>>>() {
            // The ids are sorted ascending and then copied in reverse, so comments are requested
            // newest id first. The next stage rebuilds the list the same way, and
            // combinePostsAndComments pairs the two lists by index, so both orderings must stay
            // identical.
            @Override
            public Future<Map<String, Object>> apply(Map<String, Object> map) {
                // This must be a non-null set: addAll with null would throw NullPointerException
                // inside the future and fail the build.
                Set<Integer> postsWithComments = (Set<Integer>) map.get("postsWithComments");

                List<Integer> postIdList = new ArrayList<>();
                postIdList.addAll(postsWithComments);
                // Example: the set {7, 3, 12} sorts to [3, 7, 12], and the loop below turns it
                // into [12, 7, 3].
                Collections.sort(postIdList);

                // post ids in descending order
                List<Integer> resultPostIds = new ArrayList<>();
                for (int i = postIdList.size() - 1; i >= 0; i--) {
                    resultPostIds.add(postIdList.get(i));
                }

                // The returned list must hold one comment set per id in resultPostIds, in the same
                // order, because combinePostsAndComments pairs them by position only.
                return vkProvider.fetchCommentsRelatedToPostsByIdsAndAccessToken(resultPostIds, vkontakteAccessToken, token)
                        .flatMap(new Mapper<List<Set<Comment>>, Future<Map<String, Object>>>() {
                            @Override
                            public Future<Map<String, Object>> apply(final List<Set<Comment>> listOfComments) {
                                return Futures.future(new Callable<Map<String, Object>>() {
                                    @Override
                                    public Map<String, Object> call() throws Exception {
                                        // Copies the incoming map so it is not changed, then adds
                                        // commentsList next to the original keys for the next
                                        // stage.
                                        Map<String, Object> resultMap = new HashMap<>(map);
                                        resultMap.put("commentsList", listOfComments);
                                        return resultMap;
                                    }
                                }, executionContext);
                            }
                        }, executionContext);
            }
        }, executionContext);

        // Runs after the comments are merged in. The entity it yields goes to the store step
        // below, and the andThen attached to this chain stops the monitor before storing begins.
        Future<UserState> createUserStateEntityFuture = biggestMapFuture.flatMap(new Mapper<Map<String, Object>, Future<UserState>>() {
            @Override
            public Future<UserState> apply(Map<String, Object> map) {
                // Every value is pulled from the merged map by key, so the keys must match those
                // written by the provider call and by the previous stage.
                final UserProfile me = (UserProfile) map.get("me");
                final Set<UserProfile> friends = (Set<UserProfile>) map.get("friends");
                final Set<UserProfile> subscribers = (Set<UserProfile>) map.get("subscribers");
                final Set<Post> posts = (Set<Post>) map.get("posts");
                final Set<Integer> postsWithComments = (Set<Integer>) map.get("postsWithComments");
                final List<Set<Comment>> listOfCommentSet = (List<Set<Comment>>) map.get("commentsList");

                // The ordering is rebuilt here instead of being carried in the map. It must match
                // the sort in the previous stage exactly, or comments attach to the wrong posts.
                List<Integer> postIdList = new ArrayList<>();
                postIdList.addAll(postsWithComments);
                Collections.sort(postIdList);

                // With the same set {7, 3, 12}, this again gives [12, 7, 3], the exact order the
                // comment request used.
                List<Integer> resultPostIds = new ArrayList<>();
                for (int i = postIdList.size() - 1; i >= 0; i--) {
                    resultPostIds.add(postIdList.get(i));
                }

                // The scores below are computed from the posts returned here, with comments
                // attached, not from the raw posts.
                Future<Set<Post>> resultPostFuture = combinePostsAndComments(posts, listOfCommentSet, resultPostIds);
                return resultPostFuture.flatMap(new Mapper<Set<Post>, Future<UserState>>() {
                    @Override
                    public Future<UserState> apply(final Set<Post> resulPosts) {
                        return Futures.future(new Callable<UserState>() {
                            @Override
                            public UserState call() throws Exception {
                                // The id is built from the profile id and the network by
                                // AccountIdGenerator. me must be non-null, or this line throws
                                // NullPointerException and fails the future.
                                String userStateId = AccountIdGenerator.createIdBasedOnSocialNetworkWithDate(me.getId(), SocialNetworks.Vkontakte);

                                // Scoring receives the friend and subscriber sets exactly as
                                // fetched, together with the posts that have comments attached.
                                Set<ContextVO> contexts = NetworksScoreCalculator.calculateScores(me.getId(), friends, subscribers, resulPosts, SocialNetworks.Vkontakte, token);

                                // The network name is written into every value object, so stored
                                // profiles carry their source.
                                UserProfileVO meVO = new UserProfileVO(me.getId(), me.getName(), me.getGender(), me.getLocale(), me.getEmail(), me.getPictureUrl(), me.getFriendCount(), SocialNetworks.Vkontakte.name());

                                // A null or empty friend set becomes an empty set, so the stored
                                // entity holds no null for friends. The same holds for subscribers
                                // and posts below.
                                Set<UserProfileVO> friendsVO = new HashSet<>();
                                if (friends != null && !friends.isEmpty()) {
                                    for (UserProfile eachFriend : friends) {
                                        friendsVO.add(new UserProfileVO(eachFriend.getId(), eachFriend.getName(), eachFriend.getGender(), eachFriend.getLocale(), eachFriend.getEmail(),
                                                eachFriend.getPictureUrl(), eachFriend.getFriendCount(), SocialNetworks.Vkontakte.name()));
                                    }
                                }

                                Set<UserProfileVO> subscribersVO = new HashSet<>();
                                if (subscribers != null && !subscribers.isEmpty()) {
                                    for (UserProfile eachSubscriber : subscribers) {
                                        subscribersVO.add(new UserProfileVO(eachSubscriber.getId(), eachSubscriber.getName(), eachSubscriber.getGender(), eachSubscriber.getLocale(), eachSubscriber.getEmail(),
                                                eachSubscriber.getPictureUrl(), eachSubscriber.getFriendCount(), SocialNetworks.Vkontakte.name()));
                                    }
                                }

                                // Each post is copied with its id, message, likes and comments, so
                                // the comments attached by combinePostsAndComments are kept in the
                                // stored post.
                                Set<PostVO> postsVO = new HashSet<>();
                                if (resulPosts != null && !resulPosts.isEmpty()) {
                                    for (Post eachPost : resulPosts) {
                                        postsVO.add(new PostVO(eachPost.getPostId(), eachPost.getMessage(), eachPost.getLikes(), eachPost.getComments()));
                                    }
                                }

                                // This path has no likes fetch for Vkontakte, so the liked-object
                                // slot gets a fresh empty set.
                                return new VkUserStateEntity(userStateId, meVO.getId(),
                                        SocialNetworks.Vkontakte.name(), meVO,
                                        friendsVO, subscribersVO, postsVO, new HashSet<String>(), contexts);
                            }
                        }, executionContext);
                    }

                }, executionContext);
            }
        }, executionContext).andThen(new OnComplete<UserState>() {
            @Override
            public void onComplete(Throwable throwable, UserState param) throws Throwable {
                monitor.stop();
            }
        }, executionContext);
        // Storing runs on Riak's execution context. Once the write succeeds, the same entity is
        // returned; a failed write fails the returned future even though the entity was built.
        return createUserStateEntityFuture.flatMap(new Mapper<UserState, Future<UserState>>() {
            @Override
            public Future<UserState> apply(final UserState createdEntity) {
                return RiakCommon.storeEntity(createdEntity, token).flatMap(new Mapper<Void, Future<UserState>>() {
                    @Override
                    public Future<UserState> apply(Void parameter) {
                        // The Void result of the write is discarded, and the caller gets the
                        // entity it just stored.
                        return Futures.successful(createdEntity);
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());

    }

    /**
     * Pairs comment sets with post ids by index and attaches each set to the post whose getPostId
     * equals the id's decimal string. Example: ids [12, 7, 3] and sets [A, B, C] map "12" to A,
     * "7" to B and "3" to C, so post "7" gets B. The id list must be at least as long as the
     * comment list, or get(i) throws IndexOutOfBoundsException; extra ids simply get no entry.
     */
    private static Future<Set<Post>> combinePostsAndComments(final Set<Post> sourcePosts,
                                                             final List<Set<Comment>> listOfCommentSet,
                                                             final List<Integer> postsWithCommenIds) {
        return Futures.future(new Callable<Set<Post>>() {
            @Override
            public Set<Post> call() throws Exception {
                // No commented posts means nothing to attach, so the input set is returned as is
                // and the comment list is never inspected.
                if (postsWithCommenIds.isEmpty()) {
                    return sourcePosts;
                }
                Map<String, Set<Comment>> map = new HashMap<>();
                for (int i = 0; i < listOfCommentSet.size(); i++) {
                    // The ids came from a set, so no key repeats and no entry is overwritten.
                    Integer postId = postsWithCommenIds.get(i);
                    Set<Comment> commentSet = listOfCommentSet.get(i);
                    map.put(postId.toString(), commentSet);
                }

                //try to combine posts and comments
                if (map.isEmpty()) {
                    // An empty comment list leaves the map empty even when ids exist, and the
                    // posts are then returned unchanged.
                    return sourcePosts;
                }

                // A new set is filled, so the input set is not modified. Posts without an entry
                // are added as they are.
                Set<Post> resultSet = new HashSet<>();
                for (Post eachPost : sourcePosts) {
                    // The lookup passes whatever getPostId returns to map.get, so a match needs it
                    // to equal the String key. An entry whose value is null counts as having no
                    // comments.
                    if (map.get(eachPost.getPostId()) != null) {
                        Set<Comment> commentSet = map.get(eachPost.getPostId());
                        // attachComments returns the post that goes into the result set in place
                        // of the original.
                        resultSet.add(eachPost.attachComments(commentSet));
                    } else {
                        resultSet.add(eachPost);
                    }
                }
                return resultSet;
            }
        }, executionContext);
    }

    //FB
    private static Future<UserState> createFromFacebookByAccessToken(String facebookAccessToken, final Token token) {
        // All five Facebook fetches are started here before any result is awaited, then sequenced
        // and dispatched by map key. The monitor stops once the entity is built, so the Riak write
        // is not timed. A failure in any fetch fails the whole build.
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.createFromFacebookByAccessToken");
        // The same provider instance is shared by the five fetch helpers.
        NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Facebook, executionContext);

        List<Future<Map<String, Object>>> futures = new ArrayList<>();

        Future<Map<String, Object>> fetchMeFuture = meFuture(facebookAccessToken, provider, token);
        futures.add(fetchMeFuture);

        Future<Map<String, Object>> fetchFriendsFuture = friendsFuture(facebookAccessToken, provider, token);
        futures.add(fetchFriendsFuture);

        Future<Map<String, Object>> fetchSubscribersFuture = subscribersFuture(facebookAccessToken, provider, token);
        futures.add(fetchSubscribersFuture);

        Future<Map<String, Object>> fetchPostsFuture = postsFuture(facebookAccessToken, provider, token);
        futures.add(fetchPostsFuture);

        Future<Map<String, Object>> fetchAllLikedObjectIdFuture = likesFuture(facebookAccessToken, provider, token);
        futures.add(fetchAllLikedObjectIdFuture);

        // Completes with the five maps once all of them succeed, or fails if any fetch fails. The
        // dispatch below does not depend on their order.
        Future<Iterable<Map<String, Object>>> finalFuture = Futures.sequence(futures, executionContext);

        Future<UserState> createUserStateEntityFuture = finalFuture.flatMap(new Mapper<Iterable<Map<String, Object>>, Future<UserState>>() {
            @Override
            public Future<UserState> apply(final Iterable<Map<String, Object>> resultMaps) {
                return Futures.future(new Callable<UserState>() {
                    @Override
                    public UserState call() throws Exception {
                        UserProfile me = null;
                        Set<UserProfile> friends = null;
                        Set<UserProfile> subscribers = null;
                        Set<Post> posts = null;
                        Set<String> allLikedObjectId = null;
                        // Each map is matched by which key holds a non-null value. A fetch that
                        // yields null matches no branch, so its variable stays null: friends,
                        // subscribers or posts then become empty sets, while a null profile makes
                        // me.getId() throw and fails the future.
                        for (Map<String, Object> eachMap : resultMaps) {
                            if (eachMap.get("me") != null) {
                                me = (UserProfile) eachMap.get("me");
                            } else if (eachMap.get("friends") != null) {
                                friends = (Set<UserProfile>) eachMap.get("friends");
                            } else if (eachMap.get("subscribers") != null) {
                                subscribers = (Set<UserProfile>) eachMap.get("subscribers");
                            } else if (eachMap.get("posts") != null) {
                                posts = (Set<Post>) eachMap.get("posts");
                            } else if (eachMap.get("likes") != null) {
                                // Unlike in the Vkontakte path, liked ids are passed to the entity
                                // as fetched, and they stay null if the fetch returned null.
                                allLikedObjectId = (Set<String>) eachMap.get("likes");
                            }
                        }

                        // The id and the scores come from the profile id, as in the Vkontakte
                        // path, but no comments are attached to these posts by this class.
                        String userStateId = AccountIdGenerator.createIdBasedOnSocialNetworkWithDate(me.getId(), SocialNetworks.Facebook);
                        Set<ContextVO> contexts = NetworksScoreCalculator.calculateScores(me.getId(), friends, subscribers, posts, SocialNetworks.Facebook, token);

                        UserProfileVO meVO = new UserProfileVO(me.getId(), me.getName(), me.getGender(), me.getLocale(), me.getEmail(), me.getPictureUrl(), me.getFriendCount(),SocialNetworks.Facebook.name());

                        // Conversion matches the Vkontakte branch, with the Facebook network name
                        // in each value object.
                        Set<UserProfileVO> friendsVO = new HashSet<UserProfileVO>();
                        if (friends != null && !friends.isEmpty()) {
                            for (UserProfile eachFriend : friends) {
                                friendsVO.add(new UserProfileVO(eachFriend.getId(), eachFriend.getName(), eachFriend.getGender(), eachFriend.getLocale(), eachFriend.getEmail(),
                                        eachFriend.getPictureUrl(), eachFriend.getFriendCount(), SocialNetworks.Facebook.name()));
                            }
                        }

                        Set<UserProfileVO> subscribersVO = new HashSet<UserProfileVO>();
                        if (subscribers != null && !subscribers.isEmpty()) {
                            for (UserProfile eachSubscriber : subscribers) {
                                subscribersVO.add(new UserProfileVO(eachSubscriber.getId(), eachSubscriber.getName(), eachSubscriber.getGender(), eachSubscriber.getLocale(), eachSubscriber.getEmail(),
                                        eachSubscriber.getPictureUrl(), eachSubscriber.getFriendCount(), SocialNetworks.Facebook.name()));
                            }
                        }

                        Set<PostVO> postsVO = new HashSet<PostVO>();
                        if (posts != null && !posts.isEmpty()) {
                            for (Post eachPost : posts) {
                                postsVO.add(new PostVO(eachPost.getPostId(), eachPost.getMessage(), eachPost.getLikes(), eachPost.getComments()));
                            }
                        }

                        return new FbUserStateEntity(userStateId, meVO.getId(),
                                SocialNetworks.Facebook.name(), meVO,
                                friendsVO, subscribersVO, postsVO, allLikedObjectId, contexts);
                    }
                }, executionContext);
            }
        }, executionContext).andThen(new OnComplete<UserState>() {
            @Override
            public void onComplete(Throwable throwable, UserState userState) throws Throwable {
                monitor.stop();
            }
        }, executionContext);

        // Same store-then-return step as in the Vkontakte path, on Riak's execution context.
        return createUserStateEntityFuture.flatMap(new Mapper<UserState, Future<UserState>>() {
            @Override
            public Future<UserState> apply(final UserState createdEntity) {
                return RiakCommon.storeEntity(createdEntity, token).flatMap(new Mapper<Void, Future<UserState>>() {
                    @Override
                    public Future<UserState> apply(Void parameter) {
                        return Futures.successful(createdEntity);
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Blocking build: the five fetches run one after another on the calling thread. Any exception
     * while fetching or building is wrapped in a ServiceException carrying the account id, and the
     * monitor stops in finally either way. The Riak write happens after the try, so its failures
     * are not wrapped and its time is not measured.
     */
    @Deprecated
    private static UserState createFromFacebookByAccessTokenSync(String fbAccessToken, Token token) {
        JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.createFromFacebookByAccessTokenSync");
        FbUserStateEntity userState = null;
        try {
            NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Facebook, executionContext);
            // A null profile throws NullPointerException at me.getId() below, and the catch turns
            // that into the ServiceException.
            UserProfile me = provider.fetchUserProfileByAccessTokenSync(fbAccessToken, token);
            Set<UserProfile> friends = provider.fetchUserFriendsByAccessTokenSync(fbAccessToken, token);
            Set<UserProfile> subscribers = provider.fetchUserSubscribersByAccessTokenSync(fbAccessToken, token);
            Set<Post> posts = provider.fetchUserPostsFromOwnWallByAccessTokenSync(fbAccessToken, token);
            Set<String> allLikedObjectId = provider.fetchUserAllUserLikesByAccessTokenSync(fbAccessToken, token);

            String userStateId = AccountIdGenerator.createIdBasedOnSocialNetworkWithDate(me.getId(), SocialNetworks.Facebook);
            Set<ContextVO> contexts = NetworksScoreCalculator.calculateScores(me.getId(), friends, subscribers, posts, SocialNetworks.Facebook, token);

            UserProfileVO meVO = new UserProfileVO(me.getId(), me.getName(), me.getGender(), me.getLocale(), me.getEmail(), me.getPictureUrl(), me.getFriendCount(),SocialNetworks.Facebook.name());

            Set<UserProfileVO> friendsVO = new HashSet<UserProfileVO>();
            if (friends != null && !friends.isEmpty()) {
                for (UserProfile eachFriend : friends) {
                    friendsVO.add(new UserProfileVO(eachFriend.getId(), eachFriend.getName(), eachFriend.getGender(), eachFriend.getLocale(), eachFriend.getEmail(),
                            eachFriend.getPictureUrl(), eachFriend.getFriendCount(), SocialNetworks.Facebook.name()));
                }
            }

            Set<UserProfileVO> subscribersVO = new HashSet<UserProfileVO>();
            if (subscribers != null && !subscribers.isEmpty()) {
                for (UserProfile eachSubscriber : subscribers) {
                    subscribersVO.add(new UserProfileVO(eachSubscriber.getId(), eachSubscriber.getName(), eachSubscriber.getGender(), eachSubscriber.getLocale(), eachSubscriber.getEmail(),
                            eachSubscriber.getPictureUrl(), eachSubscriber.getFriendCount(), SocialNetworks.Facebook.name()));
                }
            }

            Set<PostVO> postsVO = new HashSet<PostVO>();
            if (posts != null && !posts.isEmpty()) {
                for (Post eachPost : posts) {
                    postsVO.add(new PostVO(eachPost.getPostId(), eachPost.getMessage(), eachPost.getLikes(), eachPost.getComments()));
                }
            }

            userState = new FbUserStateEntity(userStateId, meVO.getId(),
                    SocialNetworks.Facebook.name(), meVO,
                    friendsVO, subscribersVO, postsVO, allLikedObjectId, contexts);

        } catch (Exception e) {
            throw new ServiceException("Error in Connecting to FB", e, token.getAccountId());
        } finally {
            monitor.stop();
        }

        // This is reached only when the try completed, so userState holds the entity built above.
        RiakCommon.storeEntitySync(userState, token);
        return userState;
    }

    /**
     * Wraps the profile under the key "me" so it can be sequenced with the other fetches. That key
     * is what the dispatch in createFromFacebookByAccessToken matches.
     */
    private static Future<Map<String, Object>> meFuture(String facebookAccessToken, NetworkProvider provider, final Token token) {
        // The monitor covers the provider fetch and the wrapping step. andThen stops it on success
        // or failure without changing the result.
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.meFuture");
        return provider.fetchUserProfileByAccessToken(facebookAccessToken, token)
                .flatMap(new Mapper<UserProfile, Future<Map<String, Object>>>() {
                    @Override
                    public Future<Map<String, Object>> apply(final UserProfile me) {
                        // The wrapping runs as its own future on executionContext. The map is new
                        // and holds only this one key.
                        return Futures.future(new Callable<Map<String, Object>>() {
                            @Override
                            public Map<String, Object> call() throws Exception {
                                Map<String, Object> resultMap = new HashMap<String, Object>();
                                resultMap.put("me", me);
                                return resultMap;
                            }
                        }, executionContext);
                    }
                }, executionContext).andThen(new OnComplete<Map<String, Object>>() {
                    @Override
                    public void onComplete(Throwable throwable, Map<String, Object> stringObjectMap) throws Throwable {
                        monitor.stop();
                    }
                }, executionContext);
    }

    /**
     * Wraps the friend set under "friends"; the dispatch reads that key.
     */
    private static Future<Map<String, Object>> friendsFuture(String facebookAccessToken, NetworkProvider provider, final Token token) {
        // Timed the same way as meFuture, under its own label.
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.friendsFuture");
        return provider.fetchUserFriendsByAccessToken(facebookAccessToken, token)
                .flatMap(new Mapper<Set<UserProfile>, Future<Map<String, Object>>>() {
                    @Override
                    public Future<Map<String, Object>> apply(final Set<UserProfile> friends) {
                        return Futures.future(new Callable<Map<String, Object>>() {
                            @Override
                            public Map<String, Object> call() throws Exception {
                                Map<String, Object> resultMap = new HashMap<String, Object>();
                                // A null friend set is still put under the key, but the dispatch
                                // then matches no branch for this map, and friends stays null.
                                resultMap.put("friends", friends);
                                return resultMap;
                            }
                        }, executionContext);
                    }
                }, executionContext).andThen(new OnComplete<Map<String, Object>>() {
                    @Override
                    public void onComplete(Throwable throwable, Map<String, Object> stringObjectMap) throws Throwable {
                        monitor.stop();
                    }
                }, executionContext);
    }

    /**
     * Wraps the subscriber set under "subscribers"; the dispatch reads that key.
     */
    private static Future<Map<String, Object>> subscribersFuture(String facebookAccessToken, NetworkProvider provider, final Token token) {
        // Same timing pattern as the other Facebook fetch helpers, under its own label.
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.subscribersFuture");
        return provider.fetchUserSubscribersByAccessToken(facebookAccessToken, token)
                .flatMap(new Mapper<Set<UserProfile>, Future<Map<String, Object>>>() {
                    @Override
                    public Future<Map<String, Object>> apply(final Set<UserProfile> subscribers) {
                        return Futures.future(new Callable<Map<String, Object>>() {
                            @Override
                            public Map<String, Object> call() throws Exception {
                                Map<String, Object> resultMap = new HashMap<String, Object>();
                                // Null subscribers leave the dispatch's subscribers variable null,
                                // and the build turns that into an empty set.
                                resultMap.put("subscribers", subscribers);
                                return resultMap;
                            }
                        }, executionContext);
                    }
                }, executionContext).andThen(new OnComplete<Map<String, Object>>() {
                    @Override
                    public void onComplete(Throwable throwable, Map<String, Object> stringObjectMap) throws Throwable {
                        monitor.stop();
                    }
                }, executionContext);
    }

    /**
     * Wraps the own-wall posts under "posts"; the dispatch reads that key.
     */
    private static Future<Map<String, Object>> postsFuture(String facebookAccessToken, NetworkProvider provider, final Token token) {
        // Reads only the token owner's own wall; other walls are not fetched here.
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.postsFuture");
        return provider.fetchUserPostsFromOwnWallByAccessToken(facebookAccessToken, token)
                .flatMap(new Mapper<Set<Post>, Future<Map<String, Object>>>() {
                    @Override
                    public Future<Map<String,Object>> apply(final Set<Post> posts) {
                        return Futures.future(new Callable<Map<String, Object>>() {
                            @Override
                            public Map<String, Object> call() throws Exception {
                                Map<String, Object> resultMap = new HashMap<String, Object>();
                                // No comment fetch follows for Facebook, so these posts keep only
                                // what the provider put in them.
                                resultMap.put("posts", posts);
                                return resultMap;
                            }
                        }, executionContext);
                    }
                }, executionContext).andThen(new OnComplete<Map<String, Object>>() {
                    @Override
                    public void onComplete(Throwable throwable, Map<String, Object> stringObjectMap) throws Throwable {
                        monitor.stop();
                    }
                }, executionContext);
    }

    /**
     * Wraps the liked object ids under "likes"; the dispatch reads that key.
     */
    private static Future<Map<String, Object>> likesFuture(String facebookAccessToken, NetworkProvider provider, final Token token) {
        // Its result feeds the liked-object slot of the Facebook entity; no other path in this
        // class fills that slot.
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.likesFuture");
        return provider.fetchUserAllUserLikesByAccessToken(facebookAccessToken, token)
                .flatMap(new Mapper<Set<String>, Future<Map<String, Object>>>() {
                    @Override
                    public Future<Map<String,Object>> apply(final Set<String> likes) {
                        return Futures.future(new Callable<Map<String, Object>>() {
                            @Override
                            public Map<String, Object> call() throws Exception {
                                Map<String, Object> resultMap = new HashMap<String, Object>();
                                // A null likes set reaches the entity as null, because the build
                                // does not replace it with an empty set.
                                resultMap.put("likes", likes);
                                return resultMap;
                            }
                        }, executionContext);
                    }
                }, executionContext).andThen(new OnComplete<Map<String, Object>>() {
                    @Override
                    public void onComplete(Throwable throwable, Map<String, Object> stringObjectMap) throws Throwable {
                        monitor.stop();
                    }
                }, executionContext);
    }
}
