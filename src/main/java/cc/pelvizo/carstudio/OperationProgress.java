/*
 * A callback that reports a named stage with done and total amounts; NONE ignores every update.
 */
package cc.pelvizo.carstudio;

interface OperationProgress {
  OperationProgress NONE = (stage, done, total) -> { };

  void update(String stage, long done, long total);
}
