/*
 * Plain holder of three ints filled in by the battery query; each one stays 0 until it is set.
 */
package epson.maintain;

/**
 * The printer's battery as escprLib.getBatteryInfo reports it: power source, charge state and
 * remaining level.
 */
public class BatteryInfo {
    public int powerSourceType;
    public int batteryChargeState;
    public int batteryRemain;
}
