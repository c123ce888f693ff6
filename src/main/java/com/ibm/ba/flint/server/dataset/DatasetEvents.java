package com.ibm.ba.flint.server.dataset;

import com.ibm.ba.flint.server.request.RequestAwareEvent;
import com.ibm.ba.flint.server.request.RequestStatus;

import java.util.Objects;

/**
 * Events that tell of changes to managed datasets
 */
public class DatasetEvents {
    private DatasetEvents() {
    }

    abstract static class Base extends RequestAwareEvent {
        Base(Object sender, RequestStatus requestStatus) {
            super(sender, requestStatus);
        }
    }

    /**
     * Event that tells that a new dataset has been created.
     */
    public static class Created extends Base {
        private final ManagedDataset dataset;

        /**
         * Creates a new event instance
         *
         * @param sender        the event sender
         * @param requestStatus the status of the request that created the dataset
         * @param dataset       the newly created dataset
         */
        public Created(Object sender, RequestStatus requestStatus, ManagedDataset dataset) {
            super(sender, requestStatus);
            Objects.requireNonNull(dataset);
            this.dataset = dataset;
        }

        /**
         * Returns the newly created dataset
         *
         * @return the newly created dataset
         */
        public ManagedDataset getDataset() {
            return dataset;
        }
    }

    /**
     * Event that tells that a dataset has been touched.
     */
    public static class Touched extends Base {
        private final ManagedDataset dataset;

        /**
         * Creates a new event instance
         *
         * @param sender        the event sender
         * @param requestStatus the status of the request that touched the dataset
         * @param dataset       the touched dataset
         */
        public Touched(Object sender, RequestStatus requestStatus, ManagedDataset dataset) {
            super(sender, requestStatus);
            Objects.requireNonNull(dataset);
            this.dataset = dataset;
        }

        /**
         * Returns the touched dataset
         *
         * @return the touched dataset
         */
        public ManagedDataset getDataset() {
            return dataset;
        }
    }


    /**
     * Event that tells that a dataset has been removed.
     */
    public static class Removed extends Base {
        private final ManagedDataset dataset;

        /**
         * Creates a new event instance
         *
         * @param sender        the event sender
         * @param requestStatus the status of the request that removed the dataset
         * @param dataset       the removed dataset
         */
        public Removed(Object sender, RequestStatus requestStatus, ManagedDataset dataset) {
            super(sender, requestStatus);
            Objects.requireNonNull(dataset);
            this.dataset = dataset;
        }

        /**
         * Returns the removed dataset
         *
         * @return the removed dataset
         */
        public ManagedDataset getDataset() {
            return dataset;
        }
    }

    /**
     * Event that tells that a dataset has been refreshed.
     */
    public static class Refreshed extends Base {
        private final ManagedDataset dataset;

        /**
         * Creates a new event instance
         *
         * @param sender        the event sender
         * @param requestStatus the status of the request that refreshed the dataset
         * @param dataset       the refreshed dataset
         */
        public Refreshed(Object sender, RequestStatus requestStatus, ManagedDataset dataset) {
            super(sender, requestStatus);
            Objects.requireNonNull(dataset);
            this.dataset = dataset;
        }

        /**
         * Returns the refreshed dataset
         *
         * @return the refreshed dataset
         */
        public ManagedDataset getDataset() {
            return dataset;
        }
    }

    /**
     * Event that tells that a dataset has been replaced by another.
     */
    public static class Replaced extends Base {
        private final ManagedDataset oldDataset;
        private final ManagedDataset newDataset;

        /**
         * Creates a new event instance
         *
         * @param sender        the event sender
         * @param requestStatus the status of the request that replaced the dataset
         * @param oldDataset    the previously managed dataset
         * @param newDataset    the newly created dataset
         */
        public Replaced(Object sender, RequestStatus requestStatus, ManagedDataset oldDataset, ManagedDataset newDataset) {
            super(sender, requestStatus);
            Objects.requireNonNull(oldDataset);
            Objects.requireNonNull(newDataset);
            this.oldDataset = oldDataset;
            this.newDataset = newDataset;
        }

        /**
         * Returns the replaced dataset
         *
         * @return the replaced dataset
         */
        public ManagedDataset getOldDataset() {
            return oldDataset;
        }

        /**
         * Returns the new dataset
         *
         * @return the new dataset
         */
        public ManagedDataset getNewDataset() {
            return newDataset;
        }
    }
}
