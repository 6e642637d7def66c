/*
 * An index: its columns in order, the descending ones among them, and whether it is unique and
 * clustered. equals compares the definition; the cluster flag is left out when either index is
 * set to ignore it.
 */
package kd.bos.datamodel.pdm.model;

import java.util.ArrayList;
import java.util.List;

/**
 * hashCode is PDMObject's and works on the upper-cased number, matching the case-insensitive name
 * check in equals.
 */
public class Index extends PDMObject {

    private final List<String> colNumbers = new ArrayList<>();
    /**
     * Holding only the descending names lets equals tell directions apart: (FA, FB DESC) gives
     * colDescs [FB] and plain (FA, FB) gives [], so the two differ.
     */
    private final List<String> colDescs = new ArrayList<>();
    private boolean unique;
    private boolean cluster;
    private boolean ignoreCompareCluster;

    public Index(String number) {
        super(number);
    }

    /**
     * Every column goes into colNumbers; a descending one is also added to colDescs, so both lists
     * stay in index order.
     */
    public void addColumn(String colNumber, boolean asc) {
        colNumbers.add(colNumber);
        if (!asc) {
            colDescs.add(colNumber);
        }
    }

    public List<String> getColNumbers() {
        return colNumbers;
    }

    /**
     * The descending columns, in index order.
     */
    public List<String> getColDescs() {
        return colDescs;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Index)) {
            return false;
        }
        Index other = (Index) obj;
        // Numbers and column names are compared ignoring case, but column order matters, so (FA,
        // FB) differs from (FB, FA).
        return getNumber().equalsIgnoreCase(other.getNumber()) && unique == other.unique
                && (ignoreCompareCluster || other.ignoreCompareCluster || cluster == other.cluster)
                && namesEqual(colNumbers, other.colNumbers) && namesEqual(colDescs, other.colDescs);
    }

    @Override
    public String toString() {
        // For example idx_a UNIQUE (fa) or idx_a (fa DESC), the text that TableDiffGenerator
        // quotes in its comments.
        StringBuilder text = new StringBuilder(getNumber()).append(unique ? " UNIQUE" : "").append(cluster ? " CLUSTERED" : "").append(" (");
        for (int i = 0; i < colNumbers.size(); i++) {
            // colDescs.contains matches exactly, which holds because addColumn stored the same
            // string in both lists.
            text.append(i > 0 ? "," : "").append(colNumbers.get(i)).append(colDescs.contains(colNumbers.get(i)) ? " DESC" : "");
        }
        return text.append(")").toString();
    }
}
