package kd.sys.ricc.common.entity;

import java.io.Serializable;

/**
 * <pre>
 * 课程
 * </pre>
 * One course of a course list as the "my courses" page shows it. The field names are what the
 * front control reads.
 */
public class Course implements Serializable {

	private static final long serialVersionUID = 3265518763432208837L;

	/** 课程id（云端检查项id） */
	private String classId;
	/** 视频/资源id，自定义课程为空 */
	private String courseId;
	/** 课程类型 */
	private String type;
	/** 时长或页数的展示文本 */
	private String time;
	/** 课程名称 */
	private String name;
	/**
	 * 学习状态
	 * 1：已完成
	 * 0：未完成
	 */
	private int status;

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
