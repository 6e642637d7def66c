/*
 * Compares a source table definition with a destination definition, using an optional model
 * definition to decide between them, and collects the SQL that moves the source to the
 * destination. After construction and the optional capability setters, genDiffSql must run once
 * before getSql or getModifyDiffSql, because those only read the lists it fills. Statements go
 * into three ordered lists for create, modify and drop. The primary key, column and index
 * comparisons all append to the modify list, in that order. Each DiffSql holds a label and a
 * reason with its statement, and some entries hold empty SQL that only records a decision.
 */
package kd.bos.datamodel.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.model.validator.MessageType;
import kd.bos.datamodel.model.validator.ValidateResultItem;
import kd.bos.datamodel.pdm.model.Column;
import kd.bos.datamodel.pdm.model.DataType;
import kd.bos.datamodel.pdm.model.Index;
import kd.bos.datamodel.pdm.model.Table;
import kd.bos.datamodel.pdm.sqlscript.ScriptGenerator;

import org.jetbrains.annotations.NotNull;

public class CompareTable {

	private static final String BASE_DEST = "BaseDestination";
	private static final String BASE_MODEL = "BaseModel";

	/**
	 * Filled only when the source table is missing: the create-table statement, then its primary
	 * key, then one statement per destination index.
	 */
	private List<DiffSql> createTableSqlList;

	/**
	 * Receives primary key, column and index entries in that order when both tables exist; some
	 * entries carry an empty SQL string.
	 */
	private List<DiffSql> modifyTableSqlList;

	/**
	 * Holds at most one drop-table statement, added when the destination table is absent.
	 */
	private List<DiffSql> dropTableSqlList;

	private Table sourTable;

	private Table destTable;

	/**
	 * May be null; when present, its columns, indexes and primary key decide what is emitted when
	 * source and destination differ.
	 */
	private Table modelTable;
	
	/**
	 * Passed to the source primary key's setIgnoreCompareCluster just before the key comparison in
	 * createPKScript.
	 */
	private boolean sourNotSupportCluster;
	
	private boolean destNotSupportCluster;

	/**
	 * The two NChar flags change column comparison only when they differ; the source flag also
	 * decides whether source columns ignore NChar before they are compared with the model.
	 */
	private boolean sourSupportNChar;

	private boolean destSupportNChar;

	/**
	 * When set, INT columns on that side get setSmallIntEqualInt(true) before equals is called on
	 * them.
	 */
	private boolean sourNotSupportSmallint;

	private boolean destNotSupportSmallint;
	
	public void setCompareBase(String compareBase) {
	
	}
	
	public void setSourSupportNChar(boolean sourSupportNChar) {
		this.sourSupportNChar = sourSupportNChar;
	}

	public void setDestSupportNChar(boolean destSupportNChar) {
		this.destSupportNChar = destSupportNChar;
	}

	public void setSourNotSupportSmallint(boolean sourNotSupportSmallint) {
		this.sourNotSupportSmallint = sourNotSupportSmallint;
	}

	public void setDestNotSupportSmallint(boolean destNotSupportSmallint) {
		this.destNotSupportSmallint = destNotSupportSmallint;
	}

	/**
	 * Joins create, modify and drop statements in that order; empty strings from decision-only
	 * entries are included as they are.
	 */
	public List<String> getSql() {
		List<String> sqlList = new ArrayList<>(createTableSqlList.size() + modifyTableSqlList.size() + dropTableSqlList.size());
		for (DiffSql diffSql : createTableSqlList) {
			sqlList.add(diffSql.sql);
		}
		for (DiffSql diffSql : modifyTableSqlList) {
			sqlList.add(diffSql.sql);
		}
		for (DiffSql diffSql : dropTableSqlList) {
			sqlList.add(diffSql.sql);
		}
		return sqlList;
	}

	/**
	 * Returns only the modify list: the primary key, column and index entries found when both
	 * tables exist.
	 */
	public List<String> getModifyDiffSql() {
		List<String> sqlList = new ArrayList<>(modifyTableSqlList.size());
		for (DiffSql diffSql : modifyTableSqlList) {
			sqlList.add(diffSql.sql);
		}
		return sqlList;
	}

	/**
	 * Any of the three tables may be null; genDiffSql handles each missing combination.
	 */
	public CompareTable(Table sourTable, Table destTable, Table modelTable) {
		this.sourTable = sourTable;
		this.destTable = destTable;
		this.modelTable = modelTable;
		createTableSqlList = new ArrayList<>(16);
		modifyTableSqlList = new ArrayList<>(16);
		dropTableSqlList = new ArrayList<>(16);
	}

