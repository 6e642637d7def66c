/*
 * Holds one comparison result: the template object, the deployed object, an optional model object
 * and the change kind. TableComparator passes a null target for ADD and a null source for DROP,
 * and attaches the model object afterwards through setModelObject.
 */
package kd.bos.datamodel.compare;

import kd.bos.datamodel.pdm.model.PDMObject;

/**
 * 对象比较差异:源对象：模板对象，目标对象：实际部署的对象
 *
 */
public class SqlObjectDifference {
    /**
     * 目标数据库（实际部署）的对象
     */
    private PDMObject targetObject;
    /**
     * 源数据库（数据库模板文件）的对象
     */
    private PDMObject sourceObject;
    /**
     * 单据模型对象
     */
    private PDMObject modelObject;


    private DifferenceType type;

    public PDMObject getTargetObject() {
        return targetObject;
    }

    public PDMObject getSourceObject() {
        return sourceObject;
    }

    public PDMObject getModelObject() {
        return modelObject;
    }

    public void setModelObject(PDMObject modelObject) {
        this.modelObject = modelObject;
    }

    public SqlObjectDifference(PDMObject sourceObject, PDMObject targetObject, DifferenceType type) {
        this.sourceObject = sourceObject;
        this.targetObject = targetObject;
        this.type = type;
    }

    /**
     * Returns the constant's declaration position, not its stored code; the two agree (0, 1, 2)
     * only while ADD, DROP, MODIFY keep this order.
     */
    public int getType() {
        return type.ordinal();
    }

    public enum DifferenceType {
        //增加对象
        ADD(0),
        //删除对象
        DROP(1),
        //修改对象
        MODIFY(2);

        private int type;

        DifferenceType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

    }
}
