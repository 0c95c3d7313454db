/*
 * Lists the social networks; a constant's name() is part of every state history key.
 */
package constants;

public enum SocialNetworks {
    Facebook,
    Vkontakte,
    SocialDNA
}
