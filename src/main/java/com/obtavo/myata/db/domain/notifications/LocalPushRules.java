/*
 * Bundles a version string, the list of local pushes and a list of minutesAfterLastAction
 * integers.
 */
package com.obtavo.myata.db.domain.notifications;

import java.util.List;

public class LocalPushRules {
    public String version;
    public List<LocalPush> pushes;
    public List<Integer> minutesAfterLastAction;
}
