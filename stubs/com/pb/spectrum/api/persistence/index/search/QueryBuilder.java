// Stand-in for the platform's index search API: builds queries the in-memory index evaluates.
package com.pb.spectrum.api.persistence.index.search;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Builds a {@link Query}: {@code QueryBuilder.builder().term("jobId", id).build()}, or a
 * conjunction through {@link #bool()}. A field is a dotted path through nested objects
 * ({@code key.accountId}); where the path reaches an array, any element that matches counts.
 */
public class QueryBuilder {
    private Query query;

    public static QueryBuilder builder() {
        return new QueryBuilder();
    }

    /**
     * Field equals the value, compared as text.
     */
    public QueryBuilder term(String field, Object value) {
        String text = value.toString();
        query = new Clause("term(" + field + "=" + text + ")",
                doc -> values(doc, field).stream().anyMatch(v -> text.equals(v.asText())));
        return this;
    }

    /**
     * Field equals any of the values, compared as text.
     */
    public QueryBuilder terms(String field, String... values) {
        Set<String> accepted = new LinkedHashSet<>(Arrays.asList(values));
        query = new Clause("terms(" + field + " in " + accepted + ")",
                doc -> values(doc, field).stream().anyMatch(v -> accepted.contains(v.asText())));
        return this;
    }

    /**
     * Full-text match: a word of the text equals a word of the field value, ignoring case.
     */
    public QueryBuilder match(String field, String text) {
        Set<String> wanted = words(text);
        query = new Clause("match(" + field + "~" + text + ")", doc -> values(doc, field).stream()
                .anyMatch(v -> words(v.asText()).stream().anyMatch(wanted::contains)));
        return this;
    }

    /**
     * Field value lies in the range (inclusive).
     */
    public QueryBuilder range(String field, Range range) {
        query = new Clause("range(" + field + " " + range + ")",
                doc -> values(doc, field).stream().anyMatch(range::includes));
        return this;
    }

    /**
     * Starts a conjunction: every query given to must or filter has to hold.
     */
    public BoolQueryBuilder bool() {
        return new BoolQueryBuilder();
    }

    public Query build() {
        return query;
    }

    /**
     * Builds a query that holds when all its must and filter queries hold.
     */
    public static class BoolQueryBuilder {
        private final List<Query> clauses = new ArrayList<>();

        public BoolQueryBuilder must(Query... queries) {
            clauses.addAll(Arrays.asList(queries));
            return this;
        }

        public BoolQueryBuilder filter(Query... queries) {
            clauses.addAll(Arrays.asList(queries));
            return this;
        }

        public Query build() {
            List<Query> all = new ArrayList<>(clauses);
            return new Clause("bool(all of " + all + ")", doc -> all.stream().allMatch(q -> q.matches(doc)));
        }
    }

    /**
     * Collects the non-null values the dotted path reaches, stepping into every array element.
     */
    private static List<JsonNode> values(JsonNode document, String field) {
        List<JsonNode> found = new ArrayList<>();
        collect(document, field.split("\\."), 0, found);
        return found;
    }

    private static void collect(JsonNode node, String[] path, int i, List<JsonNode> found) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return;
        }
        if (node.isArray()) {
            node.forEach(element -> collect(element, path, i, found));
        } else if (i == path.length) {
            found.add(node);
        } else {
            collect(node.get(path[i]), path, i + 1, found);
        }
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /**
     * A query made of a test and the text that describes it in logs.
     */
    private static final class Clause implements Query {
        private final String text;
        private final Predicate<JsonNode> test;

        Clause(String text, Predicate<JsonNode> test) {
            this.text = text;
            this.test = test;
        }

        @Override
        public boolean matches(JsonNode document) {
            return test.test(document);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
