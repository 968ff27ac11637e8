package com.obtavo.myata.util.notifications;

import com.obtavo.myata.db.domain.notifications.LocalPushStatItem;
import com.obtavo.myata.util.UserData;

import java.util.ArrayList;
import java.util.List;

public class NotificationBroadcast {

    /**
     * Records in the saved push stats that the push with this id was opened now. A push with no
     * saved entry gets one, without a shown time.
     */
    public static void updatePushStat(String pushId) {
        if (pushId == null) {
            return;
        }
        List<LocalPushStatItem> pushes = UserData.getAllSavedPushes();
        if (pushes == null) {
            pushes = new ArrayList<>();
        }
        LocalPushStatItem stat = null;
        for (LocalPushStatItem item : pushes) {
            if (pushId.equals(item.localPushId)) {
                stat = item;
            }
        }
        if (stat == null) {
            stat = new LocalPushStatItem();
            stat.localPushId = pushId;
            pushes.add(stat);
        }
        stat.openedTime = System.currentTimeMillis();
        UserData.setAllSavedPushes(pushes);
    }
}
