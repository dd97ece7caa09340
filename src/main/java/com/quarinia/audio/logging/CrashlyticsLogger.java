/*
 * Sends every log call, at any level, to Crashlytics as one breadcrumb line and also records any
 * exception; setUserId sets a custom key named userId.
 */
package com.quarinia.audio.logging;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

public class CrashlyticsLogger implements  LogSink  {
    @Override
    public void setUserId(long userId) {
        Crashlytics.setLong("userId", userId);
    }

    @Override
    public void log(final LogLevel level,
                    final String tag,
                    final String message,
                    final HashMap map,
                    final Throwable exception) {

        // log in Crashlytics
        StringBuilder sb = new StringBuilder();
        sb.append(message);
        if(map != null && map.size() > 0) {
            for (Object entry : map.entrySet()) {
                Map.Entry mapElement = (Map.Entry) entry;
                sb.append(String.format("%s : %s ", mapElement.getKey(), mapElement.getValue()));
            }
        }

        // Example: tag Net, WARN, message fail and map {code=5} give "Net/W -- failcode : 5 ", as
        // pairs follow the message with no separator; pair order follows HashMap iteration.
        Crashlytics.log(String.format("%s/%s -- %s", tag, level.toString().charAt(0), sb.toString()));

        // log exception if applicable
        if(exception != null){
            Crashlytics.logException(exception);
        }
    }
}
