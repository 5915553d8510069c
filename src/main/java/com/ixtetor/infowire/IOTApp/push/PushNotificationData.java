package com.ixtetor.infowire.IOTApp.push;

/**
 * Parsed form of the nMessage JSON in a data push.
 */
public class PushNotificationData {

    public boolean clear;
    public String mainMessage; //This is the main notification message
    public boolean sound;
    public String messageType;  //task or alert

}
