/*
 * Only declares the measurement calls; every behaviour comes from the class that implements it.
 */
package analytics;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for play-services-measurement's SDK interface (the calls behind AppMeasurementSdk; not
 * served by Maven), as analytics.bridge.AnalyticsBridge implements it.
 */
public interface MeasurementApi {
    void setConditionalUserProperty(Bundle bundle);

    void beginAdUnitExposure(String adUnit);

    void clearConditionalUserProperty(String name, String clearEventName, Bundle clearEventParams);

    void endAdUnitExposure(String adUnit);

    List getConditionalUserProperties(String origin, String namePrefix);

    String getCurrentScreenName();

    String getGmpAppId();

    int getMaxUserProperties(String origin);

    Map getUserProperties(String origin, String namePrefix, boolean includeInternal);

    void logEvent(String origin, String name, Bundle params);

    long generateEventId();

    String getAppInstanceId();

    String getCachedAppId();
}
