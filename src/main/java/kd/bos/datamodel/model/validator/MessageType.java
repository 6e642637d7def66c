/*
 * The level at which a validation reports an item.
 */
package kd.bos.datamodel.model.validator;

public enum MessageType {
    Warning,
    Error
}
