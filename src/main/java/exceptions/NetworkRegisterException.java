/*
 * ServiceException subtype with no extra state, catchable on its own.
 */
package exceptions;

public class NetworkRegisterException extends ServiceException {

    public NetworkRegisterException(String message, String accountId) {
        super(message, accountId);
    }
}
