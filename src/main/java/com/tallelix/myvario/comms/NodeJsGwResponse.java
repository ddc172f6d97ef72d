package com.tallelix.myvario.comms;

/**
 * One reply of the relay gateway (see {@link NodeJsGwHandler}): the controller's reply text, or
 * "NODATA" when the gateway knows no controller for the installation id.
 */
public class NodeJsGwResponse {
    /**
     * Never null when built by NodeJsGwHandler.request.
     */
    private final String rc;

    public NodeJsGwResponse(String rc) {
        this.rc = rc;
    }

    public String getRc() {
        return rc;
    }
}
