/*
 * Runnable that refreshes the learning records and then the quiz records for a list of course ids,
 * optionally after a delay. The no-argument constructor takes its list from
 * TrainCourseUtils.getOwnCourseLists and has no delay or latch. The three-argument form lets a
 * caller stagger tasks and wait for them on a shared CountDownLatch.
 */
package kd.sys.ricc.business.training.task;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.business.training.TrainCourseUtils;

/**
 * 学习、测验记录数据刷新
 */
public class LearnQuizRecordUpdateTask implements Runnable{
	private static final Log log = LogFactory.getLog(LearnQuizRecordUpdateTask.class);
	private final List<Long> courseLists;
	private long sleepTimes = 0;
	private CountDownLatch countDownLatch;

	public LearnQuizRecordUpdateTask() {
		this.courseLists = TrainCourseUtils.getOwnCourseLists();
	}

	public LearnQuizRecordUpdateTask(List<Long> courseLists, long sleepTimes, CountDownLatch countDownLatch) {
		this.courseLists = courseLists;
		this.sleepTimes = sleepTimes;
		this.countDownLatch = countDownLatch;
	}

	@Override
	public void run() {
		try {
			// A zero delay skips the sleep. An interrupt during the sleep is caught and logged
			// below, so neither update runs.
			if (this.sleepTimes != 0) {
				Thread.sleep(this.sleepTimes);
			}
			//更新学习、测验记录
			TrainCourseUtils.updateCommunityLearnRecords(this.courseLists);
			TrainCourseUtils.updateCommunityQuizRecords(this.courseLists);
		} catch (Exception ex) {
			log.error("LearnRecordUpdateTask_updateError", ex);
		} finally {
			// Counting down in finally releases a waiting caller even when the sleep or an update
			// throws. The latch is null when the no-argument constructor was used.
			if (null != this.countDownLatch) {
				this.countDownLatch.countDown();
			}
		}
	}
}
