/*
 * Immutable record of a finished REST call: the host, a numeric status code, a message, response
 * headers and the body as text. Only package code can create one, through the package-private
 * builder(). Its setters chain, and its build() passes every field to the constructor, null where
 * unset.
 */
package org.fenvelio.xrest;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.entity.XObj;

public final class XRestResult extends XObject {
	private static final long serialVersionUID = 1L;
	
	final String host;
	
	/**
	 * A boxed Integer, so it is null when the builder never received a code.
	 */
	final Integer code;
	final String message;
	final XObj header;
	
	final String body;
	
	XRestResult(String host, Integer code, String message, XObj header, String body) {
		this.host = host;
		
		this.code = code;
		this.message = message;
		this.header = header;
		
		this.body = body;
	}
	static XRestResultBuilder builder() {
		return new XRestResultBuilder();
	}
	
	public String getHost() {
		return this.host;
	}
	
	public Integer getCode() {
		return this.code;
	}
	
	public String getMessage() {
		return this.message;
	}
	
	public XObj getHeader() {
		return this.header;
	}
	
	public String getBody() {
		return this.body;
	}
	/**
	 * Each setter overwrites the previous value, so the last call before build() wins.
	 */
	static class XRestResultBuilder {
		private String host;
		private Integer code;
		private String message;
		private XObj header;
		private String body;
		
		XRestResultBuilder host(String host) {
			this.host = host;
			return this;
		}
		
		XRestResultBuilder code(Integer code) {
			this.code = code;
			return this;
		}
		
		XRestResultBuilder message(String message) {
			this.message = message;
			return this;
		}
		
		XRestResultBuilder header(XObj header) {
			this.header = header;
			return this;
		}
		
		XRestResultBuilder body(String body) {
			this.body = body;
			return this;
		}
		
		XRestResult build() {
			return new XRestResult(host, code, message, header, body);
		}
		
		public String toString() {
			return "XRestResult.XRestResultBuilder(host=" + this.host + ", code=" + this.code + ", message=" + this.message + ", header=" + this.header + ", body=" + this.body + ")";
		}
	}
}
