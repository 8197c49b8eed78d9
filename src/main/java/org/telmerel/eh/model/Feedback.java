package org.telmerel.eh.model;

/**
 * Feedback posted to the server as JSON with the keys emailFrom, fullName and message.
 */
public class Feedback {

    private String emailFrom;
    private String fullName;
    private String message;

    public void setEmailFrom(String emailFrom) {
        this.emailFrom = emailFrom;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
