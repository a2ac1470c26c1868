/*
 * Carries one board entry between the web service layer and the screens as plain strings plus a
 * sender flag. Every string except isRead starts null and changes only through its setter. No
 * field is checked or converted, so dates and ids keep whatever text they were set with.
 */
package com.mitaza.mbloads.model;

/**
 * One message, or one thread of the message board with its latest message.
 */
public class MessageBoardModel {
    /**
     * Kept as the text it was set with; any reformatting for display is left to callers.
     */
    private String date;
    private String employeeId;
    private String employeeName;
    private String fromName;
    private String toName;
    private String message;
    private String messageId;
    private String threadId;
    /**
     * "0" marks an unread thread. Only the thread list sets it, so it defaults to "" and is never
     * null unless a setter stores null.
     */
    private String isRead = "";
    /**
     * Defaults to false, so an entry whose sender flag was never set reads as another person's
     * message.
     */
    private boolean fromMe;

    public String getDate() {
        return date;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getFromName() {
        return fromName;
    }

    public String getIsRead() {
        return isRead;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getThreadId() {
        return threadId;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public void setFromMe(boolean fromMe) {
        this.fromMe = fromMe;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }
}
