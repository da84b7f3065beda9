/*
 * Plain data holder with public fields and no checks; any field stays null until it is set.
 */
package com.talrilio.connect;

/**
 * The server's notification for the user (the profile's "FCNotif": Id, Msg, ShMsg, ShURL). The id
 * also names its drawable.
 */
public class UserNotification {
    public String id;
    public String message;
    public String shareMessage;
    public String shareUrl;
}
