/*
 * Parses one post row of JSON into a PostVO. Facebook rows carry their comments inline, and each
 * comment is parsed through CommentHelper; VKontakte posts start with an empty comment set.
 */
package helpers.inside;

import constants.SocialNetworks;

import entities.common.PostVO;
import entities.interfaces.Comment;
import entities.interfaces.Post;

import exceptions.ServiceException;

import identity.Token;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostHelper {

    /**
     * Facebook: an FQL stream row (post_id, message, likes.count, comments.comment_list).
     * VKontakte: a post (id, text, likes.count), whose comments are attached later. A post that
     * can't be read fails the call with ServiceException.
     */
    public static Post constructPost(String json, SocialNetworks socialNetwork, Token token) {
        try {
            JSONObject row = new JSONObject(json);
            switch (socialNetwork) {
                case Facebook:
                    Set<Comment> comments = new HashSet<>();
                    // A missing comments object or comment_list means no comments, not an error.
                    JSONObject commentsObject = row.optJSONObject("comments");
                    JSONArray commentList = (commentsObject == null) ? null : commentsObject.optJSONArray("comment_list");
                    if (commentList != null) {
                        for (int i = 0; i < commentList.length(); i++) {
                            // Each entry is turned back into text because CommentHelper parses a
                            // string; its ServiceException is not a JSONException, so it passes
                            // through unwrapped.
                            comments.add(CommentHelper.constructComment(commentList.getJSONObject(i).toString(), socialNetwork, token));
                        }
                    }
                    // likes.count defaults to 0, and a missing message becomes null.
                    return new PostVO(row.getString("post_id"), JsonRows.optText(row, "message"),
                            JsonRows.optCount(row, "likes"), comments);
                case Vkontakte:
                    // get().toString() accepts a numeric or text id, e.g. 42 becomes "42".
                    return new PostVO(row.get("id").toString(), JsonRows.optText(row, "text"),
                            JsonRows.optCount(row, "likes"), new HashSet<Comment>());
                default:
                    throw new IllegalArgumentException("Illegal social network");
            }
        } catch (JSONException e) {
            // Only JSONException is wrapped; the IllegalArgumentException above escapes as is.
            throw new ServiceException("Cannot parse post : " + json, e, token.getAccountId());
        }
    }
}
