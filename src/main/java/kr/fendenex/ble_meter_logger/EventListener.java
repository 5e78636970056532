/*
 * Callbacks an implementer receives: an item code with a value, and SharingCh.
 */
package kr.fendenex.ble_meter_logger;

public interface EventListener {
    void MainCallBack(int ItemType,int value);
    void SharingCh();
}
