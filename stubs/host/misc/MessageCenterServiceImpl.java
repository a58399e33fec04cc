/*
 * Stand-in for the host platform: the message centre. Sent messages are printed.
 */
package host.misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

public class MessageCenterServiceImpl implements IMessageCenterService {

    @SuppressWarnings("rawtypes")
    private static String text(ILocaleString s) {
        return s == null ? "" : String.valueOf(s.getLocaleValue());
    }

    /**
     * The message only gets an id and is printed. Nothing is stored or delivered to the receivers,
     * as the host's message centre would do.
     */
    public Long sendMessage(MessageInfo message) {
        if (message == null) {
            throw new IllegalArgumentException("message is null");
        }
        if (message.getUserIds() == null || message.getUserIds().isEmpty()) {
            throw new IllegalArgumentException("message has no receivers");
        }
        long id = DB.genLongId("t_wf_message");
        message.setId(id);
        host.form.Host.print("[message " + message.getNotifyType() + "] to " + message.getUserIds() + " from "
                + message.getSenderName() + ": [" + text(message.getMessageTag()) + "] " + text(message.getMessageTitle())
                + " - " + text(message.getMessageContent()) + (message.getContentUrl() == null ? "" : " <" + message.getContentUrl() + ">"));
        return id;
    }

    @Override
    public Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<Long> ids = new ArrayList<>();
        Map<String, String> errors = new HashMap<>();
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                try {
                    ids.add(sendMessage(messages.get(i)));
                } catch (RuntimeException e) {
                    errors.put(String.valueOf(i), e.getMessage());
                }
            }
        }
        result.put("success", errors.isEmpty());
        result.put("count", ids.size());
        result.put("ids", ids);
        if (!errors.isEmpty()) {
            result.put("errors", errors);
        }
        return result;
    }
}
