/*
 * Distinct ServiceException subtype; carries only the message and account id.
 */
package exceptions;

public class NotEnoughPermissionsException extends ServiceException {

    public NotEnoughPermissionsException(String message, String accountId) {
        super(message, accountId);
    }
}