	/**
	 * Both tables null yields nothing; a missing source yields a full create script for the
	 * destination; a missing destination yields one drop; otherwise PK, column and index
	 * comparisons run in that order.
	 */
	public void genDiffSql() {
		
		String desc = "";
		
		if (sourTable == null) {
			if (destTable == null) {
				return;
			}
			ScriptGenerator sqlGenerator = ScriptGenerator.createScriptGenerator();
			// Line separators are stripped so each generated statement stays on one line; every
			// generated script below is treated the same way.
			createTableSqlList.add(new DiffSql("table sql", desc + "sour not exists,create table", destTable.getNumber(), sqlGenerator.createTableSql(destTable).replace(System.lineSeparator(), "")));
			String pkSql = genPKSql(destTable);
			if (StringUtils.isNotBlank(pkSql)) {
				createTableSqlList.add(new DiffSql("PK sql", desc + "sour not exists,create PK", destTable.getNumber(), pkSql));
			}
			for (Index item : destTable.getIndexes()) {
				createTableSqlList.add(new DiffSql("index sql", desc + "sour not exists,create index", destTable.getNumber(), sqlGenerator.createIndexSql(item).replace(System.lineSeparator(), "")));
			}
		} else {
			if (destTable == null) {
				dropTableSqlList.add(new DiffSql("table sql", "dest not exists,drop table", sourTable.getNumber(), "drop table " + sourTable.getNumber() + ";"));
				return;
			} else {
				createPKScript();
				createColScript();
				createIndexScript();
			}
		}
	}

	/**
	 * Columns are matched by number. Source columns go into a map and are removed as their
	 * destination counterpart is found, so the leftovers are the columns only the source has. The
	 * capability flags mutate the Column objects in place, so later comparisons of the same
	 * objects see them.
	 */
	private void createColScript() {
		Map<String, Column> sourRemoveColMap = new HashMap<>(16);
		for (Column col : sourTable.getColumns()) {
			sourRemoveColMap.put(col.getNumber(), col);
		}
		Map<String, Column> modelCols = new HashMap<>(16);
		if (modelTable != null) {
			for (Column col : modelTable.getColumns()) {
				modelCols.put(col.getNumber(), col);
			}
		}
		for (Column col : destTable.getColumns()) {
			Column sourCol = sourRemoveColMap.get(col.getNumber());
			if (sourCol == null) {
				// No source column of that number exists, so the destination column's diff script
				// is generated against null.
				modifyTableSqlList.add(new DiffSql("column sql", "sour not exists,dest sql", col.getNumber(), col.genDiffSql(sourCol).replace(System.lineSeparator(), "")));
			} else {
				sourRemoveColMap.remove(col.getNumber());
				if (sourNotSupportSmallint && sourCol.getDataType() == DataType.INT) {
					sourCol.setSmallIntEqualInt(true);
				}
				if (destNotSupportSmallint && col.getDataType() == DataType.INT) {
					col.setSmallIntEqualInt(true);
				}
				if (sourSupportNChar != destSupportNChar) {
					sourCol.setIgnoreNChar(sourSupportNChar);
					col.setIgnoreNChar(destSupportNChar);
				}
				// Source and destination differ: with no model column the destination script is
				// used, otherwise the model comparison below decides.
				if (!col.equals(sourCol)) {
					Column modelCol = modelCols.get(col.getNumber());
					if (modelCol != null) {
						if (!sourSupportNChar) {
							// 源库不支持nchar，则把nchar都去掉，便于将模型结构与源库结构进行比较
							sourCol.setIgnoreNChar(true);
						}
						// Model also differs from source: the model's script is emitted first,
						// then the destination's, both generated against the source column.
						if (!modelCol.equals(sourCol)) {
							modifyTableSqlList.add(new DiffSql("column sql", "sour not equals dest and not equals model,1 model sql", col.getNumber(), modelCol.genDiffSql(sourCol).replace(System.lineSeparator(), "")));
							modifyTableSqlList.add(new DiffSql("column sql", "sour not equals dest and not equals model,2 dest sql", col.getNumber(), col.genDiffSql(sourCol).replace(System.lineSeparator(), "")));
						} else {
							modifyTableSqlList.add(new DiffSql("column sql", "sour not equals dest,sour equals model, dest sql", col.getNumber(), col.genDiffSql(sourCol).replace(System.lineSeparator(), "")));
						}
					} else {
						modifyTableSqlList.add(new DiffSql("column sql", "sour not equals dest and model not exists,dest sql", col.getNumber(), col.genDiffSql(sourCol).replace(System.lineSeparator(), "")));
					}
				}
			}
		}
		// Source-only columns: if the model column equals the source, an empty-SQL entry keeps it;
		// if the model column differs, the model script is emitted; with no model column the
		// column is dropped.
		if (!sourRemoveColMap.isEmpty()) {
			for (Map.Entry<String, Column> entry : sourRemoveColMap.entrySet()) {
				Column modelCol = modelCols.get(entry.getKey());
				Column sourCol = entry.getValue();
				if (modelCol != null) {
					if (!sourSupportNChar) {
						// 源库不支持nchar，则把nchar都去掉，便于将模型结构与源库结构进行比较
						sourCol.setIgnoreNChar(true);
					}
					if (modelCol.equals(sourCol)) {
						modifyTableSqlList.add(new DiffSql("column sql", "dest not exists,sour equals model", sourCol.getNumber(), ""));
					} else {
						modifyTableSqlList.add(new DiffSql("column sql", "dest not exists,sour not equals model, model sql", sourCol.getNumber(), modelCol.genDiffSql(sourCol).replace(System.lineSeparator(), "")));
					}
				} else {
					modifyTableSqlList.add(new DiffSql("column sql", "dest not exists,model not exists,drop col sql", sourCol.getNumber(), "alter table " + sourTable.getNumber() + " drop column " + sourCol.getNumber() + ";"));
				}
			}
		}
	}

