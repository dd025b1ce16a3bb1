/* Stand-in: the campaign clock (cycles, months, days). */
package com.fs.starfarer.api.campaign;

public interface CampaignClockAPI {
    int getCycle();
    int getMonth();
    int getDay();
    long getTimestamp();
    float getElapsedDaysSince(long timestamp);
    float convertToDays(float realSeconds);
}
