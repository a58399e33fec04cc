package kd.sys.ricc.business.schemeconfig;

import java.util.Date;

/**
 * <p>集成方案初始化的一个执行步骤</p><br>
 * Each step carries the id of its ricc_schemeconfig sub-task row, a name, a status (1 waiting,
 * 2 running, 3 already done, 4 failed), a message and its start and end time.
 *
 * @see AbstractIscInitAction
 * @see IscInitActionHelper
 */
public interface Action {

    Long getId();

    void setId(Long id);

    String getName();

    void setName(String name);

    int getStatus();

    void setStatus(int status);

    StringBuilder getMsg();

    void setMsg(StringBuilder msg);

    Date getStartTime();

    void setStartTime(Date startTime);

    Date getEndTime();

    void setEndTime(Date endTime);

    /**
     * 步骤是否已经完成过，完成过则不再执行
     *
     * @return 已完成返回true
     */
    boolean isOver();

    /**
     * 执行步骤
     */
    void execute();
}
