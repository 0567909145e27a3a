/* Stand-in for the validator's document outcome: a validated document and the input it was read from. */
package zalmeno.validator.bean;

import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;

public class ValidatedDocument {

    private final InputHandler handler;

    public ValidatedDocument(InputHandler handler) {
        this.handler = handler;
    }

    public InputHandler getHandler() {
        return handler;
    }
}
