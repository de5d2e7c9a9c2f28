/*
 * Tests how the resource bundle manager takes in files given by URL. A helper writes each input
 * into its own subfolder of the temporary folder and returns its file URL. Bundles point at those
 * URLs, and after registration the tests read the files back through the URLs the manager returns.
 * The tests cover moving the files into the "resources" folder, lookup by id, job and type,
 * removal per job, and cleanup after a registration with a missing file.
 */
package com.pb.spectrum.platform.server.transaction.core.bundle;

import static org.junit.jupiter.api.Assertions.*;

import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundle;
import com.pb.spectrum.platform.server.transaction.api.bundle.ResourceBundleTransactionException;
import com.pb.spectrum.platform.server.transaction.core.HostTestSupport;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ResourceBundleTransactionManagerTest extends HostTestSupport {

    /**
     * Every input is named data.txt in its own subfolder. The four inputs can only become four
     * distinct entries if the manager renames them on the move.
     */
    private String file(String dir, String text) throws Exception {
        File f = new File(new File(workDir, dir), "data.txt");
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f.toURI().toURL().toString();
    }

    /**
     * Name and source are derived from the id, so the assertions can tell bundles apart.
     */
    private static ResourceBundle bundle(String id, String type, Map<String, String> urls) {
        ResourceBundle b = new ResourceBundle();
        b.setId(id);
        b.setName("name-" + id);
        b.setSource("src-" + id);
        b.setType(type);
        b.setUrlMap(urls);
        return b;
    }

    /**
     * Reads each URL back as a file, keyed by the bundle's URL map key.
     */
    private static Map<String, String> contents(ResourceBundle b) throws Exception {
        Map<String, String> m = new TreeMap<>();
        for (Map.Entry<String, String> e : b.getUrlMap().entrySet()) {
            m.put(e.getKey(), Files.readString(Paths.get(new URL(e.getValue()).toURI())));
        }
        return m;
    }

    /**
     * If the resources folder were missing, list() would return null and Set.of would throw. So
     * the tests require the folder to exist, even after a failed registration.
     */
    private Set<String> resources() {
        return Set.of(new File(workDir, "resources").list());
    }

    /**
     * Collected into a set, so the assertions ignore the order in which bundles are listed.
     */
    private Set<String> ids(Collection<ResourceBundle> bundles) {
        return bundles.stream().map(ResourceBundle::getId).collect(Collectors.toSet());
    }

    /** Bundles' files move into the resources folder, come back as URLs there, and go on removal. */
    @Test
    void bundlesAreMovedListedAndRemoved() throws Exception {
        String a = file("in1", "alpha"), b = file("in2", "beta"), c = file("in3", "gamma");
        host.resourceBundleTransactionManager.registerResourceBundles("job-1",
                Set.of(bundle("b1", "lookup", Map.of("data", a, "meta", b)), bundle("b2", "table", Map.of("t", c))));
        host.resourceBundleTransactionManager.registerResourceBundles("job-2",
                Set.of(bundle("b3", "lookup", Map.of("d", file("in4", "delta")))));

        // The source file is gone, showing that registration moves files rather than copying them.
        assertFalse(new File(workDir, "in1/data.txt").exists());
        assertEquals(4, resources().size());
        // Stored names start with "job_" plus the job id, here "job_job-1" or "job_job-2".
        assertTrue(resources().stream().allMatch(n -> n.startsWith("job_job-")), resources().toString());

        // The returned bundle carries the job id from registration alongside the original name,
        // source and type.
        ResourceBundle b1 = host.resourceBundleTransactionManager.getResourceBundle("b1");
        assertEquals("job-1", b1.getJobId());
        assertEquals("name-b1", b1.getName());
        assertEquals("src-b1", b1.getSource());
        assertEquals("lookup", b1.getType());
        assertEquals(Map.of("data", "alpha", "meta", "beta"), contents(b1));
        // Canonical paths are compared so that symlinks or relative parts in the temporary folder
        // cannot cause a false mismatch.
        File dir = new File(workDir, "resources").getCanonicalFile();
        for (String url : b1.getUrlMap().values()) {
            assertEquals(dir, new File(new URL(url).toURI()).getCanonicalFile().getParentFile());
        }
        assertNull(host.resourceBundleTransactionManager.getResourceBundle("nope"));

        assertEquals(Set.of("b1", "b2"), ids(host.resourceBundleTransactionManager.listResourceBundles("job-1")));
        // Type lookup spans jobs and accepts several types. "lookup" matches b1 and b3, and adding
        // "table" brings in b2.
        assertEquals(Set.of("b1", "b3"), ids(host.resourceBundleTransactionManager.listResourceBundlesWithType("lookup")));
        assertEquals(Set.of("b1", "b2", "b3"),
                ids(host.resourceBundleTransactionManager.listResourceBundlesWithType("lookup", "table")));

        // Removing job-1 drops its two bundles and their three files. Only job-2's single file
        // remains, and b3 still reads back.
        host.resourceBundleTransactionManager.removeResourceBundles("job-1");
        assertTrue(host.resourceBundleTransactionManager.listResourceBundles("job-1").isEmpty());
        assertNull(host.resourceBundleTransactionManager.getResourceBundle("b2"));
        assertEquals(1, resources().size());
        assertEquals(Map.of("d", "delta"), contents(host.resourceBundleTransactionManager.getResourceBundle("b3")));
    }

    /** A missing file fails the registration: nothing is stored and the files already moved are deleted. */
    @Test
    void missingFileFailsRegistrationAndStoresNothing() throws Exception {
        // This URL points at a file that was never created.
        String missing = new File(workDir, "gone.txt").toURI().toURL().toString();
        // The LinkedHashSet fixes the order, so b1's file is moved before b2 fails. The empty
        // folder afterwards shows that the moved file was deleted.
        Set<ResourceBundle> bundles = new LinkedHashSet<>(List.of(bundle("b1", "lookup", Map.of("data", file("in1", "alpha"))),
                bundle("b2", "lookup", Map.of("data", missing))));
        assertThrows(ResourceBundleTransactionException.class,
                () -> host.resourceBundleTransactionManager.registerResourceBundles("42", bundles));
        assertTrue(host.resourceBundleTransactionManager.listResourceBundles("42").isEmpty());
        assertEquals(Set.of(), resources());
    }
}
