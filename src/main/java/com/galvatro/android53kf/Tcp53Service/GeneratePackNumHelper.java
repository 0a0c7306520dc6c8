package com.galvatro.android53kf.Tcp53Service;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Packet numbers (header data_num, a long): the user id followed by a six-digit sequence.
 */
public class GeneratePackNumHelper {
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis());

    public static String generatePackNum(long userId) {
        return String.valueOf(userId * 1000000L + SEQ.incrementAndGet() % 1000000L);
    }
}
