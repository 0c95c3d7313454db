/*
 * Runs SocialNetworkService.registerSocialNetwork through its cases against the servers StandIns
 * starts: a new person, the same network from a second device, a second network on a known device,
 * a network held by another account, and failing input. After each registration the tests read
 * back from Riak the device's Level1 record, the network user's Level2 record and the account's
 * event queue. Each test starts from an empty Riak store and fresh device tokens.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static support.StandIns.await;

import constants.EventCollection;
import constants.SocialNetworks;

import entities.common.ContextVO;
import entities.common.EventQueueEntity;
import entities.common.EventVO;
import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;

import exceptions.NetworkRegisterException;

import identity.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import riak.RiakCommon;

import support.StandIns;

/**
 * Registration of a network from a device, in each of its cases, through all the stand-ins.
 */
public class SocialNetworkServiceTest {

    /**
     * Tokens that the Facebook and VKontakte data map to their users; Alice's Facebook id is
     * 100001 and Ivan's VKontakte id 5001.
     */
    static final String ALICE = "fb-token-alice";
    static final String CAROL = "fb-token-carol";
    static final String IVAN = "vk-token-ivan";
    static final String SERGEY = "vk-token-sergey";

    @Before
    public void emptyStore() {
        StandIns.start();
        // Only Riak is emptied; the SQS queue keeps earlier messages, so the queue check uses
        // contains.
        StandIns.RIAK.clear();
    }

    static Level3DNAAccountEntity register(String accessToken, SocialNetworks network, Token device) throws Exception {
        // The expiry "3600" is passed as a string and read as a number; "abc" in its place fails
        // with NumberFormatException.
        return await(SocialNetworkService.registerSocialNetwork(accessToken, "3600", "refresh", network, device));
    }

    static List<String> eventTitles(Level3DNAAccountEntity account, Token device) {
        List<String> titles = new ArrayList<>();
        // Titles come in queue order, from the queue stored under the Level3 account id.
        for (EventVO each : RiakCommon.fetchEntityByIdSync(account.getLevel3DNAAccountId(), EventQueueEntity.class, device).getEvents()) {
            titles.add(each.getTitle_en());
        }
        return titles;
    }

    static String level3OfDevice(Token device) {
        // The Level1 record is keyed by the device's account id and names the Level3 account the
        // device belongs to.
        return RiakCommon.fetchEntityByIdSync(device.getAccountId(), Level1AccountEntity.class, device).getLevel3DNAAccountId();
    }

    static String level3OfNetworkUser(String userId, SocialNetworks network, Token device) {
        // The Level2 record must exist or this throws NullPointerException; a record that names no
        // account gives null.
        return Level2AccountEntity.fetchSync(AccountIdGenerator.createIdBasedOnSocialNetwork(userId, network), device).getLevel3DNAAccountId();
    }

    @Test
    public void newPersonOnNewDevice() throws Exception {
        Token device = StandIns.newDevice();
        Level3DNAAccountEntity account = register(ALICE, SocialNetworks.Facebook, device);

        Level3DNAAccountEntity stored = Level3DNAAccountEntity.fetchSync(account.getLevel3DNAAccountId(), device);
        assertEquals("Alice Smith", stored.getName());
        assertEquals(new HashSet<>(Arrays.asList("Facebook")), stored.getContextBundleForEachNetworkMap().keySet());
        ContextVO main = stored.getDnaContexts().iterator().next();
        // Alice alone scores 10, and the welcome text is built from that same score.
        assertEquals(10, main.getScore(), 0.0);
        List<EventVO> events = RiakCommon.fetchEntityByIdSync(account.getLevel3DNAAccountId(), EventQueueEntity.class, device).getEvents();
        assertEquals(2, events.size());
        assertEquals(EventCollection.WELCOME.getDescription_en(10), events.get(0).getDescription_en());
        // The second event is NEW_RANK_PLUS, named after the rank the score reached.
        assertEquals(EventCollection.NEW_RANK_PLUS.getDescriptionWithoutScores_en(main.getRank().getRank_en()), events.get(1).getDescription_en());
        assertEquals(account.getLevel3DNAAccountId(), level3OfDevice(device));
        assertEquals(account.getLevel3DNAAccountId(), level3OfNetworkUser("100001", SocialNetworks.Facebook, device));
        // Registration also sends a queue message containing the new Level3 id.
        assertTrue(StandIns.SQS.messages(StandIns.QUEUE).contains(account.getLevel3DNAAccountId()));
    }

    @Test
    public void sameNetworkFromSecondDeviceAndAgainFromTheFirst() throws Exception {
        Token first = StandIns.newDevice();
        Token second = StandIns.newDevice();
        Level3DNAAccountEntity account = register(ALICE, SocialNetworks.Facebook, first);

        Level3DNAAccountEntity fromSecond = register(ALICE, SocialNetworks.Facebook, second);
        // The second device joins the existing account, which then holds three Riak links.
        assertEquals(account.getLevel3DNAAccountId(), fromSecond.getLevel3DNAAccountId());
        assertEquals(account.getLevel3DNAAccountId(), level3OfDevice(second));
        assertEquals(3, fromSecond.getRiakLinks().size());

        Level3DNAAccountEntity again = register(ALICE, SocialNetworks.Facebook, first);
        assertEquals(account.getLevel3DNAAccountId(), again.getLevel3DNAAccountId());
        // Registering again from the first device adds no events; the queue still holds the first
        // two.
        assertEquals(2, eventTitles(again, first).size());
    }

