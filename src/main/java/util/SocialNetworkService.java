/*
 * Links a social network login to the caller's accounts and returns the resulting
 * Level3DNAAccountEntity as a future. It first builds a UserState from the network access token.
 * It then fetches or creates the Level2 account for that network user, refreshes its token and
 * looks up any Level3 account linked to it. Next it fetches or creates the Level1 account for the
 * Token and looks up any Level3 account linked to that. A final step picks one of five outcomes
 * from the two lookups. Bundle carries the partial results between stages, and every stage runs on
 * Riak's execution context with its own JMonitor that is stopped once the stage's future
 * completes.
 */
package util;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import constants.SocialNetworks;

import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.interfaces.Level2Account;
import entities.interfaces.UserState;

import exceptions.ServiceException;

import helpers.UserStateHelper;

import identity.Token;

import java.util.concurrent.Callable;

import jmonitor.JMonitor;
import jmonitor.JMonitorFactory;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import riak.Riak;

import scala.concurrent.Future;

public class SocialNetworkService {

    private static final Logger logger = LoggerFactory.getLogger(SocialNetworkService.class);


    /**
     * Entry point for the whole flow. numberOfSecondsUntilTokenExpire must parse as an int because
     * Integer.parseInt is applied to it in the first stage; a non-numeric value fails the returned
     * future with NumberFormatException rather than throwing here.
     */
    public static Future<Level3DNAAccountEntity> registerSocialNetwork(final String socialNetworkAccessToken,
                                                                      final String numberOfSecondsUntilTokenExpire,
                                                                      final String refreshDate,
                                                                      final SocialNetworks socialNetwork,
                                                                      final Token token){
        logger.info("SocialNetworkService : registerSocialNetwork()");

        // The monitor starts before any asynchronous work and is stopped only in the andThen
        // callback at the end, so it measures the full chain, including both stages and the final
        // decision.
        final JMonitor monitor = JMonitorFactory.start("DATA: SocialNetworkService.registerSocialNetwork");

        final Future<UserState> userStateFuture = UserStateHelper.constructUserStateFromSocialNetworkWithAccessToken(socialNetworkAccessToken, socialNetwork, token);

        // Stage one returns a Bundle where only userState, level2Account and
        // level3relatedToSocialNetwork may be set; the Level1 slots are left null for stage two to
        // fill.
        final Future<Bundle> firstBundleFuture = findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2(userStateFuture,socialNetworkAccessToken, numberOfSecondsUntilTokenExpire, refreshDate, token);
        // Stage two flatMaps on the stage-one future, so the Level1 lookup starts only after the
        // Level2 work has finished, and a failure in stage one skips it entirely.
        final Future<Bundle> completedBundleFuture = findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist(firstBundleFuture, token);

        final Future<Level3DNAAccountEntity> resultLevel3 =  completedBundleFuture.flatMap(new Mapper<Bundle, Future<Level3DNAAccountEntity>>(){
            @Override
            public Future<Level3DNAAccountEntity> apply(final Bundle completedBundle) {
                // The outcome depends on which of the two Level3 references are null and whether
                // their ids match. For example, if the Level2 account points at account A and the
                // Level1 account also points at A, the fourth branch returns A unchanged. If the
                // Level1 account points at B instead, the fifth branch merges A and B. If neither
                // points anywhere, a new Level3 account is created from the user state, Level1 and
                // Level2 accounts.
                if(completedBundle.level3relatedToSocialNetwork==null && completedBundle.level3relatedToLevel1account==null){
                    logger.info("SocialNetworkService : registerSocialNetwork() : new user with new device");
                    return Level3DNAAccountEntity.create(completedBundle.userState, completedBundle.level1AccountEntity, completedBundle.level2Account, token);
                }

                // The network is already linked to a Level3 account but this Token's Level1
                // account is not, so the existing Level3 account takes on the Level1 account.
                if(completedBundle.level3relatedToSocialNetwork!=null && completedBundle.level3relatedToLevel1account==null){
                    logger.info("SocialNetworkService : registerSocialNetwork() : user try to use previously attached network on new device");
                    return completedBundle.level3relatedToSocialNetwork.attachLevel1Account(completedBundle.level1AccountEntity, token);
                }

                // The Level1 account already has a Level3 account but the network does not, so
                // that account is updated with the new user state and Level2 account.
                if(completedBundle.level3relatedToSocialNetwork==null && completedBundle.level3relatedToLevel1account!=null){
                    logger.info("SocialNetworkService : registerSocialNetwork() : user try to attach new network to existing level3 account");
                    return completedBundle.level3relatedToLevel1account.updateWithSocialNetwork(completedBundle.userState, completedBundle.level2Account, token);
                }

                // Both ids are compared with equals on the social-network side, so that side's
                // getLevel3DNAAccountId() result is dereferenced whenever both references are
                // non-null.
                if(completedBundle.level3relatedToSocialNetwork!=null && completedBundle.level3relatedToLevel1account!=null && completedBundle.level3relatedToSocialNetwork.getLevel3DNAAccountId().equals(completedBundle.level3relatedToLevel1account.getLevel3DNAAccountId())){
                    logger.info("SocialNetworkService : registerSocialNetwork() : user try to attach existing network to existing level3 without conflicts (possible only by mistake)");
                    return Futures.successful(completedBundle.level3relatedToSocialNetwork);
                }

                if(completedBundle.level3relatedToSocialNetwork!=null && completedBundle.level3relatedToLevel1account!=null && !completedBundle.level3relatedToSocialNetwork.getLevel3DNAAccountId().equals(completedBundle.level3relatedToLevel1account.getLevel3DNAAccountId())){
                    logger.info("SocialNetworkService : registerSocialNetwork() : case of mergering level3 accounts");
                    return DNAAccountConflictResolver.mergeTwoConflictsAccounts(completedBundle.level3relatedToSocialNetwork, completedBundle.level3relatedToLevel1account, token);
                }


                // Throwing inside the Mapper does not reach the caller directly; it fails
                // resultLevel3 with this ServiceException, tagged with the Token's account id.
                throw new ServiceException("Unable connect the network", token.getAccountId());
            }
        }, Riak.getExecutionContext());

        // andThen yields a future with the same value or failure as resultLevel3, and the callback
        // runs in both cases, so the monitor stops even when a branch fails.
        return resultLevel3.andThen(new OnComplete<Level3DNAAccountEntity>() {
            @Override
            public void onComplete(final Throwable throwable, final Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Stage one of the flow: Level2 fetch-or-create, then an access-token update, then an optional
     * Level3 fetch, each chained by flatMap so every step sees the previous step's result.
     */
    private static Future<Bundle> findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2(
            final Future<UserState> userStateFuture, final String socialNetworkAccessToken, final String numberOfSecondsUntilTokenExpire,
            final String refreshDate, final Token token){

        final JMonitor monitor = JMonitorFactory.start("DATA: SocialNetworkService.findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2");

        final Future<Bundle> level3DNAAccountEntityFuture = userStateFuture.flatMap(new Mapper<UserState, Future<Bundle>>() {
            @Override
            public Future<Bundle> apply(final UserState userState) {
                logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : fetch or create new level2account");

                // The expiry passed here is an absolute epoch time in milliseconds: for "3600" it
                // is the current time plus one hour. SocialNetworks.valueOf fails this future with
                // IllegalArgumentException if the stored network name matches no constant.
                final Future<Level2Account> level2AccountFuture = Level2AccountEntity.fetchOrCreate(userState.getSocialNetworkUserId(), userState.getUserStateId(), SocialNetworks.valueOf(userState.getSocialNetworkName()),socialNetworkAccessToken,
                        DateTime.now().plusSeconds(Integer.parseInt(numberOfSecondsUntilTokenExpire)).getMillis(),refreshDate, token);
                return level2AccountFuture.flatMap(new Mapper<Level2Account, Future<Bundle>>() {
                    @Override
                    public Future<Bundle> apply(final Level2Account fetchedOrCreatedLevel2Account) {
                        logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : update accessToken in level2account");

                        // The token is written again after fetchOrCreate, so an account that
                        // already existed also gets the new token. This call receives the raw
                        // seconds string rather than the computed milliseconds.
                        final Future<Level2Account> updateAccessTokenFuture = fetchedOrCreatedLevel2Account.updateAccessToken(socialNetworkAccessToken, numberOfSecondsUntilTokenExpire, refreshDate, token);

                        final Future<Bundle> fetchLevel3DNAAccountEntityFuture = updateAccessTokenFuture.flatMap(new Mapper<Level2Account, Future<Bundle>>() {
                            @Override
                            public Future<Bundle> apply(final Level2Account updatedLevel2account) {
                                // A Level2 account with no Level3 id yields a Bundle with a null
                                // level3relatedToSocialNetwork, which later counts as no link on
                                // the network side.
                                if (updatedLevel2account.getLevel3DNAAccountId() == null) {
                                    logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : current level2account does not related to dnaAccount");

                                    final Bundle resultBundle = new Bundle(userState, null, updatedLevel2account, null, null);
                                    return Futures.successful(resultBundle);
                                }

                                logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : current level2account has related to dnaAccount");

                                return Level3DNAAccountEntity.fetch(updatedLevel2account.getLevel3DNAAccountId(), token).flatMap(new Mapper<Level3DNAAccountEntity, Future<Bundle>>() {
                                    @Override
                                    public Future<Bundle> apply(final Level3DNAAccountEntity fetchedLevel3) {
                                        // A stored Level3 id whose fetch yields null is handled
                                        // the same as no id at all, so a dangling reference does
                                        // not fail the flow.
                                        if (fetchedLevel3 == null) {
                                            logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : there is no dnaAccount");
                                            final Bundle resultBundle = new Bundle(userState, null, updatedLevel2account, null, null);
                                            return Futures.successful(resultBundle);
                                        }

                                        logger.info("SocialNetworkService : findLevel3ByUserStateAndUpdateAccessTokeInsideLevel2OrCreateLevel2() : there is dnaAccount");
                                        // The fetched account goes in the fourth constructor slot,
                                        // level3relatedToSocialNetwork; the fifth stays null until
                                        // stage two.
                                        final Bundle resultBundle = new Bundle(userState, null, updatedLevel2account, fetchedLevel3, null);
                                        return Futures.successful(resultBundle);

                                    }
                                }, Riak.getExecutionContext());
                            }
                        }, Riak.getExecutionContext());

                        return fetchLevel3DNAAccountEntityFuture;
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());

        return level3DNAAccountEntityFuture.andThen(new OnComplete<Bundle>() {
            @Override
            public void onComplete(Throwable throwable, Bundle bundle) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Stage two: copies userState, level2Account and level3relatedToSocialNetwork from the given
     * Bundle unchanged, and adds the Level1 account plus any Level3 account it points to.
     */
    private static Future<Bundle> findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist(final Future<Bundle> bundleFuture, final Token token){
        final JMonitor monitor = JMonitorFactory.start("DATA: SocialNetworkService.findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist");
        final Future<Bundle> completedBunldeFuture = bundleFuture.flatMap(new Mapper<Bundle, Future<Bundle>>() {
            @Override
            public Future<Bundle> apply(final Bundle givenBundle) {
                logger.info("SocialNetworkService : findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist() : first check is user already have level1account on this device connected to dnaAccount");

                // The Level1 account is keyed by the Token alone and is created here if absent.
                // This means the creation branch of the final decision always has a Level1 account
                // to pass on.
                final Future<Level1AccountEntity> level1AccountFuture = Level1AccountEntity.fetchOrCreate(token);
                final Future<Bundle> resultBundle = level1AccountFuture.flatMap(new Mapper<Level1AccountEntity, Future<Bundle>>() {
                    @Override
                    public Future<Bundle> apply(final Level1AccountEntity fetchedOrCreatedLevel1account) {
                        if(fetchedOrCreatedLevel1account.getLevel3DNAAccountId()==null){
                            logger.info("SocialNetworkService : findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist() : user does not have level1account on this device connected to dnaAccount");
                            // Futures.future runs the Callable on the Riak execution context. The
                            // resulting Bundle equals the given one with the Level1 account added
                            // and level3relatedToLevel1account left null.
                            return Futures.future(new Callable<Bundle>() {
                                @Override
                                public Bundle call() throws Exception {
                                    return new Bundle(givenBundle.userState, fetchedOrCreatedLevel1account, givenBundle.level2Account, givenBundle.level3relatedToSocialNetwork, null);
                                }
                            }, Riak.getExecutionContext());
                        }else{
                            logger.info("SocialNetworkService : findLevel3AccountAtachedToThisLevel1AccountAndCreateLevel1AccountIfNotExist() : user has level1account on this device connected to dnaAccount");
                            // If this fetch yields null, the fifth slot is null, and the final
                            // decision treats the Level1 account as unlinked.
                            return Level3DNAAccountEntity.fetch(fetchedOrCreatedLevel1account.getLevel3DNAAccountId(), token).flatMap(new Mapper<Level3DNAAccountEntity, Future<Bundle>>() {
                                @Override
                                public Future<Bundle> apply(Level3DNAAccountEntity fetchedOldLevel3account) {
                                    return Futures.future(new Callable<Bundle>() {
                                        @Override
                                        public Bundle call() throws Exception {
                                            return new Bundle(givenBundle.userState, fetchedOrCreatedLevel1account, givenBundle.level2Account, givenBundle.level3relatedToSocialNetwork, fetchedOldLevel3account);
                                        }
                                    }, Riak.getExecutionContext());
                                }
                            }, Riak.getExecutionContext());

                        }
                    }
                }, Riak.getExecutionContext());

                return resultBundle;
            }
        }, Riak.getExecutionContext());

        // Stops this stage's monitor on success or failure, without changing the Bundle or error
        // passed on.
        return completedBunldeFuture.andThen(new OnComplete<Bundle>() {
            @Override
            public void onComplete(Throwable throwable, Bundle bundle) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }



    // Accounts gathered step by step while connecting a social network
    public static class Bundle {
        /**
         * Built from the access token before stage one and copied unchanged through both stages,
         * so every branch of the final decision sees the same user state.
         */
        public final UserState userState;
        public final Level1AccountEntity level1AccountEntity;
        public final Level2Account level2Account;
        /**
         * Filled in stage one from the Level2 account's link; null when the network has no Level3
         * account or the linked one could not be fetched.
         */
        public final Level3DNAAccountEntity level3relatedToSocialNetwork;
        /**
         * Filled only in stage two from the Level1 account's link; null in every Bundle that stage
         * one produces.
         */
        public final Level3DNAAccountEntity level3relatedToLevel1account;

        /**
         * Arguments are positional and the last two share a type, so swapping them still compiles
         * but moves a link from one side of the final decision to the other.
         */
        public Bundle(UserState userState, Level1AccountEntity level1AccountEntity, Level2Account level2Account, Level3DNAAccountEntity level3relatedToSocialNetwork, Level3DNAAccountEntity level3relatedToLevel1account) {
            this.userState = userState;
            this.level1AccountEntity = level1AccountEntity;
            this.level2Account = level2Account;
            this.level3relatedToSocialNetwork = level3relatedToSocialNetwork;
            this.level3relatedToLevel1account = level3relatedToLevel1account;
        }
    }
}
