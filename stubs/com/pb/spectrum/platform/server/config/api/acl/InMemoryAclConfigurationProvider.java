// Stand-in for the platform's security service: an in-memory AclConfigurationProvider.
package com.pb.spectrum.platform.server.config.api.acl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps types and ACEs in memory. An ACE on (type, name) grants the mask its type was registered
 * with; a check passes when that ACE exists and its mask holds every bit asked. No ACE, no
 * permission. This stand-in keeps no entity hierarchy, so the inheriting flag has no effect.
 */
public class InMemoryAclConfigurationProvider implements AclConfigurationProvider {
    private final Map<String, Integer> typeMasks = new ConcurrentHashMap<>();
    private final Map<String, Integer> aces = new ConcurrentHashMap<>();

    @Override
    public void registerType(String type, int mask, boolean inheriting) {
        typeMasks.put(type, mask);
    }

    /**
     * @throws IllegalArgumentException when the type was never registered
     */
    @Override
    public void createAce(String type, String name) {
        Integer mask = typeMasks.get(type);
        if (mask == null) {
            throw new IllegalArgumentException("Unregistered ACL type: " + type);
        }
        aces.put(key(type, name), mask);
    }

    @Override
    public void deleteAce(String type, String name) {
        aces.remove(key(type, name));
    }

    @Override
    public boolean hasPermission(String name, String type, int mask) {
        Integer granted = aces.get(key(type, name));
        return granted != null && (granted & mask) == mask;
    }

    @Override
    public boolean hasAnyPermission(List<Check> checks) {
        return checks.stream().anyMatch(c -> hasPermission(c.getName(), c.getType(), c.getMask()));
    }

    @Override
    public Set<String> getPermittedEntities(Set<Check> checks) {
        Set<String> names = new LinkedHashSet<>();
        for (Check c : checks) {
            if (hasPermission(c.getName(), c.getType(), c.getMask())) {
                names.add(c.getName());
            }
        }
        return names;
    }

    private static String key(String type, String name) {
        return type + '\n' + name;
    }
}
