package com.pritezo.fitcloud.sdk.v2.utils.notification

import android.app.Notification
import android.os.Build
import com.pritezo.fitcloud.sdk.util.FlagUtil

/**
 * Each parser returns null when the notification yields no message to forward.
 */
object StatusBarNotificationUtil {

    /**Does not skip any flags.*/
    const val SKIP_FLAG_NONE = 0x00000000

    /**Skip if [android.app.Notification.EXTRA_TITLE] is empty.*/
    const val SKIP_FLAG_EXTRA_TITLE = 0x00000001

    /**Skip if [android.app.Notification.EXTRA_TEXT] is empty.*/
    const val SKIP_FLAG_EXTRA_TEXT = 0x00000002

    /**Skip if [android.app.Notification.EXTRA_TEXT_LINES] is empty.*/
    const val SKIP_FLAG_EXTRA_TEXT_LINES = 0x00000004

    /**Skip if [android.app.Notification.tickerText] is empty.*/
    const val SKIP_FLAG_TICKER_TEXT = 0x00000008

    /**
     * Higher priority.
     */
    const val PRIORITY_TICKER_TEXT = 0

    /**
     * Higher priority.
     *
     * This option will add [android.app.Notification.EXTRA_TITLE] to message when priority is enabled.
     */
    const val PRIORITY_TICKER_TEXT_ADD_TITLE = 1

    /**
     * Higher priority.
     */
    const val PRIORITY_EXTRA_TEXT = 10

    /**
     * Higher priority.
     *
     * This option will add [android.app.Notification.EXTRA_TITLE] to message when priority is enabled.
     */
    const val PRIORITY_EXTRA_TEXT_ADD_TITLE = 11

    /**
     * Higher priority.
     *
     * It checks the [android.app.Notification.EXTRA_TEXT_LINES], and take the last.
     */
    const val PRIORITY_EXTRA_TEXT_LINES = 20

    /**
     * Higher priority.
     *
     * It checks the [android.app.Notification.EXTRA_TEXT_LINES], and take the last.
     *
     * This option will add [android.app.Notification.EXTRA_TITLE] to message when priority is enabled.
     */
    const val PRIORITY_EXTRA_TEXT_LINES_ADD_TITLE = 21

    /**
     * Higher priority.
     *
     * It checks the [android.app.Notification.EXTRA_TEXT_LINES], and take the last.
     *
     * Enable priority when [android.app.Notification.EXTRA_TEXT_LINES] length == 1.
     *
     * This option will add [android.app.Notification.EXTRA_TITLE] to message when priority is enabled.
     */
    const val PRIORITY_EXTRA_TEXT_LINES_ADD_TITLE_SINGLE_LINE = 22

    /**
     * Higher priority.
     *
     * It checks the [android.app.Notification.EXTRA_TEXT_LINES], and take the last.
     *
     * Enable priority when [android.app.Notification.EXTRA_TEXT_LINES] length > 1.
     *
     * This option will add [android.app.Notification.EXTRA_TITLE] to message when priority is enabled.
     */
    const val PRIORITY_EXTRA_TEXT_LINES_ADD_TITLE_MULTIPLE_LINE = 23

    /**
     * Higher priority.
     *
     * Api 21 required.
     */
    const val PRIORITY_EXTRA_BIG_TEXT = 30

    /**
     * Higher priority.
     *
     * Api 21 required.
     *
     * This option will add [Notification.EXTRA_TITLE] to message when priority is enabled.
     */
    const val PRIORITY_EXTRA_BIG_TEXT_ADD_TITLE = 31

