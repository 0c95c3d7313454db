/*
 * Chooses the NetworkProvider for a network: Facebook and Vkontakte each get their provider's
 * getInstance with the given execution context.
 */
package helpers.inside;

import constants.SocialNetworks;

import entities.interfaces.NetworkProvider;

import helpers.inside.fb.FbNetwokProvider;
import helpers.inside.vk.VkNetworkProvider;

import scala.concurrent.ExecutionContext;

public class NetworkProviderFactory {

    public static NetworkProvider createProvider(SocialNetworks socialNetwork, ExecutionContext executionContext) {
        switch (socialNetwork) {
            case Facebook:
                return FbNetwokProvider.getInstance(executionContext);
            case Vkontakte:
                return VkNetworkProvider.getInstance(executionContext);
            default:
                // Any other SocialNetworks value fails here with IllegalArgumentException.
                throw new IllegalArgumentException("Illegal social network");
        }
    }
}
