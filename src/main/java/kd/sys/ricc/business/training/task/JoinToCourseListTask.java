/*
 * Wraps TrainCourseUtils.joinToCourseList for one course assignment and its user ids as a
 * Runnable, so the call can run on a background thread.
 */
package kd.sys.ricc.business.training.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.business.training.TrainCourseUtils;

/**
 * 加入云端课程包
 */
public class JoinToCourseListTask implements Runnable {
	private static final Log log = LogFactory.getLog(JoinToCourseListTask.class);
	private final DynamicObject courseAssign;
	private final List<Long> userIds;

	public JoinToCourseListTask(DynamicObject courseAssign, List<Long> userIds) {
		this.courseAssign = courseAssign;
		this.userIds = userIds;
	}

	@Override
	public void run() {
		try {
			TrainCourseUtils.joinToCourseList(this.courseAssign, this.userIds);
		} catch (Exception ex) {
			log.error("JoinToCourseListTask_joinError", ex);
		}
	}
}
