package entities.interfaces;

/**
 * A comment on a post, as the social network gives it.
 */
public interface Comment {
}
