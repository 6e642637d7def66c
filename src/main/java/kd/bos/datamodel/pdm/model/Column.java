/*
 * A column's definition: type, length (character types), precision and scale (DECIMAL), whether
 * it allows null, and its default. equals compares the definition; with ignoreNChar set on either
 * column NCHAR, NVARCHAR and NCLOB count as CHAR, VARCHAR and CLOB, and with smallIntEqualInt set
 * on either column SMALLINT counts as INT.
 */
package kd.bos.datamodel.pdm.model;

import java.util.Objects;

/**
 * hashCode comes from PDMObject and works on the upper-cased number, which stays consistent with
 * equals because equal columns always have numbers equal ignoring case; the comment field takes no
 * part in equals.
 */
public class Column extends PDMObject {

    /**
     * Must be set before getDataTypeText, toString or equals is called, as each of them reads it
     * without a null check.
     */
    private DataType dataType;
    /**
     * Counts in equals and in the type text only for CHAR, NCHAR, VARCHAR and NVARCHAR.
     */
    private int length;
    /**
     * Precision and scale count only for DECIMAL; an INT column's precision of 10 appears neither
     * in equals nor in its text.
     */
    private int precision;
    private int scale;
    private boolean allowNull;
    private String comment;
    private ColDefault colDefault;
    private boolean ignoreNChar;
    private boolean smallIntEqualInt;

    public Column(String number) {
        super(number);
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isAllowNull() {
        return allowNull;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Null when the column has no default.
     */
    public ColDefault getColDefault() {
        return colDefault;
    }

    /**
     * A null value clears the default; ColDefault compares the raw text, so a default of 0 and one
     * of '0' differ.
     */
    public void setDefaultValue(String value) {
        this.colDefault = value == null ? null : new ColDefault(value);
    }

    public void setIgnoreNChar(boolean ignoreNChar) {
        this.ignoreNChar = ignoreNChar;
    }

    public void setSmallIntEqualInt(boolean smallIntEqualInt) {
        this.smallIntEqualInt = smallIntEqualInt;
    }

    /**
     * The type with its size, as a create statement writes it: DECIMAL(23,10), VARCHAR(50), INT.
     */
    public String getDataTypeText() {
        if (dataType == DataType.DECIMAL) {
            return "DECIMAL(" + precision + "," + scale + ")";
        }
        // For example NVARCHAR with length 50 gives NVARCHAR(50), while CLOB or BIGINT gives the
        // bare name whatever length is set.
        return dataType.isCharType() ? dataType.name() + "(" + length + ")" : dataType.name();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Column)) {
            return false;
        }
        Column other = (Column) obj;
        // The flags are ORed so the result does not depend on which side carries them:
        // NVARCHAR(50) with ignoreNChar equals a plain VARCHAR(50), and the plain one equals it
        // too.
        boolean nChar = ignoreNChar || other.ignoreNChar;
        boolean smallInt = smallIntEqualInt || other.smallIntEqualInt;
        DataType type = compareType(nChar, smallInt);
        if (!getNumber().equalsIgnoreCase(other.getNumber()) || type != other.compareType(nChar, smallInt)
                || allowNull != other.allowNull || !Objects.equals(colDefault, other.colDefault)) {
            return false;
        }
        // The size checks use the normalised type, so after NVARCHAR has become VARCHAR the
        // lengths still count, while CLOB lengths never do.
        if (type.isCharType() && length != other.length) {
            return false;
        }
        return type != DataType.DECIMAL || (precision == other.precision && scale == other.scale);
    }

    private DataType compareType(boolean nChar, boolean smallInt) {
        switch (dataType) {
            case NCHAR:
                return nChar ? DataType.CHAR : dataType;
            case NVARCHAR:
                return nChar ? DataType.VARCHAR : dataType;
            case NCLOB:
                return nChar ? DataType.CLOB : dataType;
            case SMALLINT:
                return smallInt ? DataType.INT : dataType;
            default:
                return dataType;
        }
    }

    @Override
    public String toString() {
        // For example FQTY DECIMAL(23,10) DEFAULT 0 NOT NULL; the script writer quotes this text
        // in its comments.
        String text = getNumber() + " " + getDataTypeText();
        if (colDefault != null) {
            text += " DEFAULT " + colDefault.getValue();
        }
        return text + (allowNull ? " NULL" : " NOT NULL");
    }

    /**
     * A column's default text; equal when the texts are equal.
     */
    public static class ColDefault {

        private final String value;

        ColDefault(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            // setDefaultValue never creates one with a null value, which equals and hashCode rely
            // on.
            return obj instanceof ColDefault && value.equals(((ColDefault) obj).value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }
}
