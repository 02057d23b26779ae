/*
 * Runs the checkData job on check.json and inspects the CheckResult it returns: the number of part
 * and non-part trees, and the expanded nodes in its data set caches.
 */
package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.macc.cad.algox.Data.CheckResult;

class CheckDataTest {

    @Test
    void expandsTheBomOfTheChosenMaterialIntoOneTreeOfThreeNodes() throws Exception {
        CheckResult result = (CheckResult) Main.run("checkData", JobData.load("check.json"));
        assertEquals(1, result.getNonPartTreeCount());
        assertEquals(0, result.getPartTreeCount());
        int nodes = 0;
        for (DataSet cache : result.getCheckDataSetCaches()) {
            // Reading with hasNext and next consumes each DataSet, so it can be counted only once.
            while (cache.hasNext()) {
                cache.next();
                nodes++;
            }
        }
        assertEquals(3, nodes);
    }
}
