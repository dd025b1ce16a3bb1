/* Stand-in game: the campaign clock. Months are 30 days, cycles 12 months; ten seconds make a day. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CampaignClockAPI;

public class Clock implements CampaignClockAPI {
    public static final float SECONDS_PER_DAY = 10f;
    public static final int START_CYCLE = 206;
    private double elapsedDays;

    public double getElapsedDays() { return elapsedDays; }
    public void advanceDays(double days) { elapsedDays += days; }

    private long dayIndex() { return (long) Math.floor(elapsedDays); }
    public int getCycle() { return START_CYCLE + (int) (dayIndex() / 360); }
    public int getMonth() { return 1 + (int) ((dayIndex() % 360) / 30); }
    public int getDay() { return 1 + (int) (dayIndex() % 30); }
    /** Thousandths of a day since the game began. */
    public long getTimestamp() { return Math.round(elapsedDays * 1000d); }
    public float getElapsedDaysSince(long timestamp) { return (getTimestamp() - timestamp) / 1000f; }
    public float convertToDays(float realSeconds) { return realSeconds / SECONDS_PER_DAY; }

    @Override
    public String toString() { return "c." + getCycle() + " " + getMonth() + "月" + getDay() + "日"; }
}
