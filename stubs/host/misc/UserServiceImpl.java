/* Stand-in for the host platform: the user service (who the current user is). */
package host.misc;

public class UserServiceImpl implements kd.bos.permission.api.IUserService {
}
