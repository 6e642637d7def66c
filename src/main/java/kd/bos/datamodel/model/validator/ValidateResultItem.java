/*
 * One finding of a model object's validate, at the level its object was set to report.
 */
package kd.bos.datamodel.model.validator;

public class ValidateResultItem {

    private final MessageType messageType;

    public ValidateResultItem(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageType getMessageType() {
        return messageType;
    }
}
