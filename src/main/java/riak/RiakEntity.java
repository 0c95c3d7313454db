package riak;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that is stored in Riak: the bucket it lives in and the properties that bucket gets
 * the first time it is used in this JVM.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RiakEntity {

    /**
     * Each class needs its own bucket name. Classes that share one also share the cached bucket
     * and whichever properties were set first.
     */
    String bucketName();

    // Riak's last_write_wins bucket property
    boolean lastWriteWins() default false;

    // Riak's allow_mult bucket property
    boolean allowSiblings() default false;
}
