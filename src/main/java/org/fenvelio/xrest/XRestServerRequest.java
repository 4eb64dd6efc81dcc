/*
 * Wraps a Spark request for server handlers, exposing path, query, header, body and attribute maps
 * publicly while keeping the raw request and multipart parts package-private. setAttribute writes
 * to both the attribute map and the Spark request, and store copies uploaded parts into a
 * directory.
 */
package org.fenvelio.xrest;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.Part;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.file.XFile;

import spark.Request;

/**
 * 服务端请求参数
 */
@Builder(access = AccessLevel.PACKAGE)
@Getter(value = AccessLevel.PACKAGE)
public final class XRestServerRequest {
    // ---> Property Begin
    @NonNull
    @Getter(value = AccessLevel.PACKAGE)
    private final transient Request req;

    @NonNull
    @Getter(value = AccessLevel.PUBLIC)
    private final String path;

    @Getter(value = AccessLevel.PUBLIC)
    private final XObj query;

    @Getter(value = AccessLevel.PUBLIC)
    private final XObj header;

    @Getter(value = AccessLevel.PUBLIC)
    private final XObj body;

    @Getter(value = AccessLevel.PUBLIC)
    private final XObj attribute;

    @Getter(value = AccessLevel.PACKAGE)
    private final transient Collection<Part> collPart;
    // <--- Property End

    /**
     * 设置属性
     *
     * @param key   键
     * @param value 值
     */
    public void setAttribute(@NonNull String key, Object value) {
        // Both writes are needed so the value is visible through getAttribute here and in the
        // Spark request's attributes.
        attribute.put(key, value);
        req.attribute(key, value);
    }

    /**
     * 保存文件
     *
     * @param pathDir 保存路径
     * @return 保存文件的文件名
     */
    public List<String> store(@NonNull String pathDir) {
        List<String> lsNameFile = new ArrayList<>(collPart.size());

        XFile.mkdir(pathDir);

        Path pathBase = Paths.get(pathDir).toAbsolutePath().normalize();

        collPart.forEach(part -> {
            try {
                String nameFile = part.getSubmittedFileName();
                // Parts without a submitted file name, such as plain form fields, are skipped and
                // not listed.
                if (nameFile == null) {
                    return;
                }

                Path pathTarget = pathBase.resolve(nameFile).normalize();
                // The resolved path must lie strictly inside pathDir. For pathDir /data/up, the
                // name ../x resolves to /data/x and "." resolves to /data/up itself, and both are
                // rejected.
                if (!pathTarget.startsWith(pathBase) || pathTarget.equals(pathBase)) {
                    throw new IllegalArgumentException("Invalid file name: " + nameFile);
                }
                String pathFile = pathTarget.toString();
                XFile.cp(part.getInputStream(), pathFile);

                lsNameFile.add(nameFile);
            } catch (Throwable ex) {
                // Any failure, including a rejected name, stops the loop and is rethrown
                // unchecked; files already copied remain on disk.
                throw new RuntimeException(ex);
            }
        });

        return lsNameFile;
    }
}
