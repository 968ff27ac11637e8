/*
 * Records, for one localPushId, the showedTime and openedTime as nullable Long values.
 */
package com.obtavo.myata.db.domain.notifications;

public class LocalPushStatItem {
    public String localPushId;
    public Long showedTime;
    public Long openedTime;
}
