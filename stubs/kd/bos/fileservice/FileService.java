// Stand-in for the platform's file service: files are rows of entity host_file {path, content (Base64)}.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class FileService {
    static final String ENTITY = "host_file";
    private final String kind;

    FileService(String kind) {
        this.kind = kind;
    }

    public InputStream getInputStream(String path) {
        java.util.List<DynamicObject> rows = Store.find(ENTITY, new QFilter[] {new QFilter("path", "=", path)}, null, -1);
        if (rows.isEmpty()) {
            throw new IllegalStateException("file not found: " + path);
        }
        return new ByteArrayInputStream(Base64.getDecoder().decode(rows.get(0).getString("content")));
    }

    /** Stores the file under its path and returns the path. */
    public String upload(FileItem item) {
        try {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
            row.set("path", item.getPath());
            row.set("name", item.getFileName());
            row.set("kind", kind);
            row.set("content", Base64.getEncoder().encodeToString(IOUtils.toByteArray(item.getInputStream())));
            Store.save(row);
            return item.getPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
