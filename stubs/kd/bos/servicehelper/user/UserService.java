// Stand-in for the platform's user service that a filter builder is given; the stand-in's filter
// conditions hold plain values, so nothing asks it about users.
package kd.bos.servicehelper.user;

public class UserService {
}
