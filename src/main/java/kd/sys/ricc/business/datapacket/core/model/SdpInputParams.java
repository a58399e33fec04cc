package kd.sys.ricc.business.datapacket.core.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;

/**
 * <p>子传输包插件输入参数</p><br>
 * localPath is the local working directory of an export, selectRows the data to export, and
 * param the rest (guide, entity, packet info, file url of an import ...).
 *
 * @see kd.sys.ricc.business.datapacket.core.ISubDataPacket
 */
public class SdpInputParams {

    /**
     * 本地临时目录
     */
    private String localPath;

    /**
     * 选中的数据
     */
    private ListSelectedRowCollection selectRows;

    /**
     * 添加传输包进度，非后台任务执行时为空
     */
    private AddPacketProgress addPacketProgress;

    /**
     * 其他参数
     */
    private Map<String, Object> param = new HashMap<>(16);

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public ListSelectedRowCollection getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(ListSelectedRowCollection selectRows) {
        this.selectRows = selectRows;
    }

    public AddPacketProgress getAddPacketProgress() {
        return addPacketProgress;
    }

    public void setAddPacketProgress(AddPacketProgress addPacketProgress) {
        this.addPacketProgress = addPacketProgress;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param == null ? new HashMap<>(16) : param;
    }
}
