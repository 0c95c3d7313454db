/*
 * A ServiceException subtype, so callers can catch it apart; adds no state.
 */
package exceptions;

public class ForbiddenException extends ServiceException {

    public ForbiddenException(String message, String accountId) {
        super(message, accountId);
    }
}
