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
    public static int hashIntIntDouble(int first, int i, double i2) {
        return (((first * 31) + i) * 31) + Double.hashCode(i2);
    }

    public static int hashIntIntObjects(int first, int i, Object o, Object o2) {
        return (((((first * 31) + i) * 31) + Objects.hashCode(o)) * 31) + Objects.hashCode(o2);
    }

    public static int hashIntObjects(int first, Object o, Object o2) {
        return (((first * 31) + Objects.hashCode(o)) * 31) + Objects.hashCode(o2);
    }

    /**
     * The long is folded to an int with Long.hashCode before the objects are mixed in.
     */
    public static int hashLongObjects(long first, Object o, Object o2) {
        return (((Long.hashCode(first) * 31) + Objects.hashCode(o)) * 31) + Objects.hashCode(o2);
    }

    public static int hashLongFiveObjects(long first, Object o, Object o2, Object o3, Object o4, Object o5) {
        return (((((((((Long.hashCode(first) * 31) + Objects.hashCode(o)) * 31) + Objects.hashCode(o2)) * 31) + Objects.hashCode(o3)) * 31) + Objects.hashCode(o4)) * 31) + Objects.hashCode(o5);
    }

    public static int hashObjects(Object o, Object o2) {
        return (Objects.hashCode(o) * 31) + Objects.hashCode(o2);
    }

    public static int hashThreeObjects(Object o, Object o2, Object o3) {
        return (((Objects.hashCode(o) * 31) + Objects.hashCode(o2)) * 31) + Objects.hashCode(o3);
    }

    /**
     * Boolean.hashCode gives the boolean its own fixed int before the ints are mixed in.
     */
    public static int hashBooleanInts(boolean first, int i, int i2) {
        return (((Boolean.hashCode(first) * 31) + i) * 31) + i2;
    }

    public static int hashBooleanIntsLongObject(boolean first, int i, int i2, long j, Object o) {
        return (((((((Boolean.hashCode(first) * 31) + i) * 31) + i2) * 31) + Long.hashCode(j)) * 31) + Objects.hashCode(o);
    }

    /**
     * Names come from a semicolon-separated string, paired by index with the values; names "a;b"
     * with values {1, null} on a class named P give "P[a=1, b=null]", and an empty string gives
     * "P[]".
     */
    public static String toRecordString(Object[] objArr, Class cls, String str) {
        String[] strArr = str.isEmpty() ? new String[0] : str.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(cls.getSimpleName()).append("[");
        for (int i = 0; i < strArr.length; i++) {
            sb.append(strArr[i]).append("=").append(objArr[i]);
            if (i != strArr.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
