package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Imports the in-house resource rate of one group (cost center, work center, element, sub-element,
 * resource): the allocated rate of each period in the group, averaged over the periods, becomes the
 * rate (cad_resourcerate) of the resource at the work center for the cost type, in effect from
 * now. One row (resource, price) per imported rate is handed on.
 */
public class ResourceRateImportFunction extends ReduceGroupFunction {

    public static RowMeta targetRowMeta = new RowMeta(new Field[] {new Field("resource", DataType.LongType),
        new Field("price", DataType.BigDecimalType)});

    private RowMeta rowMeta;
    private long costType;

    public ResourceRateImportFunction(RowMeta rowMeta, long costType, List list) { this.rowMeta = rowMeta; this.costType = costType; }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX out = importRate(rowMeta, costType, rows, "cad_resourcerate");
        if (out != null) {
            collector.collect(out);
        }
    }

    /** Writes the group's averaged rate to the entity and returns the (resource, price) row, or null for no rows. */
    static RowX importRate(RowMeta rowMeta, long costType, Iterable<RowX> rows, String entity) {
        RowX first = null;
        BigDecimal total = BigDecimal.ZERO;
        Set<Object> periods = new HashSet<>(12);
        for (RowX row : rows) {
            first = first == null ? row : first;
            BigDecimal rate = row.getBigDecimal(rowMeta.getFieldIndex("actualrate"));
            total = total.add(rate == null ? BigDecimal.ZERO : rate);
            periods.add(row.get(rowMeta.getFieldIndex("period")));
        }
        if (first == null) {
            return null;
        }
        BigDecimal price = total.divide(BigDecimal.valueOf(periods.size()), 10, RoundingMode.HALF_UP);
        String[] keys = {"org", "manuorg", "currency", "costcenter", "workcenter", "element", "subelement", "resource", "costdriver"};
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject(entity);
        rate.set("costtype", costType);
        for (String key : keys) {
            rate.set(key, first.get(rowMeta.getFieldIndex(key)));
        }
        rate.set("price", price);
        rate.set("effectdate", TimeServiceHelper.now());
        rate.set("expdate", TimeUtils.getDefaultExpDate());
        rate.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] {rate});
        return new RowX(new Object[] {first.get(rowMeta.getFieldIndex("resource")), price});
    }

    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }
}
