package util;

import constants.SocialNetworks;

import java.util.UUID;

public class AccountIdGenerator {

    /**
     * The same id for the same network user, e.g. "Facebook_100001".
     */
    public static String createIdBasedOnSocialNetwork(String socialNetworkUserId, SocialNetworks socialNetwork) {
        // The same user on the same network always gives the same id, e.g. Facebook and 100001
        // give "Facebook_100001".
        return socialNetwork.name() + "_" + socialNetworkUserId;
    }

    /**
     * The network user's id followed by the current time in millis, so each call gives a new id.
     */
    public static String createIdBasedOnSocialNetworkWithDate(String socialNetworkUserId, SocialNetworks socialNetwork) {
        // For example, this gives "Facebook_100001_" followed by the millis. Two calls in the same
        // millisecond give the same id.
        return createIdBasedOnSocialNetwork(socialNetworkUserId, socialNetwork) + "_" + System.currentTimeMillis();
    }

    /**
     * A random UUID follows the network name, so the id does not depend on any user.
     */
    public static String createRandomIdWithSocialNetworkPrefix(SocialNetworks socialNetwork) {
        return socialNetwork.name() + "_" + UUID.randomUUID().toString();
    }
}
