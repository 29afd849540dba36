package hr.fer.junit.grading;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The grading matrix: for each test group, the percent taken off when it fails and its
 * description. Groups keep the order in which they were added.
 */
public class GradingMatrixModel {

    private Map<String, Integer> minusPercents = new LinkedHashMap<>();
    private Map<String, String> descriptions = new LinkedHashMap<>();

    public void addTestGroup(String testGroup, int minusPercent, String description) {
        minusPercents.put(testGroup, minusPercent);
        descriptions.put(testGroup, description);
    }

    /**
     * Null when the matrix has no such group.
     */
    public Integer getMinusPercent(String testGroup) {
        return minusPercents.get(testGroup);
    }

    public Set<String> testGroups() {
        return minusPercents.keySet();
    }

    /**
     * The group followed by its description, e.g. "basic (Basic behaviour)"; the group alone when
     * it has no description.
     */
    public String getTestGroupDisplayText(String testGroup) {
        String description = descriptions.get(testGroup);
        if (description == null || description.isBlank()) {
            return testGroup;
        }
        return testGroup + " (" + description + ")";
    }
}
