/*
 * Keeps resource bundle metadata in an index and the bundles' files in a single directory. start
 * registers the ResourceBundleItem index, makes sure the directory exists and builds the
 * ResourceBundleUtil, so it must run before any other method. Registering moves each bundle's
 * files into the directory and persists one item per bundle that holds only the new file names.
 * Reading turns items back into ResourceBundle objects, rebuilding file URLs under the directory.
 * Removing deletes a job's files and then its index entries.
 */
package com.pb.spectrum.platform.server.transaction.core.bundle.impl;

import com.pb.spectrum.api.persistence.index.IndexManager;
import com.pb.spectrum.api.persistence.index.search.Query;
import com.pb.spectrum.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.api.persistence.index.search.Search;
import com.pb.spectrum.api.persistence.index.search.SearchBuilder;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundleTransactionException;
import com.pb.spectrum.platform.server.transaction.core.bundle.ResourceBundleTransactionManager;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Transactional;

public class ResourceBundleTransactionManagerImpl implements ResourceBundleTransactionManager {

    private static final Log log = LogFactory.getLog(ResourceBundleTransactionManagerImpl.class);
    
    private IndexManager indexManager;
    /**
     * Only a path string. start turns it into resourceBundleDir, and a relative path resolves
     * against the process's working directory.
     */
    private String resourcesDir;
    
    /**
     * Set in start. convert and removeResourceBundles both resolve stored file names against it,
     * so every stored name is relative to this directory.
     */
    private File resourceBundleDir;
    private ResourceBundleUtil rbUtil;
    
    
    public void setIndexManager(IndexManager indexManager) { this.indexManager = indexManager;}
    public void setResourcesDir(String resourcesDir) { this.resourcesDir = resourcesDir;}
    
    
    public void start() {
        indexManager.registerIndex(ResourceBundleItem.class);
        
        resourceBundleDir = new File(resourcesDir);
        // mkdirs also creates missing parent directories. If the path already exists as a plain
        // file, exists() is true and no directory is created.
        if (!resourceBundleDir.exists()) {
            if (!resourceBundleDir.mkdirs()) {
                throw new IllegalStateException("Unable to create directory: " + resourceBundleDir);
            }   
        }        
        
        rbUtil = new ResourceBundleUtil(resourceBundleDir);
        log.info("Started");
    }
    
    @Override
    public ResourceBundle getResourceBundle(String resourceBundleId) throws ResourceBundleTransactionException {
        try {
            // MalformedURLException can only come from turning a stored file into a URL inside
            // convert. A null result from find becomes a null bundle rather than an exception.
            return convert(indexManager.find(ResourceBundleItem.class, resourceBundleId));
        }
        catch (MalformedURLException ex) {
            throw new ResourceBundleTransactionException(ex);
        }
    }

    @Override
    public Collection<ResourceBundle> listResourceBundlesWithType(String... bundleTypes) throws ResourceBundleTransactionException {
        try {
            // Builds one query over the type field from every type passed in.
            Query query = QueryBuilder.builder().terms("type", bundleTypes).build();
            Search search = new Search(query); 
            List<ResourceBundleItem> bundles = indexManager.search(ResourceBundleItem.class, search);
            return convert(bundles);    
        }
        catch (MalformedURLException ex) {
            throw new ResourceBundleTransactionException(ex);
        }

    }
    
    
    /*********************************************************************************************************/
    /* Util methods                                                                                          */
    /*********************************************************************************************************/
    private Collection<ResourceBundle> convert(List<ResourceBundleItem> items) throws MalformedURLException {
        List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
        for (ResourceBundleItem item : items) {
            bundles.add(convert(item));
        }
        return bundles;
    }
    
    /**
     * Each key in the item's file map becomes the same key in the URL map. For example, {"data":
     * "job_7_123.res"} with directory /res gives {"data": "file:/res/job_7_123.res"}.
     */
    private ResourceBundle convert(ResourceBundleItem item) throws MalformedURLException {
        if (item == null) return null;
        
        ResourceBundle bundle = new ResourceBundle();
        bundle.setId(item.getId());
        bundle.setJobId(item.getJobId());
        bundle.setName(item.getName());
        bundle.setSource(item.getSource());
        bundle.setType(item.getType());
        
        Map<String, String> urlMap = new HashMap<String, String>();
        Map<String, String> filenameMap = item.getFileMap();
        for (String key : item.getFileMap().keySet()) {
            File file = new File(resourceBundleDir, filenameMap.get(key));
            urlMap.put(key, file.toURL().toString());
        }
        bundle.setUrlMap(urlMap);        
        
        return bundle;
    }
    
    
    @Override
    @Transactional
    public synchronized void registerResourceBundles(String jobId, Set<ResourceBundle> bundles) throws ResourceBundleTransactionException {
        try {
            Collection<ResourceBundleItem> convertedItems = rbUtil.moveFiles(jobId, bundles);
            
            for (ResourceBundleItem item : convertedItems) {
                indexManager.persist(item, true);
            }
            
        } 
        catch (Throwable ex) {
            throw new ResourceBundleTransactionException(ex);
        }
    }
    

    @Override
    public Collection<ResourceBundle> listResourceBundles(String jobId) throws ResourceBundleTransactionException {
        try {
            // The jobId here is the same value the interface calls processId, and
            // registerResourceBundles stores it on each item.
            Query query = QueryBuilder.builder().term("jobId", jobId).build();
            List<ResourceBundleItem> items = indexManager.search(ResourceBundleItem.class, SearchBuilder.builder().query(query).build());
            return convert(items);        
        }
        catch (MalformedURLException ex) {
            throw new ResourceBundleTransactionException(ex);
        }
    }
    
    @Override
    public void removeResourceBundles(String jobId) throws ResourceBundleTransactionException {
        Query query = QueryBuilder.builder().term("jobId", jobId).build();
        
        // This method has no try block, so anything thrown by the search or the removal reaches
        // the caller unwrapped.
        List<ResourceBundleItem> items = indexManager.search(ResourceBundleItem.class, new Search(query));
        for (ResourceBundleItem item : items) {
            for (String filename : item.getFileMap().values()) {
                File file = new File(resourceBundleDir, filename);
                // A file that cannot be deleted is only logged. The item is still removed from the
                // index, and the file stays on disk.
                if (!file.delete()) {
                    log.warn("Unable to remove directory: " + file);
                }
            }
            indexManager.remove(ResourceBundleItem.class, item.getId(), false);
        }
    }
}
