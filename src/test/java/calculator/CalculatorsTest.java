/*
 * Checks the score calculators and the rank ladder: per-network scores from friends, subscribers
 * and post activity, rank thresholds, and summing per-network contexts into DNA scores.
 */
package calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import constants.Contexts;
import constants.SocialNetworks;

import entities.common.CommentVO;
import entities.common.ContextVO;
import entities.common.Level3DNAAccountEntity.ContextBundle;
import entities.common.PostVO;
import entities.common.UserProfileVO;
import entities.interfaces.Comment;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import identity.Token;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class CalculatorsTest {

    private static UserProfile profile(String id) {
        // Builds a Facebook profile whose name is derived from the given id.
        return new UserProfileVO(id, "n" + id, "male", "en_US", null, null, 0, SocialNetworks.Facebook.name());
    }

    /**
     * Both calculators are expected to return exactly one context, named MAIN; this checks that
     * and unwraps it.
     */
    private static ContextVO main(Set<ContextVO> contexts) {
        assertEquals(1, contexts.size());
        ContextVO context = contexts.iterator().next();
        assertEquals(Contexts.MAIN.name(), context.getContextName());
        return context;
    }

    @Test
    public void networkScoreCountsFriendsSubscribersLikesAndComments() {
        Set<UserProfile> friends = new HashSet<>();
        friends.add(profile("1"));
        friends.add(profile("2"));
        Set<UserProfile> subscribers = Collections.singleton(profile("3"));
        Set<Comment> comments = new HashSet<>();
        comments.add(new CommentVO("c1", "1", "a", 0));
        comments.add(new CommentVO("c2", "2", "b", 0));
        Set<Post> posts = new HashSet<>();
        posts.add(new PostVO("p1", "m", 3, comments));
        posts.add(new PostVO("p2", "m", 4, null));

        // The score is 2 friends plus 1 subscriber, then each post's likes plus its comments: 3
        // likes and 2 comments on p1, 4 likes on p2 with null comments, giving 12, past the ACTIVE
        // threshold of 10.
        ContextVO context = main(NetworksScoreCalculator.calculateScores("me", friends, subscribers, posts, SocialNetworks.Facebook, new Token("t")));
        assertEquals(2 + 1 + 3 + 2 + 4, context.getScore(), 0.0);
        assertEquals(ContextVO.Rank.ACTIVE, context.getRank());

        // Null friends, subscribers and posts still yield a MAIN context, scored zero.
        assertEquals(0, main(NetworksScoreCalculator.calculateScores("me", null, null, null, SocialNetworks.Vkontakte, new Token("t"))).getScore(), 0.0);
    }

    @Test
    public void rankLadderStartsEachRankAtItsThreshold() {
        // Negative scores fall to NEWCOMER, and each rank starts exactly at its threshold, so 9.99
        // is still NEWCOMER while 10 is ACTIVE.
        assertEquals(ContextVO.Rank.NEWCOMER, ContextVO.Rank.byScore(-5));
        assertEquals(ContextVO.Rank.NEWCOMER, ContextVO.Rank.byScore(9.99));
        assertEquals(ContextVO.Rank.ACTIVE, ContextVO.Rank.byScore(10));
        assertEquals(ContextVO.Rank.INFLUENCER, ContextVO.Rank.byScore(50));
        assertEquals(ContextVO.Rank.STAR, ContextVO.Rank.byScore(1000));
    }

    @Test
    public void dnaScoreSumsEachContextOverTheNetworks() {
        Map<String, ContextBundle> bundles = new HashMap<>();
        bundles.put("Facebook", new ContextBundle("l2fb", Collections.singleton(new ContextVO("MAIN", 30, ContextVO.Rank.byScore(30)))));
        bundles.put("Vkontakte", new ContextBundle("l2vk", Collections.singleton(new ContextVO("MAIN", 25, ContextVO.Rank.byScore(25)))));

        // The MAIN contexts of both networks add up: 30 plus 25 gives 55, which reaches the
        // INFLUENCER threshold of 50.
        ContextVO context = main(DnaScoreCalculator.calculateDnaScores(bundles));
        assertEquals(55, context.getScore(), 0.0);
        assertEquals(ContextVO.Rank.INFLUENCER, context.getRank());

        // An empty network map yields no contexts at all, unlike the network calculator's
        // zero-scored MAIN.
        assertTrue(DnaScoreCalculator.calculateDnaScores(new HashMap<String, ContextBundle>()).isEmpty());
    }
}
