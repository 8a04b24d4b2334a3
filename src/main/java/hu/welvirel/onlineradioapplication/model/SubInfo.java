/*
 * Subscription record stored as JSON keyed by these field names, as the tests read it back with
 * Gson; only status and lastRefresh have getters, and the other fields can only be set.
 */
package hu.welvirel.onlineradioapplication.model;

public class SubInfo {

    private boolean status;
    private String subType;
    private String startDate;
    private String purchase_token;
    private long lastRefresh;

    /**
     * Boxes the primitive, so it is never null and is false until set.
     */
    public Boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setPurchase_token(String purchase_token) {
        this.purchase_token = purchase_token;
    }

    public long getLastRefresh() {
        return lastRefresh;
    }

    public void setLastRefresh(long lastRefresh) {
        this.lastRefresh = lastRefresh;
    }
}
