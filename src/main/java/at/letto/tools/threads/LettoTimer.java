package at.letto.tools.threads;

/** Hilfen für abbrechbare Threads. */
public class LettoTimer {

    /** Wirft eine RuntimeException, wenn der aktuelle Thread unterbrochen wurde (z.B. Export gestoppt). */
    public static void checkInterrupt() {
        // isInterrupted leaves the flag set, so every later check throws as well.
        if (Thread.currentThread().isInterrupted()) throw new RuntimeException("Thread interrupted");
    }
}
