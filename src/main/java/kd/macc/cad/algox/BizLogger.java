package kd.macc.cad.algox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Business log of one roll-up task and cost type. Every message goes to the server log, tagged
 * with the task and cost type, and is kept in the order written for the task.
 */
public class BizLogger implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(BizLogger.class);

    private Long taskId;

    private Long costTypeId;

    private final List<String> messages = new ArrayList<>(16);

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public void writeInfo(String title, String desc) {
        String msg = format("INFO", title, desc);
        messages.add(msg);
        logger.info(msg);
    }

    /**
     * Info message with the start and end time (milliseconds) of the logged step.
     */
    public void writeInfoNew(String title, String desc, long startTime, long endTime) {
        writeInfo(title, String.format("%s (%sms)", desc, endTime - startTime));
    }

    public void writeError(String title, Throwable exp) {
        String msg = format("ERROR", title, exp == null ? null : exp.getMessage());
        messages.add(msg);
        logger.error(msg, exp);
    }

    private String format(String level, String title, String desc) {
        return String.format("[%s][task:%s][costtype:%s] %s: %s", level, taskId, costTypeId, title, desc);
    }
}
