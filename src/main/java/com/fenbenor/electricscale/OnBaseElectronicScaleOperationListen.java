/*
 * Callbacks for scale events: opening, header and label-size setup, connection result and message
 * success or failure.
 */
package com.fenbenor.electricscale;

public interface OnBaseElectronicScaleOperationListen {

    void openElectricScale();

    void ElectricScaleHeadingSet();

    void ElectricScaleLabelSizeSet();

    void connectSuccess();

    void connectFailed();

    void newMessageSuccess(String message);

    void newMessageFailed();

}
