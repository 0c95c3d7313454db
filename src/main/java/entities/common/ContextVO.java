package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A score in one context, with the rank that the score reaches.
 */
public class ContextVO {

    @JsonProperty
    private final String contextName;
    @JsonProperty
    private final double score;
    /**
     * The rank is stored with the score and not recomputed on read, so changing thresholds leaves
     * stored ranks as they were.
     */
    @JsonProperty
    private final Rank rank;

    @JsonCreator
    public ContextVO(@JsonProperty("contextName") String contextName,
                     @JsonProperty("score") double score,
                     @JsonProperty("rank") Rank rank) {
        this.contextName = contextName;
        this.score = score;
        this.rank = rank;
    }

    public String getContextName() {
        return contextName;
    }

    public double getScore() {
        return score;
    }

    public Rank getRank() {
        return rank;
    }

    /**
     * The ladder of ranks, lowest first; each rank starts at its threshold score.
     */
    public enum Rank {
        NEWCOMER(0, "Newcomer", "Новичок"),
        ACTIVE(10, "Active", "Активный"),
        INFLUENCER(50, "Influencer", "Влиятельный"),
        STAR(200, "Star", "Звезда");

        private final double threshold;
        private final String rank_en;
        private final String rank_ru;

        Rank(double threshold, String rank_en, String rank_ru) {
            this.threshold = threshold;
            this.rank_en = rank_en;
            this.rank_ru = rank_ru;
        }

        public String getRank_en() {
            return rank_en;
        }

        public String getRank_ru() {
            return rank_ru;
        }

        /**
         * The highest rank whose threshold the score reaches; below zero is still NEWCOMER.
         */
        public static Rank byScore(double score) {
            Rank result = NEWCOMER;
            // values() runs in declaration order, so constants must stay in ascending threshold
            // order. Example: 57 passes 0, 10 and 50 but not 200, giving INFLUENCER; exactly 200
            // gives STAR; NaN stays NEWCOMER.
            for (Rank eachRank : values()) {
                if (score >= eachRank.threshold) {
                    result = eachRank;
                }
            }
            return result;
        }
    }
}
