package identity;

/**
 * The caller's account: the device account on whose behalf a call is made.
 */
public class Token {

    private final String accountId;

    /**
     * This id ends up in every ServiceException as the account the failing call was made for.
     */
    public Token(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
