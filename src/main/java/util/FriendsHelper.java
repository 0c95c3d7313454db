/*
 * Splits a user's network friends into those whose level2 account is attached to a stored level3
 * account and those that are not, asynchronously on the Riak execution context. divideFriends
 * starts one findSocialDnaProfile lookup per friend, gathers them with Futures.sequence, then
 * pairs each result with its friend by position, so the friend list and the future list must keep
 * the same order. findSocialDnaProfile chains a level2 fetch into a level3 fetch and turns a
 * broken link into a null profile rather than a failure. A JMonitor timer spans the whole run.
 */
package util;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import constants.SocialNetworks;

import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.Level3DNAAccountEntity.FriendBundle;
import entities.common.Level3DNAAccountEntity.SocialDnaProfile;
import entities.common.UserProfileVO;
import entities.interfaces.Level2Account;
import entities.interfaces.UserState;

import identity.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jmonitor.JMonitor;
import jmonitor.JMonitorFactory;

import riak.Riak;

import scala.concurrent.Future;

public class FriendsHelper {

    /**
     * Splits the friends of the user state: a friend whose level2 account is attached to a stored
     * level3 account becomes that account's SocialDnaProfile, the others stay network friends.
     */
    public static Future<FriendBundle> divideFriends(final String level2AccountId, UserState userState, final Token token) {
        // Stopped in the andThen callback, so the timer runs until the lookups and the split
        // finish, on success or failure alike.
        final JMonitor monitor = JMonitorFactory.start("DATA: FriendsHelper.divideFriends");
        // valueOf throws IllegalArgumentException before any lookup starts if the state's network
        // name matches no SocialNetworks constant.
        final SocialNetworks socialNetwork = SocialNetworks.valueOf(userState.getSocialNetworkName());
        // A private copy fixes the order, because the mapper walks this same list again to match
        // friends with results by index.
        final List<UserProfileVO> friends = new ArrayList<>(userState.getFriends());

        List<Future<SocialDnaProfile>> dnaProfileFutures = new ArrayList<>();
        for (UserProfileVO eachFriend : friends) {
            // Friend ids are network user ids; the generator turns each into the level2 account id
            // for the user's own network.
            dnaProfileFutures.add(findSocialDnaProfile(AccountIdGenerator.createIdBasedOnSocialNetwork(eachFriend.getId(), socialNetwork), token));
        }

        // sequence keeps the order of the futures; if any lookup fails, the combined future fails
        // and no bundle is built. With no friends it completes empty and both sets stay empty.
        return Futures.sequence(dnaProfileFutures, Riak.getExecutionContext())
                .map(new Mapper<Iterable<SocialDnaProfile>, FriendBundle>() {
                    @Override
                    public FriendBundle apply(Iterable<SocialDnaProfile> dnaProfiles) {
                        Set<UserProfileVO> networkFriends = new HashSet<>();
                        Set<SocialDnaProfile> socialDnaFriends = new HashSet<>();
                        // The profiles come in the order of the friends
                        Iterator<SocialDnaProfile> dnaProfileIterator = dnaProfiles.iterator();
                        for (UserProfileVO eachFriend : friends) {
                            // There is exactly one profile per friend, since both lists come from
                            // the same friends list, so next() never runs past the end.
                            SocialDnaProfile dnaProfile = dnaProfileIterator.next();
                            // Null means no level2 account, no attached level3 id, or no level3
                            // record; each case leaves the friend a plain network friend.
                            if (dnaProfile == null) {
                                networkFriends.add(eachFriend);
                            } else {
                                socialDnaFriends.add(dnaProfile);
                            }
                        }
                        return new FriendBundle(level2AccountId, networkFriends, socialDnaFriends);
                    }
                }, Riak.getExecutionContext())
                .andThen(new OnComplete<FriendBundle>() {
                    @Override
                    public void onComplete(Throwable throwable, FriendBundle friendBundle) throws Throwable {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());
    }

    /**
     * The profile of the level3 account that the given level2 account is attached to, or null.
     */
    private static Future<SocialDnaProfile> findSocialDnaProfile(String friendLevel2AccountId, final Token token) {
        return Level2AccountEntity.fetch(friendLevel2AccountId, token)
                .flatMap(new Mapper<Level2Account, Future<SocialDnaProfile>>() {
                    @Override
                    public Future<SocialDnaProfile> apply(Level2Account friendLevel2Account) {
                        // Returned as a successful null, not a failure, so one unattached friend
                        // does not fail the whole sequence.
                        if (friendLevel2Account == null || friendLevel2Account.getLevel3DNAAccountId() == null) {
                            return Futures.successful(null);
                        }
                        return Level3DNAAccountEntity.fetch(friendLevel2Account.getLevel3DNAAccountId(), token)
                                .map(new Mapper<Level3DNAAccountEntity, SocialDnaProfile>() {
                                    @Override
                                    public SocialDnaProfile apply(Level3DNAAccountEntity friendLevel3) {
                                        if (friendLevel3 == null) {
                                            return null;
                                        }
                                        return new SocialDnaProfile(friendLevel3.getLevel3DNAAccountId(), friendLevel3.getName(),
                                                friendLevel3.getGender(), friendLevel3.getLocale(), friendLevel3.getEmail(),
                                                friendLevel3.getPictureUrl(), friendLevel3.getContextBundleForEachNetworkMap());
                                    }
                                }, Riak.getExecutionContext());
                    }
                }, Riak.getExecutionContext());
    }
}
