// Stand-in for the platform: the query of a report: its filter.
package kd.bos.entity.report;

public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }
}
