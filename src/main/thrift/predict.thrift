namespace java com.ibm.ba.flint.thrift.predict

/** Placeholder: the server reads no member. */
struct PredictDataset {
  1: optional string datasetName,
  2: optional string sql
}

/** Placeholder: the server reads no member. */
struct CHAIDParameters {
  1: optional string target,
  2: optional list<string> predictors
}

service PredictService {
  string executeCHAID(1: PredictDataset predictDS, 2: CHAIDParameters params, 3: i32 timeoutSeconds)
}
