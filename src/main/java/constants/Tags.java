package constants;

/**
 * Tags of the links that a level3 account keeps to its level1 and level2 accounts.
 */
public enum Tags {
    LEVEL_1_ACCOUNTS,
    LEVEL_2_ACCOUNTS
}
