package kd.sys.ricc.common.entity;

import java.io.Serializable;

/**
 * <pre>
 * 云端学习记录
 * </pre>
 * One learning record of a user on a course-list item, as the training cloud returns it. The
 * numbers are primitives, so values the cloud leaves out stay 0.
 */
public class LearningRecord implements Serializable {

	private static final long serialVersionUID = -2381305432694518266L;

	/** 检查项id，对应课程的courseid */
	private String itemId;
	/** 云社区用户id */
	private String uid;
	/**
	 * 学习状态
	 * 1：已完成
	 * 其他：学习中
	 */
	private int status;
	/** 完成时间（毫秒），0表示未完成 */
	private long finishedAt;
	/** 最后学习时间（毫秒），0表示没有 */
	private long lastVisitAt;

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getFinishedAt() {
		return finishedAt;
	}

	public void setFinishedAt(long finishedAt) {
		this.finishedAt = finishedAt;
	}

	public long getLastVisitAt() {
		return lastVisitAt;
	}

	public void setLastVisitAt(long lastVisitAt) {
		this.lastVisitAt = lastVisitAt;
	}

}
