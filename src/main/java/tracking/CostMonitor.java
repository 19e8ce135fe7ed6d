/*
 * Keeps running averages of a session's costs: the spacing between camera callbacks, preprocess
 * cost, and one average per FaceStage, created on first use and keyed by the stage's name.
 */
package tracking;

import java.util.concurrent.ConcurrentHashMap;

import util.RunningAverage;

/** Where a session's time goes: camera callback intervals, preprocess and each stage's model cost. */
public class CostMonitor {
    public final RunningAverage callbackInterval = new RunningAverage();
    public final RunningAverage compressCost = new RunningAverage();
    public final ConcurrentHashMap<String, RunningAverage> stageCosts = new ConcurrentHashMap<>();

    public void markCameraCallback() {
        callbackInterval.tick();
    }

    public void addCompressCost(int cost) {
        compressCost.add(cost);
    }

    public void addStageCost(FaceStage stage, int cost) {
        // putIfAbsent then get means two threads adding the first cost of a stage still share one
        // average.
        stageCosts.putIfAbsent(stage.name(), new RunningAverage());
        stageCosts.get(stage.name()).add(cost);
    }

    /**
     * The live map is returned, so callers see costs still being added.
     */
    public ConcurrentHashMap<String, RunningAverage> getStageCosts() {
        return stageCosts;
    }

    public RunningAverage getCompressCost() {
        return compressCost;
    }

    public RunningAverage getCallbackInterval() {
        return callbackInterval;
    }
}
