/*
 * Talks to the Vkontakte HTTP API on behalf of a user's access token and turns the JSON replies
 * into the program's UserProfile, Post and Comment objects, or into share and permission results.
 * Private static builders put together each WSRequestHolder: a URL under BASE_REQUEST plus query
 * parameters. Each public operation sends one GET, then in a flatMap callable on the shared
 * executionContext checks the HTTP status, sends any "error" body to throwExceptionDependsOnError,
 * and parses "response". Two operations batch many API calls into one execute request whose script
 * returns an array, and their parsers read that array by position, so the script order and the
 * parsing code must match. Every public operation starts a JMonitor and stops it in an andThen
 * step, which runs on success and on failure.
 */
package helpers.inside.vk;

import static akka.dispatch.Futures.future;
import static akka.dispatch.Futures.successful;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.google.common.collect.Lists;

import constants.LocaleCollection;
import constants.MessageCollection;
import constants.SocialNetworks;
import constants.VkConstants;

import entities.interfaces.Comment;
import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;
import exceptions.ServiceException;
import exceptions.SocialNetworkException;
import exceptions.internal.SessionHasExpiredException;

import helpers.inside.CommentHelper;
import helpers.inside.PostHelper;
import helpers.inside.UserProfileHelper;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import jmonitor.JMonitor;
import jmonitor.JMonitorFactory;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.WS;
import play.libs.WS.Response;
import play.libs.WS.WSRequestHolder;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

import util.SocialNetworkPermissions;

/**
 * Instances come only from getInstance, because the constructor is private. The request builders
 * are static and keep no state, so the only shared mutable state is INSTANCE and executionContext.
 */
