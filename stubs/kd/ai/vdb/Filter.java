// Stand-in for the vector database client's filters. A filter scores a row, or leaves it out
// (null): equal and in select on a stored value and score 0; and needs every part and adds their
// scores; vector scores the cosine similarity; textMatch scores the share of the query's
// characters that the field holds; or1 is the union of its parts, adding the scores they give.
// Every score is multiplied by its filter's weight.
package kd.ai.vdb;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kd.ai.vdb.objects.TokenizeType;

public class Filter {

    private final Function<Map<String, Object>, Double> scorer;

    private Filter(Function<Map<String, Object>, Double> scorer) {
        this.scorer = scorer;
    }

    public Double score(Map<String, Object> row) {
        return scorer.apply(row);
    }

    public static Filter equal(String field, Object value) {
        return in(field, new Object[]{value});
    }

    public static Filter in(String field, Object[] values) {
        return new Filter(row -> Arrays.stream(values).anyMatch(v -> Objects.equals(String.valueOf(v), String.valueOf(row.get(field)))) ? 0D : null);
    }

    public static Filter and(Filter... filters) {
        return new Filter(row -> {
            double sum = 0;
            for (Filter filter : filters) {
                Double score = filter.score(row);
                if (null == score) {
                    return null;
                }
                sum += score;
            }
            return sum;
        });
    }

    public static Filter or1(Filter... filters) {
        return new Filter(row -> {
            Double sum = null;
            for (Filter filter : filters) {
                Double score = filter.score(row);
                if (null != score) {
                    sum = (null == sum ? 0 : sum) + score;
                }
            }
            return sum;
        });
    }

    /**
     * The query's topK is the cut of the whole query; the vector part scores every row.
     */
    public static Filter vector(String field, double[] vector, int topK, float weight) {
        return new Filter(row -> cosine((double[]) row.get(field), vector) * weight);
    }

    /**
     * With requireAll, a row must hold every character of the query.
     */
    public static Filter textMatch(String field, String text, TokenizeType tokenizeType, boolean requireAll, float weight) {
        int[] query = text.toLowerCase().replaceAll("\\s+", "").codePoints().toArray();
        return new Filter(row -> {
            String value = String.valueOf(row.get(field)).toLowerCase();
            long held = Arrays.stream(query).filter(c -> value.indexOf(c) >= 0).count();
            if (held == 0 || (requireAll && held < query.length)) {
                return null;
            }
            return (double) held / query.length * weight;
        });
    }

    static double cosine(double[] a, double[] b) {
        if (null == a || null == b || a.length != b.length) {
            return 0;
        }
        double dot = 0;
        double normA = 0;
        double normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        return normA == 0 || normB == 0 ? 0 : dot / Math.sqrt(normA * normB);
    }
}
