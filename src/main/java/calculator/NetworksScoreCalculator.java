package calculator;

import constants.Contexts;
import constants.SocialNetworks;

import entities.common.ContextVO;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import identity.Token;

import java.util.HashSet;
import java.util.Set;

public class NetworksScoreCalculator {

    /**
     * MAIN: one point for each friend and each subscriber, and for each like and each comment on
     * the person's posts. Null sets count as empty.
     */
    public static Set<ContextVO> calculateScores(String meId, Set<UserProfile> friends, Set<UserProfile> subscribers,
                                                 Set<Post> posts, SocialNetworks socialNetwork, Token token) {
        // Example: 3 friends, 2 subscribers and one post with 4 likes and 1 comment give 10,
        // ranked ACTIVE.
        double score = 0;
        if (friends != null) {
            // Set size counts distinct profiles; UserProfileVO profiles are distinct by id and
            // network.
            score += friends.size();
        }
        if (subscribers != null) {
            score += subscribers.size();
        }
        if (posts != null) {
            for (Post eachPost : posts) {
                score += eachPost.getLikes() + eachPost.getComments().size();
            }
        }
        Set<ContextVO> result = new HashSet<>();
        result.add(new ContextVO(Contexts.MAIN.name(), score, ContextVO.Rank.byScore(score)));
        return result;
    }
}
