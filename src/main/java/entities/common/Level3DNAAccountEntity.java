/*
 * Models a per-person account record stored in Riak under a level-3 key. The record gathers, for
 * each social network, a log of add and remove transactions, a bundle of contexts and a bundle of
 * friends, plus Riak links to level-1 and level-2 account records. Instances are never changed in
 * place. Each change method copies the maps through the copying getters, edits the copies, builds
 * a new entity with the full constructor and stores it. Some of these methods then chain more
 * futures, such as event comparison or attaching and detaching the linked account, before yielding
 * the new entity. Static helpers create an account, fetch one by key and list keys through the
 * creationTime secondary index.
 */
package entities.common;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import aws.sqs.SqsManager;

import calculator.DnaScoreCalculator;

import com.basho.riak.client.RiakLink;
import com.basho.riak.client.convert.RiakIndex;
import com.basho.riak.client.convert.RiakKey;
import com.basho.riak.client.convert.RiakLinks;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import constants.Dates;
import constants.SocialNetworks;
import constants.Tags;

import entities.interfaces.Level2Account;
import entities.interfaces.UserState;

import exceptions.NetworkRegisterException;
import exceptions.ServiceException;

import identity.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import jmonitor.JMonitor;
import jmonitor.JMonitorFactory;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import riak.Riak;
import riak.RiakCommon;
import riak.RiakEntity;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import util.AccountIdGenerator;
import util.EventQueueBuilder;
import util.FriendsHelper;

@RiakEntity(bucketName = "dna.account", allowSiblings = true)
public class Level3DNAAccountEntity {

    public static final String CREATION_TIME_INDEX_NAME = "creationTime";

    /**
     * Riak object key, and the only field that equals and hashCode look at. create builds it with
     * a SocialDNA prefix.
     */
    @JsonProperty
    @RiakKey
    private final String level3DNAAccountId;

    @JsonProperty
    private final String socialNetworkName;
    @JsonProperty
    private final String name;
    @JsonProperty
    private final String gender;
    @JsonProperty
    private final String locale;
    @JsonProperty
    private final String email;
    @JsonProperty
    private final String pictureUrl;
    @JsonProperty
    private final boolean active;
    /**
     * Keyed by SocialNetworks constant name. The constructors give every constant an entry, so a
     * lookup by a constant's name finds a set, which may be empty. Each set is ordered by
     * Transaction.compareTo, oldest first.
     */
    @JsonProperty
    private final Map<String, TreeSet<Transaction>> transactionSetForEachNetwork;
    /**
     * Holds at most one context bundle per network name. Whether a key is present here is what
     * tells removeSocialNetwork and updateWithSocialNetwork that a network is currently attached.
     */
    @JsonProperty
    private final Map<String, ContextBundle> contextBundleForEachNetworkMap;
    /**
     * Holds friend data per network name. inviteFriend refuses any network that has no entry here.
     */
    @JsonProperty
    private final Map<String, FriendBundle> friendsBundleForEachNetworkMap;
    /**
     * Derived value: both outer constructors compute it from contextBundleForEachNetworkMap
     * through DnaScoreCalculator, and it is not taken as a constructor argument.
     */
    @JsonProperty
    private final Set<ContextVO> dnaContexts;
    /**
     * Stored as LocalDate.toString() text (yyyy-MM-dd), which is the exact string
     * grabAllKeysByDate searches the index for.
     */
    @JsonProperty
    @RiakIndex(name = CREATION_TIME_INDEX_NAME)
    private final String creationTime;

    @RiakLinks
    private final Collection<RiakLink> riakLinks;