	/**
	 * Indexes are matched by number, like columns, and a destination index without a source
	 * counterpart is compared and diffed against null. Leftover source indexes that equal the
	 * model index of the same number are recorded with empty SQL and kept. The rest are dropped
	 * through p_DropIdx with upper-cased index and table names.
	 */
	private void createIndexScript() {
		Map<String, Index> sourIdxMap = new HashMap<>(5);
		Map<String, Index> modelIndexes = new HashMap<>(16);
		for (Index index : sourTable.getIndexes()) {
			sourIdxMap.put(index.getNumber(), index);
		}
		if (modelTable != null) {
			for (Index idx : modelTable.getIndexes()) {
				modelIndexes.put(idx.getNumber(), idx);
			}
		}
		for (Index idx : destTable.getIndexes()) {
			Index sourIndex = sourIdxMap.get(idx.getNumber());
			// Removed before the comparison so the map ends up holding only source indexes absent
			// from the destination.
			sourIdxMap.remove(idx.getNumber());
			if (!idx.equals(sourIndex)) {
				Index modelIdx = modelIndexes.get(idx.getNumber());
				if (modelIdx != null) {
					if (!modelIdx.equals(sourIndex)) {
						modifyTableSqlList.add(new DiffSql("index sql", "sour not equals dest and not equals model,1 model index sql", destTable.getNumber(), modelIdx.genDiffSql(sourIndex).replace(System.lineSeparator(), "")));
						modifyTableSqlList.add(new DiffSql("index sql", "sour not equals dest and not equals model,2 dest index sql", destTable.getNumber(), idx.genDiffSql(sourIndex).replace(System.lineSeparator(), "")));
					} else {
						modifyTableSqlList.add(new DiffSql("index sql", "sour not equals dest, sour equals model,dest index sql", destTable.getNumber(), idx.genDiffSql(sourIndex).replace(System.lineSeparator(), "")));
					}
				} else {
					modifyTableSqlList.add(new DiffSql("index sql", "sour not equals dest, model not exists,dest index sql", destTable.getNumber(), idx.genDiffSql(sourIndex).replace(System.lineSeparator(), "")));
				}
			}
		}
		for (Iterator<Map.Entry<String, Index>> iterator = sourIdxMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Index> entry = iterator.next();
			Index modelIdx = modelIndexes.get(entry.getKey());
			if (entry.getValue().equals(modelIdx)) {
				modifyTableSqlList.add(new DiffSql("index sql", "dest not exists,sour equals model,do not output sql", destTable.getNumber(), ""));
				iterator.remove();
			}
		}
		if (!sourIdxMap.isEmpty()) {
			for (String sourIndex : sourIdxMap.keySet()) {
				modifyTableSqlList.add(new DiffSql("index sql", "dest not exists,model not exists,drop index", destTable.getNumber(), "EXEC p_DropIdx '" + sourIndex.toUpperCase(Locale.ENGLISH) + "', '" + sourTable.getNumber().toUpperCase() + "';"));
			}
		}
	}

