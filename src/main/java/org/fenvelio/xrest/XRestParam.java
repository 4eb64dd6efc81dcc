/*
 * Immutable value carrying the parts of a REST call: a path, query and header maps, an arbitrary
 * body object, and two file paths named for upload and download. Instances are made only through
 * XRestParamBuilder, whose setters record values and return the builder for chaining. build()
 * passes whatever was set to the package-private constructor, so any part never set arrives as
 * null.
 */
package org.fenvelio.xrest;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.entity.XObj;

public final class XRestParam extends XObject {
	private static final long serialVersionUID = 1L;
	
	final String path;
	
	final XObj query;
	final XObj header;
	
	final Object body;
	final String pathUpload;
	final String pathDownload;
	
	/**
	 * Package-private, so code outside this package must go through builder().
	 */
	XRestParam(String path, XObj query, XObj header, Object body, String pathUpload, String pathDownload) {
		this.path = path;
		this.query = query;
		this.header = header;
		this.body = body;
		this.pathUpload = pathUpload;
		this.pathDownload = pathDownload;
	}
	public static XRestParamBuilder builder() {
		return new XRestParamBuilder();
	}
	
	public String getPath() {
		return this.path;
	}
	
	public XObj getQuery() {
		return this.query;
	}
	
	public XObj getHeader() {
		return this.header;
	}
	
	public Object getBody() {
		return this.body;
	}
	
	public String getPathUpload() {
		return this.pathUpload;
	}
	
	public String getPathDownload() {
		return this.pathDownload;
	}
	/**
	 * Each builder() call returns a fresh, mutable builder. Calling build() twice yields two
	 * distinct objects holding the same field references.
	 */
	public static class XRestParamBuilder {
		private String path;
		private XObj query;
		private XObj header;
		private Object body;
		private String pathUpload;
		private String pathDownload;
		
		XRestParamBuilder() {
		}
		
		public XRestParamBuilder path(String path) {
			this.path = path;
			return this;
		}
		
		public XRestParamBuilder query(XObj query) {
			this.query = query;
			return this;
		}
		
		public XRestParamBuilder header(XObj header) {
			this.header = header;
			return this;
		}
		
		public XRestParamBuilder body(Object body) {
			this.body = body;
			return this;
		}
		
		public XRestParamBuilder pathUpload(String pathUpload) {
			this.pathUpload = pathUpload;
			return this;
		}
		
		public XRestParamBuilder pathDownload(String pathDownload) {
			this.pathDownload = pathDownload;
			return this;
		}
		
		public XRestParam build() {
			return new XRestParam(path, query, header, body, pathUpload, pathDownload);
		}
		
		public String toString() {
			return "XRestParam.XRestParamBuilder(path=" + this.path + ", query=" + this.query + ", header=" + this.header + ", body=" + this.body + ", pathUpload=" + this.pathUpload + ", pathDownload=" + this.pathDownload + ")";
		}
	}
}
