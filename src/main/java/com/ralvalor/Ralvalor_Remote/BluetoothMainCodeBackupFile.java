/*
 * Public class declared with no fields or methods.
 */
package com.ralvalor.Ralvalor_Remote;

public class BluetoothMainCodeBackupFile {
}
