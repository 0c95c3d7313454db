/*
 * Lists two locale codes as enum constants, one English and one Russian.
 */
package constants;

public enum LocaleCollection {
    en_EN,
    ru_RU
}
