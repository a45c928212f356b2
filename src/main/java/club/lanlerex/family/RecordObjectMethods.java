/*
 * Static helpers that build combined hash codes from several field values and build bracketed
 * name=value strings from parallel names and values.
 */
package club.lanlerex.family;

import java.util.Objects;

public final class RecordObjectMethods {
    /**
     * Each step multiplies the running value by 31 and adds the next hash, wrapping silently on
     * int overflow; null objects add 0 through Objects.hashCode.
     */
    public static int hashIntIntDouble(int first, int second, double third) {
        return (((first * 31) + second) * 31) + Double.hashCode(third);
    }

    public static int hashIntIntObjects(int first, int second, Object third, Object fourth) {
        return (((((first * 31) + second) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }

    public static int hashIntObjects(int first, Object second, Object third) {
        return (((first * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }

    /**
     * The long is folded to an int with Long.hashCode before the objects are mixed in.
     */
    public static int hashLongObjects(long first, Object second, Object third) {
        return (((Long.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }

    public static int hashLongFiveObjects(long first, Object second, Object third, Object fourth,
            Object fifth, Object sixth) {
        return (((((((((Long.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth)) * 31) + Objects.hashCode(fifth)) * 31) + Objects.hashCode(sixth);
    }

    public static int hashObjects(Object first, Object second) {
        return (Objects.hashCode(first) * 31) + Objects.hashCode(second);
    }

    public static int hashThreeObjects(Object first, Object second, Object third) {
        return (((Objects.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }

    /**
     * Boolean.hashCode gives the boolean its own fixed int before the ints are mixed in.
     */
    public static int hashBooleanInts(boolean first, int second, int third) {
        return (((Boolean.hashCode(first) * 31) + second) * 31) + third;
    }

    public static int hashBooleanIntsLongObject(boolean first, int second, int third, long fourth,
            Object fifth) {
        return (((((((Boolean.hashCode(first) * 31) + second) * 31) + third) * 31) + Long.hashCode(fourth)) * 31) + Objects.hashCode(fifth);
    }

    /**
     * Names come from a semicolon-separated string, paired by index with the values; names "a;b"
     * with values {1, null} on a class named P give "P[a=1, b=null]", and an empty string gives
     * "P[]".
     */
    public static String toRecordString(Object[] values, Class recordClass, String joinedNames) {
        String[] names = joinedNames.isEmpty() ? new String[0] : joinedNames.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(recordClass.getSimpleName()).append("[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
