package club.lanlerex.family;

/**
 * Equality and hash code compare revision, start and manualSeconds together.
 */
record Audition(int revision, double start, int manualSeconds) {}
