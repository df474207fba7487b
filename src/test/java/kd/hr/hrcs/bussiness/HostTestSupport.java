package kd.hr.hrcs.bussiness;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import host.Database;
import host.HostMain;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Boots the stand-in host for a test and loads its data files from the test resources.
 */
public final class HostTestSupport {

    private HostTestSupport() {
    }

    /** A fresh host running as user 1, with the given .json (entity rows) and .sql resources loaded. */
    public static void boot(String... resources) {
        // The host boots before any loading, so each call starts empty; resources then load in the
        // order given.
        HostMain.boot(1L);
        for (String resource : resources) {
            String text = read(resource);
            // Any name not ending in .sql is loaded as entity row JSON.
            if (resource.endsWith(".sql")) {
                Database.runScript(text);
            } else {
                HostMain.loadData(text);
            }
        }
    }

    public static String read(String resource) {
        // Looked up through the class loader, so paths are relative to the resources root, with no
        // leading slash.
        try (InputStream in = HostTestSupport.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                // A missing resource fails here rather than passing null on.
                throw new IllegalArgumentException("no test resource " + resource);
            }
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wraps the checked IOException so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** A stand-in page made from a page JSON resource, as the start makes a page argument. */
    public static host.FormPage page(String resource) {
        return HostMain.page(read(resource));
    }

    /** The stored row of an entity with this id. */
    public static DynamicObject row(String entity, long id) {
        return Store.findById(entity, id);
    }
}
