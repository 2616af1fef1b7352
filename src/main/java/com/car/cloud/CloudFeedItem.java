/*
 * Plain data holder for one t_notification row; numbers default to 0 and strings to empty, and
 * toString leaves out text.
 */
package com.car.cloud;

/**
 * An unread-feed entry (one row of t_notification) made from a received message, used for the red
 * dots. type: 1 alarm, 2 text, 3 forum, 4 system.
 */
public class CloudFeedItem {

    /** Local row id in t_notification. */
    public long id;
    /**
     * Expected to be 1 to 4 as listed above; nothing here checks the range.
     */
    public int type;
    /** Time of the message, in seconds. */
    public long time;
    /** Server id of the message (CloudMessage.msgId); column "info". */
    public long messageId;
    /** Sender serial (CloudMessage.from); column "sn". */
    public String serviceName = "";
    /** Message content; column "text". */
    public String text = "";
    /** Post id of a forum message (the post whose opening clears it), 0 otherwise; column "flag". */
    public long forumId;

    @Override
    public String toString() {
        return "CloudFeedItem{id=" + id + ",type=" + type + ",time=" + time + ",messageId=" + messageId
                + ",serviceName=" + serviceName + ",forumId=" + forumId + "}";
    }
}
