package club.lanlerex.family;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** How long a reply waits: grows with the text, capped, jittered, less the time already spent. */
public class ReplyPacingTest {
    @Test
    public void delayGrowsWithCharactersUpToTheCap() {
        ReplyPacing natural = ReplyPacing.NATURAL;
        assertEquals(2_400 + 50 * 28, natural.remainingMillis("好".repeat(50), 0, 0.5));
        // Characters are counted in code points: 10 emoji are 10, not 20.
        assertEquals(2_400 + 10 * 28, natural.remainingMillis("😀".repeat(10), 0, 0.5));
        assertEquals(4_850, natural.remainingMillis("好".repeat(200), 0, 0.5));
        assertEquals(4_300 + 80 * 40, ReplyPacing.SLOW.remainingMillis("好".repeat(80), 0, 0.5));
    }

    @Test
    public void jitterIsBoundedAndElapsedTimeIsSubtracted() {
        ReplyPacing natural = ReplyPacing.NATURAL;
        assertEquals(4_850 + 350, natural.remainingMillis("好".repeat(200), 0, 7));
        assertEquals(2_400 - 350, natural.remainingMillis("", 0, -3));
        assertEquals(2_400 - 1_000, natural.remainingMillis("", 1_000, 0.5));
        assertEquals(2_400, natural.remainingMillis("", -5_000, 0.5));
        assertEquals(0, natural.remainingMillis("", 60_000, 0.5));
    }

    @Test
    public void unknownPreferenceIsNatural() {
        assertEquals(ReplyPacing.SLOW, ReplyPacing.fromPreference("SLOW"));
        assertEquals(ReplyPacing.NATURAL, ReplyPacing.fromPreference("slow"));
    }
}
