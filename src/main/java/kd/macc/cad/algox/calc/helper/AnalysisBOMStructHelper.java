/*
 * Turns configured-BOM JSON array text into rows and then into a DataSet. analysisBOMResultExt
 * maps each array element to a five-value row in a fixed column order, and createConfigBomDataSet
 * wraps those rows with a matching five-column RowMeta, so the row order and the meta order must
 * stay the same.
 */
package kd.macc.cad.algox.calc.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * Reads the configured-BOM JSON text (see common.helper.StdCalculateHelper) into rows and a DataSet.
 */
public class AnalysisBOMStructHelper {

    /**
     * The column order and types here must match the Object[] built in analysisBOMResultExt: three
     * longs, then two decimals.
     */
    private static final RowMeta CONFIG_BOM_META = new RowMeta(new Field[] {
        new Field("configuredcode", DataType.LongType), new Field("material", DataType.LongType),
        new Field("entrymaterial", DataType.LongType), new Field("qtynumerator", DataType.BigDecimalType),
        new Field("qtydenominator", DataType.BigDecimalType)});

    /** One row {configuredcode, material, entrymaterial, qtynumerator, qtydenominator} per BOM entry. */
    public static List<Object[]> analysisBOMResultExt(StandCostCalcParam param, String json) {
        JSONArray array = JSON.parseArray(json);
        List<Object[]> rows = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            JSONObject entry = array.getJSONObject(i);
            // A missing qtydenominator defaults to ONE, while other missing keys stay null.
            // Example: {"material":1,"qtynumerator":2} becomes {null, 1, null, 2, 1}.
            rows.add(new Object[] {entry.getLong("configuredcode"), entry.getLong("material"), entry.getLong("entrymaterial"),
                entry.getBigDecimal("qtynumerator"), entry.getBigDecimal("qtydenominator") == null ? BigDecimal.ONE : entry.getBigDecimal("qtydenominator")});
        }
        return rows;
    }

    public static DataSet createConfigBomDataSet(List<Object[]> rows) {
        // The Algo context is named after this class.
        return Algo.create(AnalysisBOMStructHelper.class.getName()).createDataSet(rows.iterator(), CONFIG_BOM_META);
    }
}
