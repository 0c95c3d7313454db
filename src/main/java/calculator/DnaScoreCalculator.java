package calculator;

import entities.common.ContextVO;
import entities.common.Level3DNAAccountEntity.ContextBundle;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DnaScoreCalculator {

    /**
     * For each context name, the sum of that context's scores over the networks, ranked by the
     * same ladder. No bundles give an empty set.
     */
    public static Set<ContextVO> calculateDnaScores(Map<String, ContextBundle> contextBundleForEachNetworkMap) {
        // Keys are context names; the network keys of the input map play no part. A name seen for
        // the first time starts at 0.
        Map<String, Double> scoreForEachContext = new LinkedHashMap<>();
        for (ContextBundle eachBundle : contextBundleForEachNetworkMap.values()) {
            for (ContextVO eachContext : eachBundle.getContexts()) {
                Double score = scoreForEachContext.get(eachContext.getContextName());
                scoreForEachContext.put(eachContext.getContextName(), ((score == null) ? 0 : score) + eachContext.getScore());
            }
        }
        Set<ContextVO> result = new HashSet<>();
        for (Map.Entry<String, Double> eachEntry : scoreForEachContext.entrySet()) {
            // The rank comes from the summed score, not from the bundles' ranks: MAIN 12 and MAIN
            // 45 give 57, ranked INFLUENCER.
            result.add(new ContextVO(eachEntry.getKey(), eachEntry.getValue(), ContextVO.Rank.byScore(eachEntry.getValue())));
        }
        return result;
    }
}
