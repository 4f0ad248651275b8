package kd.macc.cad.common.enums;

/**
 * Calculation methods of the collection configs and cost centers, and the rule codes that a cost
 * calculation dimension is built from.
 */
public enum CostObjectEnum {

    BIZTYPE_CU("CU", "其他法"),
    BIZTYPE_SO("SO", "分批法"),
    BIZTYPE_PZ("PZ", "品种法"),
    BIZTYPE_FL("FL", "分类法"),
    BIZTYPE_RO("RO", "工单法"),
    BIZTYPE_SP("SP", "服务项目"),
    BIZTYPE_SW("SW", "服务工单"),

    COST_BOJ_RULE_YDDH("YDDH", "源单单号"),
    COST_BOJ_RULE_YDHH("YDHH", "源单行号"),
    COST_BOJ_RULE_CP("CP", "产品"),
    COST_BOJ_RULE_XMH("XMH", "项目号"),
    COST_BOJ_RULE_GZH("GZH", "跟踪号"),
    COST_BOJ_RULE_PZH("PZH", "配置号"),
    COST_BOJ_RULE_SCBH("SCBH", "生产编号"),
    COST_BOJ_RULE_PH("PH", "批号");

    private final String value;

    private final String name;

    CostObjectEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
