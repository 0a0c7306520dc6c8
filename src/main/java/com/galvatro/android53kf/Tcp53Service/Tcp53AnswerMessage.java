package com.galvatro.android53kf.Tcp53Service;

/**
 * A packet waiting for its answer, with the time it was last sent and how often it was sent.
 */
public class Tcp53AnswerMessage {
    private int count;
    private long time;
    private Message message;

    public Tcp53AnswerMessage(int count, long time, Message message) {
        this.count = count;
        this.time = time;
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getCount() {
        return count;
    }

    public void addUpCount() {
        count++;
    }
}
