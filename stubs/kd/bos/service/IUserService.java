/* Stand-in for the host platform: the user service (who the current user is, users' names). */
package kd.bos.service;

public interface IUserService {
}
