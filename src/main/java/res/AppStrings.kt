package res

import pl.com.norrodex.neighbourseyesmobileapp.R

object AppStrings {
    /** Notification title used when JavaScript gives none. */
    val defaultNotificationTitle: Int = R.string.monitoring_notification_title
}
