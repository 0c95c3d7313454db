/*
 * Checks the storage jobs of level2 accounts, level3 accounts, the per-day key indexes and the
 * update start time against the Riak store started through StandIns. This class never clears the
 * store, so each test takes a fresh device token and builds its ids from it to avoid colliding
 * with earlier data.
 */
package entities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.StandIns.await;

import com.basho.riak.client.RiakLink;

import constants.Dates;
import constants.SocialNetworks;
import constants.Tags;

import entities.interfaces.Level2Account;

import identity.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;

import riak.RiakCommon;

import support.StandIns;

/**
 * The storage jobs, through the Riak stand-in.
 */
public class StorageTest {

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    /**
     * Creates a Facebook level2 account with state-1 and token-1 expiring now; fetchOrCreate
     * stores it only when no account exists for the user id.
     */
    private static Level2Account newLevel2(String userId, Token token) throws Exception {
        return await(Level2AccountEntity.fetchOrCreate(userId, "state-1", SocialNetworks.Facebook, "token-1",
                DateTime.now().getMillis(), "refresh", token));
    }

    @Test
    public void level2AccountJobs() throws Exception {
        Token token = StandIns.newDevice();
        String userId = "storage-" + token.getAccountId();
        Level2Account created = newLevel2(userId, token);
        // A second fetchOrCreate with other arguments returns the stored account unchanged, so its
        // state is still state-1.
        Level2Account again = await(Level2AccountEntity.fetchOrCreate(userId, "state-other", SocialNetworks.Facebook, "token-other", 0, null, token));
        assertEquals(created.getLevel2AcountId(), again.getLevel2AcountId());
        assertEquals("state-1", again.getUserStateId());

        // An expiry of "0" means no expiry and is stored as fifty years from today; "3600" counts
        // seconds, so that update expires about an hour ahead, checked with a one-minute
        // tolerance.
        Level2Account forever = await(created.updateAccessToken("token-2", "0", "r2", token));
        assertEquals(LocalDate.now().plusYears(50), new LocalDate(forever.getTimeWhenTokenWillBeExpiredMillis()));
        Level2Account hour = await(created.updateAccessToken("token-3", "3600", "r3", token));
        long expectedMillis = DateTime.now().plusHours(1).getMillis();
        assertTrue(Math.abs(hour.getTimeWhenTokenWillBeExpiredMillis() - expectedMillis) < 60000);
        assertEquals("token-3", Level2AccountEntity.fetchSync(created.getLevel2AcountId(), token).getAccessToken());

        // Attaching a level3 id must leave the creation time and access token as stored.
        await(hour.attachLevel3DNAAccount("level3-x", token));
        Level2Account attached = await(Level2AccountEntity.fetch(created.getLevel2AcountId(), token));
        assertEquals("level3-x", attached.getLevel3DNAAccountId());
        assertEquals(created.getCreationTime(), attached.getCreationTime());
        assertEquals("token-3", attached.getAccessToken());

        // Detach is tried asynchronously and through the synchronous variant, each after a fresh
        // attach, and both clear the stored level3 id.
        await(attached.detachFromLevel3DNAAccount(token));
        assertNull(Level2AccountEntity.fetchSync(created.getLevel2AcountId(), token).getLevel3DNAAccountId());
        await(attached.attachLevel3DNAAccount("level3-y", token));
        ((Level2AccountEntity) Level2AccountEntity.fetchSync(created.getLevel2AcountId(), token)).detachFromLevel3DNAAccountSync(token);
        assertNull(Level2AccountEntity.fetchSync(created.getLevel2AcountId(), token).getLevel3DNAAccountId());

        Level2AccountEntity stored = (Level2AccountEntity) Level2AccountEntity.fetchSync(created.getLevel2AcountId(), token);
        // Each update records the id it replaces in this device's Facebook state history, so going
        // from state-1 to state-2 to state-3 leaves state-1 and state-2 there, in that order.
        await(stored.updateUserStateId("state-2", token));
        Level2AccountEntity second = (Level2AccountEntity) Level2AccountEntity.fetchSync(created.getLevel2AcountId(), token);
        assertEquals("state-2", second.getUserStateId());
        second.updateUserStateIdSync("state-3", token);
        assertEquals("state-3", Level2AccountEntity.fetchSync(created.getLevel2AcountId(), token).getUserStateId());
        StateHistoryEntity history = RiakCommon.fetchEntityByIdSync(
                StateHistoryEntity.createStateHistoryId(SocialNetworks.Facebook, token), StateHistoryEntity.class, token);
        assertEquals(Arrays.asList("state-1", "state-2"), history.getUserStateIds());

        // A missing account resolves to null rather than failing the future.
        assertNull(await(Level2AccountEntity.fetch("Facebook_nobody", token)));
    }

