/*
 * Wraps one incoming Spark request as already-parsed parts: the path, the query, header and body
 * maps, an attribute map and the multipart parts. Package code assembles it through
 * XRestReqBuilder. Handlers then read the maps and may call setAttribute, which writes to both
 * this wrapper and the underlying Spark request, or store, which saves uploaded files to disk.
 */
package org.fenvelio.xrest;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.Part;

import lombok.NonNull;

import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.string.XStr;

import spark.Request;

public final class XRestReq {
	@NonNull
	final transient Request req;
	@NonNull
	final String path;
	
	final XObj query;
	final XObj header;
	final XObj body;
	
	final XObj attribute;
	
	final transient Collection<Part> collPart;
	
	/**
	 * Writes the pair into the local attribute map and into the Spark request, so readers of
	 * either see the same value. If no attribute map was given to the builder, the first put
	 * throws NullPointerException.
	 */
	public void setAttribute(@NonNull String key, Object value) {
		attribute.put(key, value);
		req.attribute(key, value);
	}
	
	/**
	 * Creates pathDir first, then copies each part that has a submitted file name into it. Returns
	 * those names in the collection's iteration order. Parts without a name are skipped and do not
	 * appear in the result.
	 */
	public List<String> store(@NonNull String pathDir) {
		final List<String> lsNameFile = new ArrayList<>(collPart.size());
		
		XFile.mkdir(pathDir);
		final Path pathBase = Paths.get(pathDir).toAbsolutePath().normalize();
		collPart.forEach(part -> {
			try {
				String nameFile = part.getSubmittedFileName();
				// parts without a submitted file name are not files
				if(nameFile == null) {return;}
				
				String pathFile = XStr.join("/", new Object[]{pathDir, nameFile});
				final Path pathTarget = Paths.get(pathFile).toAbsolutePath().normalize();
				// The target is resolved to an absolute, normalized path and must lie strictly
				// inside the base directory. With pathDir "up", the name "../x" resolves beside
				// "up" and is rejected, as is any name that resolves to the directory itself.
				if(!pathTarget.startsWith(pathBase) || pathTarget.equals(pathBase)) {
					throw new IllegalArgumentException("Invalid file name: " + nameFile);
				}
				XFile.cp(part.getInputStream(), pathFile);
				lsNameFile.add(nameFile);
			} catch(Throwable e) {
				throw new RuntimeException(e);
			}
		});
		
		return lsNameFile;
	}
	
	XRestReq(
		@NonNull Request req,
		@NonNull String path,
		XObj query,
		XObj header,
		XObj body,
		XObj attribute,
		Collection<Part> collPart) {
		this.req = req;
		this.path = path;
		
		this.query = query;
		this.header = header;
		this.body = body;
		
		this.attribute = attribute;
		
		this.collPart = collPart;
	}
	static XRestReqBuilder builder() {
		return new XRestReqBuilder();
	}
	
	@NonNull
	Request getReq() {
		return this.req;
	}
	
	@NonNull
	public String getPath() {
		return this.path;
	}
	
	public XObj getQuery() {
		return this.query;
	}
	
	public XObj getHeader() {
		return this.header;
	}
	
	public XObj getBody() {
		return this.body;
	}
	
	public XObj getAttribute() {
		return this.attribute;
	}
	
	Collection<Part> getCollPart() {
		return this.collPart;
	}
	static class XRestReqBuilder {
		private Request req;
		private String path;
		private XObj query;
		private XObj header;
		private XObj body;
		private XObj attribute;
		private Collection<Part> collPart;
		
		XRestReqBuilder req(@NonNull Request req) {
			this.req = req;
			return this;
		}
		
		XRestReqBuilder path(@NonNull String path) {
			this.path = path;
			return this;
		}
		
		XRestReqBuilder query(XObj query) {
			this.query = query;
			return this;
		}
		
		XRestReqBuilder header(XObj header) {
			this.header = header;
			return this;
		}
		
		XRestReqBuilder body(XObj body) {
			this.body = body;
			return this;
		}
		
		XRestReqBuilder attribute(XObj attribute) {
			this.attribute = attribute;
			return this;
		}
		
		XRestReqBuilder collPart(Collection<Part> collPart) {
			this.collPart = collPart;
			return this;
		}
		
		XRestReq build() {
			return new XRestReq(req, path, query, header, body, attribute, collPart);
		}
		
		public String toString() {
			return "XRestReq.XRestReqBuilder(req=" + this.req + ", path=" + this.path + ", query=" + this.query + ", header=" + this.header + ", body=" + this.body + ", attribute=" + this.attribute + ", collPart=" + this.collPart + ")";
		}
	}
}
