/*
 * Serves a file from disk over a Spark response, either whole or as one byte range chosen by the
 * request's Range header. Package code builds each instance, pairing a Spark Service, Request and
 * Response with an extra header object. serve checks that the file exists and sets the shared
 * headers. It then either copies the whole file, or computes start and end and streams only that
 * slice with status 206 and matching headers.
 */
package org.fenvelio.xrest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.servlet.http.HttpServletResponse;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.cls.XCls;
import org.fenvelio.xcommon.string.XStr;

import spark.HaltException;
import spark.Request;
import spark.Response;
import spark.Service;

@Builder(access = AccessLevel.PACKAGE)
@Getter(value = AccessLevel.PACKAGE)
public final class XRestServerResponse {
    @NonNull
    private final transient Service service;
    @NonNull
    private final transient Request req;
    @NonNull
    private final transient Response resp;
    @Getter
    private final XObj header;

    /**
     * Returns the raw servlet response after its body is written; halt throws HaltException, so a
     * missing file or bad range ends the call there with the given status.
     */
    public HttpServletResponse serve(@NonNull final String pathFile) {
        try {
            if (!XFile.isfile(pathFile)) {
                service.halt(HttpServletResponse.SC_NOT_FOUND, "No file: " + pathFile);
            }
            // An absent or empty Range takes the whole-file branch, keeping the default status and
            // sending Content-Length equal to the file length.
            final String range = req.headers("Range");
            final File file = new File(pathFile);
            final long total = file.length();
            resp.header("Accept-Ranges", "bytes");
            resp.header("Content-Type", XFile.mime(pathFile));
            final HttpServletResponse raw = resp.raw();
            if (XStr.isEmpty(range)) {
                resp.header("Content-Length", XCls.toStr(total));
                XFile.cp(pathFile, raw.getOutputStream());
            } else {
                // Takes the text after "=" and splits it on "-"; "bytes=5-" yields only ["5"]
                // because split drops trailing empty strings, which routes it to the open-ended
                // branch below.
                String[] arrPartRange = range.split("=")[1].split("-");
                // "bytes=-N" asks for the last N bytes, from total - N to the last byte.
                if (arrPartRange[0].isEmpty()) {
                    arrPartRange = new String[] {
                            XCls.toStr(Math.max(total - XCls.toLong(arrPartRange[1]), 0)),
                            XCls.toStr(total - 1)};
                }
                final int start = XCls.toInt(arrPartRange[0]);
                int end = -1;
                if (arrPartRange.length == 2) {
                    try {
                        end = XCls.toInt(arrPartRange[1]);
                    } catch (final Throwable ex) {
                        service.halt(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE,
                                "Get end fail: " + ex);
                    }
                    if (end >= total) {
                        // An end past the file stops at its last byte.
                        end = XCls.toInt(total - 1);
                    }
                } else {
                    // Open-ended range: serve at most 1 MiB, clamped to the last byte
                    end = start + 1024 * 1024 - 1;
                    // For example, "bytes=100-" on a 3,000,000-byte file gives end 1048675 and a
                    // 1,048,576-byte body.
                    if (end >= total) {
                        end = XCls.toInt(total - 1);
                    }
                }
                // Runs after clamping, so a start past the last byte also fails here once end has
                // been pulled down to total - 1.
                if (start > end) {
                    service.halt(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE,
                            String.format("Start > end: %s > %s", start, end));
                }
                if (start >= total) {
                    service.halt(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE,
                            String.format("Start >= total: %s > %s", start, total));
                }
                // Bounds are inclusive: start 500 and end 999 give 500 bytes, matching
                // Content-Range "bytes 500-999/1000".
                final int length = end - start + 1;
                resp.status(HttpServletResponse.SC_PARTIAL_CONTENT);
                resp.header("Content-Range", String.format("bytes %s-%s/%s", start, end, total));
                resp.header("Content-Length", XCls.toStr(length));
                try (RandomAccessFile fileSlice = new RandomAccessFile(file, "r")) {
                    fileSlice.seek(start);
                    // The stream reads through the same file descriptor, so it starts at the seek
                    // position rather than at byte zero.
                    try (InputStream streamInput = new BufferedInputStream(new FileInputStream(fileSlice.getFD()))) {
                        try (OutputStream streamOutput = new BufferedOutputStream(raw.getOutputStream())) {
                            int byteRead = -1;
                            int count = 0;
                            while ((byteRead = streamInput.read()) > -1) {
                                streamOutput.write(byteRead);
                                // Stops after exactly length bytes, although the stream could
                                // continue to the end of the file.
                                if (++count == length) {
                                    break;
                                }
                            }
                            streamOutput.flush();
                        }
                    }
                }
            }
            return raw;
        } catch (HaltException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }
}
