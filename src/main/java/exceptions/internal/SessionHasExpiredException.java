/*
 * ServiceException subtype kept in the internal package; adds no state or behaviour.
 */
package exceptions.internal;

import exceptions.ServiceException;

public class SessionHasExpiredException extends ServiceException {

    public SessionHasExpiredException(String message, String accountId) {
        super(message, accountId);
    }
}
