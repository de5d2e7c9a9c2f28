/*
 * Contract for storing and finding resource bundles grouped by the process that owns them. A set
 * of bundles is registered under a process id, then listed or removed by that id. Single bundles
 * can also be fetched by bundle id, or listed by type. Every method reports failure as
 * ResourceBundleTransactionException.
 */
package com.pb.spectrum.platform.server.transaction.core.bundle;

import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundleTransactionException;

import java.util.Collection;
import java.util.Set;

public interface ResourceBundleTransactionManager {

    public ResourceBundle getResourceBundle(String resourceBundleId) throws ResourceBundleTransactionException;
    public Collection<ResourceBundle> listResourceBundlesWithType(String ... bundleTypes) throws ResourceBundleTransactionException;
    
    public void registerResourceBundles(String processId, Set<ResourceBundle> resourceBundles) throws ResourceBundleTransactionException;
    public void removeResourceBundles(String processId) throws ResourceBundleTransactionException;
    public Collection<ResourceBundle> listResourceBundles(String processId) throws ResourceBundleTransactionException;
    
}
