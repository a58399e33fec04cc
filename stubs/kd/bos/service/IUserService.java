/* Stand-in for the host platform: the user service (who the current user is, users' names). */
package kd.bos.service;

import java.util.List;
import java.util.Map;

public interface IUserService {

    long getCurrentUserId();

    /** The user's row of bos_user as a map (id, number, name, ...), or null when no such user. */
    Map<String, Object> getUserInfo(long userId);

    /** Ids of the enabled users. */
    List<Long> getAllEnabledUserIds();
}
