/*
 * Turns one network's user row into a UserProfileVO tagged with the network's enum name.
 * constructUserProfile switches on the network and maps each network's field names;
 * constructUserSubscriberProfile reads Graph-style rows the same way for any network passed.
 */
package helpers.inside;

import constants.SocialNetworks;

import entities.common.UserProfileVO;
import entities.interfaces.UserProfile;

import exceptions.ServiceException;

import identity.Token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds profiles from the rows that the social networks answer. A row that can't be read fails
 * the call with ServiceException.
 */
public class UserProfileHelper {

    /**
     * Facebook: an FQL user row (uid, name, locale, email, pic, sex, friend_count). VKontakte: a
     * user (uid, first_name, last_name, sex 1 female / 2 male, photo, counters.friends).
     */
    public static UserProfile constructUserProfile(String json, SocialNetworks socialNetwork, Token token) {
        try {
            JSONObject row = new JSONObject(json);
            switch (socialNetwork) {
                case Facebook:
                    // uid may be numeric, so it is read with get().toString(); only uid and name
                    // are required, and the rest become null or 0.
                    return new UserProfileVO(row.get("uid").toString(), row.getString("name"), JsonRows.optText(row, "sex"),
                            JsonRows.optText(row, "locale"), JsonRows.optText(row, "email"), JsonRows.optText(row, "pic"),
                            row.optInt("friend_count"), socialNetwork.name());
                case Vkontakte:
                    String gender = null;
                    // optInt gives 0 for a missing or unreadable sex, so anything but 1 or 2
                    // leaves gender null.
                    if (row.optInt("sex") == 1) {
                        gender = "female";
                    } else if (row.optInt("sex") == 2) {
                        gender = "male";
                    }
                    JSONObject counters = row.optJSONObject("counters");
                    // The name joins first and last name with a space, e.g. Ann and Lee give "Ann
                    // Lee"; locale and email are always null for VKontakte.
                    return new UserProfileVO(row.get("uid").toString(), row.getString("first_name") + " " + row.getString("last_name"),
                            gender, null, null, JsonRows.optText(row, "photo"),
                            (counters == null) ? 0 : counters.optInt("friends"), socialNetwork.name());
                default:
                    // Other networks throw IllegalArgumentException, which the JSONException catch
                    // does not wrap.
                    throw new IllegalArgumentException("Illegal social network");
            }
        } catch (JSONException e) {
            throw new ServiceException("Cannot parse user profile : " + json, e, token.getAccountId());
        }
    }

    /**
     * Facebook Graph row: id, name, locale, gender, email, picture.data.url.
     */
    public static UserProfile constructUserSubscriberProfile(String json, SocialNetworks socialNetwork, Token token) {
        try {
            JSONObject row = new JSONObject(json);
            JSONObject picture = row.optJSONObject("picture");
            // A missing picture or picture.data gives a null URL instead of an error.
            String pictureUrl = (picture == null || picture.optJSONObject("data") == null) ? null
                    : JsonRows.optText(picture.getJSONObject("data"), "url");
            // Friend count is always 0 here, and socialNetwork is only recorded, never switched
            // on.
            return new UserProfileVO(row.getString("id"), row.getString("name"), JsonRows.optText(row, "gender"),
                    JsonRows.optText(row, "locale"), JsonRows.optText(row, "email"), pictureUrl, 0, socialNetwork.name());
        } catch (JSONException e) {
            throw new ServiceException("Cannot parse subscriber profile : " + json, e, token.getAccountId());
        }
    }
}
