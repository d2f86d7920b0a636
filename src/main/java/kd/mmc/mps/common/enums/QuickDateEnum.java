/*
 * Lists the quick business-date ranges, each carrying the string stored as its dropdown option
 * value.
 */
package kd.mmc.mps.common.enums;

/**
 * 业务日期快捷范围，值为业务日期下拉（bizdate）的选项值。
 */
public enum QuickDateEnum {

    CUSTOM("custom"),
    TODAY("today"),
    THIS_WEEK("thisweek"),
    THIS_MONTH("thismonth"),
    THIS_YEAR("thisyear"),
    LAST_MONTH("lastmonth"),
    LAST_YEAR("lastyear"),
    NEARLY_3_MONTH("nearly3month"),
    NEARLY_6_MONTH("nearly6month"),
    NEARLY_1_YEAR("nearly1year");

    private final String value;

    QuickDateEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the option string, e.g. "nearly3month" for NEARLY_3_MONTH, for comparison with the
     * dropdown's value.
     */
    public String getValue() {
        return value;
    }
}
