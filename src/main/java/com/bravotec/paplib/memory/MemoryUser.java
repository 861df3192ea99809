package com.bravotec.paplib.memory;

/**
 * Holds memory it can give back when the MemoryManager runs short.
 */
public interface MemoryUser {
    /**
     * fraction is attemptNb / maxAttempts; users are expected to free more as it grows toward 1.
     */
    void freeMemory(float fraction);
}
