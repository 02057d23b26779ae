package kd.macc.cad.common.utils;

import java.util.Collection;

import kd.bos.logging.Log;

public class LogUtils {

    /** Logs the size and the items of an id/key collection under a tag and a name. */
    public static void logInfoIdColl(String tag, Log logger, String name, Collection<?> coll) {
        logger.info(String.format("%s %s(%s): %s", tag, name, coll == null ? 0 : coll.size(), coll));
    }
}
