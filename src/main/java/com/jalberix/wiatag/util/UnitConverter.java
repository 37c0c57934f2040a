/*
 * Converts distances and speeds between metric and imperial units and formats them with a unit
 * label from string resources. Each unit stores a factor relative to its base unit, meter or
 * meterPerSecond. convert divides by the input factor and multiplies by the output factor,
 * getAlternativeUnit pairs each metric unit with its imperial partner, and formatValue combines
 * the two to produce a whole-number string with a label.
 */
package com.jalberix.wiatag.util;

import android.content.Context;

import com.gammagps.gammatag.R;

import java.text.DecimalFormat;

public class UnitConverter {

    /**
     * The factor is how many of this unit make one base unit, for example 1 meter is 3.2808399
     * feet and 1 m/s is 3.6 km/h.
     */
    public enum UnitType {
        meter(R.string.meter, R.string.meter, "meter", 1), // 1.000
        kilometer(0, 0, "meter", 0.001), // 0.001
        mile(0, 0, "meter", 0.000621371), // 0.000621371
        foot(R.string.ft, R.string.ft, "meter", 3.2808399), // 3.2808399

        meterPerSecond(0, 0, "meterPerSecond", 1), // 1.000
        kilometersPerHour(R.string.kph, R.string.kph, "meterPerSecond", 3.6), // 3.6
        milesPerHour(R.string.mph, R.string.mph, "meterPerSecond", 2.2369356); // 2.2369356

        private int nameResId;

        private int shortNameResId;

        private String baseUnit;

        private double factor;

        UnitType(int nameResId, int shortNameResId, String baseUnit, double factor) {
            this.nameResId = nameResId;
            this.shortNameResId = shortNameResId;
            this.baseUnit = baseUnit;
            this.factor = factor;
        }

        private int getNameResId() {
            return nameResId;
        }

        private int getShortNameResId() {
            return shortNameResId;
        }

        private String getBaseUnit() {
            return baseUnit;
        }

        private double getFactor() {
            return factor;
        }
    }

    private static DecimalFormat decimalFormat = new DecimalFormat();

    /**
     * Конвертировать значения из одних единиц измерения в другие
     *
     * @param inputUnits     Набор текущих единиц измерения
     * @param outputUnits    Единицы измерения, в которые нужно сконвертировать
     * @param value          Число, которое небходимо сконвертировать
     */
    public static double convert(UnitType inputUnits, UnitType outputUnits, double value) {
        // valueOf maps the base-unit names to the meter or meterPerSecond constants, so mixing a
        // distance with a speed, such as meter with kilometersPerHour, throws.
        if (!UnitType.valueOf(inputUnits.getBaseUnit()).equals(UnitType.valueOf(outputUnits.getBaseUnit()))) {
            throw new IllegalArgumentException("Can't convert units with different base units");
        }

        double normalyzedValue;
        // Going through the base unit, 10 kilometers gives 10 / 0.001 = 10,000 m, then 10,000 ×
        // 0.000621371 = 6.21371 miles.
        normalyzedValue = value / inputUnits.getFactor();
        return normalyzedValue * outputUnits.getFactor();
    }

    public static double convertToAlternative(UnitType unitType, double value, boolean needToConvert) {
        if (needToConvert) {
            // The value is returned unchanged when no conversion is asked for.
            return convert(unitType, getAlternativeUnit(unitType), value);
        } else {
            return value;
        }
    }

    /**
     * meterPerSecond has no partner and falls to the default case, which throws UnknownError.
     */
    public static UnitType getAlternativeUnit(UnitType unitType) {
        switch (unitType) {
            case meter:
                return UnitType.foot;
            case foot:
                return UnitType.meter;
            case kilometer:
                return UnitType.mile;
            case mile:
                return UnitType.kilometer;
            case kilometersPerHour:
                return UnitType.milesPerHour;
            case milesPerHour:
                return UnitType.kilometersPerHour;

            default:
                throw new UnknownError("No fit unit found");
        }
    }

    public static int getUnitNameResId(UnitType unitType, boolean needToConvert, boolean fullName) {
        int resId;
        if (needToConvert) {
            // With conversion on, the label comes from the partner unit, so meter returns the foot
            // label.
            resId = fullName ? getAlternativeUnit(unitType).getNameResId() : getAlternativeUnit(unitType).getShortNameResId();
        } else {
            resId = fullName ? unitType.getNameResId() : unitType.getShortNameResId();
        }
        return resId;
    }

    public static String formatValue(Context context, UnitType unitType, boolean needToConvert, double value, boolean fullName) {
        double distance;
        if (needToConvert) {
            distance = convert(unitType, getAlternativeUnit(unitType), value);
        } else {
            distance = value;
        }
        // The int cast truncates toward zero, so 1000 m converted to feet gives 3280.8399 and is
        // shown as "3280" followed by the label.
        return String.format("%d " + context.getString(getUnitNameResId(unitType, needToConvert, fullName)), (int) distance);
    }

}
