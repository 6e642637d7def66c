/*
 * Holds the on/off switches for how a table structure comparison treats differences such as nchar
 * columns, column defaults, nullability, default types and primary key names. The values can be
 * set through the plain setters or through the fluent Builder. Every flag starts as false, so any
 * option that is never set stays off.
 */
package kd.bos.datamodel.compare.script;

/**
 * 表结构比较配置
 */
public class TableDiffConfig {
    //是否忽略nchar字段
    private boolean ignoreNChar;
    //是否忽略比较字段默认值
    private boolean ignoreCompareDefault;
    //是否忽略比较字段is_null属性
    private boolean ignoreCompareIsNull;
    //是否忽略默认值类型
    private boolean ignoreDefaultType;
    private boolean ignoreTargetEqModel;
    //是否忽略比较主键名
    private boolean ignorePKName;

    public boolean isIgnoreNChar() {
        return ignoreNChar;
    }

    public void setIgnoreNChar(boolean ignoreNChar) {
        this.ignoreNChar = ignoreNChar;
    }

    public boolean isIgnoreCompareDefault() {
        return ignoreCompareDefault;
    }

    public void setIgnoreCompareDefault(boolean ignoreCompareDefault) {
        this.ignoreCompareDefault = ignoreCompareDefault;
    }

    public boolean isIgnoreCompareIsNull() {
        return ignoreCompareIsNull;
    }

    public void setIgnoreCompareIsNull(boolean ignoreCompareIsNull) {
        this.ignoreCompareIsNull = ignoreCompareIsNull;
    }

    public boolean isIgnoreDefaultType() {
        return ignoreDefaultType;
    }

    public void setIgnoreDefaultType(boolean ignoreDefaultType) {
        this.ignoreDefaultType = ignoreDefaultType;
    }

    public boolean isIgnoreTargetEqModel() {
        return ignoreTargetEqModel;
    }

    public void setIgnoreTargetEqModel(boolean ignoreTargetEqModel) {
        this.ignoreTargetEqModel = ignoreTargetEqModel;
    }

    public boolean isIgnorePKName() {
        return ignorePKName;
    }

    public void setIgnorePKName(boolean ignorePKName) {
        this.ignorePKName = ignorePKName;
    }

    /**
     * Fluent builder that creates one config up front and sets its flags as each method is called;
     * each method returns the builder so calls can be chained.
     */
    public static class Builder {
        private TableDiffConfig tableDiffConfig;

        public Builder() {
            this.tableDiffConfig = new TableDiffConfig();
        }

        public Builder ignoreNChar(boolean ignoreNChar) {
            this.tableDiffConfig.setIgnoreNChar(ignoreNChar);
            return this;
        }

        public Builder ignoreCompareDefault(boolean ignoreCompareDefault) {
            this.tableDiffConfig.setIgnoreCompareDefault(ignoreCompareDefault);
            return this;
        }

        public Builder ignoreCompareIsNull(boolean ignoreCompareIsNull) {
            this.tableDiffConfig.setIgnoreCompareIsNull(ignoreCompareIsNull);
            return this;
        }

        public Builder ignoreDefaultType(boolean ignoreDefaultType) {
            this.tableDiffConfig.setIgnoreDefaultType(ignoreDefaultType);
            return this;
        }

        public Builder ignoreTargetEqModel(boolean ignoreTargetEqModel) {
            this.tableDiffConfig.setIgnoreTargetEqModel(ignoreTargetEqModel);
            return this;
        }

        public Builder ignorePKName(boolean ignorePKName) {
            this.tableDiffConfig.setIgnorePKName(ignorePKName);
            return this;
        }

        /**
         * Returns the same instance on every call rather than a copy, so setting flags through
         * this builder after build also changes configs already returned.
         */
        public TableDiffConfig build() {
            return tableDiffConfig;
        }
    }
}
