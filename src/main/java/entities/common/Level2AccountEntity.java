/*
 * Keeps one account record per social network user in a Riak bucket. The record's key is derived
 * from the social network user id and the network. Instances are immutable: each update method
 * builds a new copy through one of the copy constructors and stores it whole under the same key,
 * in a bucket declared last-write-wins, and the receiving object keeps its old values. The
 * asynchronous methods chain Scala futures on Riak's execution context, and most start a JMonitor
 * that is stopped when the chain completes. The Sync variants block instead. The creation date is
 * written as a secondary index so keys can be listed day by day.
 */
package entities.common;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.convert.RiakIndex;
import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import constants.Dates;
import constants.SocialNetworks;

import entities.interfaces.Level2Account;

import identity.Token;

import java.util.ArrayList;
import java.util.List;

import jmonitor.JMonitor;
import jmonitor.JMonitorFactory;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import riak.Riak;
import riak.RiakCommon;
import riak.RiakEntity;

import scala.concurrent.Future;

import util.AccountIdGenerator;

@RiakEntity(bucketName = "level2.account", lastWriteWins = true)
public class Level2AccountEntity implements Level2Account
{
	private static final Logger logger = LoggerFactory.getLogger(Level2AccountEntity.class);
	public static final String CREATION_TIME_INDEX_NAME = "creationTime";

	// Derived from the social network user id and the social network,
	// so the same social network user always maps to the same account
	@JsonProperty
	@RiakKey
	private final String level2AcountId;

	// Social networks User Id (facebook, google+ etc) 
	@JsonProperty
	private final String socialNetworkUserId;

	/**
	 * Replaced by updateUserStateId, which appends the previous value to the state history.
	 */
	@JsonProperty
	private final String userStateId;

	// Null while the account is not attached to a Level3 account
	@JsonProperty
	private final String level3DNAAccountId;

	/**
	 * Holds a SocialNetworks constant's name(); updateUserStateId turns it back with valueOf, so
	 * any other text makes that call throw IllegalArgumentException.
	 */
	@JsonProperty
	private final String socialNetworkName;

	@JsonProperty
	private final String accessToken;

	/**
	 * Epoch milliseconds; the access-token constructor turns a "0" lifetime into fifty years
	 * ahead.
	 */
	@JsonProperty
	private final long timeWhenTokenWillBeExpiredMillis;

	/**
	 * Stored as given and may be null; deepEquals compares it null-safely.
	 */
	@JsonProperty
	private final String refreshDate;

	/**
	 * LocalDate.toString() text in yyyy-MM-dd form, set at creation and copied unchanged by every
	 * copy constructor, so the per-day index keeps pointing at the creation day.
	 */
	@JsonProperty
	@RiakIndex(name = CREATION_TIME_INDEX_NAME)
	private final String creationTime;


	/**
	 * Also used by create(). It takes no Level3 id or creation time: the Level3 id starts as null
	 * and creationTime is stamped with today's local date.
	 */
	@Deprecated
	@JsonCreator
	public Level2AccountEntity(@JsonProperty("level2AcountId") String level2AcountId,
							   @JsonProperty("socialNetworkUserId") String socialNetworkUserId,
							   @JsonProperty("userStateId") String userStateId,
							   @JsonProperty("socialNetworkName") String socialNetworkName,
							   @JsonProperty("accessToken") String accessToken,
							   @JsonProperty("timeWhenTokenWillBeExpiredMillis") long timeWhenTokenWillBeExpiredMillis,
							   @JsonProperty("refreshDate") String refreshDate)
	{
		this.level2AcountId = level2AcountId;
		this.socialNetworkUserId = socialNetworkUserId;
		this.userStateId = userStateId;
		this.level3DNAAccountId = null;
		this.socialNetworkName = socialNetworkName;
		this.accessToken = accessToken;
		this.timeWhenTokenWillBeExpiredMillis = timeWhenTokenWillBeExpiredMillis;
		this.refreshDate = refreshDate;
		this.creationTime = LocalDate.now().toString();
	}

