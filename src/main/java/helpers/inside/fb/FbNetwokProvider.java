/*
 * Wraps the Facebook Graph API behind the NetworkProvider interface. Most reads send an FQL query
 * to the /fql endpoint, while subscribers and sharing use Graph paths and the token exchange reads
 * a query-string body. Most calls follow one path: build a URL that carries the access token, send
 * the request through Play WS, then flatMap the response onto a second future. That future checks
 * the status, parses the JSON data array and turns each row into a domain object through
 * PostHelper or UserProfileHelper. A JMonitor started before each request is stopped in andThen
 * whatever the outcome, and each Sync variant blocks for up to 15 seconds. The one shared instance
 * supplies the ExecutionContext for every callback, so getInstance must run with a context before
 * any request.
 */
package helpers.inside.fb;

import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import constants.FbConstants;
import constants.LocaleCollection;
import constants.MessageCollection;
import constants.SocialNetworks;

import entities.interfaces.Comment;
import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;
import exceptions.NotEnoughPermissionsException;
import exceptions.ServiceException;
import exceptions.SocialNetworkException;
import exceptions.internal.SessionHasExpiredException;

import helpers.inside.PostHelper;
import helpers.inside.UserProfileHelper;

import identity.Token;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jmonitor.JMonitor;
import jmonitor.JMonitorFactory;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.api.libs.ws.Response;
import play.api.libs.ws.WS;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * FbNetwokProvider connects to the Facebook API. Methods return futures; the
 * ...Sync variants wait for the result up to 15 seconds. Responses are parsed to
 * {@link UserProfile}, {@link Set} of {@link Post} or {@link Set} of facebook ids.
 */
public class FbNetwokProvider implements NetworkProvider {

    /*
     * Logger instance
     */
    private static final Logger logger = LoggerFactory.getLogger(FbNetwokProvider.class);

    /*
     * Facebook specific constant for request.
     */
    private static final String BASE_REQUEST = FbConstants.HTTPS_SCHEMA.asString() + "://" + FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/fql?";

    /*
     * Singleton instance
     */
    private static FbNetwokProvider INSTANCE;


    /**
     * The context on which every flatMap, inner parsing future and andThen callback runs. It is
     * static and is written only by the constructor, which only getInstance calls. It is therefore
     * null until the first getInstance call, and a context passed on any later call is not stored.
     */
    private static ExecutionContext executionContext;

    /**
     * Facebook user profile fields requested for subscribers
     */
    private static final String FACEBOOK_USER_PROFILE_FIELDS = "id,name,locale,gender,email,picture";


    /**
     * Lazily builds the single instance on the first call and stores the given context in the
     * static field. Every later call returns that same instance, and its argument is not used.
     */
    public static FbNetwokProvider getInstance(ExecutionContext executionContext) {
        if (INSTANCE == null) {
            // Create singleton instance
            INSTANCE = new FbNetwokProvider(executionContext);
            return INSTANCE;
        } else {
            // Return singleton instance
            return INSTANCE;
        }
    }

    /**
     * Private constructor
     */
    private FbNetwokProvider(ExecutionContext ctx) {
        // The assignment targets the static field, so this one context is shared by all uses of
        // the class rather than being held per object.
        executionContext = ctx;
    }


    /**
     * Builds the FQL text that asks, for the token's own user, one column per requested
     * permission. The response then has one row whose keys are exactly these permission names.
     * checkPermissionsStatusByAccessToken relies on this shape when it reads the row.
     */
    private static String fqlQueryFetchPermissionsStatus(List<String> permissions) {
        /*
         * https://graph.facebook.com/fql?q=<FQL_QUERY>
         * &access_token=<SOCIAL_NETWORK_ACCESS_TOKEN> FQL_QUERY = "SELECT
         * <permissions> FROM permissions WHERE uid = me()"
         */

        StringBuilder permissionStringBuilder = new StringBuilder();

        // A comma follows every name, including the last one. The trailing comma is removed below
        // rather than tested for inside the loop.
        for (String eachPermission : permissions) {
            permissionStringBuilder.append(eachPermission);
            permissionStringBuilder.append(",");
        }

        // The last comma is the trailing one added by the loop. With an empty list there is no
        // comma at all, so lastIndexOf returns -1 and deleteCharAt throws. Callers must therefore
        // pass at least one permission.
        int indexOfLastComma = permissionStringBuilder.lastIndexOf(",");

        String permissionString = permissionStringBuilder.deleteCharAt(indexOfLastComma).toString();

        // Plus signs stand for spaces in the URL query. For [email, user_likes] the builder holds
        // "email,user_likes,", the trailing comma is dropped, and the result is
        // SELECT+email,user_likes+from+permissions+where+uid=me().
        return "SELECT+" + permissionString + "+from+permissions+where+uid=me()";
    }

    /**
     * A fixed query with no parameters. The LIMIT asks for at most 500 rows, so at most 500 liked
     * object ids can come back from one call.
     */
    private static String fqlQueryFetchAllLikesByAccessToken() {
        /*
         * Fetch ids of liked objects as FQL query Request:
         * "https://graph.facebook.com/fql?q=<FQL_QUERY>&access_token=<SOCIAL_NETWORK_ACCESS_TOKEN>"
         */
        return "SELECT+object_id+FROM+like+WHERE+user_id=me()+LIMIT+500";
    }

    /**
     * Selects the same column list as the by-id and friends queries.
     * UserProfileHelper.constructUserProfile therefore sees rows of one shape from all three
     * requests.
     */
    private static String fqlQueryFetchUserProfileByAccessToken() {
        /*
         * Fetch all user info as FQL query Request:
         * "https://graph.facebook.com/fql?q=<FQL_QUERY>&access_token=<SOCIAL_NETWORK_ACCESS_TOKEN>"
         */
        return "SELECT+uid,+name,+locale,+email,+pic,+sex,+friend_count+FROM+user+WHERE+uid=me()";
    }

