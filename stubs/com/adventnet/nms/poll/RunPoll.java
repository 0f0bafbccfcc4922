// Stand-in for the poll scheduler: remembers the poll time it was last told of.
package com.adventnet.nms.poll;

public class RunPoll {

    public static volatile Long nextPollTime;

    public static void notifySchedulerAboutNewPoll(Long time) {
        nextPollTime = time;
    }
}
