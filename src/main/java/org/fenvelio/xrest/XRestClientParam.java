/*
 * Immutable, builder-made options for one XRestClient call: path, query and header maps, a JSON
 * body, and optional upload or download file paths.
 */
package org.fenvelio.xrest;

import lombok.Builder;
import lombok.Getter;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.entity.XObj;

/**
 * REST客户端参数
 */
@Builder
@Getter
public final class XRestClientParam extends XObject {
    private static final long serialVersionUID = 1L;
    // ---> Property Begin
    private final String path;
    private final XObj query;
    private final XObj header;
    private final Object body;
    private final String pathUpload;
    private final String pathDownload;

    // <--- Property End
}