public class VkNetworkProvider
        implements NetworkProvider {

    /**
     * Used for an info line on entry to each public operation and for an error line before each
     * parse failure is thrown.
     */
    private static final Logger logger = LoggerFactory.getLogger(VkNetworkProvider.class);

    /**
     * Created lazily by getInstance and not replaced afterwards.
     */
    private static VkNetworkProvider INSTANCE;
    /**
     * Set by the constructor, so it holds the context given to the first getInstance call. Every
     * flatMap, inner future and andThen step in this class runs on it.
     */
    private static ExecutionContext executionContext;

    /**
     * Returns the one shared instance and creates it on the first call. The context argument of
     * any later call is ignored, so the execution context is fixed by whoever calls first.
     */
    public static VkNetworkProvider getInstance(ExecutionContext context) {
        if (INSTANCE == null) {
            INSTANCE = new VkNetworkProvider(context);
        }
        return INSTANCE;
    }

    private VkNetworkProvider(ExecutionContext context) {
        // Writes the static field rather than an instance field, so constructing the provider sets
        // the context for the whole class.
        executionContext = context;
    }

    /**
     * Root URL for every request: the scheme from VkConstants, then "://", then the API host. Each
     * builder appends a method path such as "/wall.post" to it.
     */
    private static final String BASE_REQUEST =
            VkConstants.HTTPS_SCHEMA.asString() +
                    "://" +
                    VkConstants.VKONTAKTE_GRAPH_HOST.asString();

    /**
     * Returns WSRequestHolder which allows to make request for Vk server
     * for like post on the wall.
     * <p/>
     * message and link shouldn't be null both.
     * <p/>
     * If userId is null, it post on the own wall.
     *
     * @param userId
     * @param message
     * @param link
     * @param socialNetworkAccessToken
     * @return
     */
    private static WSRequestHolder postOnTheWallByAccessTokenAndUserIdRequest(
            String userId, String message, String link, String socialNetworkAccessToken) {

        StringBuilder requestBuilder = new StringBuilder(BASE_REQUEST);
        // The access token is attached before any other parameter, so every variant of this
        // request carries it.
        requestBuilder.append("/wall.post");

        WSRequestHolder requestHolder = WS.url(requestBuilder.toString());
        requestHolder =
                requestHolder.setQueryParameter("access_token", socialNetworkAccessToken);

        // This check comes after the holder is built but before any content parameter is added.
        // When both values are null it throws IllegalArgumentException in the caller's thread,
        // before any future exists. shareOnOwnWall and shareOnUserWall can reach it when the
        // locale matches neither language and the message entry has no Vk URL.
        if (message == null && link == null) {
            throw new IllegalArgumentException("message and link are both null");
        }

        // When userId is null, no owner_id is sent. shareOnOwnWall relies on this by passing null.
        if (userId != null) {
            requestHolder = requestHolder.setQueryParameter("owner_id", userId);
        }

        // The text goes in "message" and the link in "attachments". Each is added only when it is
        // non-null, so a link-only post sends just attachments.
        if (message != null) {
            requestHolder = requestHolder.setQueryParameter("message", message);
        }

        if (link != null) {
            requestHolder = requestHolder.setQueryParameter("attachments", link);
        }

        return requestHolder;
    }

    /**
     * Builds the "/account.getAppPermissions" GET with only the access token.
     * checkPermissionsStatusByAccessToken reads the reply's "response" value as the permission
     * mask.
     */
    private static WSRequestHolder permissionBitMaskByAccessToken(
            String socialNetworkAccessToken) {

        StringBuilder requestBuilder = new StringBuilder(BASE_REQUEST);
        requestBuilder.append("/account.getAppPermissions");

        WSRequestHolder requestHolder = WS.url(requestBuilder.toString());
        requestHolder =
                requestHolder.setQueryParameter("access_token", socialNetworkAccessToken);

        return requestHolder;
    }

    /**
     * Returns WSRequestHolder which allows to make
     * request for fetching comments by post ids.
     * <p/>
     * Only the first 25 post ids are requested.
     *
     * @param socialNetworkAccessToken
     * @param postIds
     * @return
     */
    private static WSRequestHolder fetchCommentsRelatedtoPostByAccessTokenAndListOfPostIdRequest(
            String socialNetworkAccessToken, List<Integer> postIds) {

        StringBuilder requestBuilder = new StringBuilder(BASE_REQUEST);
        requestBuilder.append("/execute");

        // Caps the number of scripted calls at 25. A list of 40 ids yields calls for the first 25
        // ids, and the other 15 are not requested. fetchCommentsRelatedToPostsByIdsAndAccessToken
        // repeats the same cap when it checks the reply length.
        int maxSize =
                (postIds.size() <= 25) ?
                        postIds.size() : 25;

        // The code parameter is a script whose result is one array, with one element per
        // getComments call in the same order as postIds.
        StringBuilder codeParam = new StringBuilder("return [");

        // A comma goes only between calls. For ids [7, 9] the script becomes return
        // [API.wall.getComments({"post_id":7,"need_likes":1}),API.wall.getComments({"post_id":9,"need_likes":1})];
        for (int i = 0; i < maxSize; i++) {

            if (i != 0) {
                codeParam.append(",");
            }

            codeParam
                    .append("API.wall.getComments({\"post_id\":" + postIds.get(i).toString() + ",\"need_likes\":1})");
        }

        codeParam.append("];");

        // The script is sent as the "code" query parameter of an /execute GET, next to the access
        // token, so the whole batch costs one HTTP round trip.
        WSRequestHolder requestHolder = WS.url(requestBuilder.toString());

        requestHolder =
                requestHolder.setQueryParameter("access_token", socialNetworkAccessToken);

        requestHolder =
                requestHolder.setQueryParameter("code", codeParam.toString());

        return requestHolder;
    }

    /**
     * Builds one /execute call whose script returns exactly 13 results. Element 0 is users.get for
     * the token owner, 1 is friends.get, 2 is users.getFollowers with count 1000, and 3 to 12 are
     * ten wall.get pages of 100 owner posts at offsets 0, 100 and so on up to 900. The parser in
     * fetchUserProfileFriendsSubscribersAndPostsByAccessToken depends on this exact order and
     * count.
     */
    private static WSRequestHolder fetchUserProfileFriendsAndSubscriberByAccessTokenRequest(
            String socialNetworkAccessToken) {

        StringBuilder requestBuilder = new StringBuilder(BASE_REQUEST);
        requestBuilder.append("/execute");

        StringBuilder codeParam = new StringBuilder("return [");

        // All three profile calls ask for the same fields string, so a change to what
        // UserProfileHelper needs means editing all three.
        codeParam
                .append("API.users.get({\"fields\":\"screen_name,sex,photo,rate,contacts,counters\"})");

        codeParam.append(",");

        codeParam
                .append("API.friends.get({\"fields\":\"screen_name,sex,photo,rate,contacts,counters\"})");

        codeParam.append(",");

        codeParam
                .append("API.users.getFollowers({\"fields\":\"screen_name,sex,photo,rate,contacts,counters\",\"count\":1000})");

        codeParam.append(",");

        // The pages differ only in offset. Adding or removing a page changes the reply length, and
        // then both the length check of 13 and the loop bound of 13 in the parser must change with
        // it.
        codeParam
                .append("API.wall.get({\"filter\":\"owner\",\"offset\":0, \"count\":100})");

        codeParam.append(",");

        codeParam
                .append("API.wall.get({\"filter\":\"owner\",\"offset\":100, \"count\":100})");

        codeParam.append(",");

        codeParam
                .append("API.wall.get({\"filter\":\"owner\",\"offset\":200, \"count\":100})");

        codeParam.append(",");

        codeParam
                .append("API.wall.get({\"filter\":\"owner\",\"offset\":300, \"count\":100})");

        codeParam.append(",");

        codeParam
                .append("API.wall.get({\"filter\":\"owner\",\"offset\":400, \"count\":100})");

        codeParam.append(",");

        codeParam
                .append("API.wall.get({\"filter\":\"owner\",\"offset\":500, \"count\":100})");

        codeParam.append(",");

        codeParam
                .append("API.wall.get({\"filter\":\"owner\",\"offset\":600, \"count\":100})");

        codeParam.append(",");

        codeParam
                .append("API.wall.get({\"filter\":\"owner\",\"offset\":700, \"count\":100})");

        codeParam.append(",");

        codeParam
                .append("API.wall.get({\"filter\":\"owner\",\"offset\":800, \"count\":100})");

        codeParam.append(",");

        codeParam
                .append("API.wall.get({\"filter\":\"owner\",\"offset\":900, \"count\":100})");

        // Closes the array literal and ends the script statement; without it the script is not a
        // complete return.
        codeParam.append("];");

        WSRequestHolder requestHolder = WS.url(requestBuilder.toString());

        requestHolder =
                requestHolder.setQueryParameter("access_token", socialNetworkAccessToken);

        requestHolder =
                requestHolder.setQueryParameter("code", codeParam.toString());

        return requestHolder;
    }

    /**
     * Fetches user profile ,friend's user profiles, subscriber's user profile
     * and user's post by access token asynchronous through the Vkontakte.
     * <p/>
     * socialNetworkAccessTokens shouldn't be null.
     * <p/>
     * If everything is successful returns feature Map where
     * keys are "me", "friends", "subscribers", "posts", "postsWithComments" and
     * values are the corresponding entities
     *
     * @param socialNetworkAccessToken
     * @param token
     * @return
     */
    @Override
    public Future<Map<String, Object>> fetchUserProfileFriendsSubscribersAndPostsByAccessToken(
            String socialNetworkAccessToken, Token token) {

        logger.info("VkNetworkProvider : fetchUserProfileFriendsAndSubscriberByAccessToken()");

        // Started before the request, so the measured span covers sending, waiting and parsing.
        // The andThen step at the end of the chain stops it.
        JMonitor monitor = JMonitorFactory.start("Network: VkNetworkProvider.fetchUserProfileFriendsAndSubscriberByAccessToken");

        WSRequestHolder requestHolder =
                fetchUserProfileFriendsAndSubscriberByAccessTokenRequest(socialNetworkAccessToken);

        // getWrappedPromise exposes the Play promise as a scala Future. flatMap then passes the
        // Response to a new future on executionContext, so JSON parsing runs there. If the GET
        // itself fails, the mapper is skipped and the failure goes straight to andThen.
        return requestHolder
                .get()
                .getWrappedPromise()
                .flatMap(new Mapper<Response, Future<Map<String, Object>>>() {
                    @Override
                    public Future<Map<String, Object>> apply(final Response response) {
                        return future(new Callable<Map<String, Object>>() {
                            @Override
                            public Map<String, Object> call() throws Exception {
                                int status = response.getStatus();

                                // Any status other than 200, server errors included, fails the
                                // future with ForbiddenException, which carries the raw body and
                                // the account id.
                                if (status != 200) {
                                    throw new ForbiddenException("Vkontakte communication failed." + response.getBody(),
                                            token.getAccountId());
                                }

                                try {
                                    Map<String, Object> result = new HashMap<>();

                                    JSONObject object = new JSONObject(response.getBody());

                                    // throwExceptionDependsOnError never returns normally.
                                    // Reaching the read of "response" therefore means the body had
                                    // no "error" key.
                                    if (object.has("error")) {
                                        throwExceptionDependsOnError(object, token);
                                    }

                                    JSONArray jsonArray = object.getJSONArray("response");

                                    // The expected 13 is 3 profile calls plus 10 wall pages,
                                    // matching the script from
                                    // fetchUserProfileFriendsAndSubscriberByAccessTokenRequest. An
                                    // array of any other length is treated as a parse failure and
                                    // is not read in part.
                                    if (jsonArray.length() != 13) {
                                        logger.error("VkNetworkProvider : fetchUserProfileFriendsAndSubscriberByAccessToken() : error : Cannot parse Vkontakte response : Response length should be 13");
                                        throw new ServiceException("Cannot parse Vkontakte response : Response length should be 13",
                                                token.getAccountId());
                                    }

                                    // User profile
                                    JSONArray userProfileJsonArray = jsonArray.getJSONArray(0);
                                    // The users.get result is parsed into a set and one element is
                                    // taken from it. If that array is empty, get(0) throws
                                    // IndexOutOfBoundsException. That is not a JSONException, so
                                    // it fails the future as it is and is not turned into
                                    // ServiceException.
                                    UserProfile me = Lists.newArrayList(parseJsonArrayToUserProfileSet(userProfileJsonArray, token)).get(0);

                                    // Friends
                                    JSONArray friendsProfilesJsonArray = jsonArray.getJSONArray(1);
                                    // The friends result is a plain array of profiles, and every
                                    // entry in it is parsed.
                                    Set<UserProfile> friends = parseJsonArrayToUserProfileSet(friendsProfilesJsonArray, token);

                                    // Subscribers
                                    JSONObject subscribersJsonObject = jsonArray.getJSONObject(2);

                                    // The followers result is an object with "count" and "items".
                                    // The set stays empty unless count is above zero, and "items"
                                    // is read only in that case.
                                    Set<UserProfile> subscribers = new HashSet<>();

                                    if (subscribersJsonObject.getInt("count") > 0) {
                                        subscribers = parseJsonArrayToUserProfileSet(subscribersJsonObject.getJSONArray("items"), token);
                                    }


                                    // Result keys are fixed strings that callers look up: "me",
                                    // "friends", "subscribers", and below them "posts" and
                                    // "postsWithComments".
                                    result.put("me", me);
                                    result.put("friends", friends);
                                    result.put("subscribers", subscribers);

                                    // Posts for the last 90 days

                                    Set<Integer> postsWithComments = new HashSet<>();

                                    // This set and postsWithComments are filled across all ten
                                    // pages. parseJsonArrayToPostSet adds to postsWithComments as
                                    // a side effect.
                                    Set<Post> allPosts = new HashSet<>();

                                    // The cutoff is computed once per reply, from today's date in
                                    // the JVM default time zone, so every page uses the same
                                    // boundary.
                                    LocalDate longTimeAgo =
                                            LocalDate.now().minusDays(90);

                                    // Indexes 3 to 12 are the ten wall.get pages. Each page's
                                    // posts are merged into allPosts, where posts that are equal
                                    // under Post.equals are kept once.
                                    for (int index = 3; index < 13; index++) {

                                        JSONArray postsAsJsonArray = jsonArray.getJSONArray(index);

                                        Set<Post> posts = parseJsonArrayToPostSet(postsAsJsonArray, longTimeAgo,
                                                postsWithComments, token);

                                        allPosts.addAll(posts);
                                    }

                                    result.put("posts", allPosts);
                                    result.put("postsWithComments", postsWithComments);

                                    return result;
                                } catch (JSONException e) {
                                    // Only JSONException is caught here. Other exceptions raised
                                    // in the try leave the callable unchanged.
                                    logger.error("VkNetworkProvider : fetchUserProfileFriendsAndSubscriberByAccessToken() : error : Cannot parse Vkontakte response");
                                    throw new ServiceException("Cannot parse Vkontakte response", e, token.getAccountId());
                                }
                            }
                        }, executionContext);
                    }
                }, executionContext)
                .andThen(new OnComplete<Map<String, Object>>() {
                    // andThen runs whether the future succeeded or failed, and it does not change
                    // the result the caller sees.
                    @Override
                    public void onComplete(Throwable throwable, Map<String, Object> stringObjectMap) throws Throwable {
                        monitor.stop();
                    }
                }, executionContext);
    }

    /**
     * Extracts posts from JsonArray and returns them as Set<Post> object.
     * It returns only posts newer than longTimeAgo and adds the ids of
     * those with comments to postsWithcommentsId
     *
     * @param jsonArray
     * @return
     * @throws JSONException
     */
    private static Set<Post> parseJsonArrayToPostSet(
            JSONArray jsonArray, LocalDate longTimeAgo, Set<Integer> postsWithcommentsId, Token token) throws JSONException {

        // Returns only posts dated after longTimeAgo. It also adds the ids of those kept posts
        // that have comments to the caller's set, so that set collects across calls.
        Set<Post> result = new HashSet<Post>();

        // Element 0 of each page is skipped and posts are read from index 1. A page of length 0 or
        // 1 gives an empty set.
        if (jsonArray.length() > 1) {
            for (int index = 1; index < jsonArray.length(); index++) {
                JSONObject childJSONObject = jsonArray.getJSONObject(index);
                // "date" is Unix time in seconds. Multiplying by 1000L gives the milliseconds that
                // Joda's LocalDate constructor takes: 1500000000 becomes 1500000000000. The long
                // literal keeps the product in long arithmetic.
                Long unixTime = childJSONObject.getLong("date");

                long millisecTime = unixTime * 1000L;

                // The conversion uses the default time zone, so a post made near midnight can fall
                // on different days on servers in different zones.
                LocalDate postTime = new LocalDate(millisecTime);

                // isAfter is strict: a post dated exactly 90 days before today is dropped, and one
                // dated 89 days before is kept. Older posts are skipped before "id" and "comments"
                // are read, so those fields are not required for them.
                if (postTime.isAfter(longTimeAgo)) {
                    int postId = childJSONObject.getInt("id");

                    JSONObject comments = childJSONObject.getJSONObject("comments");

                    int commentsCount = comments.getInt("count");

                    // An id is recorded only for a kept post whose comments count is above zero. A
                    // kept post without a "comments" object throws JSONException, which fails the
                    // whole fetch.
                    if (commentsCount > 0) {
                        postsWithcommentsId.add(postId);
                    }

                    // The whole post object is passed as text to PostHelper, so any field
                    // PostHelper needs must be present in the wall.get entry.
                    Post post =
                            PostHelper.constructPost(childJSONObject.toString(), SocialNetworks.Vkontakte, token);
                    result.add(post);
                }
            }
        }

        return result;
    }

    /**
     * Extracts UserProfiles from JsonArray and returns it as Set<UserProfile> object
     *
     * @param jsonArray
     * @return
     * @throws JSONException
     */
    private static Set<UserProfile> parseJsonArrayToUserProfileSet(
            JSONArray jsonArray, Token token) throws JSONException {

        // Unlike the post parser, this starts at index 0. Each entry is passed to
        // UserProfileHelper as a string, and profiles that are equal under UserProfile.equals are
        // kept once. An empty array gives an empty set.
        Set<UserProfile> result = new HashSet<UserProfile>();

        for (int index = 0; index < jsonArray.length(); index++) {
            UserProfile userProfile =
                    UserProfileHelper.constructUserProfile(jsonArray.getString(index), SocialNetworks.Vkontakte, token);
            result.add(userProfile);
        }

        return result;
    }

    /**
     * Fetches comments for posts by their ids.
     *
     * postIds shouldn't be null. If it is empty returns a list with an empty set inside
     * <p/>
     * socialNetworkAccessToken shouldn't be null.
     * <p/>
     * If everything is success it returns them as List which is sorted
     * by the order of postIds. Each element of the list is a Set which
     * stores comments of the certain post. If certain post haven't got
     * any comments the set of this post is empty
     *
     * @param postIds
     * @param socialNetworkAccessToken
     * @param token
     * @return
     */
    @Override
    public Future<List<Set<Comment>>> fetchCommentsRelatedToPostsByIdsAndAccessToken(
            List<Integer> postIds, String socialNetworkAccessToken, Token token) {

        logger.info("VkNetworkProvider : fetchCommentsRelatedToPostsByIdsAndAccessToken()");

        JMonitor monitor = JMonitorFactory.start("Network: VkNetworkProvider.fetchCommentsRelatedToPostsByIdsAndAccessToken");

        // With no ids, the method sends no request and returns an already completed future. It
        // holds a list with one empty set, not an empty list. The monitor is stopped here because
        // the andThen step below is never attached on this path.
        if (postIds.isEmpty()) {
            Set<Comment> set = new HashSet<>();
            List<Set<Comment>> list = new ArrayList<>();
            list.add(set);

            monitor.stop();

            return successful(list);
        }

        WSRequestHolder requestHolder =
                fetchCommentsRelatedtoPostByAccessTokenAndListOfPostIdRequest(socialNetworkAccessToken, postIds);

        return requestHolder.get().getWrappedPromise().flatMap(new Mapper<Response, Future<List<Set<Comment>>>>() {
            @Override
            public Future<List<Set<Comment>>> apply(final Response response) {
                return Futures.future(new Callable<List<Set<Comment>>>() {
                    @Override
                    public List<Set<Comment>> call() throws Exception {
                        int status = response.getStatus();

                        if (status != 200) {
                            throw new ForbiddenException("Vkontakte communication failed." + response.getBody(),
                                    token.getAccountId());
                        }

                        try {
                            JSONObject object = new JSONObject(response.getBody());

                            if (object.has("error")) {
                                throwExceptionDependsOnError(object, token);
                            }

                            JSONArray jsonArray = object.getJSONArray("response");

                            // Recomputes the cap of 25 that the request builder uses. If the two
                            // ever disagree, every reply for more than 25 ids fails the length
                            // check below.
                            int size =
                                    (postIds.size() <= 25) ?
                                            postIds.size() : 25;

                            // If the number of script results differs from the number of ids sent,
                            // the call ends in ServiceException. Because of this check, positions
                            // in the result list line up with postIds.
                            if (jsonArray.length() != size) {
                                logger.error("VkNetworkProvider : fetchCommentsRelatedToPostsByIdsAndAccessToken() : error : Cannot parse Vkontakte response : Response length should be the same like postIds");
                                throw new ServiceException("Cannot parse Vkontakte response : Cannot parse Vkontakte response : Response length should be the same like postIds",
                                        token.getAccountId());
                            }

                            // Position i of the result holds the comments of postIds.get(i), for i
                            // below 25. Ids beyond the first 25 get no entry.
                            List<Set<Comment>> result = new ArrayList<>();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                Set<Comment> commentSet = new HashSet<>();

                                JSONArray array = jsonArray.getJSONArray(i);

                                // As with wall pages, element 0 of each getComments result is
                                // skipped. A result of length 1 gives an empty set for that post,
                                // which still takes its place in the list.
                                for (int index = 1; index < array.length(); index++) {
                                    // Each comment entry is passed to CommentHelper as a string.
                                    // Comments that are equal under Comment.equals are kept once
                                    // per post.
                                    Comment comment = CommentHelper.constructComment(array.getString(index), SocialNetworks.Vkontakte, token);
                                    commentSet.add(comment);
                                }

                                result.add(commentSet);
                            }

                            return result;
                        } catch (JSONException e) {
                            logger.error("VkNetworkProvider : fetchCommentsRelatedToPostsByIdsAndAccessToken() : error : Cannot parse Vkontakte response");
                            throw new ServiceException("Cannot parse Vkontakte response", e, token.getAccountId());
                        }
                    }
                }, executionContext);
            }
        }, executionContext).andThen(new OnComplete<List<Set<Comment>>>() {
            @Override
            public void onComplete(Throwable throwable, List<Set<Comment>> sets) throws Throwable {
                monitor.stop();
            }
        }, executionContext);
    }

    /**
     * Builds a users.get request. Null or empty userIds asks for the token owner with fields
     * sex,photo,rate,counters. Exactly one id asks for that user with the same fields. Several ids
     * are joined and sent without counters in fields.
     */
    private static WSRequestHolder usersGetRequest(
            String socialNetworkAccessToken, List<String> userIds) {

        StringBuilder requestBuilder = new StringBuilder(BASE_REQUEST);
        requestBuilder.append("/users.get");

        WSRequestHolder requestHolder = WS.url(requestBuilder.toString());
        requestHolder =
                requestHolder.setQueryParameter("access_token", socialNetworkAccessToken);

        if (userIds != null && !userIds.isEmpty()) {
            if (userIds.size() == 1) {
                requestHolder = requestHolder
                        .setQueryParameter("fields", "sex,photo,rate,counters");

                requestHolder = requestHolder.setQueryParameter("uids", userIds.get(0));
            } else {
                StringBuilder userIdString = new StringBuilder();

                // Commas go only between ids, so ["1","2","3"] becomes "1,2,3".
                for (int i = 0; i < userIds.size(); i++) {
                    if (i > 0) {
                        userIdString.append(",");
                    }
                    userIdString.append(userIds.get(i));
                }

                requestHolder = requestHolder
                        .setQueryParameter("fields", "sex,photo,rate");

                requestHolder = requestHolder.setQueryParameter("uids", userIdString.toString());
            }

        } else {
            requestHolder = requestHolder
                    .setQueryParameter("fields", "sex,photo,rate,counters");
        }

        return requestHolder;
    }

    /**
     * Builds a wall.get request filtered to the owner's posts. offset and count are sent only when
     * they are non-zero, and owner_id only when ownerId is non-null.
     */
    private static WSRequestHolder wallGetRequest(
            String socialNetworkAccessToken, int offset, int count, String ownerId) {

        StringBuilder requestBuilder = new StringBuilder(BASE_REQUEST);
        requestBuilder.append("/wall.get");

        WSRequestHolder requestHolder = WS.url(requestBuilder.toString());
        requestHolder =
                requestHolder.setQueryParameter("access_token", socialNetworkAccessToken);

        requestHolder = requestHolder
                .setQueryParameter("filter", "owner");

        // Zero means "not set" here, so an offset of 0 sends the same request as no offset at all.
        if (offset != 0) {
            requestHolder = requestHolder.setQueryParameter("offset", Integer.toString(offset));
        }

        if (count != 0) {
            requestHolder = requestHolder.setQueryParameter("count", Integer.toString(count));
        }

        if (ownerId != null) {
            requestHolder = requestHolder.setQueryParameter("owner_id", ownerId);
        }

        return requestHolder;
    }

    /**
     * Builds a wall.getComments request for one post with need_likes set to 1. offset and count
     * follow the same rule as in wallGetRequest: a zero value is left out.
     */
    private static WSRequestHolder wallGetCommentsRequest(
            int postId, String socialNetworkAccessToken, int offset, int count) {

        StringBuilder requestBuilder = new StringBuilder(BASE_REQUEST);
        requestBuilder.append("/wall.getComments");

        WSRequestHolder requestHolder = WS.url(requestBuilder.toString());
        requestHolder =
                requestHolder.setQueryParameter("access_token", socialNetworkAccessToken);

        requestHolder = requestHolder
                .setQueryParameter("post_id", Integer.toString(postId));

        requestHolder = requestHolder.setQueryParameter("need_likes", "1");

        if (offset != 0) {
            requestHolder = requestHolder.setQueryParameter("offset", Integer.toString(offset));
        }

        if (count != 0) {
            requestHolder = requestHolder.setQueryParameter("count", Integer.toString(count));
        }

        return requestHolder;
    }

    @Override
    public Future<UserProfile> fetchUserProfileByAccessToken(
            String socialNetworkAccessToken, Token token) {

        logger.info("VkNetworkProvider : fetchUserProfileByAccessToken()");

        JMonitor monitor = JMonitorFactory.start("Network: VkNetworkProvider.fetchUserProfileByAccessToken");

        // Null ids make usersGetRequest send no uids, so the reply is about the token's owner and
        // includes counters.
        WSRequestHolder requestHolder =
                usersGetRequest(socialNetworkAccessToken, null);

        return requestHolder
                .get()
                .getWrappedPromise()
                .flatMap(new Mapper<Response, Future<UserProfile>>() {
                    @Override
                    public Future<UserProfile> apply(final Response response) {
                        return future(new Callable<UserProfile>() {
                            @Override
                            public UserProfile call() throws Exception {
                                int status = response.getStatus();

                                if (status != 200) {
                                    throw new ForbiddenException("Vkontakte communication failed." + response.getBody(),
                                            token.getAccountId());
                                }

                                try {
                                    JSONObject object = new JSONObject(response.getBody());

                                    if (object.has("error")) {
                                        throwExceptionDependsOnError(object, token);
                                    }

                                    JSONArray jsonArray = object.getJSONArray("response");

                                    List<UserProfile> userProfiles = new ArrayList<>();

                                    // Each entry of "response" is read as an object and turned
                                    // back into text for UserProfileHelper.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject childJSONObject = jsonArray.getJSONObject(i);
                                        UserProfile userProfile =
                                                UserProfileHelper.constructUserProfile(childJSONObject.toString(), SocialNetworks.Vkontakte, token);
                                        userProfiles.add(userProfile);
                                    }

                                    // Exactly one profile is expected. Zero or several profiles
                                    // both end in ServiceException, and nothing is returned in
                                    // part.
                                    if (userProfiles.isEmpty() || userProfiles.size() != 1) {
                                        logger.error("VkNetworkProvider : fetchUserProfileByAccessToken() : error : Cannot parse Vkontakte response");
                                        throw new ServiceException("Cannot parse Vkontakte response",
                                                token.getAccountId());
                                    }

                                    return userProfiles.get(0);
                                } catch (JSONException e) {
                                    logger.error("VkNetworkProvider : fetchUserProfileByAccessToken() : error : Cannot parse Vkontakte response");
                                    throw new ServiceException("Cannot parse Vkontakte response", e, token.getAccountId());
                                }
                            }
                        }, executionContext);
                    }
                }, executionContext)
                .andThen(new OnComplete<UserProfile>() {
                    @Override
                    public void onComplete(Throwable throwable, UserProfile userProfile) throws Throwable {
                        monitor.stop();
                    }
                }, executionContext);
    }

    /**
     * Turns a reply that carries an "error" object into an exception and never returns normally.
     * error_code 5 gives SessionHasExpiredException with the server's error_msg. Any other code,
     * or no code, gives SocialNetworkException with the whole reply text. An unreadable error
     * object gives ServiceException. None of these is declared in a throws clause, so all three
     * are unchecked exceptions.
     */
    private void throwExceptionDependsOnError(JSONObject object, Token token) {
        try {
            JSONObject errorObject = object.getJSONObject("error");

            // Without "error_code", control leaves the try and reaches the generic
            // SocialNetworkException below.
            if (errorObject.has("error_code")) {
                int code = errorObject.getInt("error_code");
                if (code == 5) {
                    logger.error("VkNetworkProvider : throwExceptionDependsOnError() : Session has expired");
                    throw new SessionHasExpiredException(errorObject.getString("error_msg"), token.getAccountId());
                }
            }
        } catch (JSONException e) {
            logger.error("VkNetworkProvider : throwExceptionDependsOnError() : Cannot parse Vkontakte response");
            throw new ServiceException("Cannot parse Vkontakte response", e, token.getAccountId());
        }

        // Reached for every error code other than 5 and for an error object with no code. The full
        // reply is embedded in the message.
        logger.error("VkNetworkProvider : throwExceptionDependsOnError() : Vkontakte request returned response in wrong format");
        throw new SocialNetworkException("Vkontakte request returned response in wrong format : " + object.toString(), token.getAccountId());
    }

    /**
     * Fetches user profile by user id asynchronous through the Vkontakte.
     * <p/>
     * socialNetworkAccessTokens shouldn't be null.
     * <p/>
     * If everything is successful returns user's user profile
     *
     * @param userId
     * @param socialNetworkAccessToken
     * @param token
     * @return
     */
    @Override
    public Future<UserProfile> fetchUserProfileByUserId(
            String userId, String socialNetworkAccessToken, Token token) {

        logger.info("VkNetworkProvider : fetchUserProfileByUserId()");

        JMonitor monitor = JMonitorFactory.start("Network: VkNetworkProvider.fetchUserProfileByUserId");

        // Lists.newArrayList(userId) makes a one-element list, so usersGetRequest takes the
        // single-id branch and sends uids with the counters field.
        WSRequestHolder requestHolder =
                usersGetRequest(socialNetworkAccessToken, Lists.newArrayList(userId));

        return requestHolder
                .get()
                .getWrappedPromise()
                .flatMap(new Mapper<Response, Future<UserProfile>>() {
                    @Override
                    public Future<UserProfile> apply(final Response response) {
                        return future(new Callable<UserProfile>() {
                            @Override
                            public UserProfile call() throws Exception {
                                int status = response.getStatus();

                                if (status != 200) {
                                    throw new ForbiddenException("Vkontakte communication failed." + response.getBody(),
                                            token.getAccountId());
                                }

                                try {
                                    JSONObject object = new JSONObject(response.getBody());

                                    if (object.has("error")) {
                                        throwExceptionDependsOnError(object, token);
                                    }

                                    JSONArray jsonArray = object.getJSONArray("response");

                                    List<UserProfile> userProfiles = new ArrayList<>();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject childJSONObject = jsonArray.getJSONObject(i);
                                        UserProfile userProfile =
                                                UserProfileHelper.constructUserProfile(childJSONObject.toString(), SocialNetworks.Vkontakte, token);
                                        userProfiles.add(userProfile);
                                    }

                                    // The same exactly-one rule as fetchUserProfileByAccessToken
                                    // applies. If the id matches no user and the reply is an empty
                                    // array, the result is ServiceException.
                                    if (userProfiles.isEmpty() || userProfiles.size() != 1) {
                                        logger.error("VkNetworkProvider : fetchUserProfileByUserId() : error : Cannot parse Vkontakte response");
                                        throw new ServiceException("Cannot parse Vkontakte response",
                                                token.getAccountId());
                                    }

                                    return userProfiles.get(0);
                                } catch (JSONException e) {
                                    logger.error("VkNetworkProvider : fetchUserProfileByUserId() : error : Cannot parse Vkontakte response");
                                    throw new ServiceException("Cannot parse Vkontakte response", e, token.getAccountId());
                                }
                            }
                        }, executionContext);
                    }
                }, executionContext)
                .andThen(new OnComplete<UserProfile>() {
                    @Override
                    public void onComplete(Throwable throwable, UserProfile userProfile) throws Throwable {
                        monitor.stop();
                    }
                }, executionContext);
    }


    /**
     * Shares on the own wall asynchronous.
     * <p/>
     * socialNetworkAccessToken shouldn't be null.
     * <p/>
     * If operation is successful returns null wrapped by future
     *
     * @param eventCode
     * @param locale
     * @param socialNetworkAccessToken
     * @param token
     * @return
     */
    @Override
    public Future<Void> shareOnOwnWall(
            String eventCode, String locale, String socialNetworkAccessToken, Token token) {

        logger.info("VkNetworkProvider : shareOnOwnWall()");

        JMonitor monitor = JMonitorFactory.start("Network: VkNetworkProvider.shareOnOwnWall");

        String message = null;

        // The event code selects a MessageCollection entry that supplies the localized text and
        // the Vk link.
        MessageCollection messageEnum = MessageCollection.findByEventCode(eventCode);

        // Only the en_EN and ru_RU names select text. Any other locale leaves message null, and
        // the post is sent with the link alone. locale must be non-null, because equals is called
        // on it.
        if (locale.equals(LocaleCollection.en_EN.name())) {
            message = messageEnum.getMessage_en();
        } else if (locale.equals(LocaleCollection.ru_RU.name())) {
            message = messageEnum.getMessage_ru();
        }

        String link = messageEnum.getVkUrl();

        // Passing null as userId posts to the token owner's wall. The builder's both-null check
        // runs here, synchronously, before the future chain exists.
        WSRequestHolder requestHolder =
                postOnTheWallByAccessTokenAndUserIdRequest(null, message, link, socialNetworkAccessToken);

        return requestHolder
                .get()
                .getWrappedPromise()
                .flatMap(new Mapper<Response, Future<Void>>() {
                    @Override
                    public Future<Void> apply(final Response response) {
                        return future(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                int status = response.getStatus();

                                if (status != 200) {
                                    throw new ForbiddenException("Vkontakte communication failed." + response.getBody(),
                                            token.getAccountId());
                                }

                                try {
                                    JSONObject object = new JSONObject(response.getBody());

                                    // On success, nothing in the reply is read beyond the error
                                    // check, and the future completes with null.
                                    if (object.has("error")) {
                                        throwExceptionDependsOnError(object, token);
                                    }

                                    return null;
                                } catch (JSONException e) {
                                    logger.error("VkNetworkProvider : shareOnOwnWall() : error : Cannot parse Vkontakte response");
                                    throw new ServiceException("Cannot parse Vkontakte response", e, token.getAccountId());
                                }
                            }
                        }, executionContext);
                    }
                }, executionContext)
                .andThen(new OnComplete<Void>() {
                    @Override
                    public void onComplete(Throwable throwable, Void param) throws Throwable {
                        monitor.stop();
                    }
                }, executionContext);
    }

    /**
     * Shares on the user wall asynchronous.
     * <p/>
     * socialNetworkAccessToken shouldn't be null.
     * <p/>
     * userId shouldn't be null.
     * <p/>
     * If operation is successful returns null wrapped by future
     *
     * @param eventCode
     * @param locale
     * @param socialNetworkAccessToken
     * @param userId
     * @param token
     * @return
     */
    @Override
    public Future<Void> shareOnUserWall(
            String eventCode, String locale, String socialNetworkAccessToken, String userId, Token token) {

        logger.info("VkNetworkProvider : shareOnUserWall()");

        JMonitor monitor = JMonitorFactory.start("Network: VkNetworkProvider.shareOnUserWall");

        String message = null;

        MessageCollection messageEnum = MessageCollection.findByEventCode(eventCode);

        // The same locale rule as shareOnOwnWall applies: en_EN or ru_RU text, otherwise only the
        // link.
        if (locale.equals(LocaleCollection.en_EN.name())) {
            message = messageEnum.getMessage_en();
        } else if (locale.equals(LocaleCollection.ru_RU.name())) {
            message = messageEnum.getMessage_ru();
        }

        String link = messageEnum.getVkUrl();

        // userId becomes owner_id, so the post goes to that user's wall rather than the token
        // owner's.
        WSRequestHolder requestHolder =
                postOnTheWallByAccessTokenAndUserIdRequest(userId, message, link, socialNetworkAccessToken);

        return requestHolder
                .get()
                .getWrappedPromise()
                .flatMap(new Mapper<Response, Future<Void>>() {
                    @Override
                    public Future<Void> apply(final Response response) {
                        return future(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                int status = response.getStatus();

                                if (status != 200) {
                                    throw new ForbiddenException("Vkontakte communication failed." + response.getBody(),
                                            token.getAccountId());
                                }

                                try {
                                    JSONObject object = new JSONObject(response.getBody());

                                    if (object.has("error")) {
                                        throwExceptionDependsOnError(object, token);
                                    }

                                    return null;
                                } catch (JSONException e) {
                                    logger.error("VkNetworkProvider : shareOnUserWall() : error : Cannot parse Vkontakte response");
                                    throw new ServiceException("Cannot parse Vkontakte response", e, token.getAccountId());
                                }
                            }
                        }, executionContext);
                    }
                }, executionContext)
                .andThen(new OnComplete<Void>() {
                    @Override
                    public void onComplete(Throwable throwable, Void param) throws Throwable {
                        monitor.stop();
                    }
                }, executionContext);
    }

    /**
     * Check whether certain permissions are given by user or not.
     * Because of certain peculiar of Vkontakte API, permissions are
     * represented by the int bit mask but in the given parameters
     * target permissions are represented by the List<String>. Such
     * difference makes checking difficult little bit. So the whole bit
     * mask is compared with the required one and the result is a Map
     * where each given permission name maps to the outcome of that
     * comparison
     * <p/>
     * socialNetworkAccessToken shouldn't be null.
     * <p/>
     * If everything is successful future object returns map
     *
     * @param socialNetworkAccessToken
     * @param permissions
     * @param token
     * @return
     */
    @Override
    public Future<Map<String, Boolean>> checkPermissionsStatusByAccessToken(
            String socialNetworkAccessToken, List<String> permissions, Token token) {

        logger.info("VkNetworkProvider : checkPermissionsStatusByAccessToken()");

        JMonitor monitor = JMonitorFactory.start("Network: VkNetworkProvider.checkPermissionsStatusByAccessToken");

        WSRequestHolder requestHolder =
                permissionBitMaskByAccessToken(socialNetworkAccessToken);

        return requestHolder
                .get()
                .getWrappedPromise()
                .flatMap(new Mapper<Response, Future<Map<String, Boolean>>>() {
                    @Override
                    public Future<Map<String, Boolean>> apply(final Response response) {
                        return future(new Callable<Map<String, Boolean>>() {
                            @Override
                            public Map<String, Boolean> call() throws Exception {
                                int status = response.getStatus();

                                if (status != 200) {
                                    throw new ForbiddenException("Vkontakte communication failed." + response.getBody(),
                                            token.getAccountId());
                                }

                                try {
                                    JSONObject object = new JSONObject(response.getBody());

                                    if (object.has("error")) {
                                        throwExceptionDependsOnError(object, token);
                                    }

                                    // The mask is read as a string and compared as text with the
                                    // required mask constant.
                                    String bitMask = object.getString("response");

                                    // The comparison is plain string equality on the whole mask,
                                    // not a per-bit test. A mask that differs from the constant in
                                    // any character maps every permission to false. For
                                    // ["wall","friends"] the result is {wall=true, friends=true}
                                    // or {wall=false, friends=false}, never mixed.
                                    if (bitMask.equals(SocialNetworkPermissions.VK_REQUIRED_PREMISSION_BIT_MASK.asString())) {
                                        Map<String, Boolean> map = new HashMap<>();

                                        // An empty permissions list gives an empty map on either
                                        // branch. Duplicate names collapse into one key.
                                        for (String eachPermission : permissions) {
                                            map.put(eachPermission, true);
                                        }

                                        return map;
                                    } else {
                                        Map<String, Boolean> map = new HashMap<>();

                                        for (String eachPermission : permissions) {
                                            map.put(eachPermission, false);
                                        }

                                        return map;
                                    }
                                } catch (JSONException e) {
                                    logger.error("VkNetworkProvider : checkPermissionsStatusByAccessToken() : error : Cannot parse Vkontakte response");
                                    throw new ServiceException("Cannot parse Vkontakte response", e, token.getAccountId());
                                }
                            }
                        }, executionContext);
                    }
                }, executionContext)
                .andThen(new OnComplete<Map<String, Boolean>>() {
                    @Override
                    public void onComplete(Throwable throwable, Map<String, Boolean> param) throws Throwable {
                        monitor.stop();
                    }
                }, executionContext);
    }

    @Override
    public Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(
            String socialNetworkAccessToken, Token token) {

        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Future<Set<String>> fetchUserAllUserLikesByAccessToken(
            String socialNetworkAccessToken, Token token) {

        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Set<String> fetchUserAllUserLikesByUserId(String userId, String socialNetworkAccessToken, Token token) {

        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Future<Set<Post>> fetchUserPostsFromFriendWallByUserId(
            String userId, String socialNetworkAccessToken, Token token) {

        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(
            String socialNetworkAccessToken, Token token) {

        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Future<Set<UserProfile>> fetchUserSubscribersByUserId(
            String userId, String socialNetworkAccessToken, Token token) {

        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Future<Set<UserProfile>> fetchUserFriendsByAccessToken(
            String socialNetworkAccessToken, Token token) {

        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Set<UserProfile> fetchUserFriendsByUserId(
            String userId, String socialNetworkAccessToken, Token token) {

        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Future<Map<String, String>> extendSocialNetworkAccessToken(
            String sourceShortLivedToken, Token token) {

        throw new IllegalStateException("Not implemented");
    }

    /* Deprecated */

    @Deprecated
    @Override
    public Set<Post> fetchUserPostsFromFriendWallByUserIdSync(
            String userId, String socialNetworkAccessToken, Token token) throws Exception {

        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public Map<String, Boolean> checkPermissionsStatusByAccessTokenSync(
            String socialNetworkAccessToken, List<String> permissions, Token token) throws Exception {

        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public UserProfile fetchUserProfileByAccessTokenSync(
            String socialNetworkAccessToken, Token token) throws Exception {

        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public UserProfile fetchUserProfileByUserIdSync(
            String userId, String socialNetworkAccessToken, Token token) throws Exception {

        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public Set<String> fetchUserAllUserLikesByAccessTokenSync(
            String socialNetworkAccessToken, Token token) throws Exception {

        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(
            String socialNetworkAccessToken, Token token) throws Exception {

        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public Set<UserProfile> fetchUserSubscribersByUserIdSync(
            String userId, String socialNetworkAccessToken, Token token) throws Exception {

        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public Set<UserProfile> fetchUserSubscribersByAccessTokenSync(
            String socialNetworkAccessToken, Token token) throws Exception {

        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public Set<UserProfile> fetchUserFriendsByAccessTokenSync(
            String socialNetworkAccessToken, Token token) throws Exception {

        throw new IllegalStateException("Not implemented");
    }

    @Deprecated
    @Override
    public Map<String, String> extendSocialNetworkAccessTokenSync(
            String sourceShortLivedToken, Token token) throws Exception {

        throw new IllegalStateException("Not implemented");
    }
}
