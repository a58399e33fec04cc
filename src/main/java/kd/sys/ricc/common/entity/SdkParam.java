/*
 * Serializable bag of values for the sdk_args part of a result: an auth code, a show-title flag,
 * source, runtime, a resource id and type, and an int mode. Accessors only, with no validation or
 * defaults beyond Java's.
 */
package kd.sys.ricc.common.entity;

import java.io.Serializable;

/** 
 * <pre>
 * sdk_args
 * </pre>
 */ 
public class SdkParam implements Serializable {

	private static final long serialVersionUID = -4607754268128899156L;
	
	private String authCode;
	
	/**
	 * Primitive, so it is false unless set.
	 */
	private boolean showTitle;
	
	private String source;
	
	private String runtime;
	
	/**
	 * Kept as a string together with resourceType; the class does not check that the two match.
	 */
	private String resourceId;
	
	private String resourceType;
	
	/**
	 * An int rather than a boolean, defaulting to 0; its getter keeps the name getIsMode.
	 */
	private int isMode;

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getRuntime() {
		return runtime;
	}

	public void setRuntime(String runtime) {
		this.runtime = runtime;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public int getIsMode() {
		return isMode;
	}

	public void setIsMode(int isMode) {
		this.isMode = isMode;
	}

}
