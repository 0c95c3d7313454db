/*
 * Drives the Facebook side through the StandIns services: building, storing and rereading a user
 * state, permission checks, wall sharing, the network provider's calls, and the mapping of network
 * errors to exceptions. The alice token answers with a fixed profile, friends, subscribers, likes
 * and posts, which assertAliceState checks field by field, down to the resulting MAIN score and
 * rank.
 */
package helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static support.StandIns.await;

import constants.MessageCollection;
import constants.SocialNetworks;

import entities.common.CommentVO;
import entities.common.ContextVO;
import entities.common.PostVO;
import entities.fb.FbUserStateEntity;
import entities.interfaces.Comment;
import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;
import entities.interfaces.UserState;

import exceptions.ForbiddenException;
import exceptions.NotEnoughPermissionsException;
import exceptions.internal.SessionHasExpiredException;

import helpers.inside.NetworkProviderFactory;

import identity.Token;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import riak.Riak;

import scala.concurrent.Future;

import standin.FacebookStandIn;

import support.StandIns;

/**
 * The Facebook jobs, through the Facebook and Riak stand-ins.
 */
public class FacebookTest {

    private static final String ALICE = "fb-token-alice";

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    private static NetworkProvider provider() {
        // Each call builds a fresh provider on the Riak execution context.
        return NetworkProviderFactory.createProvider(SocialNetworks.Facebook, Riak.getExecutionContext());
    }

    /**
     * Reduces profiles to their ids so sets can be compared without relying on profile equality.
     */
    private static Set<String> ids(Set<? extends UserProfile> profiles) {
        Set<String> result = new HashSet<>();
        for (UserProfile each : profiles) {
            result.add(each.getId());
        }
        return result;
    }

    private static void assertAliceState(UserState state) {
        // The Facebook path yields the Facebook-specific entity; the cast gives access to likes
        // and posts.
        FbUserStateEntity alice = (FbUserStateEntity) state;
        assertEquals("100001", alice.getSocialNetworkUserId());
        assertEquals("Alice Smith", alice.getMe().getName());
        assertEquals(new HashSet<>(Arrays.asList("100002", "100003")), ids(alice.getFriends()));
        assertEquals(new HashSet<>(Arrays.asList("100004", "100005")), ids(alice.getSubscribers()));
        assertEquals(new HashSet<>(Arrays.asList("5001", "5002")), alice.getLikedObjectIds());
        Map<String, PostVO> posts = new HashMap<>();
        for (PostVO each : alice.getPosts()) {
            posts.put(each.getPostId(), each);
        }
        // Post 100001_3 is older than the window the state is built from and must be left out.
        assertFalse("120 days old", posts.containsKey("100001_3"));
        assertEquals(3, posts.get("100001_1").getLikes());
        Set<String> commentTexts = new HashSet<>();
        for (Comment each : posts.get("100001_1").getComments()) {
            commentTexts.add(((CommentVO) each).getText());
        }
        assertEquals(new HashSet<>(Arrays.asList("Looks great!", "Welcome back")), commentTexts);
        assertEquals(1, posts.get("100001_2").getLikes());
        // 2 friends + 2 subscribers + (3 likes + 2 comments) + (1 like)
        ContextVO main = alice.getContexts().iterator().next();
        // The total of 10 sits exactly on the ACTIVE threshold.
        assertEquals(10, main.getScore(), 0.0);
        assertEquals(ContextVO.Rank.ACTIVE, main.getRank());
    }

    @Test
    public void userStateIsBuiltStoredAndReadBack() throws Exception {
        Token token = StandIns.newDevice();
        // The asynchronous and synchronous builds are checked the same way, each as built and
        // again after reading the stored state back by its id.
        UserState built = await(UserStateHelper.constructUserStateFromSocialNetworkWithAccessToken(ALICE, SocialNetworks.Facebook, token));
        assertAliceState(built);
        assertAliceState(await(UserStateHelper.fetchUserState(built.getUserStateId(), SocialNetworks.Facebook, token)));

        UserState builtSync = UserStateHelper.constructUserStateFromSocialNetworkWithAccessTokenSync(ALICE, SocialNetworks.Facebook, token);
        assertAliceState(builtSync);
        assertAliceState(UserStateHelper.fetchUserStateSync(builtSync.getUserStateId(), SocialNetworks.Facebook, token));
    }

