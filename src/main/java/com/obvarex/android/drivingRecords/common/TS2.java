package com.obvarex.android.drivingRecords.common;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.obvarex.android.drivingRecords.GP;
import com.obvarex.android.drivingRecords.MyDatabaseAdapter;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Uploads the unsent rows of the sent-out table of the kind it is started with, on its own worker
 * thread, and stops itself when done. Each packet goes over its own TCP connection; the server
 * answers with the packet's 15-byte header, and only then are the packet's rows marked sent. Kind
 * 71 (a past route) sends the copied GPS rows (65) and then the message rows (70).
 */
public class TS2 extends IntentService {

	public TS2() {
		super("TS2");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int kind = intent.getIntExtra(GP.intentExtraName_sentOutCmdKind, GP.CMDKIND_SMS);
		MyDatabaseAdapter gpsDB = new MyDatabaseAdapter(this);
		gpsDB.open();
		if (kind != GP.CMDKIND_SENDPREVIOUSINFO) {
			sendAll(gpsDB, kind);
		} else if (sendAll(gpsDB, GP.CMDKIND_GPS)) {
			sendAll(gpsDB, GP.CMDKIND_SMS);
		}
		gpsDB.close();
	}

	// Sends packets until fetchRecordAndMakeBuf gives a heartbeat; false when one is not acknowledged.
	private boolean sendAll(MyDatabaseAdapter gpsDB, int kind) {
		int counts = (kind == GP.CMDKIND_GPS) ? GP.NumberOfGpsRecordsSendOutOneTime : 1;
		byte[] buf;
		while ((buf = gpsDB.fetchRecordAndMakeBuf(kind, counts))[2] != GP.CMDKIND_HEARTBEAT) {
			// Kinds 70 and 82 come in a larger fixed buffer; bytes 5 and 6 hold the packet's length.
			int length = (kind == GP.CMDKIND_SMS || kind == GP.CMDKIND_LOGINSETTING)
					? (buf[5] & 0xff) << 8 | buf[6] & 0xff : buf.length;
			if (!send(buf, length)) return false;
			gpsDB.setSentTime(buf[2], (buf[0] & 0xff) << 24 | (buf[1] & 0xff) << 16 | (buf[3] & 0xff) << 8 | buf[4] & 0xff);
		}
		return true;
	}

	private boolean send(byte[] buf, int length) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(GP.getServerAddress(this), GP.getServerTCPport(this)), 10000);
			socket.setSoTimeout(30000);
			socket.getOutputStream().write(buf, 0, length);
			socket.shutdownOutput();
			byte[] reply = new byte[15];
			new DataInputStream(socket.getInputStream()).readFully(reply);
			return Arrays.equals(reply, Arrays.copyOf(buf, 15));
		} catch (Exception e) {
			Log.e(GP.TAG, "TS2: packet not sent: " + e);
			return false;
		}
	}
}
