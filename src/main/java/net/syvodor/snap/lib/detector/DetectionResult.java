package net.syvodor.snap.lib.detector;

/**
 * Result of a detection by {@link ContourDetector}.
 */
public enum DetectionResult {
    OK,
    OK_BUT_TOO_SMALL,
    OK_BUT_BAD_ANGLES,
    ERROR_NOTHING_DETECTED
}
