// Stand-in for the platform's persistence API: the entity manager handed to managers.
package com.pb.spectrum.api.persistence;

/**
 * The platform's entity manager. The transaction module only holds a reference to it.
 */
public interface EntityManager {
}
