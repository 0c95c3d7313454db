/*
 * One network account's ids, access token and expiry, plus the ids tying it to a user state and a
 * DNA account; changes run as futures taking the caller's Token.
 */
package entities.interfaces;

import identity.Token;

import scala.concurrent.Future;

/**
 * One person's account on one social network.
 */
public interface Level2Account {

    String getLevel2AcountId();

    String getSocialNetworkUserId();

    String getUserStateId();

    String getLevel3DNAAccountId();

    String getSocialNetworkName();

    String getAccessToken();

    long getTimeWhenTokenWillBeExpiredMillis();

    String getRefreshDate();

    String getCreationTime();

    Class getClazz();

    Future<Void> attachLevel3DNAAccount(String level3DNAAccountId, Token token);

    /**
     * DNAAccountConflictResolver calls this to drop a network that the staying account already
     * holds.
     */
    Future<Void> detachFromLevel3DNAAccount(Token token);

    Future<Level2Account> updateAccessToken(String socialNetworkAccessToken,
                                            String numberOfSecondsUntilTokenExpire,
                                            String refreshDate,
                                            Token token);
}