    /**
     * @return Return null when has no new message.
     */
    fun parserWhatsApp(notification: Notification): String? {
        // From API 21, a notification without a category yields null; below API 21 there is no
        // such check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (notification.category == null) {
                return null
            }
        }
        val extras = notification.extras
        var message: CharSequence? = null
        if (extras != null) {
            var nameWithMessage: CharSequence? = null
            val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            // The last text line is preferred; EXTRA_TEXT is used only when there are no lines or
            // the last one is empty.
            if (!textLines.isNullOrEmpty()) {
                message = (textLines[textLines.size - 1])
            }
            if (message.isNullOrEmpty()) {
                message = extras.getCharSequence(Notification.EXTRA_TEXT)
            }
            if (!message.isNullOrEmpty()) {
                //Add sender's name.
                val title = extras.getCharSequence(Notification.EXTRA_TITLE)
                if (title != null) {
                    //Don't prefix when the title is just the app name.
                    if (!"WhatsApp".contentEquals(title)) {
                        // For example, title "Team" and message "hi" give "Team: hi".
                        nameWithMessage = "$title: $message"
                    }
                }
            }
            if (nameWithMessage != null) {
                return nameWithMessage.toString()
            }
        }
        // The ticker text is the fallback only when both text lines and EXTRA_TEXT are empty.
        if (message.isNullOrEmpty()) {
            message = notification.tickerText
        }
        return message?.toString()
    }

    /**
     * @return Return null when has no new message.
     */
    fun parserQQWeChat(notification: Notification): String? {
        val extras = notification.extras
        var message: CharSequence? = null
        if (extras != null) {
            val title = extras.getCharSequence(Notification.EXTRA_TITLE)
            val text = extras.getCharSequence(Notification.EXTRA_TEXT)
            val ticker = notification.tickerText

            // The ticker is returned only when title and text are both non-empty; it is returned
            // as is, even if empty.
            if (!title.isNullOrEmpty() && !text.isNullOrEmpty() && ticker != null) {
                message = ticker
            }
        }
        return message?.toString()
    }

    /**
     * @return Return null when has no new message.
     */
    fun parserGmail(notification: Notification): String? {
        val extras = notification.extras
        val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
        // Any non-empty EXTRA_TEXT_LINES yields null, even when title and text are present.
        if (!textLines.isNullOrEmpty()) {
            return null
        }
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)
        if (!title.isNullOrEmpty() && !text.isNullOrEmpty()) {
            // Title and text are joined by a single space.
            return "$title $text"
        }
        return null
    }

    /**
     * [android.app.Notification.tickerText]
     * [android.app.Notification.EXTRA_TITLE]
     * [android.app.Notification.EXTRA_TEXT]
     * [android.app.Notification.EXTRA_TEXT_LINES]
     * [android.app.Notification.EXTRA_BIG_TEXT]
     */
    fun parserNotification(
            notification: android.app.Notification,
            skipFlags: Int,
            priorities: IntArray,
            textLinesFirst: Boolean,
            spacer: String?
    ): String? {

        val extras = notification.extras
        val title = extras.getCharSequence(android.app.Notification.EXTRA_TITLE)

        val content = extras.getCharSequence(android.app.Notification.EXTRA_TEXT)

        val textLines = extras.getCharSequenceArray(android.app.Notification.EXTRA_TEXT_LINES)

        // Skip flags are checked before any priority and may be combined with or. For example, 3
        // returns null if either the title or the text is empty.
        if (FlagUtil.isFlagEnabled(skipFlags, SKIP_FLAG_EXTRA_TITLE) && title.isNullOrEmpty()) {
            return null
        }
        if (FlagUtil.isFlagEnabled(skipFlags, SKIP_FLAG_EXTRA_TEXT) && content.isNullOrEmpty()) {
            return null
        }
        if (FlagUtil.isFlagEnabled(skipFlags, SKIP_FLAG_EXTRA_TEXT_LINES) && textLines.isNullOrEmpty()) {
            return null
        }
        if (FlagUtil.isFlagEnabled(skipFlags, SKIP_FLAG_TICKER_TEXT) && notification.tickerText.isNullOrEmpty()) {
            return null
        }

        var message: CharSequence? = null
        // Priorities are tried in array order, and the first non-empty message wins. An empty
        // array, or no match, gives null.
        for (priority in priorities) {
            var enableAddTitle = false
            when (priority) {
                in PRIORITY_TICKER_TEXT until PRIORITY_EXTRA_TEXT -> {
                    message = notification.tickerText
                    enableAddTitle = priority - PRIORITY_TICKER_TEXT > 0
                }
                in PRIORITY_EXTRA_TEXT until PRIORITY_EXTRA_TEXT_LINES -> {
                    message = content
                    enableAddTitle = priority - PRIORITY_EXTRA_TEXT > 0
                }
                in PRIORITY_EXTRA_TEXT_LINES until PRIORITY_EXTRA_BIG_TEXT -> {
                    if (!textLines.isNullOrEmpty()) {
                        // textLinesFirst picks the first line instead of the last.
                        message = if (textLinesFirst) {
                            textLines[0]
                        } else {
                            textLines[textLines.size - 1]
                        }
                    }
                    // 22 adds the title only with exactly one line, and 23 only with more than
                    // one. 20 adds none, while 21 and 24-29 add it.
                    enableAddTitle = when (priority) {
                        PRIORITY_EXTRA_TEXT_LINES_ADD_TITLE_SINGLE_LINE -> {
                            textLines?.size == 1
                        }
                        PRIORITY_EXTRA_TEXT_LINES_ADD_TITLE_MULTIPLE_LINE -> {
                            textLines != null && textLines.size > 1
                        }
                        else -> {
                            priority - PRIORITY_EXTRA_TEXT_LINES > 0
                        }
                    }
                }
                in PRIORITY_EXTRA_BIG_TEXT..Int.MAX_VALUE -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        message = extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT)
                        if (message.isNullOrEmpty()) {
                            // An empty big text ends the whole parse with null, so later
                            // priorities are never tried.
                            return null
                        }
                        enableAddTitle = priority - PRIORITY_EXTRA_BIG_TEXT > 0
                    }
                }
            }
            if (enableAddTitle && !message.isNullOrEmpty() && !title.isNullOrEmpty()) {
                // A null spacer gives ":" with no space. For example, title "Team" and message
                // "Lunch" give "Team:Lunch".
                message = "$title${spacer ?: ":"}$message"
            }
            if (!message.isNullOrEmpty()) {
                break
            }
        }
        return message?.toString()
    }

}
