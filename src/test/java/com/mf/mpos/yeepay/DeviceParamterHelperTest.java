/*
 * Drives DeviceParamterHelper against the StandInReader that ReaderTestBase connects before each
 * test. Every mapped parameter lives at a fixed offset and length in the reader's 512-byte
 * parameter block, written with command 0x8002 and read with 0x8003. The tests check the values
 * that come back, the commands the reader recorded and the raw bytes of its block. They also cover
 * a reader that refuses reads and parameters that have no place in the helper's table.
 */
package com.mf.mpos.yeepay;

import com.mf.mpos.ReaderTestBase;
import com.yeepay.mpos.support.DeviceParamter;

import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * The Yeepay app's parameters, kept in the stand-in reader's parameter block.
 */
public class DeviceParamterHelperTest extends ReaderTestBase {
	/**
	 * A fresh helper per test, so removing entries from its dinfo table in one test leaves the
	 * others untouched.
	 */
	final DeviceParamterHelper helper = new DeviceParamterHelper();

	@Before
	public void connectReader() throws Exception {
		connect();
	}

	/**
	 * Writes and reads back inside a single call, so the result is what the reader stored, not a
	 * cached copy.
	 */
	String roundTrip(DeviceParamter p, String value) throws Exception {
		return call(() -> {
			helper.addParameter(p, value);
			return helper.getParameter(p);
		});
	}

	@Test
	public void addThenGetParameter() throws Exception {
		assertEquals("测试商户", roundTrip(DeviceParamter.DeviceParamMerchNm, "测试商户"));
		assertEquals("123456", roundTrip(DeviceParamter.DeviceParamDebitTotalAmount, "123456"));
		assertEquals("SN0001", roundTrip(DeviceParamter.DeviceParamPosSN, "SN0001"));
		// The serial number sits at offset 269 of the block, as six plain bytes.
		assertEquals("SN0001", new String(reader.params, 269, 6));
	}

	@Test
	public void addParametersKeepsTheOthers() throws Exception {
		Map<DeviceParamter, String> values = new HashMap<DeviceParamter, String>();
		values.put(DeviceParamter.DeviceParamMerchNo, "898100012340001");
		values.put(DeviceParamter.DeviceParamFlowNo, "000123");
		Map<DeviceParamter, String> got = call(() -> {
			helper.addParameter(DeviceParamter.DeviceParamTrmnlNo, "12345678");
			// Clears the log so only the commands of the batch write and the read below are
			// checked.
			reader.commands.clear();
			helper.addParameters(values);
			return helper.getParameters(Arrays.asList(DeviceParamter.DeviceParamTrmnlNo,
					DeviceParamter.DeviceParamMerchNo, DeviceParamter.DeviceParamFlowNo));
		});
		// Two values cost one block read and one block write, and three values one read; because
		// the block is read first, the earlier terminal number survives the write.
		assertEquals(Arrays.asList(0x8003, 0x8002, 0x8003), reader.commands);
		assertEquals("12345678", got.get(DeviceParamter.DeviceParamTrmnlNo));
		assertEquals("898100012340001", got.get(DeviceParamter.DeviceParamMerchNo));
		assertEquals("000123", got.get(DeviceParamter.DeviceParamFlowNo));
	}

	/** A read that the reader refuses gives nothing, and nothing is written back. */
	@Test
	public void refusedRead() throws Exception {
		run(() -> helper.addParameter(DeviceParamter.DeviceParamTrmnlNo, "12345678"));
		// From here the reader answers 0x8003 with status 1 and no data.
		reader.paramsLocked = true;
		reader.commands.clear();
		run(() -> helper.addParameters(Collections.singletonMap(DeviceParamter.DeviceParamFlowNo, "000123")));
		// With the read refused, the helper sends no write, so the block is not overwritten with
		// missing data.
		assertFalse(reader.commands.contains(0x8002));
		// The terminal number stays at offset 0, eight bytes, as written before the lock.
		assertEquals("12345678", new String(reader.params, 0, 8));
		// A refused read gives null rather than a value.
		assertNull(call(() -> helper.getParameter(DeviceParamter.DeviceParamTrmnlNo)));
	}

	/** Parameters missing from the table: written nowhere, and read from the reader's own info. */
	@Test
	public void parametersOutsideTheTable() throws Exception {
		helper.dinfo.remove(DeviceParamter.DeviceParamPosSN);
		helper.dinfo.remove(DeviceParamter.DeviceParamPosYear);
		helper.dinfo.remove(DeviceParamter.DeviceParamTmsFlag);
		reader.commands.clear();
		// A parameter with no table entry sends no command at all.
		run(() -> helper.addParameter(DeviceParamter.DeviceParamTmsFlag, "1"));
		assertEquals(0, reader.commands.size());
		assertNull(call(() -> helper.getParameter(DeviceParamter.DeviceParamTmsFlag)));
		// Without a table entry, the serial number comes from what the reader reports about
		// itself, not from its parameter block.
		assertEquals("SN20261218", call(() -> helper.getParameter(DeviceParamter.DeviceParamPosSN)));
		// The year comes from the clock, so the expected value is also taken from the clock.
		assertEquals(new SimpleDateFormat("yyyy").format(new Date()),
				call(() -> helper.getParameter(DeviceParamter.DeviceParamPosYear)));
	}
}
