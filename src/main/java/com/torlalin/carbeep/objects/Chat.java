/*
 * Holds one chat message: the other user's id, the time in milliseconds, the text, the type and
 * status codes described below, and a loaded flag. getChatTime turns the stored time into display
 * text through DateFormatter, while getMessageTimeMill returns the raw value.
 */
package com.torlalin.carbeep.objects;

/**
 * One chat message with the other user. Type: 1 outgoing text, 2 incoming
 * text, 3 outgoing beep, 4 incoming beep. Status: incoming 0 unread, 1 read;
 * outgoing 2 pending, 3 sent, 4 delivered.
 */
public class Chat {
    private String userId;
    private long messageTime;
    private String message;
    private int messageType;
    private int messageStatus;
    /**
     * Starts false; only setLoaded changes it.
     */
    private boolean loaded;

    /**
     * Lets a message be built field by field through the setters.
     */
    public Chat() {
    }

    public Chat(String userId, long messageTime, String message, int messageType, int messageStatus) {
        this.userId = userId;
        this.messageTime = messageTime;
        this.message = message;
        this.messageType = messageType;
        this.messageStatus = messageStatus;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getMessageTimeMill() {
        return messageTime;
    }

    public void setMessageTime(long messageTime) {
        this.messageTime = messageTime;
    }

    public String getChatTime() {
        // Recomputed from messageTime on each call; no text is cached.
        return DateFormatter.getElapsedDateTimeForChat(messageTime);
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
