// Stand-in for the platform security service's ACL interface.
package com.pb.spectrum.platform.server.config.api.acl;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Access control entries (ACEs) on named entities of registered types. Masks are permission bits
 * (see SpectrumPermission).
 */
public interface AclConfigurationProvider {

    /**
     * Registers an entity type whose ACEs grant the given mask.
     *
     * @param inheriting whether the type's entries inherit from a parent entity
     */
    void registerType(String type, int mask, boolean inheriting);

    /**
     * Creates the ACE of the named entity of a registered type.
     */
    void createAce(String type, String name);

    /**
     * Deletes the ACE of the named entity, if there is one.
     */
    void deleteAce(String type, String name);

    /**
     * Whether the named entity of the type grants every bit of the mask.
     */
    boolean hasPermission(String name, String type, int mask);

    /**
     * Whether at least one of the checks passes.
     */
    boolean hasAnyPermission(List<Check> checks);

    /**
     * Returns the names of the checks that pass.
     */
    Set<String> getPermittedEntities(Set<Check> checks);

    /**
     * One permission question: does the entity of this name and type grant this mask. A value:
     * equal when name, type and mask are.
     */
    public static final class Check {
        private final String name;
        private final String type;
        private final int mask;

        public Check(String name, String type, int mask) {
            this.name = name;
            this.type = type;
            this.mask = mask;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public int getMask() {
            return mask;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Check)) {
                return false;
            }
            Check other = (Check) o;
            return mask == other.mask && Objects.equals(name, other.name) && Objects.equals(type, other.type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type, mask);
        }
    }
}
