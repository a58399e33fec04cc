/*
 * Adds the quiz id to what is inherited from SdkParam, for launching a quiz; one plain accessor
 * pair.
 */
package kd.sys.ricc.common.entity;

/**
 * <pre>
 * 调起测验的sdk参数
 * </pre>
 */
public class ViewQuiz extends SdkParam {

	private static final long serialVersionUID = -6012538146734019922L;

	/** 测验id */
	private String quizId;

	public String getQuizId() {
		return quizId;
	}

	public void setQuizId(String quizId) {
		this.quizId = quizId;
	}

}
