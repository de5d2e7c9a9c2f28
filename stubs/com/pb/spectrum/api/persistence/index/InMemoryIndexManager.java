// Stand-in for the platform's index server: an in-memory IndexManager.
package com.pb.spectrum.api.persistence.index;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pb.spectrum.api.persistence.index.search.Search;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Keeps each registered class's documents in memory as JSON trees, in the order first stored.
 * Documents are copied in and out through a mapper that reads and writes fields only (dates as
 * epoch milliseconds), so a change to a returned object counts only once it is persisted again.
 * All methods are synchronized, so several threads may write at once.
 */
public class InMemoryIndexManager implements IndexManager {
    private final ObjectMapper mapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, true);
    private final Map<Class<?>, Map<String, ObjectNode>> indexes = new LinkedHashMap<>();

    @Override
    public synchronized void registerIndex(Class<?> type) {
        indexes.putIfAbsent(type, new LinkedHashMap<>());
    }

    @Override
    public synchronized <T> T find(Class<T> type, String id) {
        ObjectNode document = documents(type).get(id);
        return document == null ? null : mapper.convertValue(document, type);
    }

    @Override
    public synchronized void persist(Object document, boolean sync) {
        ObjectNode tree = mapper.valueToTree(document);
        documents(document.getClass()).put(idOf(document.getClass(), tree), tree);
    }

    @Override
    public synchronized void persistList(List<?> documents, boolean sync) {
        documents.forEach(document -> persist(document, sync));
    }

    @Override
    public synchronized void remove(Class<?> type, String id, boolean sync) {
        documents(type).remove(id);
    }

    @Override
    public synchronized <T> List<T> search(Class<T> type, Search search) {
        return matches(type, search).map(document -> mapper.convertValue(document, type))
                .collect(Collectors.toList());
    }

    @Override
    public synchronized long count(Class<?> type, Search search) {
        return documents(type).values().stream().filter(d -> search.getQuery().matches(d)).count();
    }

    @Override
    public synchronized int removeBulk(Class<?> type, Search search, boolean sync) {
        Map<String, ObjectNode> documents = documents(type);
        List<String> ids = matches(type, search).map(d -> idOf(type, d)).collect(Collectors.toList());
        ids.forEach(documents::remove);
        return ids.size();
    }

    /**
     * Returns, per index name (the class's {@code @Document(indexName)}), every stored document
     * as one JSON text, in stored order.
     */
    public synchronized Map<String, List<String>> exportDocuments() {
        Map<String, List<String>> export = new LinkedHashMap<>();
        indexes.forEach((type, documents) -> export.put(indexName(type),
                documents.values().stream().map(JsonNode::toString).collect(Collectors.toList())));
        return export;
    }

    private Stream<ObjectNode> matches(Class<?> type, Search search) {
        Stream<ObjectNode> found = documents(type).values().stream()
                .filter(d -> search.getQuery().matches(d));
        return search.getSize() == null ? found : found.limit(search.getSize());
    }

    private Map<String, ObjectNode> documents(Class<?> type) {
        Map<String, ObjectNode> documents = indexes.get(type);
        if (documents == null) {
            throw new IllegalStateException("No index registered for " + type.getName());
        }
        return documents;
    }

    /**
     * Reads the document's id from the stored value of its class's {@code @Id} field.
     */
    private static String idOf(Class<?> type, JsonNode document) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Id.class)) {
                    JsonNode id = document.get(field.getName());
                    return id == null || id.isNull() ? null : id.asText();
                }
            }
        }
        throw new IllegalStateException(type.getName() + " has no @Id field");
    }

    private static String indexName(Class<?> type) {
        Document document = type.getAnnotation(Document.class);
        return document == null || document.indexName().isEmpty() ? type.getSimpleName() : document.indexName();
    }
}
