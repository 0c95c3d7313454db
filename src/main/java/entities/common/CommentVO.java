/*
 * Immutable value for one comment: id, author id, text and like count. It is read back from stored
 * JSON through the annotated constructor, so the JSON field names must stay as they are in the
 * annotations.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import entities.interfaces.Comment;

/**
 * A comment as the social network gives it.
 */
public class CommentVO implements Comment {

    @JsonProperty
    private final String id;
    @JsonProperty
    private final String authorId;
    @JsonProperty
    private final String text;
    @JsonProperty
    private final int likes;

    /**
     * Jackson calls this constructor when reading a comment and passes each JSON field named in
     * the annotations.
     */
    @JsonCreator
    public CommentVO(@JsonProperty("id") String id,
                     @JsonProperty("authorId") String authorId,
                     @JsonProperty("text") String text,
                     @JsonProperty("likes") int likes) {
        this.id = id;
        this.authorId = authorId;
        this.text = text;
        this.likes = likes;
    }

    public String getId() {
        return id;
    }

    public String getAuthorId() {
        return authorId;
    }

    public String getText() {
        return text;
    }

    public int getLikes() {
        return likes;
    }
}
