/* Stand-in for the host platform: the permission module's user service, the same service as kd.bos.service.IUserService. */
package kd.bos.permission.api;

public interface IUserService extends kd.bos.service.IUserService {
}
