/*
 * The program's start. It does the host platform's part for one run and no more: it loads a data
 * file into the store, runs one job by name and prints what the job returned and the rows it wrote.
 */
package kd.macc.cad.algox;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.stubs.DataLoader;
import kd.bos.stubs.H2Store;
import kd.macc.cad.algox.Data.CheckResult;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.price.ResourceRateAutoService;

/**
 * Takes two arguments, a data file and a job name. The job runs through run(), and the tables are
 * snapshotted before and after so the difference can be printed.
 */
public class Main {

    /**
     * The accepted job names. main checks args[1] against this list before anything is loaded, and
     * the usage message prints the list in this order.
     */
    static final List<String> JOBS = Arrays.asList("calculate", "calculateForStruct", "checkData",
            "doCheckCalculate", "calculateForPurMaterial", "autoImportRateResource");

    public static void main(String[] args) throws Exception {
        // Exits with status 2 when the argument count is wrong or the job name is unknown; nothing
        // is loaded in that case.
        if (args.length != 2 || !JOBS.contains(args[1])) {
            System.out.println("usage: Main <data.json> <job>, job one of " + JOBS);
            System.exit(2);
        }
        // The "param" entry is removed before loading, so the loader sees only table data. A file
        // without it runs the job with an empty JSONObject.
        JSONObject file = JSON.parseObject(Files.readString(Path.of(args[0])));
        JSONObject param = file.getJSONObject("param");
        file.remove("param");
        DataLoader.load(new StringReader(file.toJSONString()));
        // Taken after loading, so the loaded rows themselves are not reported as written.
        Map<String, List<String>> before = snapshot();
        Object result = run(args[1], param == null ? new JSONObject() : param);
        if (result instanceof CheckResult) {
            CheckResult check = (CheckResult) result;
            int nodes = 0;
            // A CheckResult is printed as a one-line summary of its counts instead of being
            // serialized; nodeId counts are summed over a copy of each cached DataSet.
            for (DataSet cache : check.getCheckDataSetCaches()) {
                nodes += cache.copy().count("nodeId", false);
            }
            result = "CheckResult: " + check.getNonPartTreeCount() + " BOM trees, " + check.getPartTreeCount()
                    + " part trees, " + nodes + " nodes cached";
        }
        System.out.println("returned: " + JSON.toJSONString(result));
        for (Map.Entry<String, List<String>> table : snapshot().entrySet()) {
            // Rows are diffed as multisets: each remove drops one occurrence. Example: before [a,
            // a] and after [a] gives added [] and removed [a].
            List<String> added = new ArrayList<>(table.getValue());
            List<String> removed = new ArrayList<>(before.getOrDefault(table.getKey(), new ArrayList<>()));
            table.getValue().forEach(removed::remove);
            before.getOrDefault(table.getKey(), new ArrayList<>()).forEach(added::remove);
            // Unchanged tables are skipped. Written rows are listed in full, while removed rows
            // are only counted.
            if (!added.isEmpty() || !removed.isEmpty()) {
                System.out.println(table.getKey() + ": " + added.size() + " written, " + removed.size() + " removed");
                added.forEach(row -> System.out.println("  " + row));
            }
        }
    }

    /** Runs one job the way the platform would call it; the param object is the job's parameter. */
    static Object run(String job, JSONObject p) {
        // This job does not use StandCostCalculateService; it reads only the "appId" and
        // "costType" keys.
        if ("autoImportRateResource".equals(job)) {
            return ResourceRateAutoService.autoImportRateResource(p.getString("appId"), p.getLongValue("costType"));
        }
        StandCostCalculateService service = new StandCostCalculateService();
        // With purPriceObjIds given, the overload taking explicit ids, date and entity is used.
        // Without it the job falls through to the StandCostCalcParam route in the default branch.
        if ("calculateForPurMaterial".equals(job) && p.containsKey("purPriceObjIds")) {
            service.calculateForPurMaterial(p.getLong("costTypeId"), p.getJSONArray("purPriceObjIds").toJavaList(Long.class),
                    p.getDate("calcDate"), p.getString("entity"));
            return null;
        }
        // fastjson maps the remaining keys onto StandCostCalcParam fields.
        StandCostCalcParam param = p.toJavaObject(StandCostCalcParam.class);
        if ("calculate".equals(job) || "doCheckCalculate".equals(job)) {
            // as the host's wizard does: the BOM trees and routes of the check step feed the roll-up
            param.setCheckResult(service.checkData(param));
        }
        switch (job) {
            case "calculate":
                service.calculate(param);
                return null;
            case "calculateForStruct":
                service.calculateForStruct(param);
                return null;
            case "checkData":
                return service.checkData(param);
            case "doCheckCalculate":
                service.doCheckCalculate(param);
                return null;
            // Given main's check, only calculateForPurMaterial without purPriceObjIds reaches this
            // branch.
            default:
                service.calculateForPurMaterial(param);
                return null;
        }
    }

    /** Every table's rows as text, to show afterwards what the job wrote and removed. */
    static Map<String, List<String>> snapshot() throws SQLException {
        // A TreeMap keeps the tables sorted by name, so the printed order is stable between runs.
        Map<String, List<String>> tables = new TreeMap<>();
        Connection conn = H2Store.connection();
        List<String> names = new ArrayList<>();
        // Only tables of the PUBLIC schema are read.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
                "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        for (String name : names) {
            List<String> rows = new ArrayList<>();
            // The quoted name keeps the table name's case as the catalogue reports it.
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM \"" + name + "\"")) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int i = 1; i <= n; i++) {
                        // Each row becomes lower-cased column=value pairs in column order. Because
                        // rows are compared as text, any changed column shows up as one removed
                        // row and one written row.
                        row.append(i > 1 ? ", " : "").append(rs.getMetaData().getColumnLabel(i).toLowerCase()).append('=').append(rs.getObject(i));
                    }
                    rows.add(row.toString());
                }
            }
            // Keys are lower-cased, so before and after match by lower-case name.
            tables.put(name.toLowerCase(), rows);
        }
        return tables;
    }
}