    @Test
    public void secondNetworkOnKnownDeviceWithRankChangeAndJoinedFriend() throws Exception {
        Token sergeysDevice = StandIns.newDevice();
        // Must run before Ivan registers, or neither the FRIEND_HAS_JOINED event nor Sergey's
        // entry in the friend bundle would appear.
        Level3DNAAccountEntity sergey = register(SERGEY, SocialNetworks.Vkontakte, sergeysDevice);
        Token device = StandIns.newDevice();
        Level3DNAAccountEntity carol = register(CAROL, SocialNetworks.Facebook, device);
        assertEquals(ContextVO.Rank.NEWCOMER, carol.getDnaContexts().iterator().next().getRank());

        // Ivan's friend Sergey already has an account
        Level3DNAAccountEntity both = register(IVAN, SocialNetworks.Vkontakte, device);
        assertEquals(carol.getLevel3DNAAccountId(), both.getLevel3DNAAccountId());
        assertEquals(new HashSet<>(Arrays.asList("Facebook", "Vkontakte")), both.getContextBundleForEachNetworkMap().keySet());
        // Scores add across networks: Carol's 1 plus the 13 that Ivan's VKontakte data gives in
        // VkontakteTest makes 14.
        assertEquals(1 + 13, both.getDnaContexts().iterator().next().getScore(), 0.0);
        Level3DNAAccountEntity.FriendBundle vkFriends = both.getFriendsBundleForEachNetworkMap().get("Vkontakte");
        assertEquals(sergey.getLevel3DNAAccountId(), vkFriends.getSocialDNAfriends().iterator().next().getLevel3dnaAccountId());
        // Ivan has two friends, so this relies on 5002 coming first in iteration.
        assertEquals("5002", vkFriends.getFriends().iterator().next().getId());
        // The first two events come from Carol's registration, the last three from adding
        // VKontakte.
        assertEquals(Arrays.asList(EventCollection.WELCOME.getTitle_en(), EventCollection.NEW_RANK_PLUS.getTitle_en(),
                EventCollection.CONNECT_SOCIAL_NETWORK.getTitle_en(), EventCollection.NEW_RANK_PLUS.getTitle_en(),
                EventCollection.FRIEND_HAS_JOINED.getTitle_en()), eventTitles(both, device));
        assertEquals(both.getLevel3DNAAccountId(), level3OfNetworkUser("5001", SocialNetworks.Vkontakte, device));
    }

    @Test
    public void networkOfOneAccountOnDeviceOfAnotherMerges() throws Exception {
        Token aliceDevice = StandIns.newDevice();
        Level3DNAAccountEntity alice = register(ALICE, SocialNetworks.Facebook, aliceDevice);
        Token otherDevice = StandIns.newDevice();
        Level3DNAAccountEntity other = register(CAROL, SocialNetworks.Facebook, otherDevice);
        register(IVAN, SocialNetworks.Vkontakte, otherDevice);

        // Alice's network on another account's device merges into Alice's account, which keeps its
        // id.
        Level3DNAAccountEntity merged = register(ALICE, SocialNetworks.Facebook, otherDevice);
        assertEquals(alice.getLevel3DNAAccountId(), merged.getLevel3DNAAccountId());
        Level3DNAAccountEntity stored = Level3DNAAccountEntity.fetchSync(alice.getLevel3DNAAccountId(), otherDevice);
        assertEquals(new HashSet<>(Arrays.asList("Facebook", "Vkontakte")), stored.getContextBundleForEachNetworkMap().keySet());
        // The Facebook bundle keeps Alice's Level2 id built from 100001, not the other account's.
        assertEquals(AccountIdGenerator.createIdBasedOnSocialNetwork("100001", SocialNetworks.Facebook),
                stored.getContextBundleForEachNetworkMap().get("Facebook").getLevel2AccountId());
        assertEquals(alice.getLevel3DNAAccountId(), level3OfDevice(otherDevice));
        // The device and Ivan's VKontakte user, both formerly of the other account, now point at
        // Alice's account.
        assertEquals(alice.getLevel3DNAAccountId(), level3OfNetworkUser("5001", SocialNetworks.Vkontakte, otherDevice));
        // The Level2 record of Facebook user 100003 still loads but names no account, and the
        // other account is marked inactive.
        assertNull(level3OfNetworkUser("100003", SocialNetworks.Facebook, otherDevice));
        assertFalse(Level3DNAAccountEntity.fetchSync(other.getLevel3DNAAccountId(), otherDevice).getActive());
    }

    @Test
    public void badExpiryAndSecondAccountOfAHeldNetworkFail() throws Exception {
        Token device = StandIns.newDevice();
        try {
            // The bad expiry surfaces as a plain NumberFormatException, and the failed attempt
            // leaves nothing that blocks the next registration.
            await(SocialNetworkService.registerSocialNetwork(ALICE, "abc", "refresh", SocialNetworks.Facebook, device));
            fail();
        } catch (NumberFormatException expected) {
        }
        register(ALICE, SocialNetworks.Facebook, device);
        try {
            // A device already holding a Facebook account can't register a second Facebook user.
            register(CAROL, SocialNetworks.Facebook, device);
            fail();
        } catch (NetworkRegisterException expected) {
        }
    }
}