    @Test
    public void level3AccountKeepsLinksTransactionsAndInvitedFriends() throws Exception {
        Token token = StandIns.newDevice();
        Map<String, TreeSet<Level3DNAAccountEntity.Transaction>> transactions = new HashMap<>();
        TreeSet<Level3DNAAccountEntity.Transaction> facebookTransactions = new TreeSet<>();
        facebookTransactions.add(new Level3DNAAccountEntity.Transaction("Facebook", "Facebook_1", Level3DNAAccountEntity.Transaction.ACTION_ADD));
        transactions.put("Facebook", facebookTransactions);
        // Builds a level3 account with every nested part filled: one add transaction, a MAIN
        // context scored 12, a friend bundle with a network friend, a DNA friend and an invited
        // id, and links to the level1 and level2 accounts.
        Map<String, Level3DNAAccountEntity.ContextBundle> contexts = new HashMap<>();
        contexts.put("Facebook", new Level3DNAAccountEntity.ContextBundle("Facebook_1",
                Collections.singleton(new ContextVO("MAIN", 12, ContextVO.Rank.byScore(12)))));
        Set<UserProfileVO> friends = Collections.singleton(new UserProfileVO("2", "Bob", "male", "ru_RU", null, null, 1, "Facebook"));
        Set<Level3DNAAccountEntity.SocialDnaProfile> dnaFriends = Collections.singleton(new Level3DNAAccountEntity.SocialDnaProfile(
                "SocialDNA_friend", "Carol", "female", "en_GB", null, null, contexts));
        Map<String, Level3DNAAccountEntity.FriendBundle> friendBundles = new HashMap<>();
        friendBundles.put("Facebook", new Level3DNAAccountEntity.FriendBundle("Facebook_1", friends, dnaFriends, Collections.singleton("3")));
        List<RiakLink> links = new ArrayList<>();
        links.add(new RiakLink("level1.account", token.getAccountId(), Tags.LEVEL_1_ACCOUNTS.name()));
        links.add(new RiakLink("level2.account", "Facebook_1", Tags.LEVEL_2_ACCOUNTS.name()));
        String id = "SocialDNA_" + token.getAccountId();
        Level3DNAAccountEntity account = new Level3DNAAccountEntity(id, "SocialDNA", "Alice", "female", "en_US", null, null, true,
                transactions, contexts, friendBundles, "2014-03-07", links);
        await(RiakCommon.storeEntity(account, token));

        Level3DNAAccountEntity read = await(Level3DNAAccountEntity.fetch(id, token));
        // Links are compared as sets, so their stored order is not checked.
        assertEquals(new HashSet<>(links), new HashSet<>(read.getRiakLinks()));
        assertEquals("2014-03-07", read.getCreationTime());
        Level3DNAAccountEntity.Transaction transaction = read.getTransactionSetForEachNetwork().get("Facebook").first();
        // The transaction must compare equal and also keep its exact timestamp through the round
        // trip.
        assertEquals(facebookTransactions.first(), transaction);
        assertEquals(facebookTransactions.first().getTimestamp(), transaction.getTimestamp());
        Level3DNAAccountEntity.FriendBundle bundle = read.getFriendsBundleForEachNetworkMap().get("Facebook");
        assertEquals(Collections.singleton("3"), bundle.getInvitedFriends());
        assertEquals(friends, bundle.getFriends());
        assertEquals("Carol", bundle.getSocialDNAfriends().iterator().next().getName());
        assertEquals(12, read.getDnaContexts().iterator().next().getScore(), 0.0);
        assertNotNull(Level3DNAAccountEntity.fetchSync(id, token));
    }

    @Test
    public void keysByCreationDay() throws Exception {
        Token token = StandIns.newDevice();
        Level2Account level2 = newLevel2("keys-" + token.getAccountId(), token);
        LocalDate today = LocalDate.now();
        // Keys are indexed by creation day: today's list holds the new account and yesterday's is
        // empty.
        assertTrue(await(Level2AccountEntity.grabAllKeysByDate(today, token)).contains(level2.getLevel2AcountId()));
        assertTrue(await(Level2AccountEntity.grabAllKeysByDate(today.minusDays(1), token)).isEmpty());

        String level3Id = "SocialDNA_keys_" + token.getAccountId();
        // The creation day is given explicitly as today's ISO date, which the day lookup below
        // matches.
        await(RiakCommon.storeEntity(new Level3DNAAccountEntity(level3Id, "SocialDNA", "K", null, null, null, null, true,
                null, null, null, today.toString(), null), token));
        assertTrue(await(Level3DNAAccountEntity.grabAllKeysByDate(today, token)).contains(level3Id));

        // The full scan returns one list per day from BEGINNING_OF_TIME to today inclusive, hence
        // the plus one; index 0 is the first day and days - 1 is today.
        int days = Days.daysBetween(Dates.BEGINNING_OF_TIME.asDate(), today).getDays() + 1;
        List<List<String>> level2Days = new ArrayList<>();
        for (List<String> eachDay : await(Level2AccountEntity.grabAllKeysFromBeginningOfTime(token))) {
            level2Days.add(eachDay);
        }
        assertEquals(days, level2Days.size());
        assertTrue(level2Days.get(days - 1).contains(level2.getLevel2AcountId()));
        // Nothing was created on the first day, so its list is empty.
        assertTrue(level2Days.get(0).isEmpty());
        List<List<String>> level3Days = new ArrayList<>();
        for (List<String> eachDay : await(Level3DNAAccountEntity.grabAllKeysFromBeginningOfTime(token))) {
            level3Days.add(eachDay);
        }
        assertEquals(days, level3Days.size());
        assertTrue(level3Days.get(days - 1).contains(level3Id));
    }

    @Test
    public void timeStartUpdateLastStoreWins() throws Exception {
        Token token = StandIns.newDevice();
        // A device that never stored a start time reads null; each later store replaces the value,
        // whether through the future or the synchronous call.
        assertNull(await(TimeStartUpdateEntity.fetch(token)));
        await(TimeStartUpdateEntity.store(new TimeStartUpdateEntity(111L), token));
        assertEquals(111L, await(TimeStartUpdateEntity.fetch(token)).getStartUpdateTime());
        TimeStartUpdateEntity.storeSync(new TimeStartUpdateEntity(222L), token);
        assertEquals(222L, TimeStartUpdateEntity.fetchSync(token).getStartUpdateTime());
    }
}
