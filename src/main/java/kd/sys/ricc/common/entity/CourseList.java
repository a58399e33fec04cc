/*
 * Serializable holder for one catalog entry: its id and name, two progress counters, a completion
 * flag, the child Course list and the quiz details. It has only getters and setters with no
 * checks, so nothing ties processCurrent to processTotal or the quiz fields to existQuiz. An entry
 * whose quiz fields were never set reads as having no quiz: quizId is an empty string,
 * quizQualification is 0 and quizStatus is -1.
 */
package kd.sys.ricc.common.entity;

import java.io.Serializable;
import java.util.List;

/** 
 * <pre>
 * 目录
 * </pre>
 */ 
public class CourseList implements Serializable {

	/**
	 * Fixed serialization id; changing it makes previously serialized instances unreadable by this
	 * class.
	 */
	private static final long serialVersionUID = -7318482748743519808L;
	
	/** 主任务id */
	private String courseListId;
	/** 主任务名 */
	private String className;
	/**
	 * 完成度总量
	 */
	private int processTotal;
	/**
	 * 完成度
	 */
	private int processCurrent;
	/**
	 * 是否学习完成
	 */
	private boolean studyOk;
	/**
	 * 子课程列表
	 */
	private List<Course> classDetailList;
	/**
	 * 是否有测验， true有 ，false无
	 */
	private Boolean existQuiz;
	/**
	 * 测验id ，如果存在测验，则取值
	 */
	private String quizId = "";
	/**
	 * 测验合格率
	 * 0：没有测验
	 * >0，则为测验合格率，如70，70%
	 */
	private double quizQualification = 0;
	
	/**
	 * 测验状态
	 * -1: 没测验
	 * 0：未完成
	 * 1:已完成
	 */
	private int quizStatus = -1;

	public String getCourseListId() {
		return courseListId;
	}

	public void setCourseListId(String courseListId) {
		this.courseListId = courseListId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getProcessTotal() {
		return processTotal;
	}

	public void setProcessTotal(int processTotal) {
		this.processTotal = processTotal;
	}

	public int getProcessCurrent() {
		return processCurrent;
	}

	public void setProcessCurrent(int processCurrent) {
		this.processCurrent = processCurrent;
	}

	public boolean isStudyOk() {
		return studyOk;
	}

	public void setStudyOk(boolean studyOk) {
		this.studyOk = studyOk;
	}

	public List<Course> getClassDetailList() {
		return classDetailList;
	}

	/**
	 * Stores the caller's list reference as is, so later changes to that list show through this
	 * object.
	 */
	public void setClassDetailList(List<Course> classDetailList) {
		this.classDetailList = classDetailList;
	}

	/**
	 * Boxed Boolean, so this returns null when setExistQuiz was never called; unboxing it into a
	 * boolean would then throw.
	 */
	public Boolean getExistQuiz() {
		return existQuiz;
	}

	public void setExistQuiz(Boolean existQuiz) {
		this.existQuiz = existQuiz;
	}

	public String getQuizId() {
		return quizId;
	}

	public void setQuizId(String quizId) {
		this.quizId = quizId;
	}

	/**
	 * Percentage as a whole number, e.g. 70 means 70%; 0 is the "no quiz" value.
	 */
	public double getQuizQualification() {
		return quizQualification;
	}

	public void setQuizQualification(double quizQualification) {
		this.quizQualification = quizQualification;
	}

	/**
	 * Expected to be -1, 0 or 1 as listed on the field, but the setter accepts any int.
	 */
	public int getQuizStatus() {
		return quizStatus;
	}

	public void setQuizStatus(int quizStatus) {
		this.quizStatus = quizStatus;
	}

}
