package com.beltatro.university.model;

/**
 * A service message of the EasyLesson config; the timestamp is its update day in seconds.
 */
public class ServiceMessage {

    private String serviceMessage;
    private int serviceTimestamp;
    private boolean shown;

    public String getServiceMessage() {
        return serviceMessage;
    }

    public void setServiceMessage(String serviceMessage) {
        this.serviceMessage = serviceMessage;
    }

    public int getServiceTimestamp() {
        return serviceTimestamp;
    }

    public void setServiceTimestamp(int serviceTimestamp) {
        this.serviceTimestamp = serviceTimestamp;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
