/*
 * Keeps the RogoSmartAppService passed to its constructor in a final field and declares no other
 * members.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;

public class WileDirectHandlerImpl {
    private final RogoSmartAppService service;
    public WileDirectHandlerImpl(RogoSmartAppService service) {
        this.service = service;
    }
}
