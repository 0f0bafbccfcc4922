// Stand-in for the data-collection watchdog's record of a failing poll.
package com.adventnet.me.opmanager.watchdog.dc;

public class FailedPollData {

    public final Long pollID;
    public final int monitorType;
    public final int status;
    public final int severity;

    public FailedPollData(Long pollID, int monitorType, int status, int severity) {
        this.pollID = pollID;
        this.monitorType = monitorType;
        this.status = status;
        this.severity = severity;
    }
}
