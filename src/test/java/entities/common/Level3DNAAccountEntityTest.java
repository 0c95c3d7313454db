/*
 * Exercises a level3 account after registration: removing a network, transaction history ordering,
 * friend invitations, attaching and detaching a device, and the junit-only constructor. Most tests
 * clear the shared Riak store and take a fresh device token, then check both the returned entity
 * and what a later fetchSync reads back from storage.
 */
package entities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static support.StandIns.await;

import com.basho.riak.client.RiakLink;
import com.fasterxml.jackson.databind.ObjectMapper;

import constants.EventCollection;
import constants.SocialNetworks;
import constants.Tags;

import entities.interfaces.Level2Account;
import entities.interfaces.UserState;

import exceptions.ServiceException;

import helpers.UserStateHelper;

import identity.Token;

import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import riak.RiakCommon;

import support.StandIns;

/**
 * The calls of a level3 account besides registration.
 */
public class Level3DNAAccountEntityTest {

    @BeforeClass
    public static void startStandIns() {
        // Started once for the class; the tests then rely on the tokens these services recognise,
        // such as fb-token-alice.
        StandIns.start();
    }

    /**
     * Registering Facebook and then Vkontakte from one device links both networks to one level3
     * account, so the second registration's result already carries both.
     */
    private static Level3DNAAccountEntity aliceWithTwoNetworks(Token device) throws Exception {
        await(util.SocialNetworkService.registerSocialNetwork("fb-token-alice", "3600", "r", SocialNetworks.Facebook, device));
        return await(util.SocialNetworkService.registerSocialNetwork("vk-token-ivan", "3600", "r", SocialNetworks.Vkontakte, device));
    }

    @Test
    public void removeSocialNetworkDetachesItWithAnEvent() throws Exception {
        StandIns.RIAK.clear();
        Token device = StandIns.newDevice();
        Level3DNAAccountEntity account = aliceWithTwoNetworks(device);
        // Vkontakte_5001 is the level2 id the Vkontakte registration is expected to have created.
        Level2Account vkontakte = Level2AccountEntity.fetchSync("Vkontakte_5001", device);

        // Removal must show in the returned entity, in the stored level3 record, on the level2
        // side with its level3 id cleared, and as a DISCONNECT_SOCIAL_NETWORK event appended last
        // to the account's event queue.
        Level3DNAAccountEntity removed = await(account.removeSocialNetwork(vkontakte, device));
        assertEquals(Collections.singleton("Facebook"), removed.getContextBundleForEachNetworkMap().keySet());
        assertEquals(Collections.singleton("Facebook"), Level3DNAAccountEntity.fetchSync(account.getLevel3DNAAccountId(), device)
                .getContextBundleForEachNetworkMap().keySet());
        assertNull(Level2AccountEntity.fetchSync("Vkontakte_5001", device).getLevel3DNAAccountId());
        List<EventVO> events = RiakCommon.fetchEntityByIdSync(account.getLevel3DNAAccountId(), EventQueueEntity.class, device).getEvents();
        assertEquals(EventCollection.DISCONNECT_SOCIAL_NETWORK.getTitle_en(), events.get(events.size() - 1).getTitle_en());
    }

    @Test
    public void transactionHistoryKeepsWallClockOrderAndEqualTimes() throws Exception {
        long before = System.currentTimeMillis();
        // A new transaction is stamped with the current wall clock, so its timestamp lies between
        // the readings taken before and after construction.
        Level3DNAAccountEntity.Transaction removed = new Level3DNAAccountEntity.Transaction("Vkontakte", "Vkontakte_5001",
                Level3DNAAccountEntity.Transaction.ACTION_REMOVE);
        assertTrue(before <= removed.getTimestamp() && removed.getTimestamp() <= System.currentTimeMillis());

        // Two entries stored by another process in the same millisecond.
        String stored = "{\"id\":\"%s\",\"timestamp\":1400000000000,\"socialNetworkName\":\"Vkontakte\","
                + "\"level2accountId\":\"Vkontakte_5001\",\"action\":\"add\"}";
        ObjectMapper mapper = new ObjectMapper();
        TreeSet<Level3DNAAccountEntity.Transaction> history = new TreeSet<>();
        // Both stored entries share one millisecond and differ only by id; the set keeping all
        // three shows that ordering breaks timestamp ties instead of dropping duplicates, and the
        // later removal sorts last.
        history.add(mapper.readValue(String.format(stored, "a"), Level3DNAAccountEntity.Transaction.class));
        history.add(mapper.readValue(String.format(stored, "b"), Level3DNAAccountEntity.Transaction.class));
        history.add(removed);
        assertEquals(3, history.size());
        assertSame(removed, history.last());
    }

