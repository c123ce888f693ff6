/*
 * Shows live datasets in a Spark UI tab when the datasets UI setting is on. Created and Removed
 * bus events add datasets to and drop them from a concurrent queue. The tab pulls data on demand
 * through collectDatasetsUIData, which turns each queued dataset into a DatasetDetails row.
 */
package com.ibm.ba.flint.server.ui;

import com.ibm.ba.flint.server.FlintConf;
import com.ibm.ba.flint.server.bus.MessageFilters;
import com.ibm.ba.flint.server.dataset.DatasetEvents;
import com.ibm.ba.flint.server.dataset.DatasetManager;
import com.ibm.ba.flint.server.dataset.ManagedDataset;
import com.ibm.ba.flint.spark.ScalaUtils;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.apache.spark.flint.ui.DatasetDetails;
import org.apache.spark.flint.ui.DatasetMetricsData;
import org.apache.spark.flint.ui.DatasetsTab;
import org.apache.spark.flint.ui.DatasetsUIData;

public class DatasetsUI extends BaseUI {

  /**
   * Written by the bus listeners and read by the tab callback with no lock, so a concurrent queue
   * is used.
   */
  private final ConcurrentLinkedQueue<ManagedDataset> activeDatasets = new ConcurrentLinkedQueue<>();

  /**
   * Spec, cache options and schema are rendered with String.valueOf, so a null spec or options
   * shows as "null". A missing row count is reported as -1.
   */
  private static DatasetDetails toDatasetDetails(ManagedDataset dataset) {
    return new DatasetDetails(dataset.getName(),
      String.valueOf(dataset.getDatasetSpec()),
      String.valueOf(dataset.getCacheOptions()),
      String.valueOf(dataset.getSchema()),
      dataset.isCached(),
      dataset.getPartitionCount(),
      dataset.getSchema().getFieldsSize(),
      dataset.getRowCount().orElse(-1L),
      dataset.getSizeInBytes(),
      dataset.getTouchCount(),
      dataset.getQueryCount(),
      dataset.getCreatedTime(),
      dataset.getRefreshedTime(),
      dataset.getTouchedTime());
  }

  @Override
  protected void doInitialize() {
    // When the setting is off, no tab or listener is registered and the queue stays empty.
    if (!flintEnv().getFlintConf().getBooleanWithDefault(FlintConf.PROP_SPARK_UI_SHOW_DATASETS, FlintConf.DEFAULT_SPARK_UI_SHOW_DATASETS)) {
      return;
    }
    attachWebUITab(new DatasetsTab(sparkUI(), ScalaUtils.toScalaFunction(this::collectDatasetsUIData)));
    addMessageBusListener(MessageFilters.filterByType(this::onDatasetCreated, DatasetEvents.Created.class));
    addMessageBusListener(MessageFilters.filterByType(this::onDatasetRemoved, DatasetEvents.Removed.class));
  }

  @Override
  protected void doTerminate() {
    activeDatasets.clear();
  }

  private void onDatasetCreated(DatasetEvents.Created event) {
    activeDatasets.add(event.getDataset());
  }

  private void onDatasetRemoved(DatasetEvents.Removed event) {
    // Removes one element equal to the event's dataset. If none is queued, nothing happens.
    activeDatasets.remove(event.getDataset());
  }

  DatasetsUIData collectDatasetsUIData() {
    DatasetManager datasetMan = flintEnv().getDatasetManager();
    // With no dataset manager the tab receives null instead of data.
    if (null == datasetMan) {
      return null;
    }

    // Every metric is reported as zero. Only the per-dataset rows carry real values.
    DatasetMetricsData metricsData = new DatasetMetricsData(0,
      0, 0L, 0L, 0L);

    List<DatasetDetails> details = activeDatasets.stream()
      .map(DatasetsUI::toDatasetDetails)
      .collect(Collectors.toList());

    return new DatasetsUIData(metricsData, ScalaUtils.toScalaBuffer(details));
  }
}
