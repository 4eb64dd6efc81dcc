/*
 * Wraps a Spark service, request and response so a handler can stream a file back, honouring a
 * single HTTP byte range. serve checks that the file exists and sets Accept-Ranges and
 * Content-Type. It then sends either the whole file or a 206 slice described by Content-Range.
 * Refused ranges end the request through service.halt, whose HaltException passes through
 * unchanged, while any other failure is wrapped in RuntimeException.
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

import lombok.NonNull;

import org.fenvelio.xcommon.cls.XCls;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.string.XStr;

import spark.HaltException;
import spark.Request;
import spark.Response;
import spark.Service;

public final class XRestResp {
	@NonNull
	final transient Service service;
	@NonNull
	final transient Request req;
	
	@NonNull
	final transient Response resp;
	
	final XObj header;
	
	public HttpServletResponse serve(@NonNull String pathFile) {
		int start;
		int end;
		try {
			// halt throws, so nothing below runs for a missing file.
			if(!XFile.isfile(pathFile)) {service.halt(HttpServletResponse.SC_NOT_FOUND, "No file: " + pathFile);}
			
			final String range = req.headers("Range");
			final File file = new File(pathFile);
			final long total = file.length();
			
			resp.header("Accept-Ranges", "bytes");
			resp.header("Content-Type", XFile.mime(pathFile));
			
			final HttpServletResponse raw = resp.raw();
			// Without a Range header, the whole file is copied with Content-Length set to its
			// size.
			if(XStr.isEmpty(range)) {
				resp.header("Content-Length", XCls.toStr(total));
				XFile.cp(pathFile, raw.getOutputStream());
			} else {
				// Takes the text after "=" and splits it at "-". "bytes=100-199" gives
				// ["100","199"], while "bytes=500-" gives ["500"] because split drops the trailing
				// empty piece.
				String[] arrPartRange = range.split("=")[1].split("-");
				// "bytes=-N" asks for the last N bytes.
				if(arrPartRange[0].isEmpty()) {
					// Example: a total of 1000 and "bytes=-100" become start 900, end 999. A
					// suffix larger than the file is floored at start 0.
					arrPartRange = new String[]{XCls.toStr(Math.max(total - XCls.toLong(arrPartRange[1]), 0)), XCls.toStr(total - 1)};
				}
				start = XCls.toInt(arrPartRange[0]);
				end = -1;
				if(arrPartRange.length == 2) {
					try {
						end = XCls.toInt(arrPartRange[1]);
					} catch(Throwable e) {
						service.halt(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE, "Get end fail: " + e);
					}
	
					// An end past the file is clamped: a total of 1000 with "bytes=900-5000"
					// serves bytes 900 to 999.
					if(end >= total) {end = XCls.toInt(total - 1);}
				} else {
					// open-ended range: serve at most 1 MiB
					end = start + 1048575;
					// With a total of 1000, "bytes=500-" gives end 500+1048575, clamped to 999.
					if(end >= total) {end = XCls.toInt(total - 1);}
				}
	
				if(start > end) {service.halt(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE, String.format("Start > end: %1s > %2s", start, end));}
				if(start >= total) {service.halt(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE, String.format("Start >= total: %1s > %2s", start, total));}
				
				// Bounds are inclusive, so 100-199 is 100 bytes.
				final int length = end - start + 1;
				resp.status(HttpServletResponse.SC_PARTIAL_CONTENT);
				resp.header("Content-Range", String.format("bytes %1s-%2s/%3s", start, end, total));
				resp.header("Content-Length", XCls.toStr(length));
	
				// The FileInputStream shares the RandomAccessFile's descriptor and hence its
				// position, so reading begins at the seeked offset.
				try(final RandomAccessFile fileSlice = new RandomAccessFile(file, "r")) {
					fileSlice.seek(start);
					try(final InputStream streamInput = new BufferedInputStream(new FileInputStream(fileSlice.getFD()));) {
						try(final OutputStream streamOutput = new BufferedOutputStream(raw.getOutputStream());) {
							int b = -1;
							int count = 0;
							while((b = streamInput.read()) > -1) {
								streamOutput.write(b);
								// Stops once length bytes are written, or earlier if the file ends
								// first.
								if(++count == length) {break;}
							}
							streamOutput.flush();
						}
					}
				}
			}
			return raw;
		} catch(HaltException e) {
			throw e;
		} catch(Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	XRestResp(
		@NonNull Service service,
		@NonNull Request req,
		@NonNull Response resp,
		XObj header) {
		this.service = service;
		this.req = req;
		
		this.resp = resp;
		
		this.header = header;
	}
	static XRestRespBuilder builder() {
		return new XRestRespBuilder();
	}
	
	@NonNull
	Service getService() {
		return this.service;
	}
	
	@NonNull
	Request getReq() {
		return this.req;
	}
	
	@NonNull
	Response getResp() {
		return this.resp;
	}
	
	public XObj getHeader() {
		return this.header;
	}
	static class XRestRespBuilder {
		private Service service;
		private Request req;
		private Response resp;
		private XObj header;
		
		XRestRespBuilder service(@NonNull Service service) {
			this.service = service;
			return this;
		}
		
		XRestRespBuilder req(@NonNull Request req) {
			this.req = req;
			return this;
		}
		
		XRestRespBuilder resp(@NonNull Response resp) {
			this.resp = resp;
			return this;
		}
		
		XRestRespBuilder header(XObj header) {
			this.header = header;
			return this;
		}
		
		XRestResp build() {
			return new XRestResp(service, req, resp, header);
		}
		
		public String toString() {
			return "XRestResp.XRestRespBuilder(service=" + this.service + ", req=" + this.req + ", resp=" + this.resp + ", header=" + this.header + ")";
		}
	}
}
