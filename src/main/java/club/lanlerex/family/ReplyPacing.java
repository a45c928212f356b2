/*
 * Works out how long to wait before showing a reply, using a preset chosen by a stored preference
 * name. The delay grows with the reply's code-point length up to a cap. It is then shifted by a
 * jitter value from the caller and reduced by the time already spent.
 */
package club.lanlerex.family;

/** Reply delay presets that grow with the length of the reply text. */
enum ReplyPacing {
    INSTANT("即时", 0, 0, 0, 0),
    NATURAL("自然", 2_400, 28, 4_850, 350),
    SLOW("慢一点", 4_300, 40, 7_650, 450);

    final String label;
    private final int baseMillis;
    private final int millisPerCharacter;
    private final int maximumMillis;
    private final int jitterMillis;

    ReplyPacing(String label, int baseMillis, int millisPerCharacter,
                int maximumMillis, int jitterMillis) {
        this.label = label;
        this.baseMillis = baseMillis;
        this.millisPerCharacter = millisPerCharacter;
        this.maximumMillis = maximumMillis;
        this.jitterMillis = jitterMillis;
    }

    static ReplyPacing fromPreference(String value) {
        for (ReplyPacing pacing : values()) {
            // Matches the stored enum name exactly. Null or unknown values fall back to NATURAL.
            if (pacing.name().equals(value)) {
                return pacing;
            }
        }
        return NATURAL;
    }

    long remainingMillis(String draft, long elapsedMillis, double jitterUnit) {
        if (this == INSTANT) {
            return 0;
        }
        // Counts code points, so a surrogate pair counts once, and the count stops growing at 120.
        int characters = Math.min(120, draft.codePointCount(0, draft.length()));
        long delay = baseMillis + characters * (long) millisPerCharacter;
        double normalizedJitter = Math.max(0.0, Math.min(1.0, jitterUnit));
        // A unit from 0 to 1 maps to a jitter from -jitterMillis to +jitterMillis. It is added
        // after the cap, so NATURAL can reach 5,200.
        long jitter = Math.round((normalizedJitter * 2.0 - 1.0) * jitterMillis);
        // For example, NATURAL with 50 characters, a unit of 0.5 and 1,000 ms elapsed gives 2,400
        // + 1,400 = 3,800, no jitter, and a result of 2,800. The result is never negative.
        return Math.max(0, Math.min(maximumMillis, delay) + jitter - Math.max(0, elapsedMillis));
    }
}
