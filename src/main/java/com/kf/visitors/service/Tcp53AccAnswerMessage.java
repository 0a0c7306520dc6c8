package com.kf.visitors.service;

/**
 * A package waiting for its answer, with the time it was last sent and how often it was sent.
 */
public class Tcp53AccAnswerMessage {
    private int sendCount;
    private long sendTime;
    private AccMessage accMessage;

    public Tcp53AccAnswerMessage(int sendCount, long sendTime, AccMessage accMessage) {
        this.sendCount = sendCount;
        this.sendTime = sendTime;
        this.accMessage = accMessage;
    }

    public AccMessage getAccMessage() {
        return accMessage;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public int getSendCount() {
        return sendCount;
    }

    public void addUpCount() {
        sendCount++;
    }
}
