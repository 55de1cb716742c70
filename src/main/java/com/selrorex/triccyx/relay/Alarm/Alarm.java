/*
 * A serializable holder for one alarm's message and time text, displayed by AlarmAdapter.
 */
package com.selrorex.triccyx.relay.Alarm;

import java.io.Serializable;

public class Alarm implements Serializable {

    public String time_;
    public String message_;


    Alarm(String message, String time) {

        time_ = time;
        message_ = message;

    }
}
