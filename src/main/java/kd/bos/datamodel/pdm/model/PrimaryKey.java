/*
 * A primary key constraint: its columns in order and whether it is clustered. equals compares the
 * definition; the cluster flag is left out when either key is set to ignore it. validate reports,
 * at the level set through setNoModifiedErrorLevel, a key whose name is not the standard one for
 * its table: the upper-cased table name with a leading T_ turned into PK_, or with PK_ in front.
 */
package kd.bos.datamodel.pdm.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.datamodel.model.validator.MessageType;
import kd.bos.datamodel.model.validator.ValidateResultItem;

public class PrimaryKey extends PDMObject {

    private final List<String> colNumbers = new ArrayList<>();
    private boolean cluster;
    private boolean ignoreCompareCluster;
    private MessageType noModifiedErrorLevel = MessageType.Warning;

    public PrimaryKey(String number) {
        super(number);
    }

    public void addCol(String colNumber) {
        colNumbers.add(colNumber);
    }

    public List<String> getColNumbers() {
        return colNumbers;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public void setIgnoreCompareCluster(boolean ignoreCompareCluster) {
        this.ignoreCompareCluster = ignoreCompareCluster;
    }

    public ConsType getConsType() {
        return ConsType.PRIMARY_KEY;
    }

    public void setNoModifiedErrorLevel(MessageType noModifiedErrorLevel) {
        this.noModifiedErrorLevel = noModifiedErrorLevel;
    }

    public List<ValidateResultItem> validate() {
        String tableName = getTable().getNumber().toUpperCase();
        String standardName = tableName.startsWith("T_") ? tableName.replaceFirst("T_", "PK_") : "PK_" + tableName;
        if (standardName.equalsIgnoreCase(getNumber())) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new ValidateResultItem(noModifiedErrorLevel));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PrimaryKey)) {
            return false;
        }
        PrimaryKey other = (PrimaryKey) obj;
        return getNumber().equalsIgnoreCase(other.getNumber()) && getConsType() == other.getConsType()
                && (ignoreCompareCluster || other.ignoreCompareCluster || cluster == other.cluster)
                && namesEqual(colNumbers, other.colNumbers);
    }

    @Override
    public String toString() {
        return getNumber() + " " + getConsType().name() + (cluster ? "CLUSTERED " : "") + "(" + String.join(",", colNumbers) + ")";
    }

    /**
     * The kind of constraint; name() is the keyword that a create statement writes after the
     * constraint's name.
     */
    public record ConsType(String name) {
        public static final ConsType PRIMARY_KEY = new ConsType("PRIMARY KEY ");
    }
}
