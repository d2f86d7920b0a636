/*
 * Enumerates the mapping types, each carrying the fixed string code stored as a dropdown option
 * value.
 */
package kd.mmc.mps.common.enums;

/**
 * 映射类型，值为状态变更规则匹配分录、反写分录映射类型下拉（mconverttype、wconverttype）的选项值。
 */
public enum ConvertTypeEnum {

    /** 源单字段 */
    BY_SOURCEFIELD("1"),
    /** 计算公式 */
    BY_CAL("2"),
    /** 按条件取值 */
    BY_CONDITION("3"),
    /** 常量 */
    BY_NUMBER("4"),
    /** 其他：源单字段或计算公式 */
    BY_OTHER("5"),
    /** 弹性域：计算公式 */
    BY_FLEXMETRIC("6");

    private final String value;

    ConvertTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the option code, e.g. "3" for BY_CONDITION.
     */
    public String getValue() {
        return value;
    }
}
