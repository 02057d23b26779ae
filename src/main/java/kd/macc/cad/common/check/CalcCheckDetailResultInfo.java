/*
 * One detail line of a check: the message a checker records for a failing material. The runner
 * writes each line as an entry of the check result (field errordesc).
 */
package kd.macc.cad.common.check;

public class CalcCheckDetailResultInfo {

    private String checkDetailResult;

    public String getCheckDetailResult() {
        return checkDetailResult;
    }

    public void setCheckDetailResult(String checkDetailResult) {
        this.checkDetailResult = checkDetailResult;
    }
}
