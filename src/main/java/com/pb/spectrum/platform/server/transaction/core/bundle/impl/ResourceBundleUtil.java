package com.pb.spectrum.platform.server.transaction.core.bundle.impl;

import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Moves bundle files into the resources directory under unique names and builds the index items
 * for them.
 */
public class ResourceBundleUtil {

    private final static int DEFAULT_BUFFER_SIZE = 4096;
    
    private File resourceDir;
    
    
    ResourceBundleUtil(File resourceDir) {
        this.resourceDir = resourceDir;
    }
    
    /**
     * Each URL in a bundle's urlMap must point to a local file. That file is moved away from its
     * original location, and the item records only the new file name under the same key. On an
     * IOException or RuntimeException, deleteFiles removes the files that this call has already
     * moved into resourceDir, and the exception is rethrown unchanged.
     */
    Collection<ResourceBundleItem> moveFiles(String jobId, Collection<ResourceBundle> bundles) throws IOException {
        List<ResourceBundleItem> convertedBundles = new ArrayList<ResourceBundleItem>();
        List<File> movedFiles = new ArrayList<File>();
        
        try {
            for (ResourceBundle bundle : bundles) {
                ResourceBundleItem item = new ResourceBundleItem();
                item.setId(bundle.getId());
                item.setJobId(jobId);
                item.setName(bundle.getName());
                item.setSource(bundle.getSource());
                item.setType(bundle.getType());
                
                Map<String, String> fileMap = new HashMap<String, String>();
                item.setFileMap(fileMap);
    
                Map<String, String> urlMap = bundle.getUrlMap();
                for (String key : urlMap.keySet()) {
                    URL url = new URL(urlMap.get(key));
                    File file = new File(url.getFile());
                    File newFile = moveFile(file, jobId);
                    
                    fileMap.put(key, newFile.getName());  // relative filename
                    movedFiles.add(newFile);              // for potential clean up if something went wrong
                }
                
                convertedBundles.add(item);
            }
            
        }
        catch (IOException ex) {
            deleteFiles(movedFiles);
            throw ex;
        }
        catch (RuntimeException ex) {
            deleteFiles(movedFiles);
            throw ex;
        }
        
        return convertedBundles;
    }
    
    /**
     * renameTo can fail, for example across file systems. The fallback copies the data and removes
     * the source, so in both cases the original path no longer holds the file.
     */
    private File moveFile(File existingFile, String jobId) throws IOException {
        File newFile = createTempFile(jobId); 
        if (!existingFile.renameTo(newFile)) {
            copyFile(existingFile, newFile);   // if unsuccessful, copy and remove the origin source
        }
        
        return newFile;
    }
    
    /**
     * Reserves a unique name in resourceDir, for example "job_42_<random>.res" for jobId "42". The
     * empty placeholder is deleted so that the rename or copy creates the file itself.
     */
    private File createTempFile(String jobId) throws IOException {
        File file = File.createTempFile("job_" + jobId + "_", ".res", resourceDir);
        file.delete();  // created empty file, which is not used here... 
        return file;
    }
    
    private void deleteFiles(List<File> files) {
        for (File file : files) {
            file.delete();
        }
    }
    
    /**
     * Both streams are closed in finally whether or not the copy succeeds. The source is deleted
     * only after the whole stream has been copied and both streams are closed. Returns the number
     * of bytes copied.
     */
    private long copyFile(File fromFile, File toFile) throws IOException {
        long bytesWritten = 0;
        
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new BufferedInputStream( new FileInputStream(fromFile));
            output = new BufferedOutputStream(new FileOutputStream(toFile));
    
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int n;
            while ( -1 != (n = input.read(buffer)) ) {
                output.write(buffer, 0, n);
                bytesWritten += n;
            }
        }
        catch (IOException ex) {
            throw ex;
        }
        finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
        fromFile.delete();
        
        return bytesWritten;
    }
    
}
