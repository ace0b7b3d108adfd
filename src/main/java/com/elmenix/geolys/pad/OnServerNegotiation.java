/*
 * Callbacks for the three outcomes of MainActivity's server check.
 */
package com.elmenix.geolys.pad;

public interface OnServerNegotiation {
    void onServerNegotationOk();
    void onServerNegotationError();
    void onServerNotAvailable();
}
