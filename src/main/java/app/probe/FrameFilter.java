package app.probe;

import app.stage.LimitStage;
import app.stage.StageContext;

/**
 * One filtering step: takes a sample, its stage context and its index, and returns the resulting
 * stage.
 */
interface FrameFilter {
  LimitStage apply(LimitStage sample, StageContext context, int index);
}
