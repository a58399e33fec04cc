/* Stand-in for the host platform: the user service, reading users from entity bos_user. */
package host.misc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceImpl implements kd.bos.permission.api.IUserService {

    @Override
    public long getCurrentUserId() {
        RequestContext ctx = RequestContext.get();
        return ctx == null ? 0L : ctx.getCurrUserId();
    }

    @Override
    public Map<String, Object> getUserInfo(long userId) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_user", "id,number,name",
                new QFilter[] {new QFilter("id", "=", userId)});
        if (row == null) {
            return null;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", row.get("id"));
        info.put("number", row.get("number"));
        info.put("name", row.get("name"));
        return info;
    }

    @Override
    public List<Long> getAllEnabledUserIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id", new QFilter[] {new QFilter("enable", "=", "1")})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
