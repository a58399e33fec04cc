/*
 * Serializable result that pairs a list of CourseList entries with view-event, method and rdgroup
 * strings and an SdkParam object; it holds the values and performs no logic.
 */
package kd.sys.ricc.common.entity;

import java.io.Serializable;
import java.util.List;

/** 
 * <pre>
 * 返回结果
 * </pre>
 */ 
public class MyCourse implements Serializable {

	private static final long serialVersionUID = -4091416276931241885L;
	
	/**
	 * Each element carries its own child Course list, so this is the top of a two-level tree.
	 */
	private List<CourseList> courseList;
	
	private String viewEvent;
	
	private String method;
	
	/**
	 * Holds the arguments described in SdkParam; null until set.
	 */
	private SdkParam sdkArgs;
	
	private String rdgroup;

	public List<CourseList> getCourseList() {
		return courseList;
	}

	public void setCourseList(List<CourseList> courseList) {
		this.courseList = courseList;
	}

	public String getViewEvent() {
		return viewEvent;
	}

	public void setViewEvent(String viewEvent) {
		this.viewEvent = viewEvent;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public SdkParam getSdkArgs() {
		return sdkArgs;
	}

	public void setSdkArgs(SdkParam sdkArgs) {
		this.sdkArgs = sdkArgs;
	}

	public String getRdgroup() {
		return rdgroup;
	}

	public void setRdgroup(String rdgroup) {
		this.rdgroup = rdgroup;
	}

}
