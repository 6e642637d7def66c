/*
 * Decides whether two column definitions match by checking data type, then length for character
 * types, precision and scale for numeric types, then nullability and default value. The checks run
 * in that order and stop at the first mismatch. Three setters can relax the nullability and
 * default checks. Their flags start false, so a newly built comparator compares everything, and
 * they must be set before isColumnEqual is called to take effect.
 */
package kd.bos.datamodel.compare.comparator;

import kd.bos.datamodel.pdm.model.Column;
import kd.bos.db.DBType;

class DataTypeComparator {

    private final boolean isIgnoreUnicode;
    private boolean isIgnoreAllowNull;
    private boolean isIgnoreDefault;
    private boolean isIgnoreDefaultType;

    public void setIgnoreAllowNull(boolean ignoreAllowNull) {
        isIgnoreAllowNull = ignoreAllowNull;
    }

    public void setIgnoreDefault(boolean ignoreDefault) {
        isIgnoreDefault = ignoreDefault;
    }

    public void setIgnoreDefaultType(boolean ignoreDefaultType) {
        isIgnoreDefaultType = ignoreDefaultType;
    }

    public DataTypeComparator(DBType sourceDbType, DBType targetDbType) {
        this.isIgnoreUnicode = isUnicode(sourceDbType) != isUnicode(targetDbType);
    }

    /**
     * Two null columns count as equal and exactly one null as unequal. The later checks read only
     * the source column's data type, which works because dataTypeEquals has already required both
     * types to be identical.
     */
    public boolean isColumnEqual(Column sourceCol, Column targetCol) {

        if (sourceCol == null && targetCol == null) {
            return true;
        }

        if ((sourceCol == null && targetCol != null) || (sourceCol != null && targetCol == null)) {
            return false;
        }

        return (dataTypeEquals(sourceCol, targetCol)
                && lengthEquals(sourceCol, targetCol)
                && precisionEquals(sourceCol, targetCol)
                && scaleEquals(sourceCol, targetCol) && allowNullEquals(sourceCol, targetCol) && defaultEquals(sourceCol, targetCol));
    }

    protected boolean dataTypeEquals(Column sourceCol, Column targetCol) {
        if (sourceCol.getDataType() == targetCol.getDataType()) {
            return true;
        }
        return false;
    }

    protected boolean lengthEquals(Column sourceCol, Column targetCol) {
        // Length matters only for character types; for example two numeric columns with different
        // lengths still pass here.
        if (sourceCol.getDataType().isCharType() && sourceCol.getLength() != targetCol.getLength()) {
            return false;
        }
        return true;
    }

    protected boolean precisionEquals(Column sourceCol, Column targetCol) {
        if (sourceCol.getDataType().isNumberType() && sourceCol.getPrecision() != targetCol.getPrecision()) {
            return false;
        }
        return true;
    }

    /**
     * 比较字段小数位
     */
    protected boolean scaleEquals(Column sourceCol, Column targetCol) {
        if (sourceCol.getDataType().isNumberType() && sourceCol.getScale() != targetCol.getScale()) {
            return false;
        }
        return true;
    }

    /**
     * 允许为空是否相等
     */
    protected boolean allowNullEquals(Column sourceCol, Column targetCol) {
        if (!isIgnoreAllowNull && sourceCol.isAllowNull() != targetCol.isAllowNull()) {
            return false;
        }
        return true;
    }

    /**
     * 字段默认值是否相等
     */
    protected boolean defaultEquals(Column sourceCol, Column targetCol) {
        if (isIgnoreDefault) {
            return true;
        }

        if (sourceCol.getColDefault() == null && targetCol.getColDefault() == null) {
            return true;
        }
        boolean isEqual = false;
        // Picks whichever default is non-null as the receiver, so equals is never invoked on null.
        if (sourceCol.getColDefault() == null) {
            isEqual = targetCol.getColDefault().equals(sourceCol.getColDefault());
        } else {
            isEqual = sourceCol.getColDefault().equals(targetCol.getColDefault());
        }
        if (isEqual) {
            return true;
        }
        // With default type ignored, only the raw values are compared after every single quote is
        // removed, so a default written as '0' matches one written as 0; a null value matches only
        // another null.
        if (isIgnoreDefaultType) {
            String sourDefaultValue = sourceCol.getColDefault() == null ? null : sourceCol.getColDefault().getValue();
            String targetDefaultValue = targetCol.getColDefault() == null ? null : targetCol.getColDefault().getValue();
            if (sourDefaultValue == null) {
                return targetDefaultValue == null;
            } else {
                if (targetDefaultValue == null) {
                    return false;
                }
                return sourDefaultValue.replace("'", "").equals(targetDefaultValue.replace("'", ""));
            }
        }
        return false;
    }

    private boolean isUnicode(DBType dbType) {
        // Lists the database types treated as Unicode; the constructor compares the source and
        // target results.
        if (dbType == DBType.Oracle||dbType ==DBType.SQLServer||dbType == DBType.DM||dbType == DBType.GaussDB
                || dbType == DBType.Vastbase || dbType == DBType.Gbase || dbType == DBType.GaussDB_Oracle || dbType == DBType.OceanBase_Oracle) {
            return true;
        }
        return false;
    }
}
