/*
 * Builds a reader object with a swiped card and hands it to the HostBluetoothDevice shadow, then
 * names and bonds the Robolectric device at MAC. A worker thread then runs the SDK calls in a
 * fixed order: Init, connectPos, ReadPosInfo2, GetDatetime, ReadCard, disconnectPos. Meanwhile the
 * test thread keeps idling the main looper, so anything posted there runs.
 */
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.standin.HostBluetoothDevice;
import com.mf.mpos.standin.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * An app that reads the reader's info and a swiped card over Bluetooth, run in Robolectric against
 * the stand-in reader: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostBluetoothDevice.class)
public class Example {
	/**
	 * The same address names the bonded device and is passed to connectPos.
	 */
	static final String MAC = "00:11:22:33:44:55";

	@Test
	public void run() throws Exception {
		// the host's part: a reader with a card in its slot, paired with the phone
		StandInReader reader = new StandInReader();
		reader.sn = "SN20261218";
		reader.model = "MP63";
		reader.posVer = "V2.1.0";
		reader.dataVer = "D1.0";
		reader.ksn = "FFFF9876543210E00001";
		reader.card = StandInReader.Card.swiped("6222021234567890123D25122011234567890", "");
		// Set before the app thread starts, as a static the HostBluetoothDevice shadow holds.
		HostBluetoothDevice.reader = reader;
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		shadowOf(device).setName("MP-63");
		// Marks the device as bonded, so it appears as already paired with the phone.
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);

		// the app's part, off the main thread
		Context context = RuntimeEnvironment.getApplication();
		// Each Controler call blocks until its reply, so the calls run here; the test thread stays
		// free to idle the main looper.
		Thread app = new Thread(() -> {
			Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH);
			System.out.println("connected: " + Controler.connectPos(MAC));
			ReadPosInfoResult info = Controler.ReadPosInfo2();
			System.out.println("reader: " + info.commResult + " sn=" + info.sn + " model=" + info.model
					+ " posVer=" + info.posVer + " dataVer=" + info.dataVer + " keys=" + info.initStatus);
			GetDateTimeResult time = Controler.GetDatetime();
			System.out.println("reader clock: " + time.datetime);
			ReadCardParam param = new ReadCardParam();
			param.setAmount(1234);
			// Controler.ReadCard copies this listener into Controler.onstep, so each step the
			// reader reports is printed.
			param.setOnSteplistener(step -> System.out.println("step " + step));
			// The wait is the card timeout, plus the PIN timeout when PIN input is on, in seconds,
			// plus 5000 ms.
			ReadCardResult card = Controler.ReadCard(param);
			System.out.print(card);
			Controler.disconnectPos();
			// Printed after disconnectPos to show whether the link was dropped.
			System.out.println("connected: " + Controler.posConnected());
		});
		app.start();
		// Polls every 5 ms until the worker thread ends; the loop has no limit of its own.
		while (app.isAlive()) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
	}
}
