/*
 * Contract for a meter fed long values, with a settable time range, a current value and one of two
 * MeterType kinds.
 */
package com.fentanix.pch;

public interface AveragingMeter {

    public void recordValue(long newValue);

    public void setTimeRange(long mstr);

    public long getTimeRange();

    public long getValue();

    public MeterType getType();

    @Override
    String toString();

    public enum MeterType {
        SMA,ROP
    }

}
