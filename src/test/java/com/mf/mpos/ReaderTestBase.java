package com.mf.mpos;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.standin.HostBluetoothDevice;
import com.mf.mpos.standin.StandInReader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in reader on classic Bluetooth, paired, with the SDK initialised for it. SDK calls run
 * on an app thread while the main thread runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostBluetoothDevice.class)
public abstract class ReaderTestBase {
	protected static final String MAC = "00:11:22:33:44:55";
	protected static final String NAME = "MP-STANDIN";
	protected static final String TRACK2 = "6222021234567890123D25122011234567890";
	protected static final String TRACK3 = "996222021234567890123D1561560000000000";
	/** An inserted card: tags and values in hex. */
	protected static final String[] IC_CARD = {"5A", "6222021234567890", "57", "6222021234567890D2512201123456789F",
			"5F24", "251231", "5F34", "01", "9F26", "1122334455667788", "4F", "A000000333010101",
			"50", "50424F43204445424954", "9F12", "50424F43", "9F36", "0012", "95", "0000008000", "9B", "E800"};
	protected final StandInReader reader = new StandInReader();
	protected Application context;
	protected BluetoothDevice device;
	final ExecutorService app = Executors.newSingleThreadExecutor();

	@Before
	public void setUpReader() {
		context = RuntimeEnvironment.getApplication();
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		shadowOf(device).setName(NAME);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		HostBluetoothDevice.reader = reader;
		reader.sn = "SN20261218";
		reader.model = "MP63";
		reader.posVer = "V2.1.0";
		reader.dataVer = "D1.0";
		reader.tusn = "000011112222";
		reader.ksn = "FFFF9876543210E000010123456789ABCDEF";
		initSdk();
	}

	/** Initialises the SDK for classic Bluetooth, as the app does before it connects. */
	protected void initSdk() {
		Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH);
	}

	@After
	public void tearDownConnection() throws Exception {
		run(Controler::disconnectPos);
		app.shutdownNow();
	}

	protected void connect() throws Exception {
		assertTrue(call(() -> Controler.connectPos(MAC)));
	}

	/** Runs an SDK call on the app thread, as an app does, and returns its result. */
	protected <T> T call(Callable<T> job) throws Exception {
		Future<T> f = app.submit(job);
		waitFor(f::isDone);
		return f.get();
	}

	protected void run(Runnable job) throws Exception {
		call(() -> {
			job.run();
			return null;
		});
	}

	protected <T> Future<T> start(Callable<T> job) {
		return app.submit(job);
	}

	/** Runs the main looper until the condition holds. */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
	}
}
