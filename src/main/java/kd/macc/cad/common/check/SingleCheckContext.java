/*
 * Result holder of one check item during one run: the item it belongs to, whether it passed, the
 * summary text and the detail lines the checker recorded. A check passes until the checker says
 * otherwise.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.List;

public class SingleCheckContext {

    private final Long checkItemId;

    private final String checkItemName;

    private boolean pass = true;

    private String checkResult;

    private final List<CalcCheckDetailResultInfo> checkDetailResult = new ArrayList<>(10);

    public SingleCheckContext(Long checkItemId, String checkItemName) {
        this.checkItemId = checkItemId;
        this.checkItemName = checkItemName;
    }

    public Long getCheckItemId() {
        return checkItemId;
    }

    public String getCheckItemName() {
        return checkItemName;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public List<CalcCheckDetailResultInfo> getCheckDetailResult() {
        return checkDetailResult;
    }
}
