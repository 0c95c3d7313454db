/*
 * Runs the VKontakte paths of UserStateHelper and of the network provider against the local
 * VKontakte and Riak servers that StandIns starts, and checks the results against the users, posts
 * and walls in their data. The tests build Ivan's state and read it back by id, compare permission
 * masks, share on walls and then inspect them through StandIns.VKONTAKTE, and read profiles and a
 * rejected token. Each test takes a fresh device token, so one test's stored accounts don't meet
 * another's.
 */
package helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static support.StandIns.await;

import constants.MessageCollection;
import constants.SocialNetworks;

import entities.common.CommentVO;
import entities.common.ContextVO;
import entities.common.PostVO;
import entities.interfaces.Comment;
import entities.interfaces.NetworkProvider;
import entities.interfaces.UserProfile;
import entities.interfaces.UserState;
import entities.vk.VkUserStateEntity;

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

import standin.VkontakteStandIn;

import support.StandIns;

/**
 * The VKontakte jobs, through the VKontakte and Riak stand-ins.
 */
public class VkontakteTest {

    /**
     * Access token that the VKontakte data maps to Ivan Petrov, whose user id comes back as 5001
     * in providerProfilesAndBadToken.
     */
    private static final String IVAN = "vk-token-ivan";

    @BeforeClass
    public static void startStandIns() {
        // The method body is empty; the call only forces the static initializer of StandIns, which
        // starts the servers, sets the properties pointing at them and initializes UserStateHelper
        // before any test runs.
        StandIns.start();
    }

    private static NetworkProvider provider() {
        // Builds a new provider on each call, with its futures run on Riak's execution context.
        return NetworkProviderFactory.createProvider(SocialNetworks.Vkontakte, Riak.getExecutionContext());
    }

    /**
     * Collects the texts into a set so the checks ignore comment order; the cast throws
     * ClassCastException for any comment that isn't a CommentVO.
     */
    private static Set<String> commentTexts(PostVO post) {
        Set<String> result = new HashSet<>();
        for (Comment each : post.getComments()) {
            result.add(((CommentVO) each).getText());
        }
        return result;
    }

    /**
     * Used for both the built and the read-back state, so the Riak round trip must keep every
     * field the network path filled.
     */
    private static void assertIvanState(UserState state) {
        VkUserStateEntity ivan = (VkUserStateEntity) state;
        assertEquals("Ivan Petrov", ivan.getMe().getName());
        assertEquals(2, ivan.getFriends().size());
        assertEquals("5004", ivan.getSubscribers().iterator().next().getId());
        // Indexes posts by id so the checks don't depend on their order; a repeated id would keep
        // only the last post.
        Map<String, PostVO> posts = new HashMap<>();
        for (PostVO each : ivan.getPosts()) {
            posts.put(each.getPostId(), each);
        }
        assertFalse("200 days old", posts.containsKey("5"));
        // each post keeps its own comments
        assertEquals(new HashSet<>(Arrays.asList("Great post", "Agree")), commentTexts(posts.get("11")));
        assertEquals(new HashSet<>(Arrays.asList("Nice photo")), commentTexts(posts.get("13")));
        // A post without comments must give an empty list; a null list would throw
        // NullPointerException here.
        assertTrue(posts.get("12").getComments().isEmpty());
        // 2 friends + 1 follower + (4 + 2) + (1 + 0) + (2 + 1)
        ContextVO main = ivan.getContexts().iterator().next();
        // The delta of 0.0 demands exactly 13, and that score must rank as ACTIVE.
        assertEquals(13, main.getScore(), 0.0);
        assertEquals(ContextVO.Rank.ACTIVE, main.getRank());
    }