	/**
	 * Copy that changes only the Level3 id; attach passes the new id and detach passes null.
	 */
	public Level2AccountEntity(Level2Account baseAccount,
							   String level3DNAAccountId)
	{
		this.level2AcountId = baseAccount.getLevel2AcountId();
		this.socialNetworkUserId = baseAccount.getSocialNetworkUserId();
		this.userStateId = baseAccount.getUserStateId();
		this.level3DNAAccountId = level3DNAAccountId;
		this.socialNetworkName = baseAccount.getSocialNetworkName();
		this.accessToken = baseAccount.getAccessToken();
		this.timeWhenTokenWillBeExpiredMillis = baseAccount.getTimeWhenTokenWillBeExpiredMillis();
		this.refreshDate = baseAccount.getRefreshDate();
		this.creationTime = baseAccount.getCreationTime();
	}

	/**
	 * Copy that changes only userStateId; it differs from the previous constructor only by
	 * argument order, so swapping the arguments at a call site silently selects the other
	 * constructor.
	 */
	public Level2AccountEntity(String userStateId,
							   Level2Account baseAccount)
	{
		this.level2AcountId = baseAccount.getLevel2AcountId();
		this.socialNetworkUserId = baseAccount.getSocialNetworkUserId();
		this.userStateId = userStateId;
		this.level3DNAAccountId = baseAccount.getLevel3DNAAccountId();
		this.socialNetworkName = baseAccount.getSocialNetworkName();
		this.accessToken = baseAccount.getAccessToken();
		this.timeWhenTokenWillBeExpiredMillis = baseAccount.getTimeWhenTokenWillBeExpiredMillis();
		this.refreshDate = baseAccount.getRefreshDate();
		this.creationTime = baseAccount.getCreationTime();
	}

	/**
	 * Copy carrying a refreshed token; the lifetime arrives as a string of seconds from now and is
	 * converted to an absolute expiry here.
	 */
	public Level2AccountEntity(Level2Account baseAccount,
							   String socialNetworkAccessToken,
							   String numberOfSecondsUntilTokenExpire,
							   String refreshDate)
	{
		this.level2AcountId = baseAccount.getLevel2AcountId();
		this.socialNetworkUserId = baseAccount.getSocialNetworkUserId();
		this.userStateId = baseAccount.getUserStateId();
		this.level3DNAAccountId = baseAccount.getLevel3DNAAccountId();
		this.socialNetworkName = baseAccount.getSocialNetworkName();
		this.creationTime = baseAccount.getCreationTime();

		this.accessToken = socialNetworkAccessToken;
		// "0" is treated as a token that does not expire. A null string throws
		// NullPointerException here, and a non-numeric one makes parseInt throw
		// NumberFormatException.
		if(numberOfSecondsUntilTokenExpire.equals("0")) {
			// Same time of day, fifty years later.
			long fiftyYearsFromNow = LocalDate.now().plusYears(50).toDateTimeAtCurrentTime().getMillis();
			this.timeWhenTokenWillBeExpiredMillis = fiftyYearsFromNow;
		} else {
			// Example: "3600" gives now plus 3,600,000 ms.
			this.timeWhenTokenWillBeExpiredMillis = DateTime.now().plusSeconds(Integer.parseInt(
					numberOfSecondsUntilTokenExpire)).getMillis();
		}
		this.refreshDate = refreshDate;
	}

	@Override
	public String getLevel2AcountId()
	{
		return level2AcountId;
	}

	@Override
	public String getUserStateId()
	{
		return userStateId;
	}

	@Override
	public String getLevel3DNAAccountId()
	{
		return level3DNAAccountId;
	}

	@Override
	public String getSocialNetworkName()
	{
		return socialNetworkName;
	}

	@Override
	public String getAccessToken()
	{
		return accessToken;
	}

	@Override
	public long getTimeWhenTokenWillBeExpiredMillis()
	{
		return timeWhenTokenWillBeExpiredMillis;
	}

	@Override
	public String getRefreshDate()
	{
		return refreshDate;
	}

	@Override
	public String getSocialNetworkUserId()
	{
		return socialNetworkUserId;
	}

	public String getCreationTime()
	{
		return creationTime;
	}

	@JsonIgnore
	public Class getClazz()
	{
		return Level2AccountEntity.class;
	}

