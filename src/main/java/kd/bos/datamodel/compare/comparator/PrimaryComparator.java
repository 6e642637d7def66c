/*
 * Decides whether two primary keys match, either through PrimaryKey.equals or, when names are
 * ignored, by constraint type, key columns and clustering. Clustering is left out whenever only
 * one of the two database types supports clustered keys.
 */
package kd.bos.datamodel.compare.comparator;

import java.util.List;
import java.util.ListIterator;

import kd.bos.datamodel.pdm.model.PrimaryKey;
import kd.bos.db.DBType;

class PrimaryComparator {

    private final boolean ignoreCompareCluster;
    private boolean ignorePKName;

    public void setIgnorePKName(boolean ignorePKName) {
        this.ignorePKName = ignorePKName;
    }

    public PrimaryComparator(DBType sourceDbType, DBType targetDbType) {
        this.ignoreCompareCluster = supportClustered(sourceDbType) != supportClustered(targetDbType);
    }

    public boolean isPKEquals(PrimaryKey sourcePk, PrimaryKey targetPk) {
        // Sets the flag on the source key object itself, so this call changes its state; sourcePk
        // must not be null.
        sourcePk.setIgnoreCompareCluster(ignoreCompareCluster);

        if (ignorePKName) {
            if (sourcePk == targetPk) {
                return true;
            }
            if (targetPk == null) {
                return false;
            }
            boolean isEqual = sourcePk.getConsType() == targetPk.getConsType()
                    && listEqualsIgnoreCase(sourcePk.getColNumbers(), targetPk.getColNumbers());

            // Cluster flags are compared only when both database types support clustering or
            // neither does.
            if (!ignoreCompareCluster) {
                isEqual = isEqual && sourcePk.isCluster() == targetPk.isCluster();
            }
            return isEqual;
        } else {
            return sourcePk.equals(targetPk);
        }
    }

    private boolean supportClustered(DBType dbType) {
        if (dbType == DBType.SQLServer || dbType == DBType.MySQL) {
            return true;
        }
        return false;
    }

    /**
     * Compares position by position ignoring case, so order matters and lengths must match: [FID,
     * FSEQ] equals [fid, fseq] but not [FID].
     */
    private boolean listEqualsIgnoreCase(List<String> list1, List<String> list2) {
        if (list1 == list2) {
            return true;
        }
        ListIterator<String> e1 = list1.listIterator();
        ListIterator<String> e2 = list2.listIterator();
        while (e1.hasNext() && e2.hasNext()) {
            String o1 = e1.next();
            String o2 = e2.next();
            if (!(o1 == null ? o2 == null : o1.equalsIgnoreCase(o2)))
                return false;
        }
        return !(e1.hasNext() || e2.hasNext());
    }

}
