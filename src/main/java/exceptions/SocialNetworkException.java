/*
 * ServiceException subtype adding no fields; the account id stays in the parent.
 */
package exceptions;

public class SocialNetworkException extends ServiceException {

    public SocialNetworkException(String message, String accountId) {
        super(message, accountId);
    }
}
