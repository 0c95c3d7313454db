/*
 * Lists the scoring contexts; each constant's name() labels a stored score.
 */
package constants;

public enum Contexts {
    MAIN
}
