package tracking;

/**
 * Builds an event when the tracker gets to it, on the tracker's thread. A null event is skipped.
 */
public interface EventProvider {
    /**
     * May throw or return null; either way the tracker drops the event.
     */
    MetricEvent provide();
}
