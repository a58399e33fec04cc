package kd.sys.ricc.common.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * <pre>
 * 云端测验记录
 * </pre>
 * One quiz answer of a user, as the training cloud returns it, tied to the local course list.
 */
public class QuizRecord implements Serializable {

	private static final long serialVersionUID = 5514729307046791503L;

	/** 本地课程包id */
	private Long courseListId;
	/** 答卷id */
	private String paperId;
	/** 分数 */
	private int score;
	/**
	 * 测验结果
	 * 1：通过
	 * 0：未通过
	 * -1：没有结果
	 */
	private int result;
	/** 测验时间 */
	private Date quizTime;

	public Long getCourseListId() {
		return courseListId;
	}

	public void setCourseListId(Long courseListId) {
		this.courseListId = courseListId;
	}

	public String getPaperId() {
		return paperId;
	}

	public void setPaperId(String paperId) {
		this.paperId = paperId;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public Date getQuizTime() {
		return quizTime;
	}

	public void setQuizTime(Date quizTime) {
		this.quizTime = quizTime;
	}

}
