/*
 * Command-line driver that registers one or more social network accounts against device accounts
 * and prints the result. Arguments are read four at a time, and each group is registered in turn,
 * waiting for its future before the next starts.
 */
package example;

import constants.Contexts;
import constants.SocialNetworks;

import entities.common.ContextVO;
import entities.common.EventQueueEntity;
import entities.common.EventVO;
import entities.common.Level3DNAAccountEntity;

import helpers.UserStateHelper;

import identity.Token;

import java.util.concurrent.TimeUnit;

import riak.Riak;
import riak.RiakCommon;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

import util.SocialNetworkService;

/**
 * Does the host's part: initializes the service layer, then registers each network given on the
 * command line, as groups of four: network access-token expiry-seconds device-account-id. Prints
 * the resulting DNA account and its queued events. The addresses come from the settings (system
 * properties riak.url, facebook.*, vkontakte.*, sqs.*).
 */
public class RegisterExample {

    public static void main(String[] args) throws Exception {
        // Rejects an empty argument list or a partial group of four, exiting with status 2.
        if (args.length == 0 || args.length % 4 != 0) {
            System.err.println("usage: RegisterExample NETWORK ACCESS_TOKEN EXPIRY_SECONDS DEVICE_ID [NETWORK ACCESS_TOKEN EXPIRY_SECONDS DEVICE_ID ...]");
            System.exit(2);
        }
        // Must run before any registration; it gets the same pool that RiakCommon runs its calls
        // on.
        UserStateHelper.initialize(Riak.getExecutionContext());
        for (int i = 0; i < args.length; i += 4) {
            Token device = new Token(args[i + 3]);
            System.out.println("register " + args[i] + " on device " + device.getAccountId());
            try {
                // Blocks up to 60 seconds; a timeout or a failed future throws here and lands in
                // the catch.
                Level3DNAAccountEntity account = Await.result(SocialNetworkService.registerSocialNetwork(args[i + 1], args[i + 2], null,
                        SocialNetworks.valueOf(args[i]), device), Duration.create(60, TimeUnit.SECONDS));
                print(account, device);
            } catch (Exception e) {
                // The first failure exits with status 1, so later groups are not registered.
                System.out.println("failed: " + e.getMessage());
                System.exit(1);
            }
        }
        System.exit(0);
    }

    private static void print(Level3DNAAccountEntity account, Token device) {
        System.out.println("DNA account " + account.getLevel3DNAAccountId());
        System.out.println("  name:     " + account.getName());
        System.out.println("  networks: " + account.getContextBundleForEachNetworkMap().keySet());
        for (ContextVO eachContext : account.getDnaContexts()) {
            // Only the MAIN context's score and rank are printed; other contexts are skipped.
            if (eachContext.getContextName().equals(Contexts.MAIN.name())) {
                System.out.println("  score:    " + eachContext.getScore() + ", rank " + eachContext.getRank().getRank_en());
            }
        }
        System.out.println("  events:");
        // The event queue is stored under the DNA account id itself and is read synchronously with
        // the device token.
        for (EventVO eachEvent : RiakCommon.fetchEntityByIdSync(account.getLevel3DNAAccountId(), EventQueueEntity.class, device).getEvents()) {
            System.out.println("    " + eachEvent.getTitle_en() + ": " + eachEvent.getDescription_en());
        }
    }
}
