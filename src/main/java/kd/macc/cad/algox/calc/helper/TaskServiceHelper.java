/*
 * Progress of a calculation task, kept on its task record (cad_calctaskrecord): progress in
 * percent and status (1 finished, 2 failed, as the callers pass them).
 */
package kd.macc.cad.algox.calc.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaskServiceHelper {

    /** Sets the task's progress and status. */
    public static void updateProgress(Long costType, Long taskId, int progress, int status) {
        DynamicObject record = loadRecord(taskId);
        if (record == null) {
            return;
        }
        record.set("progress", progress);
        record.set("status", String.valueOf(status));
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /** Adds to the task's progress, which stays at most 100. */
    public static void addProgress(Long costType, Long taskId, int progress) {
        DynamicObject record = loadRecord(taskId);
        if (record == null) {
            return;
        }
        record.set("progress", Math.min(100, record.getInt("progress") + progress));
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    private static DynamicObject loadRecord(Long taskId) {
        return BusinessDataServiceHelper.loadSingle("cad_calctaskrecord", "id,progress,status",
                new QFilter[] {new QFilter("id", "=", taskId)});
    }
}
