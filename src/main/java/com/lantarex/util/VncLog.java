/*
 * Attaches one file handler to the root logger so logging at INFO and above reaches a file. init
 * and destroy are synchronized and replace or remove the static handler and formatter.
 */
package com.lantarex.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VncLog {

    private static FileHandler fileHandler;
    private static LogFormatter formatter;

    public synchronized static void init(String logFileName) {
        init(logFileName, false);
    }

    public synchronized static void init(String logFileName, boolean logToFileAsynchronously) {

        // Removing the previous handler first keeps repeated init calls from stacking handlers on
        // the root logger.
        destroy();

        try {
            // Appends only when the file is at most 524288 bytes. A missing file reports length 0
            // and is appended to, while a larger one is truncated.
            boolean append = new File(logFileName).length() <= 1024 * 512;
            if (logToFileAsynchronously) {
                fileHandler = new VncLogFileHandler(logFileName, append);
            } else {
                fileHandler = new FileHandler(logFileName, append);
            }
            formatter = new LogFormatter();
            fileHandler.setFormatter(formatter);
            fileHandler.setLevel(Level.INFO);

            Logger rootLogger = Logger.getLogger("");
            rootLogger.addHandler(fileHandler);
        } catch (IOException e) {
            Logger logger = Logger.getLogger("com.lantarex.serversdk");
            logger.log(Level.SEVERE, "Failed to open file for logging", e);
        }
    }

    public synchronized static void destroy() {

        if (fileHandler != null) {
            Logger rootLogger = Logger.getLogger("");
            rootLogger.removeHandler(fileHandler);

            fileHandler.close();
            fileHandler = null;
        }

        formatter = null;
    }

    /**
     * Needs a successful init first, since formatter is null otherwise.
     */
    public synchronized static void setTestingMode(boolean isInTestingMode) {
        formatter.setShowMillis(isInTestingMode);
    }
}
