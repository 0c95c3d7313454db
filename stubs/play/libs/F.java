/*
 * Stand-in for Play 2.2's play.libs.F (Play 2.2 is not served on Maven Central): only the Promise
 * wrapper that the back end unwraps with getWrappedPromise().
 */
package play.libs;

public class F {

    /**
     * Only wraps a future; Play's Promise also has get, map and recover.
     */
    public static class Promise<A> {

        private final scala.concurrent.Future<A> wrappedPromise;

        Promise(scala.concurrent.Future<A> wrappedPromise) {
            this.wrappedPromise = wrappedPromise;
        }

        public scala.concurrent.Future<A> getWrappedPromise() {
            return wrappedPromise;
        }
    }
}
