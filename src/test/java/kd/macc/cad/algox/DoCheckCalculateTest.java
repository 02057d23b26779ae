/*
 * Runs doCheckCalculate on a passing and a failing example, then reads task record 900's status,
 * the calc results and the report. Each test ends by checking that keycol 21@@@@@ can be locked
 * again under stdcalc and cost type 1.
 */
package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.lock.RedisBatchLock;

class DoCheckCalculateTest {

    private static String taskStatus() {
        return QueryServiceHelper.queryOne("cad_calctaskrecord", "status",
                new QFilter[] {new QFilter("id", "=", 900L)}).getString("status");
    }

    private static void assertLockFree() {
        // Same lock name, cost type and key as the job. If the run left the key held, it would
        // show up in getLockFailedKeys.
        RedisBatchLock lock = new RedisBatchLock("stdcalc", 1L, Collections.singleton("21@@@@@"), "sca");
        lock.lock();
        assertTrue(lock.getLockFailedKeys().isEmpty());
        // Released at once, so the probe itself leaves nothing held.
        lock.unlock();
    }

    @Test
    void passingChecksGoOnToTheRollUpAndEndTheTaskAsDone() throws Exception {
        Main.run("doCheckCalculate", JobData.load("rollup.json"));
        // Status 1 ends the task as done.
        assertEquals("1", taskStatus());
        assertEquals(6, QueryServiceHelper.query("cad_calcsimulationresult", "id", null).size());
        assertLockFree();
    }

    @Test
    void aFailedWholeRunCheckEndsTheTaskAsFailedAndNamesTheItem() throws Exception {
        Main.run("doCheckCalculate", JobData.load("check-fail.json"));
        // Status 2 ends it as failed.
        assertEquals("2", taskStatus());
        DynamicObject report = QueryServiceHelper.queryOne("cad_calcreport", "message,status", null);
        assertEquals("卷算记录数检查", report.getString("message"));
        // No calc result is written when a whole-run check fails.
        assertEquals(0, QueryServiceHelper.query("cad_calcsimulationresult", "id", null).size());
        assertLockFree();
    }
}
