// Stand-in for the platform: a list's filter panel is being set up; its columns by part.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> fastFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> common, List<FilterColumn> fast, List<FilterColumn> scheme) {
        this.commonFilterColumns = common;
        this.fastFilterColumns = fast;
        this.schemeFilterColumns = scheme;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
