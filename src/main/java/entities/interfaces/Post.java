package entities.interfaces;

import java.util.Set;

public interface Post {

    String getPostId();

    String getMessage();

    int getLikes();

    /**
     * Facebook posts hold their comments when built. VKontakte posts start with an empty set.
     */
    Set<Comment> getComments();

    /**
     * Returns a post like this one holding the given comments.
     */
    Post attachComments(Set<Comment> comments);
}