    @Test
    public void permissionsGrantedRefusedOrAbsent() throws Exception {
        // Only a granted permission reads TRUE; the refused one and the absent one both read
        // FALSE.
        Map<String, Boolean> status = await(UserStateHelper.checkPermissionsStatusFromSocialNetworkByAccessToken(ALICE,
                SocialNetworks.Facebook, Arrays.asList("user_likes", "user_birthday", "user_photos"), StandIns.newDevice()));
        assertEquals(Boolean.TRUE, status.get("user_likes"));
        assertEquals(Boolean.FALSE, status.get("user_birthday"));
        assertEquals(Boolean.FALSE, status.get("user_photos"));
    }

    @Test
    public void shareOnOwnWallInBothLocales() throws Exception {
        Token token = StandIns.newDevice();
        MessageCollection message = MessageCollection.findByEventCode("happyUsing");
        // Sharing in en and then ru leaves two posts last on the wall of user 100003, the account
        // behind fb-token-carol; the message text follows the locale and the link is the event's
        // Facebook URL.
        await(UserStateHelper.shareOnOwnWall(SocialNetworks.Facebook, "happyUsing", "en_EN", "fb-token-carol", token));
        await(UserStateHelper.shareOnOwnWall(SocialNetworks.Facebook, "happyUsing", "ru_RU", "fb-token-carol", token));
        List<FacebookStandIn.FeedPost> feed = StandIns.FACEBOOK.getFeedPosts("100003");
        assertEquals(message.getMessage_en(), feed.get(feed.size() - 2).getMessage());
        assertEquals(message.getMessage_ru(), feed.get(feed.size() - 1).getMessage());
        assertEquals(message.getFbUrl(), feed.get(feed.size() - 1).getLink());
        try {
            // An unknown event code is rejected with IllegalArgumentException thrown by the call
            // itself, before any future exists.
            UserStateHelper.shareOnOwnWall(SocialNetworks.Facebook, "noSuchEvent", "en_EN", "fb-token-carol", token);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void providerCalls() throws Exception {
        Token token = StandIns.newDevice();
        NetworkProvider provider = provider();

        // The extended map carries the new access_token and its expires value; that new token is
        // then used for a profile fetch.
        Map<String, String> extended = await(provider.extendSocialNetworkAccessToken(ALICE, token));
        assertNotNull(extended.get("expires"));
        assertEquals("Alice Smith", await(provider.fetchUserProfileByAccessToken(extended.get("access_token"), token)).getName());
        assertNotNull(provider.extendSocialNetworkAccessTokenSync(ALICE, token).get("access_token"));

        // Each provider call is checked in both its future and its synchronous form against the
        // same data: Bob's profile and locale, his one wall post, and Alice's two subscribers.
        assertEquals("Bob Brown", await(provider.fetchUserProfileByUserId("100002", ALICE, token)).getName());
        assertEquals("ru_RU", provider.fetchUserProfileByUserIdSync("100002", ALICE, token).getLocale());

        Set<Post> bobPosts = await(provider.fetchUserPostsFromFriendWallByUserId("100002", ALICE, token));
        assertEquals("100002_1", bobPosts.iterator().next().getPostId());
        assertEquals(1, provider.fetchUserPostsFromFriendWallByUserIdSync("100002", ALICE, token).size());

        assertEquals(new HashSet<>(Arrays.asList("100004", "100005")), ids(await(provider.fetchUserSubscribersByUserId("100001", ALICE, token))));
        assertEquals(2, provider.fetchUserSubscribersByUserIdSync("100001", ALICE, token).size());
    }

    @Test
    public void networkErrorsBecomeTheirExceptions() throws Exception {
        Token token = StandIns.newDevice();
        // Expired, unknown and under-permitted tokens each map to their own exception type,
        // delivered through the failed future.
        expect(SessionHasExpiredException.class, provider().fetchUserProfileByAccessToken("fb-token-expired", token));
        expect(ForbiddenException.class, provider().fetchUserFriendsByAccessToken("fb-token-unknown", token));
        expect(NotEnoughPermissionsException.class, UserStateHelper.shareOnOwnWall(SocialNetworks.Facebook, "happyUsing", "en_EN", "fb-token-bob", token));
    }

    private static void expect(Class<? extends Exception> expected, Future<?> future) throws Exception {
        // await rethrows the future's failure; fail throws an AssertionError, which is not an
        // Exception, so it escapes the catch and the test fails when the future succeeds.
        try {
            await(future);
            fail("expected " + expected.getSimpleName());
        } catch (Exception e) {
            assertTrue(e.toString(), expected.isInstance(e));
        }
    }
}
