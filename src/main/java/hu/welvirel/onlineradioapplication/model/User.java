/*
 * Signed-in user read from stored JSON whose keys match these field names; subscription is null
 * when the JSON has none, and s_test is 0 when it is absent. There are getters only, so instances
 * come from deserialization.
 */
package hu.welvirel.onlineradioapplication.model;

public class User {

    private String u_email;
    private SubscriptionData subscription;

    public String getU_email() {
        return u_email;
    }

    public SubscriptionData getSubscription() {
        return subscription;
    }

    public static class SubscriptionData {

        private String s_name;
        private String us_from;
        private String us_to;
        private int s_test;

        public String getS_name() {
            return s_name;
        }

        public String getUs_from() {
            return us_from;
        }

        public String getUs_to() {
            return us_to;
        }

        public int getS_test() {
            return s_test;
        }
    }
}
