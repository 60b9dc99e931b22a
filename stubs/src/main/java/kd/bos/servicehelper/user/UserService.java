// Stand-in for the host platform's user service handed to filter builders (kd.bos).
package kd.bos.servicehelper.user;

public class UserService {
}