    /**
     * userId is placed into the WHERE clause unquoted and unencoded. The caller must supply it in
     * the exact form that should appear in the query text.
     */
    private static String fqlQueryFetchUserProfileByUserId(String userId) {
        /*
         * Fetch all user info as FQL query by user id. Request:
         * "https://graph.facebook.com/fql?q=<FQL_QUERY>&access_token=<SOCIAL_NETWORK_ACCESS_TOKEN>"
         */
        return "SELECT+uid,+name,+locale,+email,+pic,+sex,+friend_count+FROM+user+WHERE+uid=" + userId;
    }

    /**
     * The subquery on the friend table collects the ids paired with the token's user, and the
     * outer query selects the profile columns for each of them. One request thus returns every
     * friend row at once.
     */
    private static String fqlQueryFetchAllFriendsByAccessToken() {
        /*
         * Fetch all user info as FQL query Request:
         * "https://graph.facebook.com/fql?q=<FQL_QUERY>&access_token=<SOCIAL_NETWORK_ACCESS_TOKEN>"
         */
        return "SELECT+uid,+name,+locale,+email,+pic,+sex,+friend_count+FROM+user+WHERE+uid+IN+(SELECT+uid2+FROM+friend+WHERE+uid1=me())";
    }

    private static String fqlQueryFetchPostsFromOwnWall(int allAfterDaysAgo) {
        /*
         * Fetch posts from own wall for the given number of last days
         */
        DateTime cutOff = DateTime.now().minusDays(allAfterDaysAgo);
        // The query compares against the cutoff in whole seconds, so the millisecond instant is
        // divided by 1000. For example, 1,000,000,000,500 ms becomes 1,000,000,000 s; integer
        // division drops the remainder.
        long unixTimeInSeconds = cutOff.getMillis() / 1000L;

        // %3E is the percent-encoded greater-than sign, so only posts created strictly after the
        // cutoff match. Requiring source_id and actor_id both to be me() keeps only posts the user
        // wrote on their own wall. comments.comment_list brings each post's comments inline, and
        // at most 500 posts are requested.
        return "SELECT+post_id,+message,+likes.count,+comments.count,+comments.comment_list+FROM+stream+WHERE+source_id=me()+AND+actor_id=me()+AND+created_time+%3E+" + unixTimeInSeconds + "+LIMIT+500";
    }

    private static String fqlQueryFetchPostsFromFriendWall(String friendFacebookId, int allAfterDaysAgo) {
        /*
         * Fetch posts from friend wall for the given number of last days
         */
        DateTime cutOff = DateTime.now().minusDays(allAfterDaysAgo);
        // Same conversion as for the own wall: the cutoff is taken at the moment the query text is
        // built and truncated to whole seconds.
        long unixTimeInSeconds = cutOff.getMillis() / 1000L;

        // Same query as for the own wall, but both source_id and actor_id take friendFacebookId
        // unquoted. Only posts the friend wrote on their own wall match, newer than the cutoff and
        // at most 500 of them.
        return "SELECT+post_id,+message,+likes.count,+comments.count,+comments.comment_list+FROM+stream+WHERE+source_id=" + friendFacebookId + "+AND+actor_id=" + friendFacebookId + "+AND+created_time+%3E+" + unixTimeInSeconds + "+LIMIT+500";
    }

    /**
     * Joins BASE_REQUEST, the q parameter and the token. Neither value is encoded here, so the FQL
     * text must already use plus signs and percent escapes, as every builder above does.
     */
    private static String createFullRequestWithFql(String accessToken, String fqlRequest) {

        StringBuilder queryBuilder = new StringBuilder(BASE_REQUEST);
        queryBuilder.append("q=");
        queryBuilder.append(fqlRequest);
        queryBuilder.append("&access_token=");
        queryBuilder.append(accessToken);

        return queryBuilder.toString();
    }

    /**
     * This method check permissions status of user for given social network.
     * Method returns to {@link Map} where key is permission and value is
     * boolean. Value is true when user gave us required permissions.
     *
     * @param socialNetworkAccessToken: String
     */
    @Override
    public Future<Map<String, Boolean>> checkPermissionsStatusByAccessToken(String socialNetworkAccessToken, final List<String> permissions, final Token token) {
        logger.info("FbNetwokProvider : checkPermissionsStatusByAccessToken()");
        // The monitor starts before the request is sent and is stopped only in the andThen
        // callback. It therefore spans the HTTP round trip and the parsing future together.
        final JMonitor monitor = JMonitorFactory.start("Network: FbNetwokProvider.checkPermissionsStatusByAccessToken");

        /*
         * Request:
         * "https://graph.facebook.com/fql?q=SELECT+permissions+from+permissions+where+uid=me()&access_token=<SOCIAL_NETWORK_ACCESS_TOKEN>"
         */
        String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchPermissionsStatus(permissions));