	/**
	 * Identity is the account id alone, so two versions of one account with different tokens or
	 * states are equal; use deepEquals to compare contents.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Level2AccountEntity that = (Level2AccountEntity) o;

		if (!level2AcountId.equals(that.level2AcountId)) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Matches equals, which compares only level2AcountId.
		return level2AcountId.hashCode();
	}


	/**
	 * Compares every persisted field except creationTime. refreshDate and the Level3 id are
	 * compared null-safely; the other fields throw NullPointerException if they are null on this
	 * side.
	 */
	public boolean deepEquals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Level2AccountEntity that = (Level2AccountEntity) o;

		if (timeWhenTokenWillBeExpiredMillis != that.timeWhenTokenWillBeExpiredMillis) return false;
		if (refreshDate != null ? !refreshDate.equals(that.refreshDate) : that.refreshDate != null) return false;
		if (!accessToken.equals(that.accessToken)) return false;
		if (!level2AcountId.equals(that.level2AcountId)) return false;
		if (level3DNAAccountId != null ? !level3DNAAccountId.equals(that.level3DNAAccountId) : that.level3DNAAccountId != null)
			return false;
		if (!socialNetworkName.equals(that.socialNetworkName)) return false;
		if (!socialNetworkUserId.equals(that.socialNetworkUserId)) return false;
		if (!userStateId.equals(that.userStateId)) return false;

