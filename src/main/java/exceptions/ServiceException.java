package exceptions;

/**
 * Unchecked, so that it can fail a future; carries the id of the account that made the call.
 */
public class ServiceException extends RuntimeException {

    /**
     * This is null when the call had no token, as RiakCommon.failure passes it.
     */
    private final String accountId;

    public ServiceException(String message, String accountId) {
        super(message);
        this.accountId = accountId;
    }

    public ServiceException(String message, Throwable cause, String accountId) {
        super(message, cause);
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