        // WS.get returns a Scala future of the response, and flatMap chains a second future that
        // parses it on executionContext. Any exception from parsing or error mapping fails the
        // returned future instead of being thrown to the caller of this method.
        return WS.url(url).get().flatMap(new Mapper<Response, Future<Map<String, Boolean>>>() {

            @Override
            public Future<Map<String, Boolean>> apply(final Response response) {

                // Parsing runs in its own future on the same context. The Callable may throw
                // checked exceptions, and whatever it throws becomes the failure of the future
                // this method returns.
                return akka.dispatch.Futures.future(new Callable<Map<String, Boolean>>() {
                    @Override
                    public Map<String, Boolean> call() throws Exception {
                        // Only JSONException is caught here. The ServiceException below and the
                        // domain exceptions from throwExceptionDependsOnError pass through
                        // unchanged as the future's failure.
                        try {
                            int statusCode = response.status();
                            // throwExceptionDependsOnError never returns normally, so after any
                            // non-200 status control never reaches the success parsing. A non-JSON
                            // error body makes the JSONObject constructor throw instead, and the
                            // catch reports that as ServiceException.
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                throwExceptionDependsOnError(object, token);
                            }
                            JSONObject object = new JSONObject(response.body());
		                	/*
		                	 * Successfully got permissions
		                	 * 
		                	 * Example from Rest API tool :
		                	 * data : [
									{
										public_profile: 1,
										user_friends: 1,
										user_likes: 0,
										email: 1
									}
								]
		                	 * 
		                	 * */

                            JSONArray jsonMainArr = object.getJSONArray("data");
                            Map<String, Boolean> resultMap = new HashMap<>();
                            // The query is for one user, so more than one row is rejected. An
                            // empty array passes this check, but getJSONObject(0) then throws
                            // JSONException, which the catch below reports as ServiceException.
                            if (jsonMainArr.length() > 1) {
                                throw new ServiceException("Cannot parse Facebook fql response : " + object.toString(), token.getAccountId());
                            }
                            JSONObject childJSONObject = jsonMainArr.getJSONObject(0);

                            // Loops over the requested list, not the response keys. The map gets
                            // one entry per distinct requested name: duplicates collapse into one
                            // key, and any extra keys in the response are ignored.
                            for (String eachPermission : permissions) {

                                // A name missing from the row counts as not granted rather than as
                                // an error. Its key is still present in the result, with the value
                                // false.
                                if (childJSONObject.has(eachPermission)) {
                                    int perm = childJSONObject.getInt(eachPermission);

                                    // Zero means not granted and any other integer means granted.
                                    // For example, row {email: 1, user_likes: 0} with request
                                    // [email, user_likes, user_friends] yields email=true,
                                    // user_likes=false and user_friends=false, the last because it
                                    // is absent.
                                    if (perm == 0) {
                                        resultMap.put(eachPermission, Boolean.FALSE);
                                    } else {
                                        resultMap.put(eachPermission, Boolean.TRUE);
                                    }

                                } else {
                                    resultMap.put(eachPermission, Boolean.FALSE);
                                }
                            }
                            return resultMap;

                        } catch (org.json.JSONException e) {
                            logger.error("FbNetwokProvider : checkPermissionsStatusByAccessToken() : error : Cannot parse Facebook fql response");
                            throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
                        }
                    }
                }, executionContext);
            }
        }, executionContext).andThen(new OnComplete<Map<String, Boolean>>() {
            // andThen runs after completion, on success and on failure alike. The future it
            // returns keeps the original result or failure, so stopping the monitor never changes
            // what callers receive.
            @Override
            public void onComplete(Throwable throwable, Map<String, Boolean> stringBooleanMap) throws Throwable {
                monitor.stop();
            }
        }, executionContext);
    }

    @Override
    public Map<String, Boolean> checkPermissionsStatusByAccessTokenSync(String socialNetworkAccessToken, List<String> permissions, Token token) throws Exception {
        // Blocks the calling thread. Await.result throws TimeoutException if nothing arrives
        // within 15 seconds, and otherwise rethrows the future's own failure, such as
        // SessionHasExpiredException, to the caller.
        return Await.result(checkPermissionsStatusByAccessToken(socialNetworkAccessToken, permissions, token),
                Duration.create(15, TimeUnit.SECONDS));
    }

    /**
     * Fetches ids of objects liked by the user.
     *
     * @param socialNetworkAccessToken: String
     */
    @Override
    public Future<Set<String>> fetchUserAllUserLikesByAccessToken(String socialNetworkAccessToken, final Token token) {
        logger.info("FbNetwokProvider : fetchUserAllUserLikesByAccessToken()");
        final JMonitor monitor = JMonitorFactory.start("Network: FbNetwokProvider.fetchUserAllUserLikesByAccessToken");
        /*
         * Request: Return object ids liked by user
         * "https://graph.facebook.com/fql?q=SELECT object_id FROM like WHERE user_id=me()&access_token=<SOCIAL_NETWORK_ACCESS_TOKEN>"
         */
        final String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchAllLikesByAccessToken());
        // Same request and error path as the permission check. Here every row of the data array is
        // kept instead of exactly one.
        return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<String>>>() {

            @Override
            public Future<Set<String>> apply(final Response response) {
                return akka.dispatch.Futures.future(new Callable<Set<String>>() {

                    @Override
                    public Set<String> call() throws Exception {
                        try {
                            int statusCode = response.status();
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                throwExceptionDependsOnError(object, token);
                            }
                            JSONObject object = new JSONObject(response.body());
		                	/*
		                	 * Successfully got user likes
		                	 */

                            JSONArray jsonMainArr = object.getJSONArray("data");

                            // A HashSet, so an id that appears in several rows is stored once.
                            // Response order is not kept.
                            Set<String> allLikes = new HashSet<String>();

                            for (int i = 0; i < jsonMainArr.length(); i++) {
                                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                                // Rows without object_id, or with an empty one, are skipped rather
                                // than failing the whole result. An empty data array therefore
                                // yields an empty set, not an error.
                                if (childJSONObject.has("object_id")
                                        && !childJSONObject.getString("object_id").isEmpty()) {
                                    allLikes.add(childJSONObject.getString("object_id"));
                                }

                            }

                            return allLikes;

                        } catch (org.json.JSONException e) {
                            logger.error("FbNetwokProvider : fetchUserAllUserLikesByAccessToken() : Cannot parse Facebook fql response");
                            throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
                        }
                    }
                }, executionContext);
            }
        }, executionContext).andThen(new OnComplete<Set<String>>() {
            @Override
            public void onComplete(Throwable throwable, Set<String> strings) throws Throwable {
                monitor.stop();
            }
        }, executionContext);
    }

    @Override
    public Set<String> fetchUserAllUserLikesByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
        return Await.result(fetchUserAllUserLikesByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Set<String> fetchUserAllUserLikesByUserId(String userId, String socialNetworkAccessToken, Token token) {
        // The exception is thrown directly from the call, not carried in a result. The same holds
        // for every unsupported operation in this class.
        throw new IllegalStateException("Unsupported operation");
    }

    @Override
    public Future<UserProfile> fetchUserProfileByAccessToken(String socialNetworkAccessToken, final Token token) {
        logger.info("FbNetwokProvider : fetchUserProfileByAccessToken()");
        final JMonitor monitor = JMonitorFactory.start("Network: FbNetwokProvider.fetchUserProfileByAccessToken");
        /*
         * https://graph.facebook.com/fql?q=<FQL_QUERY>
         * &access_token=<SOCIAL_NETWORK_ACCESS_TOKEN> FQL_QUERY ="SELECT
         * uid, name, locale, email, pic, sex, friend_count FROM
         * user WHERE uid=me()"
         */
        final String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchUserProfileByAccessToken());
        // Same request and error path as above. The data rows are turned into profiles and exactly
        // one of them must exist.
        return WS.url(url).get().flatMap(new Mapper<Response, Future<UserProfile>>() {

            @Override
            public Future<UserProfile> apply(final Response response) {
                return akka.dispatch.Futures.future(new Callable<UserProfile>() {

                    @Override
                    public UserProfile call() throws Exception {
                        try {
                            int statusCode = response.status();
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                throwExceptionDependsOnError(object, token);
                            }
                            JSONObject object = new JSONObject(response.body());
		                	/*
		                	 * Successfully get user profile
		                	 */

                            JSONArray jsonMainArr = object.getJSONArray("data");
                            List<UserProfile> profileList = new ArrayList<UserProfile>();
                            for (int i = 0; i < jsonMainArr.length(); i++) {
                                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                                // Each row is passed to UserProfileHelper as JSON text, together
                                // with the network and the token. The helper therefore reads the
                                // FQL column names uid, name, locale, email, pic, sex and
                                // friend_count.
                                UserProfile userProfile = UserProfileHelper.constructUserProfile(childJSONObject.toString(), SocialNetworks.Facebook, token);
                                profileList.add(userProfile);
                            }

                            // Exactly one row is accepted. No rows or several rows both fail with
                            // SocialNetworkException carrying the raw body, a separate case from
                            // the ServiceException used when the JSON itself cannot be read.
                            if (profileList.isEmpty() || profileList.size() != 1) {
                                logger.error("FbNetwokProvider : fetchUserProfileByAccessToken() : error : Can not parse user profile");
                                throw new SocialNetworkException("Can not parse user profile : response : " + response.body(), token.getAccountId());
                            }

                            return profileList.get(0);

                        } catch (org.json.JSONException e) {
                            logger.error("FbNetwokProvider : fetchUserProfileByAccessToken() : error : Cannot parse Facebook profile response");
                            throw new ServiceException("Cannot parse Facebook profile response", e, token.getAccountId());
                        }
                    }
                }, executionContext);
            }
        }, executionContext).andThen(new OnComplete<UserProfile>() {
            @Override
            public void onComplete(Throwable throwable, UserProfile userProfile) throws Throwable {
                monitor.stop();
            }
        }, executionContext);
    }

    @Override
    public UserProfile fetchUserProfileByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
        // Waits up to 15 seconds, as the other Sync variants do. A missing or duplicate profile
        // row surfaces here as the SocialNetworkException thrown by the parsing future.
        return Await.result(fetchUserProfileByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<UserProfile> fetchUserProfileByUserId(String userId, String socialNetworkAccessToken, final Token token) {
        logger.info("FbNetwokProvider : fetchUserProfileByUserId()");
        final JMonitor monitor = JMonitorFactory.start("Network: FbNetwokProvider.fetchUserProfileByUserId");
        /*
         * Fetches user profile API Call:
         * "https://graph.facebook.com/fql?q=<FQL_QUERY>&access_token=<SOCIAL_NETWORK_ACCESS_TOKEN>"
         */
        final String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchUserProfileByUserId(userId));
        // Differs from the access-token profile fetch only in its query, which names userId
        // instead of me(). The parsing and the one-row rule are the same.
        return WS.url(url).get().flatMap(new Mapper<Response, Future<UserProfile>>() {

            @Override
            public Future<UserProfile> apply(final Response response) {
                return akka.dispatch.Futures.future(new Callable<UserProfile>() {

                    @Override
                    public UserProfile call() throws Exception {
                        try {
                            int statusCode = response.status();
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                throwExceptionDependsOnError(object, token);
                            }
                            JSONObject object = new JSONObject(response.body());
		                	/*
		                	 * Successfully get user profile by user id.
		                	 */

                            JSONArray jsonMainArr = object.getJSONArray("data");
                            List<UserProfile> profileList = new ArrayList<UserProfile>();
                            for (int i = 0; i < jsonMainArr.length(); i++) {
                                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);

                                UserProfile userProfile = UserProfileHelper.constructUserProfile(childJSONObject.toString(), SocialNetworks.Facebook, token);
                                profileList.add(userProfile);
                            }

                            // The by-id query matches at most one uid, so the same one-row rule
                            // applies. An id that matches no row ends here with
                            // SocialNetworkException.
                            if (profileList.isEmpty() || profileList.size() != 1) {
                                logger.error("FbNetwokProvider : fetchUserProfileByUserId() : error : Can not parse user profile");
                                throw new SocialNetworkException("Can not parse user profile : response : " + response.body(), token.getAccountId());
                            }

                            return profileList.get(0);

                        } catch (org.json.JSONException e) {
                            logger.error("FbNetwokProvider : fetchUserProfileByUserId() : error : Cannot parse Facebook profile response");
                            throw new ServiceException("Cannot parse Facebook profile response", e, token.getAccountId());
                        }
                    }
                }, executionContext);
            }
        }, executionContext).andThen(new OnComplete<UserProfile>() {
            @Override
            public void onComplete(Throwable throwable, UserProfile userProfile) throws Throwable {
                monitor.stop();
            }
        }, executionContext);
    }

    @Override
    public UserProfile fetchUserProfileByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception {
        return Await.result(fetchUserProfileByUserId(userId, socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(String socialNetworkAccessToken, final Token token) {
        logger.info("FbNetwokProvider : fetchUserPostsFromOwnWallByAccessToken()");
        final JMonitor monitor = JMonitorFactory.start("Network: FbNetwokProvider.fetchUserPostsFromOwnWallByAccessToken");

        /*
         * Fetch posts from own wall for last 90 days
         */
        final String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchPostsFromOwnWall(90));
        // The 90-day window is fixed by the call above. The cutoff is computed when the URL is
        // built, not when the response arrives.
        return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<Post>>>() {

            @Override
            public Future<Set<Post>> apply(final Response response) {
                return akka.dispatch.Futures.future(new Callable<Set<Post>>() {

                    @Override
                    public Set<Post> call() throws Exception {
                        try {
                            int statusCode = response.status();
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                throwExceptionDependsOnError(object, token);
                            }

                            JSONObject object = new JSONObject(response.body());
		                	/*
		                	 * Successfully got posts
		                	 */

                            JSONArray jsonMainArr = object.getJSONArray("data");

                            // A HashSet, so posts that PostHelper builds as equal are stored once.
                            // Response order is not kept.
                            Set<Post> postList = new HashSet<Post>();

                            for (int i = 0; i < jsonMainArr.length(); i++) {
                                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                                // Each stream row, with its counts and inline comment list, goes
                                // to PostHelper as JSON text. An empty data array yields an empty
                                // set.
                                Post postVO = PostHelper.constructPost(childJSONObject
                                        .toString(), SocialNetworks.Facebook, token);
                                postList.add(postVO);
                            }

                            return postList;
                        } catch (org.json.JSONException e) {
                            logger.error("FbNetwokProvider : fetchUserPostsFromOwnWallByAccessToken() : error : Cannot parse Facebook fql response");
                            throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
                        }
                    }
                }, executionContext);
            }
        }, executionContext).andThen(new OnComplete<Set<Post>>() {
            @Override
            public void onComplete(Throwable throwable, Set<Post> posts) throws Throwable {
                monitor.stop();
            }
        }, executionContext);
    }

    @Override
    public Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
        // Blocks for up to 15 seconds. Because the cutoff is taken at call time, two calls far
        // apart can cover different windows.
        return Await.result(fetchUserPostsFromOwnWallByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<Set<Post>> fetchUserPostsFromFriendWallByUserId(String userId, String socialNetworkAccessToken, final Token token) {
        logger.info("FbNetwokProvider : fetchUserPostsFromFriendWallByUserId()");
        final JMonitor monitor = JMonitorFactory.start("Network: FbNetwokProvider.fetchUserPostsFromFriendWallByUserId");
        /*
         * Fetch posts from friend wall for last 90 days
         */
        final String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchPostsFromFriendWall(userId, 90));

        // userId serves as both source and actor in the FQL text, so only the friend's own posts
        // on their wall come back. Parsing matches the own-wall fetch.
        return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<Post>>>() {

            @Override
            public Future<Set<Post>> apply(final Response response) {
                return akka.dispatch.Futures.future(new Callable<Set<Post>>() {

                    @Override
                    public Set<Post> call() throws Exception {
                        try {
                            int statusCode = response.status();
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                throwExceptionDependsOnError(object, token);
                            }

                            JSONObject object = new JSONObject(response.body());
		                	/*
		                	 * Successfully got posts
		                	 */

                            JSONArray jsonMainArr = object.getJSONArray("data");

                            // Equal posts collapse in the set, as in the own-wall fetch.
                            Set<Post> postSet = new HashSet<Post>();

                            for (int i = 0; i < jsonMainArr.length(); i++) {
                                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                                Post postVO = PostHelper.constructPost(childJSONObject
                                		.toString(), SocialNetworks.Facebook, token);
                                postSet.add(postVO);
                            }

                            return postSet;

                        } catch (org.json.JSONException e) {
                            logger.error("FbNetwokProvider : fetchUserPostsFromFriendWallByUserId() : error : Cannot parse Facebook fql response");
                            throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
                        }
                    }
                }, executionContext);
            }
        }, executionContext).andThen(new OnComplete<Set<Post>>() {
            @Override
            public void onComplete(Throwable throwable, Set<Post> posts) throws Throwable {
                monitor.stop();
            }
        }, executionContext);
    }

    @Override
    public Set<Post> fetchUserPostsFromFriendWallByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception {
        return Await.result(fetchUserPostsFromFriendWallByUserId(userId, socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(String socialNetworkAccessToken, final Token token) {
        logger.info("FbNetwokProvider : fetchUserSubscribersByAccessToken()");
        final JMonitor monitor = JMonitorFactory.start("Network: FbNetwokProvider.fetchUserSubscribersByAccessToken");

        // Uses the Graph /me/subscribers edge instead of FQL and asks for the fields listed in
        // FACEBOOK_USER_PROFILE_FIELDS. The token is appended unencoded.
        String url = FbConstants.HTTPS_SCHEMA.asString() + "://"
                + FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/me/subscribers?fields=" + FACEBOOK_USER_PROFILE_FIELDS;
        url += "&access_token=" + socialNetworkAccessToken;

        return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<UserProfile>>>() {

            @Override
            public Future<Set<UserProfile>> apply(final Response response) {
                return akka.dispatch.Futures.future(new Callable<Set<UserProfile>>() {

                    @Override
                    public Set<UserProfile> call() throws Exception {
                        try {
                            int statusCode = response.status();
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                throwExceptionDependsOnError(object, token);
                            }
                            JSONObject object = new JSONObject(response.body());
		                	/*
		                	 * Successfully got subscribers
		                	 */

                            JSONArray jsonMainArr = object.getJSONArray("data");

                            Set<UserProfile> subscriberSet = new HashSet<UserProfile>();

                            // Every element of data becomes one profile. An empty array yields an
                            // empty set rather than an error.
                            for (int i = 0; i < jsonMainArr.length(); i++) {
                                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                                /*
                                 * Sample of data { "data": [ {
                                 * "is_app_user": true, "name":
                                 * "<name>", "id": "<id>" } ] }
                                 */

                                UserProfile userProfile = UserProfileHelper.constructUserSubscriberProfile(childJSONObject
                                		.toString(), SocialNetworks.Facebook, token);
                                // These rows carry the Graph field names from
                                // FACEBOOK_USER_PROFILE_FIELDS, not the FQL columns, and are
                                // handed to constructUserSubscriberProfile rather than
                                // constructUserProfile. Equal profiles collapse in the set.
                                subscriberSet.add(userProfile);
                            }
                            return subscriberSet;
                        } catch (org.json.JSONException e) {
                            logger.error("FbNetwokProvider : fetchUserSubscribersByAccessToken() : error : Cannot parse Facebook fql response");
                            throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
                        }
                    }
                }, executionContext);
            }
        }, executionContext).andThen(new OnComplete<Set<UserProfile>>() {
            @Override
            public void onComplete(Throwable throwable, Set<UserProfile> userProfiles) throws Throwable {
                monitor.stop();
            }
        }, executionContext);
    }

    @Override
    public Set<UserProfile> fetchUserSubscribersByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
        return Await.result(fetchUserSubscribersByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<Set<UserProfile>> fetchUserSubscribersByUserId(String userId, String socialNetworkAccessToken, final Token token) {
        logger.info("FbNetwokProvider : fetchUserSubscribersByUserId()");
        final JMonitor monitor = JMonitorFactory.start("Network: FbNetwokProvider.fetchUserSubscribersByUserId");

        // Same request as the own-subscribers call, except that userId is the path segment before
        // /subscribers. userId is inserted unencoded.
        String url = FbConstants.HTTPS_SCHEMA.asString() + "://"
                + FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/" + userId + "/subscribers?fields=" + FACEBOOK_USER_PROFILE_FIELDS;
        url += "&access_token=" + socialNetworkAccessToken;
        url += "&fields=" + FACEBOOK_USER_PROFILE_FIELDS;

        return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<UserProfile>>>() {

            @Override
            public Future<Set<UserProfile>> apply(final Response response) {
                return akka.dispatch.Futures.future(new Callable<Set<UserProfile>>() {

                    @Override
                    public Set<UserProfile> call() throws Exception {
                        try {
                            int statusCode = response.status();
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.body());
                                throwExceptionDependsOnError(object, token);
                            }
                            JSONObject object = new JSONObject(response.body());
		                	/*
		                	 * Successfully got subscribers
		                	 */

                            JSONArray jsonMainArr = object.getJSONArray("data");

                            Set<UserProfile> subscriberSet = new HashSet<UserProfile>();

                            for (int i = 0; i < jsonMainArr.length(); i++) {
                                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                                /*
                                 * Sample of data { "data": [ {
                                 * "is_app_user": true, "name":
                                 * "<name>", "id": "<id>" } ] }
                                 */

                                UserProfile userProfile = UserProfileHelper.constructUserSubscriberProfile(childJSONObject.toString(), SocialNetworks.Facebook, token);
                                // Parsing matches fetchUserSubscribersByAccessToken: one
                                // subscriber profile per data element, with duplicates collapsing
                                // in the set.
                                subscriberSet.add(userProfile);
                            }
                            return subscriberSet;
                        } catch (org.json.JSONException e) {
                            logger.error("FbNetwokProvider : fetchUserSubscribersByUserId() : error : Cannot parse Facebook fql response");
                            throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
                        }
                    }
                }, executionContext);
            }
        }, executionContext).andThen(new OnComplete<Set<UserProfile>>() {
            @Override
            public void onComplete(Throwable throwable, Set<UserProfile> userProfiles) throws Throwable {
                monitor.stop();
            }
        }, executionContext);
    }

    @Override
    public Set<UserProfile> fetchUserSubscribersByUserIdSync(String userId, String socialNetworkAccessToken, Token token) throws Exception {
        return Await.result(fetchUserSubscribersByUserId(userId, socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<Set<UserProfile>> fetchUserFriendsByAccessToken(String socialNetworkAccessToken, final Token token) {
        logger.info("FbNetwokProvider : fetchUserFriendsByAccessToken()");
        final JMonitor monitor = JMonitorFactory.start("Network: FbNetwokProvider.fetchUserFriendsByAccessToken");

        /*
         * Fetch all user friends Request:
         * "https://graph.facebook.com/fql?q=<FQL_QUERY>&access_token=<SOCIAL_NETWORK_ACCESS_TOKEN>"
         */
        final String url = createFullRequestWithFql(socialNetworkAccessToken, fqlQueryFetchAllFriendsByAccessToken());

        // An FQL request, so the rows carry the same columns as the own-profile query.
        return WS.url(url).get().flatMap(new Mapper<Response, Future<Set<UserProfile>>>() {

            @Override
            public Future<Set<UserProfile>> apply(final Response response) {
        		return akka.dispatch.Futures.future(new Callable<Set<UserProfile>>() {

					@Override
					public Set<UserProfile> call() throws Exception {
						try {
	                        int statusCode = response.status();
	                        if (statusCode != 200) {
	                            JSONObject object = new JSONObject(response.body());
	                            throwExceptionDependsOnError(object, token);
	                        }
                            JSONObject object = new JSONObject(response.body());
		                	/*
		                	 * Successfully got friends
		                	 */

                            JSONArray jsonMainArr = object.getJSONArray("data");

                            Set<UserProfile> friendSet = new HashSet<UserProfile>();

                            for (int i = 0; i < jsonMainArr.length(); i++) {
                                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                                // Friend rows have the FQL profile columns, so the same
                                // constructUserProfile as for the own profile is used. Unlike the
                                // profile fetch, any number of rows is accepted, including none.
                                UserProfile userProfile = UserProfileHelper.constructUserProfile(childJSONObject.toString(), SocialNetworks.Facebook, token);
                                friendSet.add(userProfile);
                            }

                            return friendSet;
                        } catch (org.json.JSONException e) {
                            logger.error("FbNetwokProvider : fetchUserFriendsByAccessToken() : error : Cannot parse Facebook fql response");
                            throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
                        }
					}
				}, executionContext);	
            }
        }, executionContext).andThen(new OnComplete<Set<UserProfile>>() {
            @Override
            public void onComplete(Throwable throwable, Set<UserProfile> userProfiles) throws Throwable {
                monitor.stop();
            }
        }, executionContext);
    }

    @Override
    public Future<Void> shareOnOwnWall(String eventCode, String locale, String socialNetworkAccessToken, Token token) {
        logger.info("FbNetwokProvider : shareOnOwnWall()");
        final JMonitor monitor = JMonitorFactory.start("Network: FbNetwokProvider.shareOnOwnWall");

        /*
         * curl \ -F 'access_token=...' \ -F 'message=Testing Graph API' \
         * https://graph.facebook.com/me/feed
         */

        String url = FbConstants.HTTPS_SCHEMA.asString() + "://" + FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/me/feed";

        // A form-urlencoded body built by hand: the token, message and link are each URL-encoded.
        StringBuilder contentBuilder = new StringBuilder("access_token=");

        // The token is URL-encoded here, unlike the FQL requests, because it goes into a form body
        // where characters such as & or = would split fields.
        contentBuilder.append(URLEncoder.encode(socialNetworkAccessToken, StandardCharsets.UTF_8));
        contentBuilder.append("&");
        contentBuilder.append("message=");

        // Looks up, by event code, the texts in both languages and the link that are posted.
        MessageCollection message = MessageCollection.findByEventCode(eventCode);

        // Only en_EN and ru_RU add text. For any other locale the message= field stays empty and
        // only the link is sent. locale must not be null, since equals is called on it.
        if (locale.equals(LocaleCollection.en_EN.name())) {

            contentBuilder.append(URLEncoder.encode(message.getMessage_en(), StandardCharsets.UTF_8));

        } else if (locale.equals(LocaleCollection.ru_RU.name())) {

            contentBuilder.append(URLEncoder.encode(message.getMessage_ru(), StandardCharsets.UTF_8));

        }

        contentBuilder.append("&");
        contentBuilder.append("link=");
        // The link is appended whatever the locale, so every request body has exactly three
        // fields: access_token, message and link.
        contentBuilder.append(URLEncoder.encode(message.getFbUrl(), StandardCharsets.UTF_8));

        // Uses the Java play.libs.WS client for the form POST and unwraps its promise into a Scala
        // future. The same flatMap and andThen chain as the reads then applies.
        Future<play.libs.WS.Response> responseFuture = play.libs.WS.url(url).setContentType("application/x-www-form-urlencoded").post(contentBuilder.toString()).getWrappedPromise();

        return responseFuture.flatMap(new Mapper<play.libs.WS.Response, Future<Void>>() {

            @Override
            public Future<Void> apply(final play.libs.WS.Response response) {
                return akka.dispatch.Futures.future(new Callable<Void>() {

                    @Override
                    public Void call() throws Exception {
                        try {
                            // A non-200 status is mapped through throwExceptionDependsOnError,
                            // which always throws. On 200 the body is not read at all.
                            int statusCode = response.getStatus();
                            if (statusCode != 200) {
                                JSONObject object = new JSONObject(response.getBody());
                                throwExceptionDependsOnError(object, token);
                            }
		                	/*
		                	 * Successfully posted
		                	 */
                            return null;
                        } catch (org.json.JSONException e) {
                            logger.error("FbNetwokProvider : shareOnOwnWall() : error : Cannot parse Facebook fql response");
                            throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
		                }
                    }
                }, executionContext);
            }
        }, executionContext).andThen(new OnComplete<Void>() {
            @Override
            public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
                monitor.stop();
            }
        }, executionContext);
    }

    @Override
    public Future<Void> shareOnUserWall(String eventCode, String locale, String socialNetworkAccessToken, String userId, Token token) {
        // Throws synchronously when called, so no future is ever returned.
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Set<UserProfile> fetchUserFriendsByAccessTokenSync(String socialNetworkAccessToken, Token token) throws Exception {
        // Waits up to 15 seconds for the friends set. An empty friend list completes normally with
        // an empty set.
        return Await.result(fetchUserFriendsByAccessToken(socialNetworkAccessToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Set<UserProfile> fetchUserFriendsByUserId(String userId, String socialNetworkAccessToken, Token token) {
        // Throws synchronously. Friends can only be fetched through the access-token variant.
        throw new IllegalStateException("Unsupported operation");
    }

    @Override
    public Future<Map<String, String>> extendSocialNetworkAccessToken(String sourceShortLivedToken, final Token token) {
        logger.info("FbNetwokProvider : extendSocialNetworkAccessToken()");
        final JMonitor monitor = JMonitorFactory.start("Network: FbNetwokProvider.extendSocialNetworkAccessToken");
        /*
         * Exchange the short-lived token for a long-lived one. Params
         * req_params = { grant_type : fb_exchange_token, client_id :
         * APPLICATION_ID, client_secret : APPLICATION_SECRET, fb_exchange_token
         * : sourceShortLivedToken };
         */

        StringBuilder queryBuilder = new StringBuilder(FbConstants.HTTPS_SCHEMA.asString() + "://" + FbConstants.FACEBOOK_GRAPH_HOST.asString() + FbConstants.FACEBOOK_TOCKEN_PATH.asString());
        // Assembles grant type, application id, application secret and the short-lived token as
        // query parameters, all unencoded. Parameter names and fixed values come from FbConstants.
        queryBuilder.append("?");
        queryBuilder.append(FbConstants.PARAM_GRANT_TYPE.asString());
        queryBuilder.append("=");
        queryBuilder.append(FbConstants.PARAM_FB_EXCHANGE_TOKEN.asString());
        queryBuilder.append("&");
        queryBuilder.append(FbConstants.PARAM_CLIENT_ID.asString());
        queryBuilder.append("=");
        queryBuilder.append(FbConstants.APPLICATION_ID.asString());
        queryBuilder.append("&");
        queryBuilder.append(FbConstants.PARAM_CLIENT_SECRET.asString());
        queryBuilder.append("=");
        queryBuilder.append(FbConstants.APPLICATION_SECRET.asString());
        queryBuilder.append("&");
        queryBuilder.append(FbConstants.PARAM_FB_EXCHANGE_TOKEN.asString());
        queryBuilder.append("=");
        queryBuilder.append(sourceShortLivedToken);

        final String url = queryBuilder.toString();

        // Unlike the FQL calls, this response is parsed as a query string, not JSON.
        return WS.url(url).get().flatMap(new Mapper<Response, Future<Map<String, String>>>() {

            @Override
            public Future<Map<String, String>> apply(final Response responseWS) {
            	return akka.dispatch.Futures.future(new Callable<Map<String, String>>() {

					@Override
					public Map<String, String> call() throws Exception {
		                // No JSON error mapping happens here. Any non-200 status fails at once
		                // with SocialNetworkException holding the status and body, and no
		                // JSONException catch is needed because no JSON is parsed.
		                int statusCode = responseWS.status();
		                if (statusCode != 200) {
		                    throw new SocialNetworkException("Facebook request returned error status code : " + statusCode + " response : " + responseWS.body(), token.getAccountId());
		                }
		                String response = responseWS.body();
		                // The body is expected as key=value pairs joined by &. For
		                // access_token=AAA&expires=3600 the split gives two parts, and the map
		                // becomes {access_token=AAA, expires=3600}.
		                String[] responseArray = response.split("&");
		                // Fewer than two parts cannot hold both required keys, so such a body
		                // fails before the scan.
		                if (responseArray.length < 2) {
		                    throw new SocialNetworkException("Facebook request returned response in wrong format : " + response, token.getAccountId());
		                }
		                Map<String, String> result = new HashMap<String, String>();
		                for (String eachString : responseArray) {
		                    // startsWith plus replaceFirst strips the key prefix and keeps the
		                    // rest as the value. Other keys are ignored, and a repeated key keeps
		                    // its last value.
		                    if (eachString.startsWith("access_token=")) {
		                        result.put("access_token", eachString
		                                .replaceFirst("access_token=", ""));
		                    } else if (eachString.startsWith("expires=")) {
		                        result.put("expires", eachString.replaceFirst(
		                                "expires=", ""));
		                    }
		                }
		                // Both keys must be present. A body with two or more parts but missing
		                // either key, for example access_token=AAA&other=1, fails here.
		                if (result.get("access_token") == null
		                        || result.get("expires") == null) {
		                    logger.error("FbNetwokProvider : extendSocialNetworkAccessToken() : Facebook request returned response in wrong format");
		                    throw new SocialNetworkException("Facebook request returned response in wrong format : " + response, token.getAccountId());
		                }
		
		                return result;
					}
            	}, executionContext);
            }
        }, executionContext).andThen(new OnComplete<Map<String, String>>() {
            @Override
            public void onComplete(Throwable throwable, Map<String, String> stringStringMap) throws Throwable {
                monitor.stop();
            }
        }, executionContext);
    }

    @Override
    public Map<String, String> extendSocialNetworkAccessTokenSync(String sourceShortLivedToken, Token token) throws Exception {
        // Blocks for up to 15 seconds. The map is returned as parsed, with expires as raw text.
        return Await.result(extendSocialNetworkAccessToken(sourceShortLivedToken, token), Duration.create(15, TimeUnit.SECONDS));
    }

    @Override
    public Future<Map<String, Object>> fetchUserProfileFriendsSubscribersAndPostsByAccessToken(String socialNetworkAccessToken, Token token) {
        // Not supported for this network; the separate fetches above are used instead.
        throw new IllegalStateException("Unsupported operation");
    }

    @Override
    public Future<List<Set<Comment>>> fetchCommentsRelatedToPostsByIdsAndAccessToken(List<Integer> postIds, String socialNetworkAccessToken, Token token) {
        // Not supported for this network; posts come with their comments.
        throw new IllegalStateException("Unsupported operation");
    }

    /**
     * Maps a Facebook error body to a domain exception and never returns normally. Code 190 with
     * subcode 463 gives SessionHasExpiredException, code 190 otherwise gives ForbiddenException,
     * and code 200 with a message gives NotEnoughPermissionsException. Every other shape gives
     * SocialNetworkException with the body, including a body without error or code, or code 200
     * without message.
     */
    private void throwExceptionDependsOnError(JSONObject object, Token token) {
        try {
            if (object.has("error")) {
                JSONObject errorObject = object.getJSONObject("error");
                if (errorObject.has("code")) {
                    int code = errorObject.getInt("code");
                    // For example, {error: {code: 190, error_subcode: 460}} skips the session
                    // branch and ends as ForbiddenException, with the error object appended to its
                    // message.
                    if (code == 190) {

                        if (errorObject.has("error_subcode")) {

                            int subcode = errorObject.getInt("error_subcode");

                            if (subcode == 463) {
                                logger.error("FbNetwokProvider : throwExceptionDependsOnError() : Session has expired");
                                throw new SessionHasExpiredException("Session has expired", token.getAccountId());
                            }
                        }
                        logger.error("FbNetwokProvider : throwExceptionDependsOnError() : Facebook communication failed");
                        throw new ForbiddenException("Facebook communication failed" + errorObject.toString(), token.getAccountId());
                    }
                    // Code 200 maps to a permissions error only when a message is present. Without
                    // one, control falls through to the generic SocialNetworkException at the end.
                    if (code == 200) {
                        if (errorObject.has("message")) {
                            String errorMessage = errorObject.getString("message");
                            logger.error(errorMessage);
                            throw new NotEnoughPermissionsException(errorMessage, token.getAccountId());
                        }
                    }
                }
            }
        } catch (org.json.JSONException e) {
            // Reached only when a field has the wrong type, for example a code that is not a
            // number. The domain exceptions thrown above are not JSONExceptions, so they pass
            // straight out.
            logger.error("FbNetwokProvider : throwExceptionDependsOnError() : Cannot parse Facebook fql response");
            throw new ServiceException("Cannot parse Facebook fql response", e, token.getAccountId());
        }
        // The fall-through for every error body the checks above did not map. Together with those
        // branches, it guarantees that each call of this method ends in an exception.
        logger.error("FbNetwokProvider : throwExceptionDependsOnError() : Facebook request returned response in wrong format");
        throw new SocialNetworkException("Facebook request returned response in wrong format : " + object.toString(), token.getAccountId());
    }
}
