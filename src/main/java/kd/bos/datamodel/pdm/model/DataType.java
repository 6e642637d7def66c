/*
 * The model's column types; every reader maps its database's types onto these names, and the
 * script writers write the names as they are.
 */
package kd.bos.datamodel.pdm.model;

public enum DataType {
    SMALLINT,
    INT,
    BIGINT,
    DECIMAL,
    CHAR,
    NCHAR,
    VARCHAR,
    NVARCHAR,
    CLOB,
    NCLOB,
    BLOB,
    DATETIME;

    /**
     * Types whose size is a length.
     */
    public boolean isCharType() {
        return this == CHAR || this == NCHAR || this == VARCHAR || this == NVARCHAR;
    }

    public boolean isIntegerType() {
        return this == SMALLINT || this == INT || this == BIGINT;
    }

    /**
     * Types whose size is a precision and scale.
     */
    public boolean isNumberType() {
        return isIntegerType() || this == DECIMAL;
    }

    public boolean isCharOrTextType() {
        return isCharType() || this == CLOB || this == NCLOB;
    }
}
