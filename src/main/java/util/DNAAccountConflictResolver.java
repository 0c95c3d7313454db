/*
 * Merges a DNA account reached from a device into the DNA account already tied to a social
 * network. The work is one chain of futures built with flatMap, so steps run one after another on
 * Riak's execution context, and each step receives the staying account that the previous step
 * returned. Networks are merged first, then device links, and last the device's account is stored
 * as an inactive copy; a failure at any step skips the rest and fails the result.
 */
package util;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.RiakLink;

import constants.SocialNetworks;
import constants.Tags;

import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.interfaces.Level2Account;
import entities.interfaces.UserState;

import helpers.UserStateHelper;

import identity.Token;

import java.util.Map;

import jmonitor.JMonitor;
import jmonitor.JMonitorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import riak.Riak;
import riak.RiakCommon;

import scala.concurrent.Future;

public class DNAAccountConflictResolver {

    private static final Logger logger = LoggerFactory.getLogger(DNAAccountConflictResolver.class);

    /**
     * The network's account stays and takes in the device's account: each network that it lacks
     * (level2 account and stored user state) and each device linked to it. Where both hold a
     * network, the staying account keeps its own and the other level2 account is detached. The
     * device's account is then stored inactive. Resolves to the staying account.
     */
    public static Future<Level3DNAAccountEntity> mergeTwoConflictsAccounts(final Level3DNAAccountEntity level3RelatedToSocialNetwork,
                                                                         final Level3DNAAccountEntity level3RelatedToDevice,
                                                                         final Token token) {
        logger.info("mergeTwoConflictsAccounts() : " + level3RelatedToDevice.getLevel3DNAAccountId() + " into " + level3RelatedToSocialNetwork.getLevel3DNAAccountId());
        final JMonitor monitor = JMonitorFactory.start("DATA: DNAAccountConflictResolver.mergeTwoConflictsAccounts");

        // Seeds the chain; with no networks and no device links it goes straight to storing the
        // inactive copy.
        Future<Level3DNAAccountEntity> mergedFuture = Futures.successful(level3RelatedToSocialNetwork);

        // The map key is the network's name; it must be a SocialNetworks constant name, since
        // valueOf turns it back below and otherwise fails the future with
        // IllegalArgumentException.
        for (final Map.Entry<String, Level3DNAAccountEntity.ContextBundle> eachNetwork : level3RelatedToDevice.getContextBundleForEachNetworkMap().entrySet()) {
            mergedFuture = mergedFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
                @Override
                public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity stayingAccount) {
                    // Checked against the account handed on by the previous step, not the one
                    // passed in.
                    final boolean alreadyHeld = stayingAccount.getContextBundleForEachNetworkMap().containsKey(eachNetwork.getKey());
                    // The level2 account is fetched for both branches, since detaching and merging
                    // each need it.
                    return Level2AccountEntity.fetch(eachNetwork.getValue().getLevel2AccountId(), token)
                            .flatMap(new Mapper<Level2Account, Future<Level3DNAAccountEntity>>() {
                                @Override
                                public Future<Level3DNAAccountEntity> apply(final Level2Account level2Account) {
                                    // Both accounts hold this network: the device side's level2
                                    // account is detached, and the staying account passes on
                                    // unchanged.
                                    if (alreadyHeld) {
                                        return level2Account.detachFromLevel3DNAAccount(token).map(new Mapper<Void, Level3DNAAccountEntity>() {
                                            @Override
                                            public Level3DNAAccountEntity apply(Void parameter) {
                                                return stayingAccount;
                                            }
                                        }, Riak.getExecutionContext());
                                    }
                                    // Otherwise the network's stored user state is loaded through
                                    // the level2 account's user state id and merged in.
                                    return UserStateHelper.fetchUserState(level2Account.getUserStateId(), SocialNetworks.valueOf(eachNetwork.getKey()), token)
                                            .flatMap(new Mapper<UserState, Future<Level3DNAAccountEntity>>() {
                                                @Override
                                                public Future<Level3DNAAccountEntity> apply(UserState userState) {
                                                    // updateWithSocialNetwork's result becomes the
                                                    // staying account for the next step.
                                                    return stayingAccount.updateWithSocialNetwork(userState, level2Account, token);
                                                }
                                            }, Riak.getExecutionContext());
                                }
                            }, Riak.getExecutionContext());
                }
            }, Riak.getExecutionContext());
        }

        for (final RiakLink eachLink : level3RelatedToDevice.getRiakLinks()) {
            // Only links tagged LEVEL_1_ACCOUNTS are moved; other links stay with the device's
            // account.
            if (!eachLink.getTag().equals(Tags.LEVEL_1_ACCOUNTS.name())) {
                continue;
            }
            mergedFuture = mergedFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
                @Override
                public Future<Level3DNAAccountEntity> apply(Level3DNAAccountEntity stayingAccount) {
                    // Rebuilt from the link key and the device side's DNA account id, then
                    // attached to the staying account.
                    Level1AccountEntity device = new Level1AccountEntity(eachLink.getKey(), level3RelatedToDevice.getLevel3DNAAccountId());
                    return stayingAccount.attachLevel1Account(device, token);
                }
            }, Riak.getExecutionContext());
        }

        return mergedFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity stayingAccount) {
                // A copy of the device's account, identical but for false in place of its active
                // flag, so its maps, transactions and links stay as they were.
                Level3DNAAccountEntity inactiveAccount = new Level3DNAAccountEntity(level3RelatedToDevice.getLevel3DNAAccountId(),
                        level3RelatedToDevice.getSocialNetworkName(), level3RelatedToDevice.getName(), level3RelatedToDevice.getGender(),
                        level3RelatedToDevice.getLocale(), level3RelatedToDevice.getEmail(), level3RelatedToDevice.getPictureUrl(), false,
                        level3RelatedToDevice.getTransactionSetForEachNetwork(), level3RelatedToDevice.getContextBundleForEachNetworkMap(),
                        level3RelatedToDevice.getFriendsBundleForEachNetworkMap(), level3RelatedToDevice.getCreationTime(),
                        level3RelatedToDevice.getRiakLinks());
                // storeEntity replaces the object under the same key; the chain resolves to the
                // staying account, not this copy.
                return RiakCommon.storeEntity(inactiveAccount, token).map(new Mapper<Void, Level3DNAAccountEntity>() {
                    @Override
                    public Level3DNAAccountEntity apply(Void parameter) {
                        return stayingAccount;
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Level3DNAAccountEntity>() {
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                // Runs on success and on failure; andThen leaves the returned future's value or
                // failure untouched.
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }
}
