/*
 * Holds a notification's title, message and unique id, which the constructor requires, plus an
 * optional destination, data string and numeric id. Every field has a setter, so even the
 * constructor values can be replaced later.
 */
package com.ixdanix.spilsdk.models.notification;

/**
 *  Basic model for a notification.
 */
public class SpilNotification {
    
    // Set through the constructor
    private String title;
    private String message;
    private String uniqueNotificationId;

    // Optional
    private String destination;
    /**
     * The optional strings stay null, and the numeric id stays 0, until their setters are called.
     */
    private String notificationData;
    private int id;

    /**
     * Assigns the three required values as given; none is checked for null or empty.
     */
    public SpilNotification( String title, String message, String uniqueNotificationId ) {
        this.title = title;
        this.message = message;
        this.uniqueNotificationId = uniqueNotificationId;
    }

    public String getDestination() {
        return destination;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getNotificationData() {
        return notificationData;
    }

    public String getTitle() {
        return title;
    }
    
    public String getUniqueNotificationId() {
        return uniqueNotificationId;
    }

    public void setDestination( String destination ) {
        this.destination = destination;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public void setMessage( String message ) {
        this.message = message;
    }

    public void setNotificationData( String notificationData ) {
        this.notificationData = notificationData;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public void setUniqueNotificationId( String uniqueNotificationId ) {
        this.uniqueNotificationId = uniqueNotificationId;
    }
    
}