    /**
     * JSON creator used when Jackson builds the entity. Unlike the full constructor it takes no
     * creationTime or links, so it sets the date to today and starts with no links.
     */
    @Deprecated
    @JsonCreator
    public Level3DNAAccountEntity(@JsonProperty("level3DNAAccountId") String level3DNAAccountId,
                                  @JsonProperty("socialNetworkName") String socialNetworkName,
                                  @JsonProperty("name") String name,
                                  @JsonProperty("gender") String gender,
                                  @JsonProperty("locale") String locale,
                                  @JsonProperty("email") String email,
                                  @JsonProperty("pictureUrl") String pictureUrl,
                                  @JsonProperty("active") boolean active,
                                  @JsonProperty("transactionSetForEachNetwork") Map<String, TreeSet<Transaction>> transactionSetForEachNetwork,
                                  @JsonProperty("contextBundleForEachNetworkMap") Map<String, ContextBundle> contextBundleForEachNetworkMap,
                                  @JsonProperty("friendsBundleForEachNetworkMap") Map<String, FriendBundle> friendsBundleForEachNetworkMap) {
        this.level3DNAAccountId = level3DNAAccountId;
        this.socialNetworkName = socialNetworkName;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.active = active;

        // Seeds an empty TreeSet for every SocialNetworks constant first, so later code can call
        // get(networkName).add without a null check for any known network.
        this.transactionSetForEachNetwork = new HashMap<>();
        for (SocialNetworks eachSocialNetwork : SocialNetworks.values()) {
            TreeSet<Transaction> transactionTree = new TreeSet<>();
            this.transactionSetForEachNetwork.put(eachSocialNetwork.name(), transactionTree);
        }
        // Merges the given sets into the seeded ones. A given key with a non-empty set must be a
        // SocialNetworks name, because only those keys have a seeded set for addAll to add into.
        // Null or empty sets are skipped.
        if (transactionSetForEachNetwork != null && !transactionSetForEachNetwork.isEmpty()) {
            for (String eachKey : transactionSetForEachNetwork.keySet()) {
                TreeSet<Transaction> transactionTreeFromGivenMap = transactionSetForEachNetwork.get(eachKey);
                if (transactionTreeFromGivenMap != null && !transactionTreeFromGivenMap.isEmpty()) {
                    this.transactionSetForEachNetwork.get(eachKey).addAll(transactionTreeFromGivenMap);
                }
            }
        }

        // Copies into a map this entity owns and drops null bundles. A caller that changes its map
        // afterwards does not affect this entity, although the bundle objects themselves are
        // shared.
        this.contextBundleForEachNetworkMap = new HashMap<>();
        if (contextBundleForEachNetworkMap != null && !contextBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : contextBundleForEachNetworkMap.keySet()) {
                ContextBundle bundle = contextBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    this.contextBundleForEachNetworkMap.put(eachNetwork, bundle);
                }
            }
        }

        // Must run after the context map is filled, since the scores are computed from the copied
        // bundles. Moving this line above the copy loop would score an empty map.
        this.dnaContexts = DnaScoreCalculator.calculateDnaScores(this.contextBundleForEachNetworkMap);

        this.friendsBundleForEachNetworkMap = new HashMap<>();
        if (friendsBundleForEachNetworkMap != null && !friendsBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : friendsBundleForEachNetworkMap.keySet()) {
                FriendBundle bundle = friendsBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    this.friendsBundleForEachNetworkMap.put(eachNetwork, bundle);
                }
            }
        }

        // Today's date in ISO yyyy-MM-dd form, e.g. the index value that grabAllKeysByDate would
        // match for today.
        this.creationTime = LocalDate.now().toString();
        this.riakLinks = new HashSet<>();
    }

    /**
     * Full constructor used by every change method and by create. It applies the same seeding and
     * copying as the JSON creator, but keeps the caller's creationTime and links, so an update
     * does not move the record to another creation-date index bucket.
     */
    @Deprecated
    public Level3DNAAccountEntity(String level3DNAAccountId,
                                  String socialNetworkName,
                                  String name,
                                  String gender,
                                  String locale,
                                  String email,
                                  String pictureUrl,
                                  boolean active,
                                  Map<String, TreeSet<Transaction>> transactionSetForEachNetwork,
                                  Map<String, ContextBundle> contextBundleForEachNetworkMap,
                                  Map<String, FriendBundle> friendsBundleForEachNetworkMap,
                                  String creationTime,
                                  Collection<RiakLink> riakLinks) {
        this.level3DNAAccountId = level3DNAAccountId;
        this.socialNetworkName = socialNetworkName;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.active = active;

        this.transactionSetForEachNetwork = new HashMap<>();
        for (SocialNetworks eachSocialNetwork : SocialNetworks.values()) {
            TreeSet<Transaction> transactionTree = new TreeSet<>();
            this.transactionSetForEachNetwork.put(eachSocialNetwork.name(), transactionTree);
        }
        if (transactionSetForEachNetwork != null && !transactionSetForEachNetwork.isEmpty()) {
            for (String eachKey : transactionSetForEachNetwork.keySet()) {
                TreeSet<Transaction> transactionTreeFromGivenMap = transactionSetForEachNetwork.get(eachKey);
                if (transactionTreeFromGivenMap != null && !transactionTreeFromGivenMap.isEmpty()) {
                    this.transactionSetForEachNetwork.get(eachKey).addAll(transactionTreeFromGivenMap);
                }
            }
        }

        this.contextBundleForEachNetworkMap = new HashMap<>();
        if (contextBundleForEachNetworkMap != null && !contextBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : contextBundleForEachNetworkMap.keySet()) {
                ContextBundle bundle = contextBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    this.contextBundleForEachNetworkMap.put(eachNetwork, bundle);
                }
            }
        }

        this.dnaContexts = DnaScoreCalculator.calculateDnaScores(this.contextBundleForEachNetworkMap);

        this.friendsBundleForEachNetworkMap = new HashMap<>();
        if (friendsBundleForEachNetworkMap != null && !friendsBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : friendsBundleForEachNetworkMap.keySet()) {
                FriendBundle bundle = friendsBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    this.friendsBundleForEachNetworkMap.put(eachNetwork, bundle);
                }
            }
        }

        // Taken as given. create passes today's date and updates pass the existing value through
        // unchanged.
        this.creationTime = creationTime;
        // The links are copied into a new HashSet, so duplicates collapse and a null or empty
        // argument yields an empty set.
        this.riakLinks = new HashSet<>();
        if (riakLinks != null && !riakLinks.isEmpty()) {
            this.riakLinks.addAll(riakLinks);
        }
    }

    public String getLevel3DNAAccountId() {
        return level3DNAAccountId;
    }

    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLocale() {
        return locale;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public boolean getActive() {
        return active;
    }

    /**
     * Rebuilds a fresh map with a new TreeSet for every SocialNetworks constant plus the stored
     * entries, so a caller can add transactions to the result without touching this entity. The
     * Transaction objects themselves are shared.
     */
    public Map<String, TreeSet<Transaction>> getTransactionSetForEachNetwork() {
        HashMap<String, TreeSet<Transaction>> result = new HashMap<>();
        for (SocialNetworks eachSocialNetwork : SocialNetworks.values()) {
            TreeSet<Transaction> transactionTree = new TreeSet<>();
            result.put(eachSocialNetwork.name(), transactionTree);
        }
        if (transactionSetForEachNetwork != null && !transactionSetForEachNetwork.isEmpty()) {
            for (String eachKey : transactionSetForEachNetwork.keySet()) {
                TreeSet<Transaction> transactionTreeFromGivenMap = transactionSetForEachNetwork.get(eachKey);
                if (transactionTreeFromGivenMap != null && !transactionTreeFromGivenMap.isEmpty()) {
                    result.get(eachKey).addAll(transactionTreeFromGivenMap);
                }
            }
        }
        return result;
    }

    /**
     * Returns a new map holding the same bundle objects. Change methods edit this copy and hand it
     * to the full constructor.
     */
    public Map<String, ContextBundle> getContextBundleForEachNetworkMap() {
        HashMap<String, ContextBundle> result = new HashMap<>();
        if (contextBundleForEachNetworkMap != null && !contextBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : contextBundleForEachNetworkMap.keySet()) {
                ContextBundle bundle = contextBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    result.put(eachNetwork, bundle);
                }
            }
        }
        return result;
    }

    /**
     * Returns a new map holding the same FriendBundle objects. removeSocialNetwork,
     * updateWithSocialNetwork and inviteFriend edit this copy before rebuilding.
     */
    public Map<String, FriendBundle> getFriendsBundleForEachNetworkMap() {
        HashMap<String, FriendBundle> result = new HashMap<>();
        if (friendsBundleForEachNetworkMap != null && !friendsBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : friendsBundleForEachNetworkMap.keySet()) {
                FriendBundle bundle = friendsBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    result.put(eachNetwork, bundle);
                }
            }
        }
        return result;
    }

    public String getCreationTime() {
        return creationTime;
    }

    /**
     * Returns a new set each call, so callers cannot change the stored scores.
     */
    public Set<ContextVO> getDnaContexts() {
        return new HashSet<>(dnaContexts);
    }

    /**
     * Kept out of JSON output. Returns a new set so change methods can add or remove links on the
     * copy.
     */
    @JsonIgnore
    public Collection<RiakLink> getRiakLinks() {
        return new HashSet<>(riakLinks);
    }

    /**
     * Identity is the account id alone, so two snapshots of one account from before and after an
     * update compare equal. A null id makes this throw.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Level3DNAAccountEntity that = (Level3DNAAccountEntity) o;

        if (!level3DNAAccountId.equals(that.level3DNAAccountId)) return false;

        return true;
    }

    /**
     * Matches equals by hashing only the id.
     */
    @Override
    public int hashCode() {
        return level3DNAAccountId.hashCode();
    }

    /**
     * One entry in a network's history, recording that a level-2 account was added to or removed
     * from this level-3 account. Instances are ordered by creation time so each network's TreeSet
     * reads oldest first.
     */
    public static class Transaction implements Comparable<Transaction> {
        public static final String ACTION_ADD = "add";
        public static final String ACTION_REMOVE = "remove";

        /**
         * A random UUID per instance. It breaks ties in compareTo and is the sole key for equals.
         */
        @JsonProperty
        private final String id = UUID.randomUUID().toString();
        /**
         * Creation time in epoch milliseconds, used as the primary sort key.
         */
        @JsonProperty
        private final long timestamp = System.currentTimeMillis();

        @JsonProperty
        private final String socialNetworkName;
        @JsonProperty
        private final String level2accountId;
        @JsonProperty
        private final String action;

        /**
         * action is expected to be ACTION_ADD or ACTION_REMOVE. The id and timestamp come from the
         * field initializers and are not parameters.
         */
        @Deprecated
        @JsonCreator
        public Transaction(@JsonProperty("socialNetworkName") String socialNetworkName,
                           @JsonProperty("level2accountId") String level2accountId,
                           @JsonProperty("action") String action) {
            this.socialNetworkName = socialNetworkName;
            this.level2accountId = level2accountId;
            this.action = action;
        }

        public String getSocialNetworkName() {
            return socialNetworkName;
        }

        public String getLevel2accountId() {
            return level2accountId;
        }

        public String getAction() {
            return action;
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * Orders by timestamp ascending, then by id text. Example: two transactions at 1000 ms
         * with ids "a…" and "b…" give -1 for a versus b, and one at 999 ms sorts before both. It
         * returns 0 only for the same timestamp and the same id, so a TreeSet keeps distinct
         * transactions made in the same millisecond.
         */
        @Override
        public int compareTo(Transaction o) {
            if (this.timestamp == o.timestamp) {
                return this.id.compareTo(o.id);
            } else if (this.timestamp > o.timestamp) {
                return 1;
            } else {
                return -1;
            }
        }

        /**
         * Equality uses the id alone, which agrees with compareTo because equal ids come from the
         * same instance's UUID.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Transaction that = (Transaction) o;
            if (!this.id.equals(that.id)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    /**
     * Profile view of a level-3 account with its context bundles and computed scores. It is equal
     * by account id, and generateHash fingerprints the visible profile fields.
     */
    public static class SocialDnaProfile {
        @JsonProperty
        private final String level3dnaAccountId;
        @JsonProperty
        private final String name;
        @JsonProperty
        private final String gender;
        @JsonProperty
        private final String locale;
        @JsonProperty
        private final String email;
        @JsonProperty
        private final String pictureUrl;
        @JsonProperty
        private final Map<String, ContextBundle> contextBundleForEachNetworkMap;
        @JsonProperty
        private final Set<ContextVO> dnaContexts;

        /**
         * The account id is read from the JSON property "id", not "level3dnaAccountId". Null
         * bundles are dropped and dnaContexts is computed from the copied map, as in the outer
         * class.
         */
        @JsonCreator
        public SocialDnaProfile(@JsonProperty("id") String level3dnaAccountId,
                                @JsonProperty("name") String name,
                                @JsonProperty("gender") String gender,
                                @JsonProperty("locale") String locale,
                                @JsonProperty("email") String email,
                                @JsonProperty("pictureUrl") String pictureUrl,
                                @JsonProperty("contextBundleForEachNetworkMap") Map<String, ContextBundle> contextBundleForEachNetworkMap) {
            this.level3dnaAccountId = level3dnaAccountId;
            this.name = name;
            this.gender = gender;
            this.locale = locale;
            this.email = email;
            this.pictureUrl = pictureUrl;

            this.contextBundleForEachNetworkMap = new HashMap<>();
            if (contextBundleForEachNetworkMap != null && !contextBundleForEachNetworkMap.isEmpty()) {
                for (String eachNetwork : contextBundleForEachNetworkMap.keySet()) {
                    ContextBundle bundle = contextBundleForEachNetworkMap.get(eachNetwork);
                    if (bundle != null) {
                        this.contextBundleForEachNetworkMap.put(eachNetwork, bundle);
                    }
                }
            }

            // Computed after the copy loop, so the scores reflect exactly the non-null bundles
            // kept.
            this.dnaContexts = DnaScoreCalculator.calculateDnaScores(this.contextBundleForEachNetworkMap);
        }

        public String getLevel3dnaAccountId() {
            return level3dnaAccountId;
        }

        public String getName() {
            return name;
        }

        public String getGender() {
            return gender;
        }

        public String getLocale() {
            return locale;
        }

        public String getEmail() {
            return email;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        /**
         * Unlike the outer class getters, this returns the profile's own map, so a caller's edits
         * reach this profile. dnaContexts is not recomputed after such edits.
         */
        public Map<String, ContextBundle> getContextBundleForEachNetworkMap() {
            return contextBundleForEachNetworkMap;
        }

        public Set<ContextVO> getDnaContexts() {
            return dnaContexts;
        }

        /**
         * Profiles are equal when their account ids match. A null id throws here and in hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SocialDnaProfile that = (SocialDnaProfile) o;
            if (!this.level3dnaAccountId.equals(that.level3dnaAccountId)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return level3dnaAccountId.hashCode();
        }

        /**
         * Joins name, gender and pictureUrl and returns String.hashCode of the result as decimal
         * text, which may be negative. Example: "Ann", "f", null gives the text "Annfnull",
         * because StringBuilder appends a null as "null". A null name instead throws, because the
         * StringBuilder(String) constructor needs a non-null start value.
         */
        public String generateHash() {
            StringBuilder hashBuilder = new StringBuilder(this.name);
            hashBuilder.append(this.gender);
            hashBuilder.append(this.pictureUrl);
            return Integer.toString(hashBuilder.toString().hashCode());
        }
    }

    /**
     * Contexts that one level-2 account contributed, stamped with the time the bundle was built.
     */
    public static class ContextBundle implements Comparable<ContextBundle> {
        @JsonProperty
        private final String level2AccountId;
        @JsonProperty
        private long whenWasAddedTimestamp;
        @JsonProperty
        private final Set<ContextVO> contexts;

        /**
         * The timestamp is always the construction time, so rebuilding a bundle, as
         * updateWithSocialNetwork does on every call, marks it as newly added. The contexts are
         * copied and a null set becomes empty.
         */
        @JsonCreator
        public ContextBundle(@JsonProperty("level2AccountId") String level2AccountId,
                             @JsonProperty("contexts") Set<ContextVO> contexts) {
            this.level2AccountId = level2AccountId;
            this.whenWasAddedTimestamp = DateTime.now().getMillis();

            this.contexts = new HashSet<>();
            if (contexts != null && !contexts.isEmpty()) {
                this.contexts.addAll(contexts);
            }
        }

        public String getLevel2AccountId() {
            return level2AccountId;
        }

        public long getWhenWasAddedTimestamp() {
            return whenWasAddedTimestamp;
        }

        public Set<ContextVO> getContexts() {
            return new HashSet<>(contexts);
        }

        /**
         * Newest first: a bundle stamped 2000 ms gives -1 against one stamped 1000 ms. Bundles
         * stamped in the same millisecond compare as 0, so a sorted set would keep only one of
         * them.
         */
        @Override
        public int compareTo(ContextBundle o) {
            if (this.whenWasAddedTimestamp == o.whenWasAddedTimestamp) {
                return 0;
            } else if (this.whenWasAddedTimestamp > o.whenWasAddedTimestamp) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Friends data for one network's level-2 account. friends and socialDNAfriends come from
     * FriendsHelper.divideFriends, and invitedFriends collects ids passed to inviteFriend.
     */
    public static class FriendBundle implements Comparable<FriendBundle> {
        @JsonProperty
        private final String level2AccountId;
        @JsonProperty
        private final long whenWasAddedTimestamp;
        @JsonProperty
        private final Set<UserProfileVO> friends;
        @JsonProperty
        private final Set<SocialDnaProfile> socialDNAfriends;
        @JsonProperty
        private final Set<String> invitedFriends;

        /**
         * JSON creator. It has no invitedFriends parameter, so the set starts empty here, and the
         * timestamp is set to now.
         */
        @JsonCreator
        public FriendBundle(@JsonProperty("level2AccountId") String level2AccountId,
                            @JsonProperty("friends") Set<UserProfileVO> friends,
                            @JsonProperty("socialDNAfriends") Set<SocialDnaProfile> socialDNAfriends) {
            this.level2AccountId = level2AccountId;
            this.whenWasAddedTimestamp = DateTime.now().getMillis();

            this.friends = new HashSet<>();
            if (friends != null && !friends.isEmpty()) {
                this.friends.addAll(friends);
            }

            this.socialDNAfriends = new HashSet<>();
            if (socialDNAfriends != null && !socialDNAfriends.isEmpty()) {
                this.socialDNAfriends.addAll(socialDNAfriends);
            }

            this.invitedFriends = new HashSet<>();
        }

        /**
         * Used by inviteFriend to carry the invited set forward. All three sets are copied and a
         * null set becomes empty. The timestamp is again set to now, not copied.
         */
        public FriendBundle(final String level2AccountId,
                            final Set<UserProfileVO> friends,
                            final Set<SocialDnaProfile> socialDNAfriends,
                            final Set<String> invitedFriends) {
            this.level2AccountId = level2AccountId;
            this.whenWasAddedTimestamp = DateTime.now().getMillis();

            this.friends = new HashSet<>();
            if (friends != null && !friends.isEmpty()) {
                this.friends.addAll(friends);
            }

            this.socialDNAfriends = new HashSet<>();
            if (socialDNAfriends != null && !socialDNAfriends.isEmpty()) {
                this.socialDNAfriends.addAll(socialDNAfriends);
            }

            this.invitedFriends = new HashSet<>();
            if (invitedFriends != null && !invitedFriends.isEmpty()) {
                this.invitedFriends.addAll(invitedFriends);
            }
        }

        public String getLevel2AccountId() {
            return level2AccountId;
        }

        public long getWhenWasAddedTimestamp() {
            return whenWasAddedTimestamp;
        }

        public Set<UserProfileVO> getFriends() {
            return new HashSet<>(friends);
        }

        public Set<SocialDnaProfile> getSocialDNAfriends() {
            return new HashSet<>(socialDNAfriends);
        }

        public Set<String> getInvitedFriends() {
            return new HashSet<>(invitedFriends);
        }

        /**
         * Same newest-first ordering as ContextBundle. Equal timestamps give 0.
         */
        @Override
        public int compareTo(FriendBundle o) {
            if (this.whenWasAddedTimestamp == o.whenWasAddedTimestamp) {
                return 0;
            } else if (this.whenWasAddedTimestamp > o.whenWasAddedTimestamp) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Detaches one level-2 account's network from this account. On the copies, it logs a remove
     * transaction and drops the context bundle only when that network has a bundle, and it always
     * drops the friend bundle and the level-2 link. It then stores the new entity, runs
     * EventQueueBuilder.compare against this old snapshot and detaches the level-2 account. The
     * future yields the stored entity, or fails at the first failing step.
     */
    public Future<Level3DNAAccountEntity> removeSocialNetwork(final Level2Account level2Account, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("DATA: Level3DNAAccountEntity.removeSocialNetwork");
        // The pre-change snapshot, kept so the event comparison later sees old and new side by
        // side.
        final Level3DNAAccountEntity oldOneLevel3Entity = this;
        final Map<String, ContextBundle> newContextBundleMap = this.getContextBundleForEachNetworkMap();
        final Map<String, TreeSet<Transaction>> newTransactionHistorySet = this.getTransactionSetForEachNetwork();
        // The context bundle's presence decides whether a remove is logged, so removing a network
        // that was never attached adds no transaction.
        if (newContextBundleMap.get(level2Account.getSocialNetworkName()) != null) {
            TreeSet<Transaction> transactionTreeSet = newTransactionHistorySet.get(level2Account.getSocialNetworkName());
            // The copied transaction map seeds every SocialNetworks name, so a null here comes
            // only from a network name outside that enum. The new set is then stored under that
            // name.
            if (transactionTreeSet == null) {
                transactionTreeSet = new TreeSet<>();
            }
            transactionTreeSet.add(new Transaction(level2Account.getSocialNetworkName(),
                    level2Account.getLevel2AcountId(), Transaction.ACTION_REMOVE));
            newTransactionHistorySet.put(level2Account.getSocialNetworkName(), transactionTreeSet);
            newContextBundleMap.remove(level2Account.getSocialNetworkName());
        }
        final Map<String, FriendBundle> newFriendBundle = this.getFriendsBundleForEachNetworkMap();
        newFriendBundle.remove(level2Account.getSocialNetworkName());
        // Removal finds the link by equality, so bucket, key and tag must be built exactly as in
        // create and updateWithSocialNetwork, or the link stays.
        final Collection<RiakLink> newRiakLinks = new HashSet<>(this.getRiakLinks());
        newRiakLinks.remove(new RiakLink(Riak.getFinalBucketName(level2Account.getClazz()),
                level2Account.getLevel2AcountId(), Tags.LEVEL_2_ACCOUNTS.name()));

        // Keeps the original creationTime, so the record stays under the same creation-date index
        // value after the update.
        final Level3DNAAccountEntity result = new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName, name, gender,
                locale, email, pictureUrl, active, newTransactionHistorySet, newContextBundleMap,
                newFriendBundle, creationTime, newRiakLinks);

        // storeEntity yields Void, so the flatMap swaps in the entity just stored for the next
        // step.
        final Future<Level3DNAAccountEntity> resultFuture = RiakCommon.storeEntity(result, token)
                .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                        return Futures.successful(result);
                    }
                }, Riak.getExecutionContext());

        // Runs only after a successful store and passes this old snapshot with the stored one.
        // Whatever entity compare yields is what the next step detaches from.
        final Future<Level3DNAAccountEntity> afterEventsCalculatorfuture = resultFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(Level3DNAAccountEntity newOne) {
                return EventQueueBuilder.compare(oldOneLevel3Entity, newOne, token);
            }
        }, Riak.getExecutionContext());

        return afterEventsCalculatorfuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity detachFromThisLevel3Account) {
                // The level-2 side is detached last, after the store and the event comparison have
                // succeeded. A failure here fails the returned future even though the new entity
                // is already stored.
                return level2Account.detachFromLevel3DNAAccount(token)
                        .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                            @Override
                            public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                return Futures.successful(detachFromThisLevel3Account);
                            }
                        }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Level3DNAAccountEntity>() {
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                // Runs on success and on failure, so each chained call started here stops its
                // monitor once.
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Attaches or refreshes one network's level-2 account. A different level-2 account already
     * holding that network is rejected. An add transaction is logged only on the first attach,
     * while the context bundle, link and friend bundle are always replaced or added. It then
     * stores the entity, runs the event comparison and attaches the level-2 account to this id, in
     * that order.
     */
    public Future<Level3DNAAccountEntity> updateWithSocialNetwork(final UserState userState,
                                                                  final Level2Account level2Account,
                                                                  final Token token) {
        final JMonitor monitor = JMonitorFactory.start("DATA: Level3DNAAccountEntity.updateWithSocialNetwork");
        final Level3DNAAccountEntity oldOneLevel3Entity = this;
        final Map<String, ContextBundle> newContextBundleMap = this.getContextBundleForEachNetworkMap();
        // The conflict is thrown at once, before any future is built, so the caller gets an
        // exception instead of a failed future.
        if (newContextBundleMap.get(level2Account.getSocialNetworkName()) != null) {
            if (!newContextBundleMap.get(level2Account.getSocialNetworkName()).getLevel2AccountId().equals(level2Account.getLevel2AcountId())) {
                throw new NetworkRegisterException(level2Account.getSocialNetworkName() + " already registered", token.getAccountId());
            }
        }
        final Map<String, TreeSet<Transaction>> newTransactionHistorySet = this.getTransactionSetForEachNetwork();
        // Same account re-attaching skips this block, so refreshing an attached network does not
        // add duplicate add entries to the history.
        if (newContextBundleMap.get(level2Account.getSocialNetworkName()) == null) {
            TreeSet<Transaction> transactionTreeSet = newTransactionHistorySet.get(level2Account.getSocialNetworkName());
            if (transactionTreeSet == null) {
                transactionTreeSet = new TreeSet<>();
            }
            transactionTreeSet.add(new Transaction(level2Account.getSocialNetworkName(),
                    level2Account.getLevel2AcountId(), Transaction.ACTION_ADD));
            newTransactionHistorySet.put(level2Account.getSocialNetworkName(), transactionTreeSet);
        }

        // Always a new bundle, so the network's contexts and its added timestamp are refreshed
        // even on a repeat call.
        final ContextBundle bundle = new ContextBundle(level2Account.getLevel2AcountId(), userState.getContexts());
        newContextBundleMap.put(level2Account.getSocialNetworkName(), bundle);

        // A HashSet, so adding a link that already exists for this level-2 account leaves one
        // copy.
        final Collection<RiakLink> newRiakLinks = new HashSet<>(this.getRiakLinks());
        newRiakLinks.add(new RiakLink(Riak.getFinalBucketName(level2Account.getClazz()),
                level2Account.getLevel2AcountId(), Tags.LEVEL_2_ACCOUNTS.name()));

        final Map<String, FriendBundle> newFriendBundleMap = this.getFriendsBundleForEachNetworkMap();

        // Friends are split asynchronously, and everything after this point waits for that future.
        // If it fails, nothing is stored.
        Future<FriendBundle> friendBundle = FriendsHelper.divideFriends(level2Account.getLevel2AcountId(), userState, token);

        Future<Level3DNAAccountEntity> resultFuture = friendBundle.flatMap(new Mapper<FriendBundle, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(FriendBundle calculatedBundle) {
                // valueOf requires the network name to be exactly a SocialNetworks constant name.
                // Any other name throws inside the future and fails it before storing.
                newFriendBundleMap.put(SocialNetworks.valueOf(level2Account.getSocialNetworkName()).name(), calculatedBundle);
                // Built inside the callback because the friend map is complete only once the
                // friend bundle is known.
                final Level3DNAAccountEntity result = new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName, name, gender,
                        locale, email, pictureUrl, active, newTransactionHistorySet, newContextBundleMap,
                        newFriendBundleMap, creationTime, newRiakLinks);
                return RiakCommon.storeEntity(result, token)
                        .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                            public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                return Futures.successful(result);
                            }
                        }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());

        // Compares the pre-change snapshot with the stored one. This step never runs when the
        // store fails.
        final Future<Level3DNAAccountEntity> afterEventsCalculatorfuture = resultFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(Level3DNAAccountEntity newOne) {
                return EventQueueBuilder.compare(oldOneLevel3Entity, newOne, token);
            }
        }, Riak.getExecutionContext());

        // Links the level-2 account back to this level-3 id, then yields the stored entity.
        return afterEventsCalculatorfuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity attachToThisLevel3Account) {
                final Future<Void> attachToLevel2AccountFuture = level2Account.attachLevel3DNAAccount(attachToThisLevel3Account.getLevel3DNAAccountId(), token);
                return attachToLevel2AccountFuture.flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                        return Futures.successful(attachToThisLevel3Account);
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Level3DNAAccountEntity>() {
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Records that a friend id was invited on one network and stores the result. Only the friend
     * bundle changes, and no event comparison or account attach follows.
     */
    public Future<Level3DNAAccountEntity> inviteFriend(final String socialNetworkFriendId,
                                                       final SocialNetworks socialNetwork,
                                                       final Token token) {
        final JMonitor monitor = JMonitorFactory.start("DATA: Level3DNAAccountEntity.inviteFriend");
        final Map<String, FriendBundle> newBundleForEachNetworkMap = this.getFriendsBundleForEachNetworkMap();
        // Thrown at once, not as a failed future, when the network has no friend bundle yet, i.e.
        // it was never attached through create or updateWithSocialNetwork.
        if (newBundleForEachNetworkMap.get(socialNetwork.name()) == null) {
            throw new ServiceException("There is no " + socialNetwork.name(), token.getAccountId());
        }
        final FriendBundle currentBundle = newBundleForEachNetworkMap.get(socialNetwork.name());
        // The getter returns a copy, so adding here does not change the current bundle. Inviting
        // an id already present leaves the set unchanged but still stores a new entity.
        Set<String> currentInvitedSet = currentBundle.getInvitedFriends();
        currentInvitedSet.add(socialNetworkFriendId);
        // The rebuilt bundle carries the same friends but gets a fresh added timestamp.
        final FriendBundle newFriendsBundle = new FriendBundle(currentBundle.getLevel2AccountId(),
                currentBundle.getFriends(),
                currentBundle.getSocialDNAfriends(),
                currentInvitedSet);
        newBundleForEachNetworkMap.put(socialNetwork.name(), newFriendsBundle);

        // The fields are passed directly because the full constructor copies every map and set it
        // is given.
        final Level3DNAAccountEntity result = new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName, name, gender,
                locale, email, pictureUrl, active, transactionSetForEachNetwork, contextBundleForEachNetworkMap,
                newBundleForEachNetworkMap, creationTime, riakLinks);

        // Yields the stored entity once Riak confirms the write, and the monitor is stopped either
        // way.
        final Future<Level3DNAAccountEntity> resultFuture = RiakCommon.storeEntity(result, token)
                .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                        return Futures.successful(result);
                    }
                }, Riak.getExecutionContext());
        return resultFuture.andThen(new OnComplete<Level3DNAAccountEntity>() {
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Adds a link to the given level-1 record, stores the entity and then asks the level-1 entity
     * to point back at this id. The stored entity is returned.
     */
    public Future<Level3DNAAccountEntity> attachLevel1Account(final Level1AccountEntity level1AccountEntity, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("DATA: Level3DNAAccountEntity.attachLevel1Account");
        // Copies the link set so this instance keeps its links. A duplicate link collapses in the
        // HashSet.
        final HashSet<RiakLink> newRiakLinks = new HashSet<>(riakLinks);
        newRiakLinks.add(new RiakLink(Riak.getFinalBucketName(Level1AccountEntity.class), level1AccountEntity.getLevel1AccountId(), Tags.LEVEL_1_ACCOUNTS.name()));

        final Level3DNAAccountEntity result = new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName, name, gender,
                locale, email, pictureUrl, active, transactionSetForEachNetwork, contextBundleForEachNetworkMap,
                friendsBundleForEachNetworkMap, creationTime, newRiakLinks);

        final Future<Level3DNAAccountEntity> resultFuture = RiakCommon.storeEntity(result, token)
                .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                        return Futures.successful(result);
                    }
                }, Riak.getExecutionContext());
        return resultFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity finalLevel3account) {
                // Runs only after the store succeeds, so the level-1 side never points to an
                // unsaved state.
                return level1AccountEntity.attachLevel3DNAAccount(result.getLevel3DNAAccountId(), token)
                        .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                            @Override
                            public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                return Futures.successful(finalLevel3account);
                            }
                        }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Level3DNAAccountEntity>() {
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Removes the level-1 link, stores the entity and then detaches the level-1 record, mirroring
     * attachLevel1Account.
     */
    public Future<Level3DNAAccountEntity> detachLevel1Account(final Level1AccountEntity level1AccountEntity, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("DATA: Level3DNAAccountEntity.detachLevel1Account");
        final HashSet<RiakLink> newRiakLinks = new HashSet<>(riakLinks);
        // Found by link equality, so it must match the bucket, key and tag used by
        // attachLevel1Account and create.
        newRiakLinks.remove(new RiakLink(Riak.getFinalBucketName(Level1AccountEntity.class), level1AccountEntity.getLevel1AccountId(), Tags.LEVEL_1_ACCOUNTS.name()));

        final Level3DNAAccountEntity result = new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName, name, gender,
                locale, email, pictureUrl, active, transactionSetForEachNetwork, contextBundleForEachNetworkMap,
                friendsBundleForEachNetworkMap, creationTime, newRiakLinks);

        final Future<Level3DNAAccountEntity> resultFuture = RiakCommon.storeEntity(result, token)
                .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                        return Futures.successful(result);
                    }
                }, Riak.getExecutionContext());
        return resultFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity finalLevel3account) {
                // The level-1 side is detached only after a successful store. Its failure fails
                // the returned future while the stored change remains.
                return level1AccountEntity.detachFromLevel3DNAAccount(token)
                        .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                            @Override
                            public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                return Futures.successful(finalLevel3account);
                            }
                        }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Level3DNAAccountEntity>() {
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Builds and stores a new account from a signed-in user's state. It records one add
     * transaction and one context bundle for the level-2 network, links both the level-1 and
     * level-2 records, sends the welcome events and attaches both accounts to the new id in
     * parallel. After a successful run the new id is also put on an SQS queue.
     */
    public static Future<Level3DNAAccountEntity> create(final UserState userState, final Level1AccountEntity level1Account,
                                                        final Level2Account level2Account, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("DATA: Level3DNAAccountEntity.create");

        // A random id with the SocialDNA prefix. It becomes the Riak key, so the account is stored
        // under this value.
        String level3DNAAccountId = AccountIdGenerator.createRandomIdWithSocialNetworkPrefix(SocialNetworks.SocialDNA);

        final String socialNetworkName = SocialNetworks.SocialDNA.name();
        final String name = userState.getMe().getName();
        final String gender = userState.getMe().getGender();
        final String locale = userState.getMe().getLocale();
        final String email = userState.getMe().getEmail();
        final String pictureUrl = userState.getMe().getPictureUrl();
        final boolean active = true;
        // Only the level-2 network gets an entry here. The constructor seeds empty sets for every
        // other SocialNetworks name.
        final Map<String, TreeSet<Transaction>> transactionLog = new HashMap<>();
        TreeSet<Transaction> treeSet = new TreeSet<>();
        Transaction transaction = new Transaction(level2Account.getSocialNetworkName(),
                level2Account.getLevel2AcountId(), Transaction.ACTION_ADD);
        treeSet.add(transaction);
        transactionLog.put(level2Account.getSocialNetworkName(), treeSet);
        final Map<String, ContextBundle> contextBundleMap = new HashMap<>();
        ContextBundle bundle = new ContextBundle(level2Account.getLevel2AcountId(), userState.getContexts());
        contextBundleMap.put(level2Account.getSocialNetworkName(), bundle);

        // One link to each account record, tagged LEVEL_2_ACCOUNTS and LEVEL_1_ACCOUNTS, which are
        // the tags the attach and detach methods later add or remove by equality.
        final Collection<RiakLink> riakLinks = new HashSet<>();
        riakLinks.add(new RiakLink(Riak.getFinalBucketName(level2Account.getClazz()),
                level2Account.getLevel2AcountId(), Tags.LEVEL_2_ACCOUNTS.name()));
        riakLinks.add(new RiakLink(Riak.getFinalBucketName(Level1AccountEntity.class),
                level1Account.getLevel1AccountId(), Tags.LEVEL_1_ACCOUNTS.name()));

        // Everything below waits for the friend split. A failure here fails the whole creation
        // before anything is stored.
        Future<FriendBundle> friendBundle = FriendsHelper.divideFriends(level2Account.getLevel2AcountId(), userState, token);

        Future<Level3DNAAccountEntity> resultFuture = friendBundle.flatMap(new Mapper<FriendBundle, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(FriendBundle calculatedBundle) {
                final Map<String, FriendBundle> map = new HashMap<>();
                // valueOf rejects any network name that is not a SocialNetworks constant, which
                // fails the future before storing.
                map.put(SocialNetworks.valueOf(level2Account.getSocialNetworkName()).name(), calculatedBundle);
                // creationTime is today's ISO date, so this account is indexed under today for
                // grabAllKeysByDate.
                final Level3DNAAccountEntity result = new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName, name, gender,
                        locale, email, pictureUrl, true, transactionLog, contextBundleMap, map, LocalDate.now().toString(), riakLinks);
                return RiakCommon.storeEntity(result, token)
                        .flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                            public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                return Futures.successful(result);
                            }
                        }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());

        // A new account has no old snapshot to compare against, so welcome events are produced
        // here instead of calling compare.
        Future<Level3DNAAccountEntity> afterEventsCalculatorfuture = resultFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(Level3DNAAccountEntity dnaAccountEntity) {
                return EventQueueBuilder.welcome(dnaAccountEntity, token);
            }
        }, Riak.getExecutionContext());

        return afterEventsCalculatorfuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity attachToThisLevel3Account) {
                // Both attach calls start together and Futures.sequence waits for both. If either
                // fails, the returned future fails, even though the account is already stored.
                final Future<Void> attachToLevel1AccountFuture = level1Account.attachLevel3DNAAccount(attachToThisLevel3Account.getLevel3DNAAccountId(), token);
                final Future<Void> attachToLevel2AccountFuture = level2Account.attachLevel3DNAAccount(attachToThisLevel3Account.getLevel3DNAAccountId(), token);
                return Futures.sequence(Lists.newArrayList(attachToLevel1AccountFuture, attachToLevel2AccountFuture), Riak.getExecutionContext())
                        .flatMap(new Mapper<Iterable<Void>, Future<Level3DNAAccountEntity>>() {
                            @Override
                            public Future<Level3DNAAccountEntity> apply(Iterable<Void> parameter) {
                                return Futures.successful(attachToThisLevel3Account);
                            }
                        }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Level3DNAAccountEntity>() {
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity level3DNAAccountEntity) throws Throwable {
                // The first andThen stops the monitor whatever the outcome. The next andThen runs
                // after it.
                monitor.stop();
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Level3DNAAccountEntity>() {
            @Override
            public void onComplete(Throwable throwable, Level3DNAAccountEntity dnaAccountEntity) throws Throwable {
                // Only a successful creation puts the id on the queue, so a failed store or attach
                // never reaches SQS.
                if (throwable == null) {
                    SqsManager.putDnaAccountIdIntoQueue(dnaAccountEntity.getLevel3DNAAccountId());
                }
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Asynchronous lookup by Riak key.
     */
    public static Future<Level3DNAAccountEntity> fetch(String level3DNAAccountId, Token token) {
        return RiakCommon.fetchEntityById(level3DNAAccountId, Level3DNAAccountEntity.class, token);
    }

    /**
     * Blocking variant of fetch, for callers that cannot work with a future.
     */
    public static Level3DNAAccountEntity fetchSync(String level3DNAAccountId, Token token) {
        return RiakCommon.fetchEntityByIdSync(level3DNAAccountId, Level3DNAAccountEntity.class, token);
    }

    /**
     * Builds an account like create, but with a caller-supplied id, and blocks until the friend
     * split is done. It never stores the entity and sends no welcome events. It does call attach
     * on both given accounts and yields the built entity once both attaches finish.
     */
    @Deprecated
    public static Future<Level3DNAAccountEntity> createFromJunitWithGivenIdAndWithoutSaving(final String level3DNAAccountId,
                                                                                            final UserState userState, final Level1AccountEntity level1Account,
                                                                                            final Level2Account level2Account, final Token token) throws Exception {
        final String socialNetworkName = SocialNetworks.SocialDNA.name();
        final String name = userState.getMe().getName();
        final String gender = userState.getMe().getGender();
        final String locale = userState.getMe().getLocale();
        final String email = userState.getMe().getEmail();
        final String pictureUrl = userState.getMe().getPictureUrl();
        final boolean active = true;
        final Map<String, TreeSet<Transaction>> transactionLog = new HashMap<>();
        TreeSet<Transaction> treeSet = new TreeSet<>();
        Transaction transaction = new Transaction(level2Account.getSocialNetworkName(),
                level2Account.getLevel2AcountId(), Transaction.ACTION_ADD);
        treeSet.add(transaction);
        transactionLog.put(level2Account.getSocialNetworkName(), treeSet);
        final Map<String, ContextBundle> contextBundleMap = new HashMap<>();
        ContextBundle bundle = new ContextBundle(level2Account.getLevel2AcountId(), userState.getContexts());
        contextBundleMap.put(level2Account.getSocialNetworkName(), bundle);

        final Collection<RiakLink> riakLinks = new HashSet<>();
        riakLinks.add(new RiakLink(Riak.getFinalBucketName(level2Account.getClazz()),
                level2Account.getLevel2AcountId(), Tags.LEVEL_2_ACCOUNTS.name()));
        riakLinks.add(new RiakLink(Riak.getFinalBucketName(Level1AccountEntity.class),
                level1Account.getLevel1AccountId(), Tags.LEVEL_1_ACCOUNTS.name()));

        Future<FriendBundle> friendBundle = FriendsHelper.divideFriends(level2Account.getLevel2AcountId(), userState, token);
        Future<Level3DNAAccountEntity> resultFuture = friendBundle.flatMap(new Mapper<FriendBundle, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(FriendBundle calculatedBundle) {
                final Map<String, FriendBundle> map = new HashMap<>();
                map.put(SocialNetworks.valueOf(level2Account.getSocialNetworkName()).name(), calculatedBundle);
                final Level3DNAAccountEntity result = new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName, name, gender,
                        locale, email, pictureUrl, true, transactionLog, contextBundleMap, map, LocalDate.now().toString(), riakLinks);
                return Futures.successful(result);
            }
        }, Riak.getExecutionContext());
        // Waits with no time limit. If the friend future fails, Await.result rethrows that
        // failure, which is why the method declares throws Exception.
        final Level3DNAAccountEntity result = Await.result(resultFuture, Duration.Inf());

        // Both attach calls run on the id passed in, without the entity itself being stored.
        final Future<Void> attachToLevel1AccountFuture = level1Account.attachLevel3DNAAccount(result.getLevel3DNAAccountId(), token);
        final Future<Void> attachToLevel2AccountFuture = level2Account.attachLevel3DNAAccount(result.getLevel3DNAAccountId(), token);

        return Futures.sequence(Lists.newArrayList(attachToLevel1AccountFuture, attachToLevel2AccountFuture), Riak.getExecutionContext())
                .flatMap(new Mapper<Iterable<Void>, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Iterable<Void> parameter) {
                        return Futures.successful(result);
                    }
                }, Riak.getExecutionContext());
    }

    /**
     * Lists the keys of accounts whose creationTime index equals the given day.
     */
    public static Future<List<String>> grabAllKeysByDate(final LocalDate localDate, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("DATA: Level3DNAAccountEntity.grabAllKeysByDate");
        // localDate.toString() yields yyyy-MM-dd, the same text the constructors store in
        // creationTime, so exact-match search finds that day's accounts.
        return RiakCommon.binaryIndexSearch(Level3DNAAccountEntity.class, CREATION_TIME_INDEX_NAME, localDate.toString(), token).andThen(new OnComplete<List<String>>() {
            @Override
            public void onComplete(Throwable throwable, List<String> strings) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Issues one index query per day from Dates.BEGINNING_OF_TIME through today and combines them.
     * Each inner query starts its own monitor as well as this one.
     */
    public static Future<Iterable<List<String>>> grabAllKeysFromBeginningOfTime(final Token token) {
        final JMonitor monitor = JMonitorFactory.start("DATA: Level3DNAAccountEntity.grabAllKeysFromBeginningOfTime");
        final LocalDate now = LocalDate.now();
        LocalDate tmpDate = Dates.BEGINNING_OF_TIME.asDate();
        final List<Future<List<String>>> futureList = new ArrayList<>();
        // Both ends are inclusive. Example: a start three days before today queues four queries,
        // and a start after today queues none, giving an empty result.
        while (tmpDate.isBefore(now) || tmpDate.isEqual(now)) {
            futureList.add(Level3DNAAccountEntity.grabAllKeysByDate(tmpDate, token));
            tmpDate = tmpDate.plusDays(1);
        }
        // The results keep the order of futureList, i.e. oldest day first. A single failed day
        // fails the whole combined future.
        return Futures.sequence(futureList, Riak.getExecutionContext()).andThen(new OnComplete<Iterable<List<String>>>() {
            @Override
            public void onComplete(Throwable throwable, Iterable<List<String>> listIterable) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }

}