	/**
	 * A destination without a key yields only a note. Without a source key, a standardized
	 * destination key is created; otherwise a standardized model key is used, else p_AlterPK is
	 * built from the destination key. With both keys present, the cluster flags are applied first.
	 * Equal keys need nothing. A differing standardized destination key is emitted. A standardized
	 * source key is left untouched. If neither key is standardized, the destination key script is
	 * emitted.
	 */
	private void createPKScript() {
		String descObject = "dest";
		if (destTable.getPrimaryKey() == null) {
			modifyTableSqlList.add(new DiffSql("PK sql", descObject + " PK not exists", destTable.getNumber(), ""));
			return;
		} else {
			boolean destPkIsStandardized = pkIsStandardized(destTable);
			if (sourTable.getPrimaryKey() == null) {
				if(destPkIsStandardized) {
					String pkSql = genPKSql(destTable);
					if(StringUtils.isNotBlank(pkSql)) {
						modifyTableSqlList.add(new DiffSql("PK sql", "sour not exists,create " + descObject + " PK", destTable.getNumber(), pkSql));
					}
				} else {
					if(modelTable != null && modelTable.getPrimaryKey() != null) {
						boolean modelPkIsStandardized = pkIsStandardized(modelTable);
						if(modelPkIsStandardized) {
							// This entry uses the model table's number as its table name.
							modifyTableSqlList.add(new DiffSql("PK sql", "sour not exists," + descObject + " not standardized,model PK sql", modelTable.getNumber(), genPKSql(modelTable)));
						} else {
							modifyTableSqlList.add(new DiffSql("PK sql", "sour not exists," + descObject + " not standardized,model not standardized,auto gen PK sql", destTable.getNumber(), genStandardPKSql(destTable)));
						}
					} else {
						modifyTableSqlList.add(new DiffSql("PK sql", "sour not exists," + descObject + " not standardized,model not exists,auto gen PK sql", destTable.getNumber(), genStandardPKSql(destTable)));
					}
				}
				return;
			} else {
				// Applied before equals so that each side's cluster setting is ignored as its own
				// flag says.
				sourTable.getPrimaryKey().setIgnoreCompareCluster(sourNotSupportCluster);
				destTable.getPrimaryKey().setIgnoreCompareCluster(destNotSupportCluster);
				if(sourTable.getPrimaryKey().equals(destTable.getPrimaryKey())) {
					return;
				}

				if(destPkIsStandardized) {
					modifyTableSqlList.add(new DiffSql("PK sql", "sour not equals dest, dest PK sql", destTable.getNumber(), genPKSql(destTable)));
					return;
				} else {
					boolean sourPkIsStandardized = pkIsStandardized(sourTable);
					if(sourPkIsStandardized) {
						return;
					} else {
						modifyTableSqlList.add(new DiffSql("PK sql", "sour not equals dest,dest not standardized,auto gen PK sql", destTable.getNumber(), genPKSql(destTable)));
					}
				}
			}
		}
	}

	@NotNull
	private String genPKSql(Table table) {
		return ScriptGenerator.createScriptGenerator().createConstraintSql(table).replace(System.lineSeparator(), "");
	}

	/**
	 * The key name is the upper-cased table name with a leading T_ turned into PK_, or with PK_
	 * prefixed otherwise. Example: table t_order with a clustered key on FID and FPARENT gives
	 * EXEC p_AlterPK 'PK_ORDER', 'T_ORDER', 'FID,FPARENT', '1';
	 */
	private String genStandardPKSql(Table table) {
		String clustered = "0";
		if (table.getPrimaryKey().isCluster()) {
			clustered = "1";
		}
		String tableName = table.getNumber().toUpperCase();
		String pkName;
		if (tableName.startsWith("T_")) {
			pkName = tableName.replaceFirst("T_", "PK_");
		} else {
			pkName = "PK_" + tableName;
		}
		String cols = String.join(",", table.getPrimaryKey().getColNumbers());
		return "EXEC p_AlterPK '" + pkName + "', '" + tableName + "', '" + cols + "', '" + clustered + "';";
	}

	/**
	 * Sets the key's noModifiedErrorLevel to Error before validating, which changes the key object
	 * itself. It returns false at the first item of Error type, and an empty result counts as
	 * standardized.
	 */
	private boolean pkIsStandardized(Table table) {
		boolean pkStandardized = true;
		table.getPrimaryKey().setNoModifiedErrorLevel(MessageType.Error);
		List<ValidateResultItem> validateResultItemList = table.getPrimaryKey().validate();
		for (ValidateResultItem item : validateResultItemList) {
			if(item.getMessageType() == MessageType.Error) {
				pkStandardized = false;
				break;
			}
		}
		return pkStandardized;
	}
	
	/**
	 * One generated step: a kind label, a reason text, the table it concerns and the SQL, which
	 * may be empty when the step only records that nothing is to be done. Only sql is read within
	 * CompareTable.
	 */
	static class DiffSql {

		String sqlType;

		String description;

		String tableName;
		
		String sql;
		
		public DiffSql(String sqlType, String description, String tableName, String sql) {
			this.sqlType = sqlType;
			this.description = description;
			this.tableName = tableName;
			this.sql = sql;
		}

		public String getSqlType() {
			return sqlType;
		}

		public void setSqlType(String sqlType) {
			this.sqlType = sqlType;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getTableName() {
			return tableName;
		}

		public void setTableName(String tableName) {
			this.tableName = tableName;
		}

		public String getSql() {
			return sql;
		}

		public void setSql(String sql) {
			this.sql = sql;
		}

	}
	
}
