/*
 * Checks AccountIdGenerator's rules: the network id is the same for the same user and network and
 * differs between networks, the dated id starts with it and changes over time, and prefixed random
 * ids differ on each call.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import constants.SocialNetworks;

import org.junit.Test;

public class AccountIdGeneratorTest {

    @Test
    public void idRules() throws Exception {
        String level2Id = AccountIdGenerator.createIdBasedOnSocialNetwork("100001", SocialNetworks.Facebook);
        assertEquals(level2Id, AccountIdGenerator.createIdBasedOnSocialNetwork("100001", SocialNetworks.Facebook));
        assertNotEquals(level2Id, AccountIdGenerator.createIdBasedOnSocialNetwork("100001", SocialNetworks.Vkontakte));

        String stateId = AccountIdGenerator.createIdBasedOnSocialNetworkWithDate("100001", SocialNetworks.Facebook);
        assertTrue(stateId.startsWith(level2Id));
        // The 2 ms pause assumes the time part of the dated id changes within that span.
        Thread.sleep(2);
        assertNotEquals(stateId, AccountIdGenerator.createIdBasedOnSocialNetworkWithDate("100001", SocialNetworks.Facebook));

        String dnaId = AccountIdGenerator.createRandomIdWithSocialNetworkPrefix(SocialNetworks.SocialDNA);
        assertTrue(dnaId.startsWith(SocialNetworks.SocialDNA.name()));
        assertNotEquals(dnaId, AccountIdGenerator.createRandomIdWithSocialNetworkPrefix(SocialNetworks.SocialDNA));
    }
}