		return true;
	}

	// ******* Public C,U,D,R methods********
	public Future<Void> attachLevel3DNAAccount(String level3DNAAccountId, Token token)
	{
		// Stores a copy linked to the given Level3 id. The returned future carries the store's
		// outcome, and andThen stops the monitor on success or failure without changing that
		// outcome.
		logger.info("attachLevel3DNAAccount() : start");
		final JMonitor monitor = JMonitorFactory.start("DATA: Level2AccountEntity.attachLevel3DNAAccount");

		Level2Account newLevel2Account = new Level2AccountEntity(this, level3DNAAccountId);
		return RiakCommon.storeEntity(
			newLevel2Account,
			token)
			.andThen(new OnComplete<Void>() {
				public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
					monitor.stop();
				}
			}, Riak.getExecutionContext());
	}

	/**
	 * The new state is stored first, and the previous id is added to history only after that store
	 * succeeds. If the history write fails, the returned future fails even though the new state is
	 * already stored.
	 */
	public Future<Void> updateUserStateId(String userStateId, Token token) {
		logger.info("updateUserStateId() : start");
		final JMonitor monitor = JMonitorFactory.start("DATA: Level2AccountEntity.updateUserStateId");
		final String previousUserStateId = this.userStateId;
		// create new account state
		final Level2Account newLevel2Account = new Level2AccountEntity(userStateId, this);
		return RiakCommon.storeEntity(newLevel2Account, token)
			// store old user state id to history
			.flatMap(new Mapper<Void, Future<Void>>() {
				@Override
				public Future<Void> apply(Void aVoid) {
					logger.info("updateUserStateId() : addUserStateIdToHistory");
					// An unknown network name makes valueOf throw inside the mapper, which fails
					// the returned future.
					return StateHistoryEntity.addUserStateIdToHistory(
						previousUserStateId,
						SocialNetworks.valueOf(socialNetworkName),
						token);
				}
			}, Riak.getExecutionContext())
			.andThen(new OnComplete<Void>() {
				public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
					monitor.stop();
				}
			}, Riak.getExecutionContext());
	}

	// Blocking variant: stores the new state and then records the previous one in the history
	public void updateUserStateIdSync(String userStateId, Token token)
	{
		// Same order as the async version; finally stops the monitor even when either call throws.
		logger.info("updateUserStateIdSync() : start");
		final JMonitor monitor = JMonitorFactory.start("DATA: Level2AccountEntity.updateUserStateIdSync");
		try
		{
			final String previousUserStateId = this.userStateId;
			// create new account state
			final Level2Account newLevel2Account = new Level2AccountEntity(userStateId, this);
			RiakCommon.storeEntitySync(newLevel2Account, token);
			// store old user state id to history
			StateHistoryEntity.addUserStateIdToHistorySync(
				previousUserStateId,
				SocialNetworks.valueOf(socialNetworkName),
				token);
		} finally
		{
			monitor.stop();
		}
	}

	/**
	 * Clears the link by storing a copy whose Level3 id is null, which replaces the whole stored
	 * record.
	 */
	public Future<Void> detachFromLevel3DNAAccount(Token token)
	{
		logger.info("detachFromLevel3DNAAccount() : start");
		final JMonitor monitor = JMonitorFactory.start("DATA: Level2AccountEntity.detachFromLevel3DNAAccount");

		// IMPORTANT: null is passed as 'level3DNAAccountId' to reset
		// that value in riak by instantiation of new object
		Level2Account newLevel2Account = new Level2AccountEntity(this, null);
		return RiakCommon.storeEntity(newLevel2Account, token)
			.andThen(new OnComplete<Void>() {
				public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
					monitor.stop();
				}
			}, Riak.getExecutionContext());
	}

	/**
	 * Blocking detach with no logging or monitor.
	 */
	public void detachFromLevel3DNAAccountSync(Token token)
	{
		// IMPORTANT: null is passed as 'level3DNAAccountId' to reset
		// that value in riak by instantiation of new object
		Level2Account newLevel2Account = new Level2AccountEntity(this, null);
		RiakCommon.storeEntitySync(newLevel2Account, token);
	}

	/**
	 * Completes with the newly stored copy, so callers get the new token and expiry; this instance
	 * keeps the old ones.
	 */
	public Future<Level2Account> updateAccessToken(final String socialNetworkAccessToken,
												   final String numberOfSecondsUntilTokenExpire,
												   final String refreshDate,
												   Token token)
	{
		logger.info("updateAccessToken() : start");
		final JMonitor monitor = JMonitorFactory.start("DATA: Level2AccountEntity.updateAccessToken");
		// Errors in parsing the lifetime are thrown here, before any future exists, so the caller
		// gets an exception rather than a failed future.
		final Level2Account newLevel2Account = new Level2AccountEntity(this, socialNetworkAccessToken,
																	   numberOfSecondsUntilTokenExpire, refreshDate);

		return RiakCommon.storeEntity(newLevel2Account, token)
			.flatMap(new Mapper<Void, Future<Level2Account>>()
			{
				@Override
				public Future<Level2Account> apply(Void aVoid)
				{
					// Replaces the store's Void result with the entity just saved.
					return Futures.successful(newLevel2Account);
				}
			}, Riak.getExecutionContext())
			.andThen(new OnComplete<Level2Account>() {
				public void onComplete(Throwable throwable, Level2Account level2Account) throws Throwable {
					monitor.stop();
				}
			}, Riak.getExecutionContext());
	}

	/**
	 * Creates a new Level2Account with an id derived from the social network user id
	 * and the social network, stores it and returns it.
	 */
	public static Future<Level2Account> create(final String socialNetworkUserId,
										final String userStateId,
										final SocialNetworks socialNetwor,
										final String accessToken,
										final long timeWhenTokenWillBeExpiredMillis,
										final String refreshDate,
										final Token token)
	{
		// Stores without checking for an existing record, so one already under the same id is
		// replaced; fetchOrCreate fetches first to keep an existing one.
		logger.info("create() : start");
		final JMonitor monitor = JMonitorFactory.start("DATA: Level2AccountEntity.create");

		// Deterministic, so the same user on the same network always yields the same key.
		final String level2AcountId = AccountIdGenerator.createIdBasedOnSocialNetwork(socialNetworkUserId, socialNetwor);
		final Level2AccountEntity level2Account = new Level2AccountEntity(
			level2AcountId,
			socialNetworkUserId,
			userStateId,
			socialNetwor.name(),
			accessToken,
			timeWhenTokenWillBeExpiredMillis,
			refreshDate);

		return RiakCommon.storeEntity(level2Account, token)
			.flatMap(new Mapper<Void, Future<Level2Account>>()
			{
				@Override
				public Future<Level2Account> apply(Void aVoid)
				{
					return Futures.successful(level2Account);
				}
			}, Riak.getExecutionContext())
			.andThen(new OnComplete<Level2Account>() {
				public void onComplete(Throwable throwable, Level2Account level2Account) throws Throwable {
					monitor.stop();
				}
			}, Riak.getExecutionContext());
	}

	/**
	 * Looks up the derived id. A null result leads to create with the given values; a found record
	 * is returned as stored, and the given token, expiry and state are ignored.
	 */
	public static Future<Level2Account> fetchOrCreate(final String socialNetworkUserId,
													  final String userStateId,
													  final SocialNetworks socialNetwor,
													  final String accessToken,
													  final long timeWhenTokenWillBeExpiredMillis,
													  final String refreshDate,
													  final Token token)
	{
		logger.info("fetchOrCreate() : start");
		final JMonitor monitor = JMonitorFactory.start("DATA: Level2AccountEntity.fetchOrCreate");

		final String level2AcountId = AccountIdGenerator.createIdBasedOnSocialNetwork(socialNetworkUserId, socialNetwor);

		return RiakCommon.fetchEntityById(level2AcountId, Level2AccountEntity.class, token)
			.flatMap(new Mapper<Level2AccountEntity, Future<Level2Account>>()
			{
				@Override
				public Future<Level2Account> apply(final Level2AccountEntity fetchedLevel2AccountEntity)
				{
					if (fetchedLevel2AccountEntity == null)
					{
						return create(socialNetworkUserId, userStateId, socialNetwor, accessToken,
									  timeWhenTokenWillBeExpiredMillis, refreshDate, token);
					}

					return Futures.successful(fetchedLevel2AccountEntity);
				}
			}, Riak.getExecutionContext())
			.andThen(new OnComplete<Level2Account>() {
				public void onComplete(Throwable throwable, Level2Account level2Account) throws Throwable {
					monitor.stop();
				}
			}, Riak.getExecutionContext());
	}

	/**
	 * Passes on whatever fetchEntityById yields, including the null that fetchOrCreate treats as
	 * absent.
	 */
	public static Future<Level2Account> fetch(String level2AccountId, Token token)
	{
		return RiakCommon.fetchEntityById(level2AccountId, Level2AccountEntity.class, token)
			.flatMap(new Mapper<Level2AccountEntity, Future<Level2Account>>()
			{
				@Override
				public Future<Level2Account> apply(final Level2AccountEntity fetchedLevel2AccountEntity)
				{
					// Only widens the type from Level2AccountEntity to Level2Account.
					return Futures.successful(fetchedLevel2AccountEntity);
				}
			}, Riak.getExecutionContext());
	}

	public static Level2Account fetchSync(String level2AccountId, Token token)
	{
		return RiakCommon.fetchEntityByIdSync(level2AccountId, Level2AccountEntity.class, token);
	}


	public static Future<List<String>> grabAllKeysByDate(LocalDate localDate, Token token)
	{
		logger.info("grabAllKeysByDate() : start");
		final JMonitor monitor = JMonitorFactory.start("DATA: Level2AccountEntity.grabAllKeysByDate");
		// Exact match on the yyyy-MM-dd text of the given day.
		return RiakCommon.binaryIndexSearch(Level2AccountEntity.class, CREATION_TIME_INDEX_NAME, localDate.toString(),
											token)
			.andThen(new OnComplete<List<String>>() {
				public void onComplete(Throwable throwable, List<String> strings) throws Throwable {
					monitor.stop();
				}
			}, Riak.getExecutionContext());
	}

	/**
	 * Sends one index query per day from Dates.BEGINNING_OF_TIME through today, all at once. For
	 * example, a start ten days before today gives eleven queries. Futures.sequence keeps the
	 * results in day order and fails if any single query fails.
	 */
	public static Future<Iterable<List<String>>> grabAllKeysFromBeginningOfTime(Token token)
	{
		logger.info("grabAllKeysFromBeginningOfTime() : start");
		final JMonitor monitor = JMonitorFactory.start("DATA: Level2AccountEntity.grabAllKeysFromBeginningOfTime");
		final LocalDate now = LocalDate.now();
		LocalDate tmpDate = Dates.BEGINNING_OF_TIME.asDate();
		List<Future<List<String>>> futureList = new ArrayList<>();
		// Includes today, whose records carry today's date.
		while(tmpDate.isBefore(now) || tmpDate.isEqual(now))
		{
			Future<List<String>> desiredDateKeys = Level2AccountEntity.grabAllKeysByDate(tmpDate, token);
			futureList.add(desiredDateKeys);
			tmpDate = tmpDate.plusDays(1);
		}

		return Futures.sequence(
			futureList,
			Riak.getExecutionContext())
			.andThen(new OnComplete<Iterable<List<String>>>() {
				public void onComplete(Throwable throwable, Iterable<List<String>> listIterable) throws Throwable {
					monitor.stop();
				}
			}, Riak.getExecutionContext());
	}

}
