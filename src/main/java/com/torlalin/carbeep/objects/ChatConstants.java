package com.torlalin.carbeep.objects;

public class ChatConstants {
    public static final int INCOMING = 0;
    public static final int OUTGOING = 1;

    // Delivery status of a message

    public static final int DS_NEW = 0; // message was created
    public static final int DS_SENT_OR_READ = 1; // message was sent successfully/read
    public static final int DS_ACKED = 2; // message was delivered successfully
    public static final int DS_FAILED = 3; // message delivery was failed
}
