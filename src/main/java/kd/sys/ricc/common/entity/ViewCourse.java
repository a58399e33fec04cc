/*
 * Carries the resource id and course id that go with the SDK parameters, on top of what it
 * inherits from SdkParam, when course playback is launched.
 */
package kd.sys.ricc.common.entity;

/**
 * <pre>
 * 调起课程播放的sdk参数
 * </pre>
 */
public class ViewCourse extends SdkParam {

	private static final long serialVersionUID = 1808352446165937270L;

	/** 视频/资源id */
	private String courseId;

	/** 课程id（云端检查项id） */
	private String classId;

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

}
