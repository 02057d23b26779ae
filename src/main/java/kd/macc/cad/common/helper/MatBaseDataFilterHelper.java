package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Filters on base data that organizations control.
 */
public class MatBaseDataFilterHelper {

    /** The rows of the entity that belong to one of the organizations (their createorg). */
    public static QFilter getOrgCtrlQfilter(List<Long> orgs, String entity) {
        return new QFilter("createorg", "in", orgs);
    }
}
