/*
 * Immutable value for one post: id, message, like count and comments. The constructor copies the
 * comment set, turning null into empty, and getComments returns a fresh copy. attachComments
 * returns a new post whose comments replace the old ones and leaves this post unchanged.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import entities.interfaces.Comment;
import entities.interfaces.Post;

import java.util.HashSet;
import java.util.Set;

public class PostVO implements Post {

    @JsonProperty
    private final String postId;
    @JsonProperty
    private final String message;
    @JsonProperty
    private final int likes;
    /**
     * Declared with the Comment interface; the content hint makes Jackson build each element as a
     * CommentVO.
     */
    @JsonProperty
    @JsonDeserialize(contentAs = CommentVO.class)
    private final Set<Comment> comments;

    @JsonCreator
    public PostVO(@JsonProperty("postId") String postId,
                  @JsonProperty("message") String message,
                  @JsonProperty("likes") int likes,
                  @JsonProperty("comments") @JsonDeserialize(contentAs = CommentVO.class) Set<Comment> comments) {
        this.postId = postId;
        this.message = message;
        this.likes = likes;
        this.comments = new HashSet<>();
        if (comments != null) {
            this.comments.addAll(comments);
        }
    }

    @Override
    public String getPostId() {
        return postId;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getLikes() {
        return likes;
    }

    @Override
    public Set<Comment> getComments() {
        return new HashSet<>(comments);
    }

    @Override
    public Post attachComments(Set<Comment> comments) {
        // The given set replaces the current comments rather than being added to them.
        return new PostVO(postId, message, likes, comments);
    }
}
