namespace java com.ibm.ba.flint.thrift.testing

include "core.thrift"

service TestingService {
  map<string, string> getEnv(),
  map<string, string> getSystemProperties(),
  map<string, string> getFlintConf(),
  map<string, string> getFlintRequestContextualProperties(),
  map<string, string> getFlintRequestMdc()
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  map<string, string> getSparkConf(),
  map<string, string> getSparkLocalProperties()
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  map<string, string> getSparkTaskMdc()
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx),
  list<string> getJVMInputArguments(),
  /** Cancellation and timeout return false. */
  bool launchBusySparkJob(1: i32 timeoutSeconds)
    throws (1: core.GeneralException generalEx, 2: core.AnalysisException analysisEx,
            3: core.CancellationException cancellationEx, 4: core.TimeoutException timeoutEx)
}