    @Test
    public void userStateIsBuiltStoredAndReadBack() throws Exception {
        Token token = StandIns.newDevice();
        UserState built = await(UserStateHelper.constructUserStateFromSocialNetworkWithAccessToken(IVAN, SocialNetworks.Vkontakte, token));
        assertIvanState(built);
        // Re-reads by the id the build assigned, so the build must already have stored the state.
        assertIvanState(await(UserStateHelper.fetchUserState(built.getUserStateId(), SocialNetworks.Vkontakte, token)));
        try {
            // Both synchronous variants must throw IllegalStateException here, leaving only the
            // future-returning calls usable.
            UserStateHelper.fetchUserStateSync(built.getUserStateId(), SocialNetworks.Vkontakte, token);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            UserStateHelper.constructUserStateFromSocialNetworkWithAccessTokenSync(IVAN, SocialNetworks.Vkontakte, token);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void permissionsFollowTheRequiredMask() throws Exception {
        List<String> permissions = Arrays.asList("friends", "wall");
        Map<String, Boolean> ivan = await(UserStateHelper.checkPermissionsStatusFromSocialNetworkByAccessToken(IVAN,
                SocialNetworks.Vkontakte, permissions, StandIns.newDevice()));
        assertEquals(Boolean.TRUE, ivan.get("friends"));
        assertEquals(Boolean.TRUE, ivan.get("wall"));
        Map<String, Boolean> olga = await(UserStateHelper.checkPermissionsStatusFromSocialNetworkByAccessToken("vk-token-olga",
                SocialNetworks.Vkontakte, permissions, StandIns.newDevice()));
        // Olga's token must give FALSE for each name rather than a missing key, since a null value
        // fails assertEquals.
        assertEquals(Boolean.FALSE, olga.get("friends"));
        assertEquals(Boolean.FALSE, olga.get("wall"));
    }

    @Test
    public void shareOnOwnAndFriendWall() throws Exception {
        Token token = StandIns.newDevice();
        MessageCollection message = MessageCollection.findByEventCode("inviteFriend");
        await(UserStateHelper.shareOnOwnWall(SocialNetworks.Vkontakte, "inviteFriend", "en_EN", "vk-token-sergey", token));
        // The walls live in StandIns.VKONTAKTE for the whole run, so get(0) relies on this test
        // being the only writer to walls 5003 and 5002.
        VkontakteStandIn.WallPost own = StandIns.VKONTAKTE.getWall(5003).get(0);
        assertEquals(message.getMessage_en(), own.message);
        // The own-wall share sends the English text for en_EN and the event's VkUrl as
        // attachments.
        assertEquals(message.getVkUrl(), own.attachments);

        await(UserStateHelper.shareOnFriendWall(SocialNetworks.Vkontakte, "inviteFriend", "ru_RU", "vk-token-sergey", "5002", token));
        VkontakteStandIn.WallPost onFriendWall = StandIns.VKONTAKTE.getWall(5002).get(0);
        assertEquals(message.getMessage_ru(), onFriendWall.message);
        // The friend-wall share picks the Russian text for ru_RU and is posted from Sergey's id
        // 5003 onto wall 5002.
        assertEquals(5003, onFriendWall.fromId);

        try {
            // There is no await here: a Facebook network is rejected with IllegalArgumentException
            // as the call is made, before any future exists.
            UserStateHelper.shareOnFriendWall(SocialNetworks.Facebook, "inviteFriend", "en_EN", "fb-token-alice", "100002", token);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void providerProfilesAndBadToken() throws Exception {
        Token token = StandIns.newDevice();
        UserProfile me = await(provider().fetchUserProfileByAccessToken(IVAN, token));
        assertEquals("5001", me.getId());
        assertEquals(2, me.getFriendCount());
        UserProfile olga = await(provider().fetchUserProfileByUserId("5002", IVAN, token));
        assertEquals("Olga Ivanova", olga.getName());
        assertEquals("female", olga.getGender());
        try {
            // Await.result rethrows the future's failure, so the rejected token surfaces as
            // SessionHasExpiredException itself.
            await(provider().fetchUserProfileByAccessToken("vk-token-bad", token));
            fail();
        } catch (SessionHasExpiredException expected) {
        }
    }
}
