/* Stand-in for the host platform: the message centre service. */
package kd.bos.workflow.message.api;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public interface IMessageCenterService {

    /** Sends the messages; the result holds "success", "count" and "ids". */
    Map<String, Object> batchSendMessages(List<MessageInfo> messages);
}
