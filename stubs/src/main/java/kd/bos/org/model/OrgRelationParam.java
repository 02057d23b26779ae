/* Stand-in of the host platform's API: the query for organizations related across two views. */
package kd.bos.org.model;

public class OrgRelationParam {
    private String fromViewType;
    private String toViewType;
    private long orgId;
    private boolean includeSelf;
    private String directViewType;

    public String getFromViewType() { return fromViewType; }
    public void setFromViewType(String v) { fromViewType = v; }
    public String getToViewType() { return toViewType; }
    public void setToViewType(String v) { toViewType = v; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long v) { orgId = v; }
    public boolean isIncludeSelf() { return includeSelf; }
    public void setIncludeSelf(boolean v) { includeSelf = v; }
    public String getDirectViewType() { return directViewType; }
    public void setDirectViewType(String v) { directViewType = v; }
}
