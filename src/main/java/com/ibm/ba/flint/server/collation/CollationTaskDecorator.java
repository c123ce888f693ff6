package com.ibm.ba.flint.server.collation;

import com.ibm.ba.flint.spark.TaskDecorator;
import com.ibm.ba.flint.util.xfun.XFunction0;

import java.util.Optional;
import java.util.Properties;

import org.apache.spark.SparkEnv;

/**
 * Runs a Spark task with the collation context that its task properties name, so that collation
 * UDFs find it bound to the task thread. Without a collator key the task runs as it is.
 */
public class CollationTaskDecorator<R, E extends Throwable> implements TaskDecorator<R, E> {

    @Override
    public XFunction0<R, E> decorate(XFunction0<R, E> task, Properties taskProps, SparkEnv env) {
        return CollationUtils.callWithCollation(
                task, CollationUtils.getCollatorKey(taskProps), Optional.of(CollationUtils.getCollatorScope(taskProps)), env);
    }

}
