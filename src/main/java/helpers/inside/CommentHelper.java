package helpers.inside;

import constants.SocialNetworks;

import entities.common.CommentVO;
import entities.interfaces.Comment;

import exceptions.ServiceException;

import identity.Token;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentHelper {

    /**
     * Facebook: an FQL comment (id, fromid, text, likes). VKontakte: a comment (cid, from_id,
     * text, likes.count). A comment that can't be read fails the call with ServiceException.
     */
    public static Comment constructComment(String json, SocialNetworks socialNetwork, Token token) {
        try {
            JSONObject row = new JSONObject(json);
            switch (socialNetwork) {
                case Facebook:
                    // The id is read with get().toString() because the row may hold a number. A
                    // missing text fails the parse, while missing likes give 0.
                    return new CommentVO(row.get("id").toString(), JsonRows.optText(row, "fromid"),
                            row.getString("text"), row.optInt("likes"));
                case Vkontakte:
                    return new CommentVO(row.get("cid").toString(), JsonRows.optText(row, "from_id"),
                            row.getString("text"), JsonRows.optCount(row, "likes"));
                default:
                    // This is thrown outside the catch, so it escapes as IllegalArgumentException,
                    // not ServiceException.
                    throw new IllegalArgumentException("Illegal social network");
            }
        } catch (JSONException e) {
            throw new ServiceException("Cannot parse comment : " + json, e, token.getAccountId());
        }
    }
}
