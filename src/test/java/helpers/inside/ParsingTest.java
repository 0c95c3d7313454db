/*
 * Feeds raw JSON rows straight to UserProfileHelper, PostHelper and CommentHelper for Facebook and
 * VKontakte, with no server involved, and checks the fields each row yields and that unreadable
 * rows throw ServiceException.
 */
package helpers.inside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import constants.SocialNetworks;

import entities.common.CommentVO;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import exceptions.ServiceException;

import identity.Token;

import org.junit.Test;

public class ParsingTest {

    /**
     * The account id of this token, "device-parsing", is what each ServiceException must report.
     */
    private static final Token TOKEN = new Token("device-parsing");

    @Test
    public void facebookUserRowAndSubscriberRow() {
        // The numeric uid comes back as the string "100001", and a JSON null email as a Java null.
        UserProfile user = UserProfileHelper.constructUserProfile(
                "{\"uid\":100001,\"name\":\"Alice Smith\",\"locale\":\"en_US\",\"email\":null,\"pic\":\"http://p/1.jpg\",\"sex\":\"female\",\"friend_count\":2}",
                SocialNetworks.Facebook, TOKEN);
        assertEquals("100001", user.getId());
        assertEquals("female", user.getGender());
        assertNull(user.getEmail());
        assertEquals(2, user.getFriendCount());

        // A subscriber row has another shape than a user row: a string id, gender, and the picture
        // URL under picture.data.url; the absent locale gives null.
        UserProfile subscriber = UserProfileHelper.constructUserSubscriberProfile(
                "{\"id\":\"100004\",\"name\":\"Dave Green\",\"gender\":\"male\",\"picture\":{\"data\":{\"url\":\"http://p/4.jpg\"}}}",
                SocialNetworks.Facebook, TOKEN);
        assertEquals("100004", subscriber.getId());
        assertEquals("http://p/4.jpg", subscriber.getPictureUrl());
        assertNull(subscriber.getLocale());
    }

    @Test
    public void vkontakteUserJoinsNamesAndReadsSexAndCounters() {
        // VKontakte rows join first_name and last_name with one space, turn sex 1 into "female"
        // and take the friend count from counters.friends.
        UserProfile user = UserProfileHelper.constructUserProfile(
                "{\"uid\":5002,\"first_name\":\"Olga\",\"last_name\":\"Ivanova\",\"sex\":1,\"photo\":\"http://p/5002.jpg\",\"counters\":{\"friends\":7}}",
                SocialNetworks.Vkontakte, TOKEN);
        assertEquals("5002", user.getId());
        assertEquals("Olga Ivanova", user.getName());
        assertEquals("female", user.getGender());
        assertEquals(7, user.getFriendCount());
        // A row without counters gives a friend count of 0 rather than an error.
        assertEquals(0, UserProfileHelper.constructUserProfile(
                "{\"uid\":5003,\"first_name\":\"S\",\"last_name\":\"S\",\"sex\":0}", SocialNetworks.Vkontakte, TOKEN).getFriendCount());
    }

    @Test
    public void postsOfBothNetworks() {
        // Facebook posts take likes from likes.count and build one comment per comment_list entry,
        // here 2.
        Post fbPost = PostHelper.constructPost(
                "{\"post_id\":\"100001_1\",\"message\":\"hi\",\"likes\":{\"count\":3},\"comments\":{\"count\":2,\"comment_list\":["
                        + "{\"id\":\"c1\",\"fromid\":100002,\"text\":\"a\",\"likes\":1},{\"id\":\"c2\",\"fromid\":100003,\"text\":\"b\",\"likes\":0}]}}",
                SocialNetworks.Facebook, TOKEN);
        assertEquals("100001_1", fbPost.getPostId());
        assertEquals(3, fbPost.getLikes());
        assertEquals(2, fbPost.getComments().size());

        // The numeric id 42 becomes "42", and a comments.count of 2 with no list yields no comment
        // objects.
        Post vkPost = PostHelper.constructPost("{\"id\":42,\"text\":\"t\",\"likes\":{\"count\":4},\"comments\":{\"count\":2}}", SocialNetworks.Vkontakte, TOKEN);
        assertEquals("42", vkPost.getPostId());
        assertEquals(4, vkPost.getLikes());
        assertEquals(0, vkPost.getComments().size());

        // uid and from_id are both 5002, so this doesn't show which one gives the author; the id
        // comes from cid.
        CommentVO comment = (CommentVO) CommentHelper.constructComment(
                "{\"cid\":101,\"uid\":5002,\"from_id\":5002,\"text\":\"Great post\",\"likes\":{\"count\":1}}", SocialNetworks.Vkontakte, TOKEN);
        assertEquals("101", comment.getId());
        assertEquals("5002", comment.getAuthorId());
        assertEquals(1, comment.getLikes());
    }

    @Test
    public void unreadableRowsFailTheCall() {
        // Both text that isn't JSON and JSON lacking uid must fail; the fail message names any row
        // that was read anyway.
        String[] rows = {"not json", "{\"name\":\"no uid\"}"};
        for (String eachRow : rows) {
            try {
                UserProfileHelper.constructUserProfile(eachRow, SocialNetworks.Facebook, TOKEN);
                fail("read: " + eachRow);
            } catch (ServiceException e) {
                assertEquals("device-parsing", e.getAccountId());
            }
        }
        try {
            // A VKontakte post without an id fails the same way.
            PostHelper.constructPost("{\"message\":\"no id\"}", SocialNetworks.Vkontakte, TOKEN);
            fail();
        } catch (ServiceException expected) {
        }
    }
}
