/*
 * Formats each record as a local timestamp, ": " and the raw message, ending with the platform
 * line separator; message parameters are not substituted.
 */
package com.lantarex.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class LogFormatter extends Formatter {
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private DateFormat timestampFormat = new SimpleDateFormat("y-M-d h:mm:ss");

    @Override
    public String format(LogRecord record) {
        record.getLoggerName();
        return new StringBuilder()
                .append(timestampFormat.format(new Date(record.getMillis())))
                .append(": ")
                .append(record.getMessage())
                .append(LINE_SEPARATOR)
                .toString();
    }

    /**
     * "h" is the 1 to 12 hour, and "S" adds milliseconds without padding, so 5 ms prints as 5.
     */
    public void setShowMillis(boolean showMillis) {
        if (showMillis) {
            this.timestampFormat = new SimpleDateFormat("y-M-d h:mm:ss S");
        } else {
            this.timestampFormat = new SimpleDateFormat("y-M-d h:mm:ss");
        }
    }
}
