/*
 * Each test loads a data file as JSON, adds rows with DataLoader, turns the JSON into a
 * StandCostCalcParam and collects the error texts that the checkers store in cad_calccheckresult.
 * checkErrors runs beforeCalc before doCheck, so the checks see the prepared parameter. Some tests
 * first call StandCostCalculateService.checkData, which sets up the co-product and route data that
 * their checks read. The last test instead runs the whole calculateForStruct job and reads the
 * stored check results afterwards. Materials show up in the messages by their number, such as
 * P-13.
 */
package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stubs.DataLoader;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;

class CheckerRulesTest {

    /**
     * JSON for one co-product entry of material 13 with quantity 1; two co-product BOMs in one
     * test share it.
     */
    private static final String CO_13 = "{\"copentrymaterial\": 13, \"copentrykeycol\": \"13@@@@@\", \"copentryqty\": 1}";

    /**
     * The query has no filter, so it returns every stored error row. Tests that check twice expect
     * the second call not to show the earlier errors.
     */
    private static List<String> checkErrors(StandCostCalcParam param) {
        // A fresh BizLogger is passed on each call.
        StdCalculateHelper.beforeCalc(param, new BizLogger());
        StandCalcCheckHelper.doCheck(param);
        List<String> errors = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_calccheckresult", "entryentity.errordesc errordesc", null)) {
            errors.add(row.getString("errordesc"));
        }
        return errors;
    }

    @Test
    void purchasedPartWithoutPriceIsReportedAndPricedPartsPass() throws Exception {
        JSONObject json = JobData.load("rollup.json");
        // Adds key records for the keycols of parts 11, 12 and 13, which are then listed as
        // purchased materials.
        DataLoader.load(new StringReader("{\"cad_keycol\": [{\"keycol\": \"11@@@@@\", \"material\": 11},"
                + " {\"keycol\": \"12@@@@@\", \"material\": 12}, {\"keycol\": \"13@@@@@\", \"material\": 13}]}"));
        StandCostCalcParam param = json.toJavaObject(StandCostCalcParam.class);
        param.getCalcPurMaterials().addAll(List.of("11@@@@@", "12@@@@@", "13@@@@@"));
        List<String> errors = checkErrors(param);
        // both price checkers (price list, price setting) report the unpriced part, and only it
        assertEquals(2, errors.size());
        // Every error has to name 13, so the priced parts 11 and 12 raise nothing.
        assertTrue(errors.stream().allMatch(error -> error.contains("P-13")));
    }

    @Test
    void purchasedPartWithoutPriceButWithMaterialCostInfoPasses() throws Exception {
        JSONObject json = JobData.load("rollup.json");
        DataLoader.load(new StringReader("{\"cad_keycol\": [{\"keycol\": \"13@@@@@\", \"material\": 13}],"
                + " \"cad_matcostinfo\": [{\"id\": 701, \"costtype\": 1, \"material\": 13, \"keycol\": \"13@@@@@\"}]}"));
        StandCostCalcParam param = json.toJavaObject(StandCostCalcParam.class);
        param.getCalcPurMaterials().add("13@@@@@");
        // Maps the keycol of 13 to its cost info 701, which is also loaded for cost type 1.
        param.getPurMatCostInfoMap().put("13@@@@@", 701L);
        // neither price checker reports the part, whose cost comes from its cost info
        assertEquals(List.of(), checkErrors(param));
    }

    @Test
    void partPricedByLotIsReportedWhenItsFirstKeycolHasNoLotAndTheLotHasNoPrice() throws Exception {
        JSONObject json = JobData.load("rollup.json");
        // part 12 is priced by its lot (cad_matdimension); its keycol without a lot comes first
        DataLoader.load(new StringReader("{\"cad_keycol\": [{\"keycol\": \"12@@@@@\", \"material\": 12, \"lot\": \" \"},"
                + " {\"keycol\": \"12@@@@@L1\", \"material\": 12, \"lot\": \"L1\"}],"
                + " \"cad_matdimension\": [{\"costtype\": 1, \"material\": 12, \"dimension\": \"[lot]\"}]}"));
        // Sets the app number to "sca" for this run.
        json.put("appNum", "sca");
        StandCostCalcParam param = json.toJavaObject(StandCostCalcParam.class);
        param.getCalcPurMaterials().addAll(List.of("12@@@@@", "12@@@@@L1"));
        // Both keycols of 12 are passed as purchased materials: one has a blank lot and the other
        // has lot L1.
        List<String> errors = checkErrors(param);
        // both keycols are priced as lot L1, which has no price: both price checkers report 12
        assertEquals(2, errors.size());
        assertTrue(errors.stream().allMatch(error -> error.contains("P-12")));
    }

    @Test
    void fullScopeBomCheckFailsWithoutBomsAndPassesWithThem() throws Exception {
        // The text of the message the BOM check stores when the full scope finds no BOM.
        String noBom = "请检查BOM/BOM设置数据是否正确。";
        StandCostCalcParam param = JobData.load("rollup.json").toJavaObject(StandCostCalcParam.class);
        param.setScopetype(0);
        assertTrue(checkErrors(param).contains(noBom));
        // A new parameter is loaded instead of reusing the first one, which beforeCalc has already
        // run on.
        param = JobData.load("rollup.json").toJavaObject(StandCostCalcParam.class);
        param.setScopetype(0);
        // Adding BOM 301 to the parameter's BOM ids is enough for the BOM check to pass.
        param.getBomIdSet().add(301L);
        assertFalse(checkErrors(param).contains(noBom));
    }

    @Test
    void outsourcedPartWithoutOutsourcingPriceIsReportedAndPricedOnePasses() throws Exception {
        JSONObject json = JobData.load("purchase.json");
        DataLoader.load(new StringReader("{\"cad_keycol\": [{\"keycol\": \"12@@@@@\", \"material\": 12},"
                + " {\"keycol\": \"13@@@@@\", \"material\": 13}]}"));
        // 601 is passed as the only outsourcing price record.
        json.put("outPriceObjIds", List.of(601L));
        // Two outsourced nodes without a parent, for parts 12 and 13.
        json.put("configBomInfoList", List.of(Map.of("id", 1, "keycol", "12@@@@@", "material", 12, "outSource", true),
                Map.of("id", 2, "keycol", "13@@@@@", "material", 13, "outSource", true)));
        // The data file's purchased materials are removed from the job.
        json.remove("calcPurMaterials");
        List<String> errors = checkErrors(json.toJavaObject(StandCostCalcParam.class));
        // both outsourcing checkers (price list, price setting) report 12; 13 has price 601
        assertEquals(2, errors.size());
        assertTrue(errors.stream().allMatch(error -> error.contains("P-12")));
    }

    @Test
    void componentsWithoutOwnBomAreReportedByTheirKindAndTheExpandedProductPasses() throws Exception {
        JSONObject json = JobData.load("rollup.json");
        DataLoader.load(new StringReader("{\"bd_material\": [{\"id\": 23, \"number\": \"S-23\", \"name\": \"Frame\"},"
                + " {\"id\": 24, \"number\": \"V-24\", \"name\": \"Kit\"}, {\"id\": 25, \"number\": \"O-25\", \"name\": \"Cover\"}],"
                + " \"cad_keycol\": [{\"keycol\": \"21@@@@@\", \"material\": 21}, {\"keycol\": \"23@@@@@\", \"material\": 23},"
                + " {\"keycol\": \"24@@@@@\", \"material\": 24},"
                + " {\"keycol\": \"25@@@@@\", \"material\": 25}]}"));
        // One tree: node 1 is product 21, and nodes 2 to 4 hang under it through pid 1 as a
        // self-made 23, a virtual 24 and an outsourced 25.
        json.put("configBomInfoList", List.of(Map.of("id", 1, "keycol", "21@@@@@", "material", 21, "produce", true),
                Map.of("id", 2, "pid", 1, "keycol", "23@@@@@", "material", 23, "produce", true),
                Map.of("id", 3, "pid", 1, "keycol", "24@@@@@", "material", 24, "virtual", true),
                Map.of("id", 4, "pid", 1, "keycol", "25@@@@@", "material", 25, "outSource", true)));
        List<String> errors = checkErrors(json.toJavaObject(StandCostCalcParam.class));
        // the BOM check (no BOM) and the self-made / virtual / outsourced detail checks (not expanded) report
        // 23, 24 and 25; the outsourcing price checks add 25 twice; product 21 passes
        assertEquals(Set.of("物料【编号：S-23；名称：Frame】，未获取到BOM。", "物料【编号：S-23；名称：Frame】，未展开到最明细。",
                "物料【编号：V-24；名称：Kit】，未获取到BOM。", "物料【编号：V-24；名称：Kit】，未展开到最明细。",
                "物料【编号：O-25；名称：Cover】，未获取到BOM。", "物料【编号：O-25；名称：Cover】，未展开到最明细。",
                "物料【编号：O-25；名称：Cover】，未维护产品委外标准价目表。"), Set.copyOf(errors));
        // Set.copyOf collapses the repeated outsourcing message for 25, so the count is checked on
        // its own: 7 distinct messages plus 1 repeat makes 8.
        assertEquals(8, errors.size());
    }

    @Test
    void byProductOfSeveralMainProductsIsReportedAndOneOfASingleProductPasses() throws Exception {
        JSONObject json = JobData.load("rollup.json");
        DataLoader.load(new StringReader("{\"cad_keycol\": [{\"keycol\": \"21@@@@@\", \"material\": 21},"
                + " {\"keycol\": \"22@@@@@\", \"material\": 22}, {\"keycol\": \"12@@@@@\", \"material\": 12},"
                + " {\"keycol\": \"13@@@@@\", \"material\": 13}]}"));
        // co-product BOMs: 21 -> 13, 22 -> 13 and 12; neither has a BOM setting of its own
        DataLoader.load(new StringReader("{\"cad_costbom\": [{\"id\": 301, \"iscoproduct\": \"1\", \"copentry\": [" + CO_13
                + "]}, {\"id\": 302, \"iscoproduct\": \"1\", \"copentry\": [" + CO_13 + ", {\"copentrymaterial\": 12,"
                + " \"copentrykeycol\": \"12@@@@@\", \"copentryqty\": 1}]}]}"));
        StandCostCalcParam param = json.toJavaObject(StandCostCalcParam.class);
        // checkData runs ahead of checkErrors and fills the parameter with co-product data from
        // the two co-product BOMs.
        new StandCostCalculateService().checkData(param);
        List<String> errors = checkErrors(param);
        assertEquals(1, errors.size());
        // 13 is listed in the BOMs of both 21 and 22, so it is reported. 12 appears only under 22,
        // so it passes.
        assertTrue(errors.get(0).contains("P-13") && !errors.get(0).contains("P-12"));
    }

    @Test
    void byProductOfAMainProductWithoutKeyRecordIsReportedWithTheOtherMainProduct() throws Exception {
        JSONObject json = JobData.load("rollup.json");
        DataLoader.load(new StringReader("{\"cad_keycol\": [{\"keycol\": \"21@@@@@\", \"material\": 21},"
                + " {\"keycol\": \"13@@@@@\", \"material\": 13}]}"));
        // 13 is a by-product of 21 and of 22 with aux property 7, which has no key record
        json.put("mainAndCoByProductWithOutBomMap", Map.of("21@@@@@", Map.of("13@@@@@", 1), "22@7@@@@", Map.of("13@@@@@", 1)));
        List<String> errors = checkErrors(json.toJavaObject(StandCostCalcParam.class));
        // Exactly one error is stored, and it names 21, the main product that has a key record.
        assertEquals(List.of("联产品【编号：P-13；名称：Washer】在物料【编号：F-21；名称：Bracket】中被设置，且该联产品没有自己的成本，标准成本不唯一。"),
                errors);
    }

    @Test
    void byProductPricedByPurchaseWithoutPriceIsReportedAndPricedOnePasses() throws Exception {
        JSONObject json = JobData.load("rollup.json");
        DataLoader.load(new StringReader("{\"cad_keycol\": [{\"keycol\": \"11@@@@@\", \"material\": 11},"
                + " {\"keycol\": \"13@@@@@\", \"material\": 13}]}"));
        // co-product BOM 21 -> 11 and 13, both set up as purchase-priced (calc property B); only 11 has a price
        DataLoader.load(new StringReader("{\"cad_costbom\": [{\"id\": 301, \"iscoproduct\": \"1\", \"copentry\": ["
                + "{\"copentrymaterial\": 11, \"copentrykeycol\": \"11@@@@@\", \"copentryqty\": 1}, " + CO_13 + "]}],"
                + " \"cad_bomsetting\": [{\"costtype\": 1, \"material\": 11, \"keycol\": \"11@@@@@\", \"status\": \"C\","
                + " \"matcalcprop\": \"B\"}, {\"costtype\": 1, \"material\": 13, \"keycol\": \"13@@@@@\", \"status\": \"C\","
                + " \"matcalcprop\": \"B\"}]}"));
        StandCostCalcParam param = json.toJavaObject(StandCostCalcParam.class);
        // checkData reads the co-product BOM and the two BOM settings with calc property B into
        // the parameter before the checks run.
        new StandCostCalculateService().checkData(param);
        List<String> errors = checkErrors(param);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("P-13"));
    }

    @Test
    void routeResourceWithoutSelectedRateIsReportedAndPassesWithIt() throws Exception {
        JSONObject json = JobData.load("rollup.json");
        DataLoader.load(new StringReader("{\"cad_router\": [{\"id\": 81, \"manuorg\": 200, \"processtype\": \"A\"}]}"));
        // One self-made node for product 21, with no parent.
        json.put("configBomInfoList", List.of(Map.of("id", 1, "keycol", "21@@@@@", "material", 21, "produce", true)));
        // Production org 200, the manuorg of router 81, is mapped to cost type 1.
        json.put("proOrgCostTypeMap", Map.of(200, 1));
        StandCostCalcParam param = json.toJavaObject(StandCostCalcParam.class);
        new StandCostCalculateService().checkData(param);
        List<String> errors = checkErrors(param);
        assertEquals(1, errors.size());
        // The single error names resource R-801 and product 21.
        assertTrue(errors.get(0).contains("R-801") && errors.get(0).contains("F-21"));
        // Adding 88 to the in-house rate ids clears the error on the second check of the same
        // parameter.
        param.getInSourceObjIds().add(88L);
        assertEquals(List.of(), checkErrors(param));
    }

    @Test
    void outsourcedResourceOfAStructureRouteIsCheckedAgainstItsOutsourcedRate() throws Exception {
        JSONObject json = JobData.load("struct.json");
        // the structure route's operation is outsourced processing (1002) by resource 802, rated as an outsourced
        // resource of 21 (cad_resourceout 89) and not in-house
        DataLoader.load(new StringReader("{\"pdm_route\": [{\"id\": 82, \"number\": \"PR-21\", \"material\": 21,"
                + " \"createorg\": 100, \"processentry\": [{\"operation\": 1, \"operationno\": \"10\", \"machiningtype\": \"1002\","
                + " \"workcenter\": 700, \"basebatchqty\": 10, \"entryvaliddate\": \"2026-01-01\", \"entryinvaliddate\": \"2999-12-31\","
                + " \"actentryentity\": [{\"activity\": 1, \"baseqty\": 5, \"actresource\": 802}]}],"
                + " \"entryentity\": [{\"processseq\": \"1\", \"processseqtype\": \"A\"}]}],"
                + " \"mpdm_resources\": [{\"id\": 802, \"number\": \"R-802\", \"name\": \"Plating\"}],"
                + " \"cad_resourceout\": [{\"id\": 89, \"costtype\": 1, \"material\": 21, \"resource\": 802, \"price\": 3}]}"));
        // Production org 100, which created route 82, is mapped to cost type 1.
        json.put("proOrgCostTypeMap", Map.of(100, 1));
        // 89 is the outsourced rate loaded for material 21 and resource 802, and it is the only
        // one passed.
        json.put("outSourceObjIds", List.of(89));
        // The whole job runs here, and its stored check results are read afterwards.
        Main.run("calculateForStruct", json);
        assertTrue(QueryServiceHelper.query("cad_calccheckresult", "entryentity.errordesc errordesc", null).isEmpty());
    }
}
