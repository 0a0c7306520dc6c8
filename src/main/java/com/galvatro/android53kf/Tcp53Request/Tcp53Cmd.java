package com.galvatro.android53kf.Tcp53Request;

/**
 * Base of the request bodies that Gson writes: the cmd key.
 */
public class Tcp53Cmd {
    private String cmd;

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }
}
