/*
 * Wrapper matching JSON whose top-level "user" key holds a User.
 */
package hu.welvirel.onlineradioapplication.model;

public class UserResponse {

    private User user;

    public User getUser() {
        return user;
    }
}
