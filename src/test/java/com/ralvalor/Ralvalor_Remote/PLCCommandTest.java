/*
 * Checks how PLCCommand turns hex strings into the bytes it sends.
 */
package com.ralvalor.Ralvalor_Remote;

import static com.ralvalor.Ralvalor_Remote.BedModules.hex;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PLCCommandTest {
    @Test
    public void lastByteBecomesTheXorOfTheOthers() {
        // The last byte is replaced by the XOR of the others: 0x55 ^ 0x35 = 0x60, and 55 51 00
        // gives 04.
        assertEquals("55 35 60", hex(PLCCommand.fromString(PLCCommand.stopMassage).mCmd));
        assertEquals("55 55", hex(PLCCommand.fromString(PLCCommand.togNL).mCmd));
        assertEquals("55 51 00 04", hex(PLCCommand.fromString(PLCCommand.headPositionSet).mCmd));
        assertEquals("3A", hex(PLCCommand.fromString(PLCCommand.securityCode).mCmd));
    }

    @Test
    public void offsetMovesTheSecondByteAndWraps() {
        // The offset is added to the second byte modulo 256, so FF + 1 wraps to 00 and the check
        // byte becomes 55.
        assertEquals("55 23 76", hex(PLCCommand.fromStringWithOffset(PLCCommand.liftMemorySave, 3).mCmd));
        assertEquals("55 00 55", hex(PLCCommand.fromStringWithOffset("55 FF 00", 1).mCmd));
    }

    @Test
    public void valueKeepsItsLowByte() {
        // Only the low byte of the value is kept: 300 is 0x12C, giving 2C and a check byte of 55 ^
        // 52 ^ 2C = 2B.
        assertEquals("55 53 0A 0C", hex(PLCCommand.fromStringWithValue(PLCCommand.massageHeadSet, 10).mCmd));
        assertEquals("55 52 2C 2B", hex(PLCCommand.fromStringWithValue(PLCCommand.footPositionSet, 300).mCmd));
    }
}
