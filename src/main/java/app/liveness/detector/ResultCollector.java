package app.liveness.detector;

import java.util.ArrayList;
import java.util.List;

/** The results of one detection run, in order. */
public class ResultCollector {
    public final List<FrameResult> results = new ArrayList<>();

    public void add(ProcessedFrame frame, FrameResult result) {
        // Only the result is kept, in the order of the calls. The frame is not.
        results.add(result);
    }
}
