/*
 * Holds one long value under a fixed key in its own Riak bucket, so each store replaces the
 * previous value and each fetch reads that single record.
 */
package entities.common;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import identity.Token;

import riak.RiakCommon;
import riak.RiakEntity;

import scala.concurrent.Future;

@RiakEntity(bucketName = "start.update", lastWriteWins = true)
public class TimeStartUpdateEntity
{
	/**
	 * Every instance uses this key, so at most one record exists.
	 */
	public final static String KEY = "start.update.unique.key";
	/**
	 * Not a JSON property; after loading it is reset to KEY, whatever was stored.
	 */
	@RiakKey
	private String id = KEY;
	@JsonProperty
	private long startUpdateTime;

	@JsonCreator
	public TimeStartUpdateEntity(@JsonProperty("startUpdateTime") long startUpdateTime)
	{
		this.startUpdateTime = startUpdateTime;
	}

	public long getStartUpdateTime()
	{
		return startUpdateTime;
	}

	public static Future<TimeStartUpdateEntity> fetch(Token token)
	{
		return RiakCommon.fetchEntityById(KEY, TimeStartUpdateEntity.class, token);
	}

	public static TimeStartUpdateEntity fetchSync(Token token)
	{
		return RiakCommon.fetchEntityByIdSync(KEY, TimeStartUpdateEntity.class, token);
	}

	public static void storeSync(TimeStartUpdateEntity timeStartUpdateEntity, Token token)
	{
		RiakCommon.storeEntitySync(timeStartUpdateEntity, token);
	}

	public static Future<Void> store(TimeStartUpdateEntity timeStartUpdateEntity, Token token)
	{
		return RiakCommon.storeEntity(timeStartUpdateEntity, token);
	}
}