    @Test
    public void inviteFriendKeepsTheInvitation() throws Exception {
        StandIns.RIAK.clear();
        Token device = StandIns.newDevice();
        Level3DNAAccountEntity account = await(util.SocialNetworkService.registerSocialNetwork("fb-token-alice", "3600", "r", SocialNetworks.Facebook, device));
        // The invited id is stored in the Facebook friend bundle of the persisted account.
        await(account.inviteFriend("100002", SocialNetworks.Facebook, device));
        assertEquals(Collections.singleton("100002"), Level3DNAAccountEntity.fetchSync(account.getLevel3DNAAccountId(), device)
                .getFriendsBundleForEachNetworkMap().get("Facebook").getInvitedFriends());
        try {
            // The account has no Vkontakte network, so the invitation is refused; the call is not
            // awaited, so ServiceException must be thrown directly rather than through the future.
            account.inviteFriend("5002", SocialNetworks.Vkontakte, device);
            fail();
        } catch (ServiceException expected) {
        }
    }

    @Test
    public void attachAndDetachDevice() throws Exception {
        StandIns.RIAK.clear();
        Token device = StandIns.newDevice();
        Level3DNAAccountEntity account = await(util.SocialNetworkService.registerSocialNetwork("fb-token-carol", "3600", "r", SocialNetworks.Facebook, device));
        // A second level1 account for the same device; the RiakLink below is the link the level3
        // account is expected to hold for it.
        Level1AccountEntity tablet = new Level1AccountEntity("tablet-" + device.getAccountId(), null);
        RiakLink tabletLink = new RiakLink("level1.account", tablet.getLevel1AccountId(), Tags.LEVEL_1_ACCOUNTS.name());

        // Attaching writes both directions: the level3 record gains the link and the level1 record
        // gets the level3 id; detaching clears both.
        Level3DNAAccountEntity attached = await(account.attachLevel1Account(tablet, device));
        assertTrue(Level3DNAAccountEntity.fetchSync(account.getLevel3DNAAccountId(), device).getRiakLinks().contains(tabletLink));
        assertEquals(account.getLevel3DNAAccountId(), RiakCommon.fetchEntityByIdSync(tablet.getLevel1AccountId(), Level1AccountEntity.class, device).getLevel3DNAAccountId());

        await(attached.detachLevel1Account(tablet, device));
        assertFalse(Level3DNAAccountEntity.fetchSync(account.getLevel3DNAAccountId(), device).getRiakLinks().contains(tabletLink));
        assertNull(RiakCommon.fetchEntityByIdSync(tablet.getLevel1AccountId(), Level1AccountEntity.class, device).getLevel3DNAAccountId());
    }

    @Test
    public void createFromJunitAttachesWithoutStoring() throws Exception {
        Token device = StandIns.newDevice();
        // The parts are assembled by hand from a user state and level1 and level2 accounts instead
        // of through registration.
        UserState state = await(UserStateHelper.constructUserStateFromSocialNetworkWithAccessToken("fb-token-carol", SocialNetworks.Facebook, device));
        Level1AccountEntity level1 = await(Level1AccountEntity.fetchOrCreate(device));
        Level2Account level2 = await(Level2AccountEntity.fetchOrCreate(state.getSocialNetworkUserId(), state.getUserStateId(),
                SocialNetworks.Facebook, "fb-token-carol", 0, "r", device));
        String id = "SocialDNA_junit_" + device.getAccountId();

        // The junit constructor uses the given id and takes the name from the user state, never
        // saves the level3 record, yet still points the level1 and level2 accounts at the new id.
        Level3DNAAccountEntity built = await(Level3DNAAccountEntity.createFromJunitWithGivenIdAndWithoutSaving(id, state, level1, level2, device));
        assertEquals(id, built.getLevel3DNAAccountId());
        assertEquals("Carol White", built.getName());
        assertNull(Level3DNAAccountEntity.fetchSync(id, device));
        assertEquals(id, RiakCommon.fetchEntityByIdSync(device.getAccountId(), Level1AccountEntity.class, device).getLevel3DNAAccountId());
        assertEquals(id, Level2AccountEntity.fetchSync(level2.getLevel2AcountId(), device).getLevel3DNAAccountId());
    }
}
