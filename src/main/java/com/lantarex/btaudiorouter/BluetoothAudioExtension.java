package com.lantarex.btaudiorouter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.lantarex.vncserver.android.VncExtension;
import com.lantarex.vncserver.android.VncExtensionListener;
import com.lantarex.vncserver.android.VncServer;
import com.lantarex.vncserver.core.VncException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Routes audio through connected Bluetooth headsets.
 * <p>
 * This class handles and reports incoming messages, and initiates logic to
 * manage Bluetooth devices. This is done depending on their HFP and A2DP connection
 * states, pin numbers and addresses.
 * <p>
 * Two {@link ProfileManager} objects are provided that handle the compatibility
 * between Ice Cream Sandwich and GingerBread.
 */
public class BluetoothAudioExtension extends BroadcastReceiver implements VncExtensionListener, InvocationHandler {

	private static final Logger LOGGER = Logger.getLogger("com.lantarex.bluetooth.audio");

	private VncExtension extension;
	private VncServer server;
	private BluetoothAdapter adapter;
	private Context context;
	private ProfileManager profileManager;

	private boolean extensionEnabled;
	private String lastAddress;
	private int sequenceMajor = 1;
	private int sequenceMinor = 1;
	private String pendingAddress = "";
	private String pendingPin = "";
	private int pendingFlags = 0;
	private boolean connectInProgress = false;
	private Object headsetProxy = null;
	private Object a2dpProxy = null;
	/**
	 * new Handler() binds to the Looper of the constructing thread, so the constructor must run on
	 * a thread with a Looper, and both runnables run on that thread.
	 */
	private Handler handler = new Handler();
	private Class<?> profileListenerClass = null;
	private Class<?> bluetoothAdapterClass = null;
	private Class<?> a2dpClass = null;
	private Class<?> headsetClass = null;
	private Class<?> bluetoothDeviceClass = null;
	private Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {
			String address = pendingAddress;
			String pin = pendingPin;
			int flags = pendingFlags;
			// The pending fields are cleared before pairAndConnect runs, not after, because that
			// call may store a new pending request (waiting for a bond, or a delayed outcome
			// check), and clearing afterwards would wipe it.
			pendingAddress = "";
			pendingPin = "";
			pendingFlags = 0;
			pairAndConnect(server, extension, flags, address, pin);
		}
	};
	private Runnable outcomeCheckRunnable = new Runnable() {
		@Override
		public void run() {
			// An empty pending address means the request was already resolved and cleared, so no
			// result is owed.
			if (pendingAddress.length() == 0) {
				return;
			}
			profileManager.resumeSinks(pendingAddress);
			byte result;
			int[] outFlags = new int[1];
			queryConnections(pendingAddress, outFlags);
			// Succeeds only if every requested profile is connected. Example: pendingFlags 6 and
			// outFlags 4 give 6 & ~4 = 2, so HFP is missing, and since outFlags is non-zero the
			// result is 11 (partially connected).
			if ((pendingFlags & (~outFlags[0])) != 0) {
				if (0 != outFlags[0]) {
					result = 11;
				} else {
					result = 2;
				}
			} else {
				result = 0;
			}
			sendConnectResult(server, extension, result, outFlags[0], pendingAddress);
			pendingAddress = "";
			pendingPin = "";
			pendingFlags = 0;
		}
	};

	/**
	 * Creates a BluetoothAudioExtension.
	 *
	 * @param context the Android context
	 */
	public BluetoothAudioExtension(Context context) {
		this.context = context.getApplicationContext();

		// The presence of BluetoothProfile$ServiceListener decides which ProfileManager is used. A
		// class that cannot be loaded below leaves its field null, and later reflective calls on
		// it fail and are logged or caught.
		try {
			profileListenerClass = Class.forName("android.bluetooth.BluetoothProfile$ServiceListener");
			profileManager = new ProxyProfileManager();
			LOGGER.info("Bluetooth audio for IceCreamSandwich");
		} catch (ClassNotFoundException e) {
			// We are not running on Android 4.0 or later so do it the old way,
			// in which we have to create profile objects directly.
			profileManager = new LegacyProfileManager();
			LOGGER.info("Bluetooth audio for GingerBread");
		}

		try {
			bluetoothAdapterClass = Class
					.forName("android.bluetooth.BluetoothAdapter");
		} catch (ClassNotFoundException e) {
			LOGGER.severe("BluetoothAdapter not available");
		}
		try {
			headsetClass = Class.forName("android.bluetooth.BluetoothHeadset");
		} catch (ClassNotFoundException e) {
			LOGGER.severe("BluetoothHeadset not available");
		}
		try {
			a2dpClass = Class.forName("android.bluetooth.BluetoothA2dp");
		} catch (ClassNotFoundException e) {
			LOGGER.severe("BluetoothA2dp not available");
		}
		try {
			bluetoothDeviceClass = Class
					.forName("android.bluetooth.BluetoothDevice");
		} catch (ClassNotFoundException e) {
			LOGGER.severe("BluetoothDevice not available");
		}
	}

	/**
	 * Called through the ServiceListener proxy built by ProxyProfileManager. Profile 1 is the
	 * headset and 2 is A2DP. The proxies arrive asynchronously, so until onServiceConnected both
	 * fields stay null and profile operations do nothing. Any other method invoked on the listener
	 * returns null.
	 */
	@Override
	public Object invoke(Object o, Method method, Object[] args)
			throws Throwable {
		if (method.getName().equals("onServiceConnected")) {
			if (args[0].equals(BluetoothProfile.HEADSET)) {
				headsetProxy = args[1];
			} else if (args[0].equals(BluetoothProfile.A2DP)) {
				a2dpProxy = args[1];
			}
		} else if (method.getName().equals("onServiceDisconnected")) {
			if (args[0].equals(BluetoothProfile.HEADSET)) {
				headsetProxy = null;
			} else if (args[0].equals(BluetoothProfile.A2DP)) {
				a2dpProxy = null;
			}
		}

		return null;
	}

	/**
	 * Registers the extension with the VNC server.
	 *
	 * @param server The VNC server instance to register the extension with
	 * @throws VncException If an error occurs whilst registering the extension.
	 */
	public void register(VncServer server) throws VncException {
		server.registerExtension("com.lantarex.bluetooth.audio", this);

		if ((adapter = BluetoothAdapter.getDefaultAdapter()) != null) {
			LOGGER.info("Bluetooth audio registered successfully");
		} else {
			LOGGER.info("Failed to register Bluetooth audio");
		}
	}

	/**
	 * Releases resources held by the BluetoothAudioExtension.
	 */
	public void release() {
		handler.removeCallbacks(outcomeCheckRunnable);
		try {
			context.unregisterReceiver(this);
		} catch (Exception e) {

		}
		if (profileManager != null) {
			profileManager.disconnectProfiles();
		}
	}

	/**
	 * Executes upon enabling or disabling the extension.
	 * <p>
	 * Releases held resources, records whether the extension is enabled and,
	 * if so, connects to the profiles.
	 *
	 * @param server
	 *            The server the extension is being registered with
	 * @param extension
	 *            The extension to register
	 * @param enabled
	 *            The extension is enabled if set
	 */
	@Override
	public void extensionEnabled(VncServer server, VncExtension extension,
			boolean enabled) {
		// Releasing first means a repeated enable closes the previous profile proxies and drops a
		// registered receiver before new proxies are requested.
		release();
		this.extensionEnabled = enabled;

		if (enabled) {
			LOGGER.info("BT Audio extension has been enabled");
			profileManager.connectProfiles();
		} else {
			LOGGER.info("BT Audio extension has been disabled");
		}
	}

	/**
	 * Processes new messages following negotiation.
	 * <p>
	 * Updates the sequence number, and sends the message to one of five
	 * handlers, specific to each message type. Incomplete messages are not
	 * dealt with.
	 *
	 * @param server The server receiving the message
	 * @param extension The extension associated with the server
	 * @param message The content of the message sent from the client
	 * @param offset The offset from which the message starts
	 * @param length The length of the message
	 */
	@Override
	public void extensionMessageReceived(VncServer server,
			VncExtension extension, byte[] message, int offset, int length) {
		// Every message starts with a 10-byte header: [0] sequence major, [1] sequence minor,
		// [2..5] big-endian type. The payload starts at byte 10.
		if (length < 10) {
			LOGGER.severe("Message received with incomplete header");
			return;
		}

		// Keeps the lowest (major, minor) pair seen, compared major first. Bytes are signed, so a
		// value above 0x7f reads as negative and counts as lower.
		if ((message[offset]) < sequenceMajor) { // Update sequence number
			sequenceMajor = message[offset];
			sequenceMinor = message[offset + 1];
		} else if (message[offset] == sequenceMajor) {
			if (message[offset + 1] < sequenceMinor) {
				sequenceMinor = message[offset + 1];
			}
		}

		int messageType = readInt(message, offset + 2);
		switch (messageType) {
		case 1: // Received 'Check connection' message
			LOGGER.info("Check connection message received");
			// Everything after the header is taken as the address; sendDeviceInfo validates it and
			// truncates it.
			sendDeviceInfo(server, extension, new String(message, offset + 10, length - 10));
			break;

		case 2: // Received 'Connect' message
			// Layout: a 17-character address at 10, 4-byte flags at 27, and the pin from 31 to the
			// end. 31 = 10 + 17 + 4 is the minimum, so the pin may be empty. The 15-byte error
			// reply has the connect-result size without an address.
			if (length < 31) {
				LOGGER.severe("'Connect' message doesn't have"
						+ " the right size");
				byte[] messageBytes = newMessageBuffer(15);

				messageBytes[10] = -1; // Generic error code
				sendMessage(server, extension, messageBytes, 15, messageType);
			} else {
				LOGGER.info("Connect message received");
				int flags = readInt(message, offset + 10 + 17);
				String address = new String(message, offset + 10, 17);
				// The pin length works out to length - 31, so a 35-byte message carries a
				// 4-character pin.
				String pin = new String(message, offset + 10 + 17 + 4, length
						- (offset + 10 + 17 + 4 - offset));
				// This re-arms sendConnectResult so this request can report exactly one result.
				connectInProgress = false;
				connectDevice(server, extension, address, flags, pin);
			}
			break;

		case 3: // Received 'Disconnect' message
			// 27 = 10-byte header + 17-character address. The error reply has just the header and
			// one status byte.
			if (length < 27) {
				LOGGER.severe("'Disconnect' message doesn't have"
						+ " the right size");
				byte[] messageBytes = newMessageBuffer(11);

				messageBytes[10] = -1; // Generic error code
				sendMessage(server, extension, messageBytes, 11, messageType);
			} else {
				LOGGER.info("Disconnect message received");
				String address = new String(message, offset + 10, 17);
				sendDisconnectStatus(server, extension, address);
			}
			break;

		case 4: // Received 'Keep alive' message
			sendHeartbeat(server, extension);
			break;

		default: // Received unknown message type
			LOGGER.warning("Message recevied with unknown type");
			// Unknown types are answered with a bare header carrying the received type.
			byte[] messageBytes = newMessageBuffer(10);
			sendMessage(server, extension, messageBytes, 10, messageType);
			break;
		}
	}

	/**
	 * Sets message header values before sending.
	 * <p>
	 * Adds the sequence numbers and the message type.
	 *
	 * @param server The server sending the message
	 * @param extension The extension being used during the transfer
	 * @param message The body of the message
	 * @param size The size of the message
	 * @param messageType The type of the message
	 */
	private void sendMessage(VncServer server, VncExtension extension,
			byte[] message, int size, int messageType) {

		// While disabled, every outgoing message is dropped silently, including connect results.
		if (!extensionEnabled) {
			return;
		}

		try {
			// The header overwrites bytes 0..6 of the caller's buffer, so every payload must start
			// at byte 10. Bytes 7..9 stay zero from allocation.
			message[0] = (byte) (sequenceMajor & 0xff);
			message[1] = (byte) (sequenceMinor & 0xff);
			writeInt(message, 2, messageType);
			message[6] = 0;
			server.sendExtensionMessage(extension, message, 0, size);
			LOGGER.info("Sent extension message of type " + messageType);
		} catch (VncException e) {
			LOGGER.log(Level.SEVERE, "Unable to send message of type " + messageType +
					", error:" + e.errorCode, e);
		}
	}

	/**
	 * Creates a new zero-filled byte array for a message.
	 *
	 * @param size The size of the new byte array
	 */
	private byte[] newMessageBuffer(int size) {
		// Bytes 0..9 are left for sendMessage to fill with the header.
		byte[] buffer = new byte[size];

		for (int i = 10; i < size; i++) {
			buffer[i] = 0;
		}

		return buffer;
	}

	/**
	 * Sends information about the given device to the client.
	 * <p>
	 * Reports the adapter state, whether the device is bonded, the connection
	 * status and flags, followed by the address.
	 *
	 * @param server The server sending the message
	 * @param extension The extension being used by this device
	 * @param address The address of the current device
	 */
	private void sendDeviceInfo(VncServer server, VncExtension extension,
			String address) {

		int addressLength = address.length();
		// A valid address is 17 characters, so truncation only affects addresses that then fail
		// the check below; the truncated text is still echoed back.
		if (addressLength > 17) // Verify address length
		{
			addressLength = 17;
		}
		byte[] addressBytes;
		int payloadLength;
		if (addressLength > 0) {
			addressBytes = address.getBytes();
			// Payload layout: [10] status, [11] adapter enabled, [12] device status, [13..16]
			// device class, [17] profile query status, [18..21] connection flags, [22..] address.
			// A 17-character address gives 10 + 12 + 17 = 39 bytes; an empty one gives 22.
			payloadLength = 10 + 3 * 4 + addressLength;
		} else {
			payloadLength = 10 + 3 * 4;
			addressBytes = null;
		}
		byte[] messageBytes = newMessageBuffer(payloadLength);

		if (adapter == null) {
			messageBytes[10] = 1; // Status

			messageBytes[12] = 1; // HFP status

			messageBytes[17] = 1; // A2DP status
		} else if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			messageBytes[10] = 6;

			messageBytes[12] = 6;

			messageBytes[17] = 6;
		} else if (adapter.isEnabled()) {
			messageBytes[10] = 0;

			messageBytes[11] = 1; // HCI enabled

			// Both branches below advance bytesWritten from 12 to 17 (1 status byte + 4 class
			// bytes), so the query status lands at 17 and the flags at 18..21.
			int bytesWritten = 12;
			// Try known devices
			boolean devFound = false;
			Iterator iter = adapter.getBondedDevices().iterator();
			while (iter.hasNext()) {
				devFound = address
						.compareTo(((BluetoothDevice) iter.next()).getAddress()) == 0;
				if (devFound) {
					messageBytes[12] = 10; // Device status (connectable)

					writeInt(messageBytes, 13, -1); // Device class (-1
					// if unknown)

					bytesWritten += 4 + 1;

					break;
				}
			}
			if (!devFound) {
				messageBytes[12] = 0; // Device status (not connectable)

				bytesWritten += 1;

				// Device class is left as 0
				bytesWritten += 4;
			}

			int[] outFlags = new int[1];
			messageBytes[bytesWritten] = queryConnections(address,
					outFlags);
			bytesWritten += 1;

			writeInt(messageBytes, bytesWritten, outFlags[0]);
		} else {
			// The adapter is present but switched off, so the connection flags stay 0.
			messageBytes[10] = 0; // Status

			messageBytes[11] = 0; // HCI enabled

			messageBytes[12] = 12; // Device status

			messageBytes[17] = 0; // Profile status
		}

		if (addressBytes != null) {
			System.arraycopy(addressBytes, 0, messageBytes, 22, addressLength);
		}

		sendMessage(server, extension, messageBytes, payloadLength, 1);
	}

	/**
	 * Disconnects the device of the last connect request, if any.
	 */
	public void reconnectLast() {
		// lastAddress is set only by connect requests that passed validation. disconnectDevice
		// disconnects whatever profiles that device has connected.
		if (lastAddress != null) {
			disconnectDevice(lastAddress);
		}
	}

/**
	 * Connect to audio devices.
	 * <p>
	 * Connects a device via HFP and A2DP using {@link ProfileManager}s.
	 * If the requested connections already exist, success is reported at once;
	 * otherwise the {@link BluetoothAdapter} is enabled if needed and the
	 * connection is attempted.
	 *
	 * @param server the {@link VncServer}
	 * @param extension the extension
	 * @param address the address supplied from the connect message
	 * @param flags indicates the connections requested
	 * @param pin connection pin
	 */
	private void connectDevice(VncServer server, VncExtension extension,
			String address, int flags, String pin) {

		// The order of checks decides which code the client sees: no adapter (1) wins over a bad
		// address (6), which wins over bad flags (5). Bit 2 is HFP and bit 4 is A2DP; other bits
		// are ignored.
		byte errCode = 0;

		if (adapter == null) {
			errCode = 1; // No Bluetooth available
		} else if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			errCode = 6; // Bad Bluetooth address
		} else if ((flags & 6) == 0) {
			errCode = 5; // Unknown connection flags
		}
		if (errCode != 0) {
			sendConnectResult(server, extension, errCode, 0, address);
			return;
		}

		lastAddress = address;

		byte outcome = 0;
		int outFlags[] = new int[1];
		if (adapter.isEnabled()) {
			queryConnections(address, outFlags);

			// Example: flags 4 with outFlags 6 is already satisfied. The reported flags are the
			// requested ones, not every connected profile.
			if ((outFlags[0] & flags) == flags) { // Already connected
				sendConnectResult(server, extension, outcome, flags, address);
				return;
			}
			this.server = server;
			this.extension = extension;
			pendingFlags = flags;
			pendingAddress = address;
			pendingPin = pin;
			// pairAndConnect runs later on the handler's thread, after this message handler has
			// returned.
			handler.post(connectRunnable);
		} else {

			// enable() only starts switching the adapter on. The request resumes in onReceive when
			// ACTION_STATE_CHANGED reports the adapter enabled.
			if (adapter.enable()) {
				this.server = server;
				this.extension = extension;
				pendingFlags = flags;
				pendingAddress = address;
				pendingPin = pin;
				IntentFilter filter = new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED);
				context.registerReceiver(this, filter);
			} else {
				outcome = 12; // Unable to enable Bluetooth
				sendConnectResult(server, extension, outcome, 0, address);
			}
		}
	}

	/**
	 * Sends the supplied arguments to the client and handles message headers.
	 * <p>
	 * A2DP and HFP flags are sent as an integer to the client.
	 * </p>
	 * @param server the {@link VncServer}
	 * @param extension the extension
	 * @param outcome the result of the attempt to connect
	 * @param flags indicates the connections currently active when outcome is manifested
	 * @param address device address of the connected devices
	 */
	private void sendConnectResult(VncServer server, VncExtension extension,
			byte outcome, int flags, String address) {

		// At most one connect result goes out per Connect message. The flag is reset only when a
		// Connect message arrives, so any later result for the same request (a pin failure, a bond
		// failure, the delayed outcome check) is dropped here.
		if (connectInProgress) {
			return;
		}
		connectInProgress = true;

		int payloadLength;
		// The address is included only when it is exactly 17 characters. Layout: [10] outcome,
		// [11..14] flags, [15..31] address, giving 32 bytes, or 15 without the address.
		int addressLength = address.length();
		byte[] addressBytes = null;
		if (addressLength == 17) {
			addressBytes = address.getBytes();
			payloadLength = 10 + 1 + 4 + addressLength;
		} else {
			payloadLength = 10 + 1 + 4;
		}
		byte[] messageBytes = newMessageBuffer(payloadLength);

		messageBytes[10] = outcome;

		writeInt(messageBytes, 11, flags);

		if (addressBytes != null) {
			System.arraycopy(addressBytes, 0, messageBytes, 15, 17);
		}

		sendMessage(server, extension, messageBytes, payloadLength, 2);
	}

/**
	 * Tries pairing the device.
	 * <p>
	 * Creates a bond with the device if it is not bonded, otherwise connects
	 * the requested profiles. Methods are accessed by reflection.
	 *
	 * @param server the {@link VncServer}
	 * @param extension the extension
	 * @param flags the flags
	 * @param address the Bluetooth address of the device to be connected to
	 * @param pin the connection pin supplied by the client
	 */
	private void pairAndConnect(VncServer server, VncExtension extension,
			int flags, String address, String pin) {
		BluetoothDevice thisDevice;
		try {
			thisDevice = adapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			LOGGER.severe(String.format("Invalid Bluetooth address '%s'",
					address));
			// Send result
			sendConnectResult(server, extension, (byte) 6, 0, address);
			return;
		}

		// BOND_BONDING also takes the not-bonded branch but skips createBond, so it only waits for
		// the bond broadcast.
		int bondState = thisDevice.getBondState();
		Method method;
		if (bluetoothDeviceClass == null) {
			LOGGER.severe("BluetoothDevice class not defined");
			sendConnectResult(server, extension, (byte) -1, 0, address);
		} else if (BluetoothDevice.BOND_BONDED != bondState) {
			this.server = server;
			this.extension = extension;
			pendingAddress = address;
			pendingPin = pin;
			pendingFlags = flags;
			// Both filters register this same receiver, and a single unregisterReceiver removes
			// every filter registered for it.
			IntentFilter filter = new IntentFilter(
					"android.bluetooth.device.action.PAIRING_REQUEST");
			context.registerReceiver(this, filter);
			filter = new IntentFilter(
					"android.bluetooth.device.action.BOND_STATE_CHANGED");
			context.registerReceiver(this, filter);

			if (BluetoothDevice.BOND_NONE == bondState) {
				boolean success = false;
				try {
					method = bluetoothDeviceClass.getMethod("createBond");
					success = (Boolean) (method.invoke(thisDevice));
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Unable to bond with the device", e);
				}
				// On failure no broadcast will follow, so the receiver is removed and the request
				// cleared here.
				if (!success) {
					context.unregisterReceiver(this);

					sendConnectResult(server, extension,
							(byte) 9, 0, address);
					pendingAddress = "";
					pendingPin = "";
					pendingFlags = 0;
				}
			}
		} else {
			int[] outValue = new int[1];
			queryConnections(address, outValue);
			// Only profiles that were requested and are not already connected. Example: flags 6
			// with outValue 2 gives 4, so only A2DP is connected.
			int missingFlags = flags & ~outValue[0];

			try {
				method = bluetoothDeviceClass.getMethod("setTrust",
						boolean.class);
				method.invoke(thisDevice, true);
			} catch (Exception e) {
				LOGGER.warning("Unable to set device to trusted");
			}

			if ((missingFlags & 2) == 2) {
				profileManager.connectHeadset(thisDevice);
			}
			if ((missingFlags & 4) == 4) {
				profileManager.connectA2dp(thisDevice);
			}

			if (missingFlags != 0) {
				// Only one outcome check is ever queued; posting again restarts the 7000 ms wait.
				// The pending fields are stored only when posting succeeded, because
				// outcomeCheckRunnable reads them.
				handler.removeCallbacks(outcomeCheckRunnable);
				if (handler.postDelayed(outcomeCheckRunnable, 7000)) {
					this.server = server;
					this.extension = extension;
					pendingAddress = address;
					pendingPin = pin;
					pendingFlags = flags;
					return;
				}
				LOGGER.warning("Unable to wait to check outcome of connections");
			}
			// Reached when nothing was missing or the delayed check could not be posted, so the
			// result reflects only the connections present now: every requested one gives 0.
			byte outcome = 0;
			int[] outFlags = new int[1];
			queryConnections(address, outFlags);
			if ((outFlags[0] & flags) == flags) {
				outcome = 0; // Connected
			} else if (0 != outFlags[0]) {
				outcome = 11; // Partially connected
			} else {
				outcome = 2; // Not connected at all
			}
			sendConnectResult(server, extension, outcome,
					outFlags[0], address);
		}
	}

	/**
	 * Create or send disconnect message.
	 * <p>
	 * For the given Bluetooth address, a disconnect message is created and
	 * sent to the client.
	 *
	 * @param server
	 *            the {@link VncServer}
	 * @param extension
	 *            the extension
	 * @param address
	 *            the address supplied from the disconnect message
	 */
	private void sendDisconnectStatus(VncServer server,
			VncExtension extension, String address) {

		int payloadLength;
		int addressLength = address.length();
		byte[] addressBytes = null;
		byte status = 0;

		if (adapter == null) {
			status = 1;
		} else if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			status = 6;
		} else if (adapter.isEnabled()) {
			status = disconnectDevice(address);
		}

		// Layout: [10] status, [11..27] address, giving 28 bytes, or 11 without the address. The
		// status stays 0 when the adapter is off.
		if (addressLength == 17) {
			addressBytes = address.getBytes();
			payloadLength = 10 + 1 + addressLength;
		} else {
			payloadLength = 10 + 1;
		}
		byte[] messageBytes = newMessageBuffer(payloadLength);

		messageBytes[10] = status;

		if (addressBytes != null) {
			System.arraycopy(addressBytes, 0, messageBytes, 11, 17);
		}

		sendMessage(server, extension, messageBytes, payloadLength, 3);
	}

	/**
	 * Checks if a device is already connected by either HFP and/or A2DP.
	 * <p>
	 * If any connections exist, these are then disconnected.
	 *
	 * @param address
	 *            the address of the device supplied with the disconnect
	 *            message
	 */
	private byte disconnectDevice(String address) {
		int[] outFlags = new int[1];
		byte result;
		try {
			result = queryConnections(address, outFlags);
		} catch (IllegalArgumentException e) {
			LOGGER.severe(String.format("Invalid Bluetooth address '%s'",
					address));

			return 6;
		}

		// This is entered when any profile is connected or the query itself reported an error.
		if (outFlags[0] != 0 || result != 0) {
			BluetoothDevice btdThis = adapter.getRemoteDevice(address);
			if (bluetoothDeviceClass == null) {
				return 2;
			}
			int outcome = 0;

			if ((outFlags[0] & 2) == 2) {
				if (profileManager.disconnectHeadset(btdThis)) {
					outcome |= 2;
				}
			}
			if ((outFlags[0] & 4) == 4) {
				if (profileManager.disconnectA2dp(btdThis)) {
					outcome |= 4;
				}
			}
			// Example: outFlags 6 where HFP disconnects but A2DP does not gives outcome 2 != 6, so
			// the result is 2.
			// A failed query (result 2) stays a failure even when nothing was found to disconnect.
			if (outcome == outFlags[0] && result == 0) {
				result = 0;
			} else {
				result = 2;
			}
		} else {
			result = 0;
		}

		return result;
	}

	/**
	 * Reads a big-endian integer from the buffer.
	 * <p>
	 * The bytes are not masked, so a byte above 0x7f is sign-extended over
	 * the higher bytes.
	 *
	 * @param buffer the byte array containing the integer
	 * @param offset the offset from which the integer starts in the array
	 * @return the integer read
	 */
	private int readInt(byte[] buffer, int offset) {
		// Example: bytes 00 00 00 02 read as 2, which is the Connect type.
		int d = 0;
		d |= (buffer[offset] << 24);
		d |= (buffer[offset + 1] << 16);
		d |= (buffer[offset + 2] << 8);
		d |= (buffer[offset + 3]);
		return d;
	}

	/**
	 * Writes i over four one-byte slots.
	 *
	 * @param buffer
	 *            the byte buffer to modify
	 * @param offset
	 *            the offset the supplied integer lies at in the buffer
	 * @param i
	 *            the integer to be sent
	 */
	private void writeInt(byte[] buffer, int offset, int i) {
		// Big-endian. Example: -1 is written as FF FF FF FF, which is how an unknown device class
		// is sent.
		buffer[offset] = (byte) ((i >> 24) & 0xFF);
		buffer[offset + 1] = (byte) ((i >> 16) & 0xFF);
		buffer[offset + 2] = (byte) ((i >> 8) & 0xFF);
		buffer[offset + 3] = (byte) (i & 0xFF);
	}

	/**
	 * Creates and sends a 'Keep alive' message.
	 * <p>
	 * Create a message of length 14, with an integer representing 6 as the payload.
	 *
	 * @param server the {@link VncServer}
	 * @param extension the extension
	 */
	private void sendHeartbeat(VncServer server, VncExtension extension) {
		byte[] messageBytes = newMessageBuffer(14);
		// The payload is a single 4-byte value of 6 at bytes 10..13, so 14 bytes in all.
		writeInt(messageBytes, 10, 6);
		sendMessage(server, extension, messageBytes, 14, 4);
	}

	/**
	 * Reports which profiles are connected.
	 * <p>
	 * Returns the current status of connections, and the connection flags.
	 *
	 * @param address the address of the device from the incoming message
	 * @param outFlags an integer array denoting which profiles are connected
	 */
	private byte queryConnections(String address, int[] outFlags) {
		return profileManager.queryConnections(address, outFlags);
	}

	/**
	 * Broadcast intent listener.
	 * <p>
	 * Handles pairing requests, bond state changes and adapter state changes
	 * for a pending connection.
	 *
	 * @param context
	 *            the Android application {@link Context}
	 * @param intent
	 *            the broadcast intent
	 */

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// PIN variants need the client's pin; any other variant is left to the system and reports
		// nothing. failure starts true, so a PIN variant with no pending pin, or any reflection
		// exception, reports result 8.
		if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(action)) {
			boolean failure = true;
			try {
				int variant = intent.getIntExtra(
				"android.bluetooth.device.extra.PAIRING_VARIANT",
				BluetoothDevice.ERROR);

				if (variant == BluetoothDevice.PAIRING_VARIANT_PIN
						|| variant == 1) { // Passkey
					if (pendingAddress.length() > 0 && pendingPin.length() > 0) {
						BluetoothDevice thisDevice;
						try {
							thisDevice = adapter.getRemoteDevice(pendingAddress);
						} catch (IllegalArgumentException e) {
							LOGGER.severe(String.format(
									"Invalid Bluetooth address '%s'",
									pendingAddress));
							sendConnectResult(server, extension, (byte) 6, 0,
									pendingAddress);
							return;
						}
						Method method;
						byte[] pinBytes;
						method = bluetoothDeviceClass.getMethod(
								"convertPinToBytes", String.class);
						// convertPinToBytes is static, hence the null target.
						pinBytes = (byte[]) method
								.invoke(null, pendingPin);
						method = bluetoothDeviceClass.getMethod("setPin",
								byte[].class);
						failure = !((Boolean) method.invoke(thisDevice,
								pinBytes)).booleanValue();
					}
				} else {
					failure = false;
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Unable to set pin", e);
			}
			if (failure) {
				sendConnectResult(server, extension, (byte) 8, 0,
						pendingAddress);
			}

		} else if ("android.bluetooth.device.action.BOND_STATE_CHANGED"
				.equals(action)) {
			// Broadcasts with no pending request are ignored. The device is looked up by the
			// pending address, so its bond state is read from the device rather than from the
			// intent.
			if (pendingAddress.length() > 0) {
				BluetoothDevice thisDevice;
				try {
					thisDevice = adapter.getRemoteDevice(pendingAddress);
				} catch (IllegalArgumentException e) {
					LOGGER.severe(String.format("Invalid Bluetooth address '%s'",
							pendingAddress));
					sendConnectResult(server, extension, (byte) 6, 0,
							pendingAddress);
					return;
				}
				int bond = thisDevice.getBondState();
				Method method;
				if (BluetoothDevice.BOND_NONE == bond) {
					int reason = intent.getIntExtra("android.bluetooth.device.extra.REASON",
									BluetoothDevice.ERROR);
					this.context.unregisterReceiver(this);
					try {
						method = bluetoothDeviceClass
								.getMethod("cancelBondProcess");
						method.invoke(thisDevice);
					} catch (Exception ignore) {
					}

					byte outcome = 0;

					if (reason == 1 || reason == 9) {
						outcome = 3; // Pairing declined
					} else {
						outcome = 9; // Pairing attempt failed
					}
					sendConnectResult(server, extension, outcome, 0,
							pendingAddress);
					pendingAddress = "";
					pendingPin = "";
					pendingFlags = 0;
				} else {
					// The device is bonding or bonded. pairAndConnect either connects, or, if
					// bonding is still under way, registers again and keeps waiting. The pending
					// fields are cleared before the call for the same reason as in
					// connectRunnable.
					this.context.unregisterReceiver(this);
					String address = pendingAddress;
					String pin = pendingPin;
					int flags = pendingFlags;
					pendingAddress = "";
					pendingPin = "";
					pendingFlags = 0;
					pairAndConnect(server, extension, flags, address, pin);
				}
			}
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// Intermediate states leave the receiver registered; only STATE_OFF ends the request
			// with result 12.
			if (pendingAddress.length() == 0) {
				return;
			} else if (adapter.isEnabled()) {
				this.context.unregisterReceiver(this);
				String address = pendingAddress;
				String pin = pendingPin;
				int flags = pendingFlags;
				pendingAddress = "";
				pendingPin = "";
				pendingFlags = 0;
				pairAndConnect(server, extension, flags, address, pin);
			} else {
				if (BluetoothAdapter.STATE_OFF == adapter.getState()) {
					this.context.unregisterReceiver(this);
					sendConnectResult(server, extension, (byte) 12, 0,
							pendingAddress);
					pendingAddress = "";
					pendingPin = "";
					pendingFlags = 0;
				}
			}
		} else {
			LOGGER.severe("Unknown action: " + intent.getAction());
		}
	}

	/**
	 * Interacts with the system Bluetooth headset and A2DP profiles.
	 */
	private interface ProfileManager {
		/**
		 * Initiate connection with Headset and A2DP profiles.
		 */
		public abstract void connectProfiles();

		/**
		 * Disconnect from Headset and A2DP profiles.
		 */
		public abstract void disconnectProfiles();

		/**
		 * Connect a device to the HFP profile.
		 */
		public abstract void connectHeadset(BluetoothDevice btd);

		/**
		 * Connect a device to the A2DP profile.
		 */
		public abstract void connectA2dp(BluetoothDevice btd);

		/**
		 * Disconnect the supplied device from the HFP profile.
		 * @return whether HFP connection was terminated.
		 */
		public abstract boolean disconnectHeadset(BluetoothDevice btd);

		/**
		 * Disconnect the supplied device from the A2DP profile.
		 * @return whether A2DP connection was terminated.
		 */
		public abstract boolean disconnectA2dp(BluetoothDevice btd);

		/**
		 * Report connection status of the device.
		 */
		public abstract byte queryConnections(String address, int[] outFlags);

		/**
		 * Ensures sink is 'resumed'.
		 * @param pendingAddress the address of the device in the connection message
		 */
		public abstract void resumeSinks(String pendingAddress);
	}

	/**
	 * Used when BluetoothProfile$ServiceListener exists. The profile proxies are delivered
	 * asynchronously through invoke, so until then connect, disconnect and query treat both
	 * profiles as absent.
	 */
	private class ProxyProfileManager implements ProfileManager {
		private Object profileListener = null;

		ProxyProfileManager() {
			profileListener = Proxy.newProxyInstance(
					BluetoothAudioExtension.class.getClassLoader(),
					new Class[] { profileListenerClass },
					BluetoothAudioExtension.this);
		}

		/**
		 * Use the system BluetoothAdapter to close profile proxies.
		 */
		@Override
		public void disconnectProfiles() {
			Method closeProfile = null;
			try {
				closeProfile = bluetoothAdapterClass.getMethod("closeProfileProxy",
						new Class[] { int.class,
								Class.forName("android.bluetooth.BluetoothProfile") });
					// Both fields are nulled whether or not a close was needed, so no closed proxy
					// is reused.
					if (headsetProxy != null) {
						closeProfile.invoke(adapter, BluetoothProfile.HEADSET, headsetProxy);
					}
					headsetProxy = null;
					if (a2dpProxy != null) {
						closeProfile.invoke(adapter, BluetoothProfile.A2DP, a2dpProxy);
					}
					a2dpProxy = null;
			} catch (ClassNotFoundException e) {
				LOGGER.severe("Unable to disconnect from profiles - missing API");
			} catch (NoSuchMethodException e) {
				LOGGER.severe("Unable to disconnect from profiles - missing API");
			} catch (SecurityException e) {
				LOGGER.severe("Unable to disconnect from profiles - missing security Clearance");
			} catch (IllegalAccessException e) {
				LOGGER.severe("Unable to disconnect from profiles - Illegal Access");
			} catch (InvocationTargetException e) {
				LOGGER.severe("Unable to disconnect from profiles - Illegal Access");
			}
		}

		/**
		 * Use the system BluetoothAdapter to connect to profiles
		 * <p>
		 * Allows references to both HFP and A2DP profile proxies to be obtained.
		 */
		@Override
		public void connectProfiles() {
			if (adapter == null) {
				LOGGER.severe("Failed to create bluetooth adapter, "
						+ "not attempting to connect");
				return;
			}
			Method getProfile;
			try {
				getProfile = bluetoothAdapterClass.getMethod(
						"getProfileProxy", new Class[] {
								Class.forName("android.content.Context"),
								profileListenerClass, int.class });
				// Requests A2DP (2) and then the headset (1); neither result is available until
				// invoke receives onServiceConnected.
				getProfile.invoke(adapter, context,
						profileListener, BluetoothProfile.A2DP);
				getProfile.invoke(adapter, context,
						profileListener, BluetoothProfile.HEADSET);
			} catch (ClassNotFoundException e) {
				LOGGER.severe("Unable to connect to profiles - missing API");
			} catch (NoSuchMethodException e) {
				LOGGER.severe("Unable to connect to profiles - missing API");
			} catch (SecurityException e) {
				LOGGER.severe("Unable to connect to profiles - missing security Clearance");
			} catch (IllegalAccessException e) {
				LOGGER.severe("Unable to connect to profiles - Illegal Access");
			} catch (InvocationTargetException e) {
				LOGGER.severe("Unable to connect to profiles - Illegal Access");
			}
		}

		/**
		 * Connects to the HFP Profile.
		 * <p>
		 * Disconnects devices matching the given address. Then makes the connection.
		 *
		 * @param btd the Bluetooth device to be connected
		 */
		@Override
		public void connectHeadset(BluetoothDevice btd) {
			if (headsetProxy != null) {
				try {
					Method getList = headsetClass
							.getMethod("getConnectedDevices");
					@SuppressWarnings("unchecked")
					List<BluetoothDevice> devices = (List<BluetoothDevice>) getList
							.invoke(headsetProxy);

					// A matching connected entry is disconnected first, so connect is always
					// issued from a disconnected state.
					if (devices != null && !devices.isEmpty()) {
						int count = devices.size();
						int j = 0;
						while (j < count) {
							if (devices.get(j).getAddress()
									.compareTo(btd.getAddress()) == 0) {
								Method disconnect = headsetClass
										.getMethod("disconnect",
												new Class[] { bluetoothDeviceClass });
								disconnect.invoke(headsetProxy,
										new Object[] { devices.get(j) });
							}
							j++;
						}
					}

					Method connect = headsetClass.getMethod("connect",
							new Class[] { bluetoothDeviceClass });
					connect.invoke(headsetProxy, new Object[] { btd });
				} catch (NoSuchMethodException e) {
					LOGGER.severe("Unable to connect using HFP"
							+ " - missing API");
				} catch (SecurityException e) {
					LOGGER.severe("Unable to connect using HFP"
							+ " - missing security Clearance");
				} catch (IllegalAccessException e) {
					LOGGER.severe("Unable to connect using HFP"
							+ " - Illegal Access");
				} catch (InvocationTargetException e) {
					LOGGER.severe("Unable to connect using HFP"
							+ " - Illegal Access");
				}
			}
		}

		/**
		 * Initiate connection with the A2DP profile.
		 * <p>
		 * Suspends the other connected sinks, connects the device and resumes
		 * its sink.
		 *
		 * @param btd the device from the incoming connection message
		 */
		@Override
		public void connectA2dp(BluetoothDevice btd) {
			if (a2dpProxy != null) {
				try {
					Method getList = a2dpClass
							.getMethod("getConnectedDevices");
					@SuppressWarnings("unchecked")
					List<BluetoothDevice> devices = (List<BluetoothDevice>) getList
							.invoke(a2dpProxy);

					// Every connected sink is suspended before connecting, and afterwards only the
					// target sink is resumed. A missing suspendSink or resumeSink is logged and
					// the connect still proceeds; any other failure skips the rest.
					if (devices != null && !devices.isEmpty()) {
						try {
							Method suspend = a2dpClass.getMethod(
									"suspendSink",
									new Class[] { bluetoothDeviceClass });
							int count = devices.size();
							int j = 0;
							while (j < count) {
								suspend.invoke(a2dpProxy,
										new Object[] { devices.get(j) });
								j++;
							}
						} catch (NoSuchMethodException ignore) {
							LOGGER.info("Missing suspendSink API during A2DP connection."
									+ " Continuing anyway.");
						}
					}

					Method connect = a2dpClass.getMethod("connect",
							new Class[] { bluetoothDeviceClass });
					connect.invoke(a2dpProxy, new Object[] { btd });
					try {
						Method resume = a2dpClass.getMethod("resumeSink",
								new Class[] { bluetoothDeviceClass });
						resume.invoke(a2dpProxy, new Object[] { btd });
					} catch (NoSuchMethodException e) {
						LOGGER.info("Missing resumeSink API during A2DP connection."
								+ " Continuing anyway.");
					}
				} catch (NoSuchMethodException e) {
					LOGGER.severe("Unable to connect using A2DP"
							+ " - missing API");
				} catch (SecurityException e) {
					LOGGER.severe("Unable to connect using A2DP"
							+ " - missing security Clearance");
				} catch (IllegalAccessException e) {
					LOGGER.severe("Unable to connect using A2DP"
							+ " - Illegal Access");
				} catch (InvocationTargetException e) {
					LOGGER.severe("Unable to connect using A2DP"
							+ " - Illegal Access");
				}
			}
		}

		/**
		 * Disconnects from the HFP profile.
		 *
		 * @param btd the Bluetooth device to be disconnected
		 * @return a {@link Boolean} value indicating whether the profile was disconnected
		 */
		@Override
		public boolean disconnectHeadset(BluetoothDevice btd) {
			if (headsetProxy != null) {
				try {
					Method disconnect = headsetClass
							.getMethod("disconnect", new Class[] { bluetoothDeviceClass });
					boolean disconnected = (Boolean) disconnect.invoke(headsetProxy, btd);
					if (disconnected) {
						return true;
					}
				} catch (NoSuchMethodException e) {
					LOGGER.severe("Unable to disconnect from HFP - missing API");
				} catch (SecurityException e) {
					LOGGER.severe("Unable to disconnect from HFP - missing security Clearance");
				} catch (IllegalAccessException e) {
					LOGGER.severe("Unable to disconnect from HFP - Illegal Access");
				} catch (InvocationTargetException e) {
					LOGGER.severe("Unable to disconnect from HFP - Illegal Access");
				}
			}
			return false;
		}

		/**
		 * Disconnects from the A2DP profile.
		 *
		 * @param btd the Bluetooth device to be disconnected
		 * @return a {@link Boolean} value indicating whether the profile was disconnected
		 */
		@Override
		public boolean disconnectA2dp(BluetoothDevice btd) {
			if (a2dpProxy != null) {
				try {
					Method disconnect = a2dpClass
							.getMethod("disconnect", new Class[] { bluetoothDeviceClass });
					boolean disconnected = (Boolean) disconnect.invoke(a2dpProxy, btd);
					if (disconnected) {
						return true;
					}
				} catch (NoSuchMethodException e) {
					LOGGER.severe("Unable to disconnect from A2DP - missing API");
				} catch (SecurityException e) {
					LOGGER.severe("Unable to disconnect from A2DP - missing security Clearance");
				} catch (IllegalAccessException e) {
					LOGGER.severe("Unable to disconnect from A2DP - Illegal Access");
				} catch (InvocationTargetException e) {
					LOGGER.severe("Unable to disconnect from A2DP - Illegal Access");
				}
			}
			return false;
		}

		/**
		 * Updates the connection status flags.
		 * <p>
		 * Checks status of the A2DP and Headset connections, and updates outFlags accordingly.
		 *
		 * @param address address of the device from the connect message
		 * @param outFlags array of integers denoting whether the devices are
		 * already connected
		 * @return status byte, 0 for no error.
		 */
		@Override
		public byte queryConnections(String address, int[] outFlags) {
			Method getList;
			@SuppressWarnings("unchecked")
			List<BluetoothDevice> devices;
			// Reset first so callers never see stale bits. On a reflection failure this returns 2,
			// and any bits already set (A2DP is checked first) stay set.
			outFlags[0] = 0;
			try {
				if (a2dpProxy != null) {
					getList = a2dpClass
							.getMethod("getConnectedDevices");
					devices = (List<BluetoothDevice>) getList
							.invoke(a2dpProxy);

					if (devices != null && !devices.isEmpty()) {
						int count = devices.size();
						int j = 0;
						while (j < count) {
							if (devices.get(j).getAddress()
									.compareTo(address) == 0) {
								outFlags[0] |= 4;
							}
							j++;
						}
					}
				}
				if (headsetProxy != null) {
					getList = headsetClass
							.getMethod("getConnectedDevices");
					devices = (List<BluetoothDevice>) getList
							.invoke(headsetProxy);

					if (devices != null && !devices.isEmpty()) {
						int count = devices.size();
						int j = 0;
						while (j < count) {
							if (devices.get(j).getAddress()
									.compareTo(address) == 0) {
								outFlags[0] |= 2;
							}
							j++;
						}
					}
				}
			} catch (NoSuchMethodException e) {
				LOGGER.severe("Unable to check connections - missing API");
				return 2;
			} catch (SecurityException e) {
				LOGGER.severe("Unable to check connections"
						+ " - missing security Clearance");
				return 2;
			} catch (IllegalAccessException e) {
				LOGGER.severe("Unable to check connections"
						+ " - Illegal Access");
				return 2;
			} catch (InvocationTargetException e) {
				LOGGER.severe("Unable to check connections"
						+ " - Illegal Access");
				return 2;
			}

			return 0;
		}

		/**
		 * Checks sink is connecting (resumed).
		 * <p>
		 * If the given address matches that of the connected devices, and the
		 * device is of type A2DP, the sink is resumed.
		 *
		 * @param address
		 *            the supplied address
		 */
		@Override
		public void resumeSinks(String address) {
			if (a2dpProxy != null) {
				Method getList;
				@SuppressWarnings("unchecked")
				List<BluetoothDevice> devices;
				try {
					getList = a2dpClass
							.getMethod("getConnectedDevices");
					devices = (List<BluetoothDevice>) getList
							.invoke(a2dpProxy);
					if (devices != null && !devices.isEmpty()) {
						int count = devices.size();
						int j = 0;
						while (j < count) {
							if (devices.get(j).getAddress()
									.compareTo(address) == 0) {
								Method resumeSink = a2dpClass
										.getMethod("resumeSink",
												new Class[] { bluetoothDeviceClass });
								resumeSink.invoke(a2dpProxy,
										new Object[] { devices.get(j) });
							}
							j++;
						}
					}
				} catch (NoSuchMethodException e) {
					LOGGER.severe("Unable to check sink"
							+ " - missing API");
				} catch (SecurityException e) {
					LOGGER.severe("Unable to check sink"
							+ " - missing security Clearance");
				} catch (IllegalAccessException e) {
					LOGGER.severe("Unable to check sink"
							+ " - Illegal Access");
				} catch (InvocationTargetException e) {
					LOGGER.severe("Unable to check sink"
							+ " - Illegal Access");
				}
			}
		}
	}

	/**
	 * Used when ServiceListener is absent. Profile objects are constructed directly, and only the
	 * single current headset is tracked.
	 */
	private class LegacyProfileManager implements ProfileManager {
		@Override
		public void disconnectProfiles() {
			try {
				Method closeProfile = null;
				if (headsetProxy != null) {
					closeProfile = headsetClass.getMethod("close",
							new Class[] {});
					closeProfile.invoke(headsetProxy, (Object[]) null);
				}
				// Only the headset object is closed; the A2DP reference is just dropped.
				a2dpProxy = null;
				headsetProxy = null;
			} catch (NoSuchMethodException e) {
				LOGGER.severe("Unable to disconnect from profiles"
						+ " - missing API");
			} catch (SecurityException e) {
				LOGGER.severe("Unable to disconnect from profiles"
						+ " - missing security Clearance");
			} catch (IllegalAccessException e) {
				LOGGER.severe("Unable to disconnect from profiles"
						+ " - Illegal Access");
			} catch (InvocationTargetException e) {
				LOGGER.severe("Unable to disconnect from profiles"
						+ " - Illegal Access");
			}
		}

		@Override
		public void connectProfiles() {
			try {
				// Takes the first public constructor with a single Context parameter. If there is
				// none, a2dpProxy stays null and A2DP operations do nothing.
				Constructor[] ctrs = a2dpClass.getConstructors();
				for (int i = 0; i < ctrs.length; ++i) {
					Constructor ct = ctrs[i];
					Class[] types = ct.getParameterTypes();

					if ((types.length == 1)
							&& (types[0].getName().compareTo(
									"android.content.Context") == 0)) {
						a2dpProxy = ct.newInstance(new Object[] { context });
						break;
					}
				}
			} catch (InstantiationException e) {
				LOGGER.severe("Can't instantiate the A2DP profile"
						+ " - missing API");
			} catch (SecurityException e) {
				LOGGER.severe("Can't instantiate the A2DP profile"
						+ " - missing security Clearance");
			} catch (IllegalAccessException e) {
				LOGGER.severe("Can't instantiate the A2DP profile"
						+ " - Illegal Access");
			} catch (InvocationTargetException e) {
				LOGGER.severe("Can't instantiate the A2DP profile"
						+ " - Illegal Access");
			}

			try {
				Constructor[] ctrs = headsetClass
						.getConstructors();
				for (int i = 0; i < ctrs.length; ++i) {
					Constructor ct = ctrs[i];
					Class[] types = ct.getParameterTypes();
					if ((types.length == 2)
							&& (types[0].getName().compareTo(
									"android.content.Context") == 0)
							&& (types[1].getName().endsWith("ServiceListener"))) {
						// The headset is constructed with a null listener, so no connection
						// callbacks come back.
						headsetProxy = ct.newInstance(new Object[] { context,
								null });
						break;
					}
				}
			} catch (InstantiationException e) {
				LOGGER.severe("Can't instantiate the headset profile"
						+ " - missing API");
			} catch (SecurityException e) {
				LOGGER.severe("Can't instantiate the Headset profile"
						+ " - missing security Clearance");
			} catch (IllegalAccessException e) {
				LOGGER.severe("Can't instantiate the Headset profile"
						+ " - Illegal Access");
			} catch (InvocationTargetException e) {
				LOGGER.severe("Can't instantiate the Headset profile"
						+ " - Illegal Access");
			}
		}

		@Override
		public void connectHeadset(BluetoothDevice btd) {
			if (headsetProxy != null) {
				try {
					Method getDevice = headsetClass
							.getMethod("getCurrentHeadset");
					BluetoothDevice device = (BluetoothDevice) getDevice
							.invoke(headsetProxy, (Object[]) null);

					if (device != null) {
						if (device.getAddress().compareTo(btd.getAddress()) == 0) {
							Method disconnect = headsetClass
									.getMethod("disconnectHeadset",
											new Class[] { bluetoothDeviceClass });
							disconnect.invoke(headsetProxy, new Object[] { device });
						}
					}

					Method connect = headsetClass
							.getMethod("connectHeadset",
									new Class[] { bluetoothDeviceClass });
					connect.invoke(headsetProxy, new Object[] { btd });
				} catch (NoSuchMethodException e) {
					LOGGER.severe("Unable to connect using HFP"
							+ " - missing API");
				} catch (SecurityException e) {
					LOGGER.severe("Unable to connect using HFP"
							+ " - missing security Clearance");
				} catch (IllegalAccessException e) {
					LOGGER.severe("Unable to connect using HFP"
							+ " - Illegal Access");
				} catch (InvocationTargetException e) {
					LOGGER.severe("Unable to connect using HFP"
							+ " - Illegal Access");
				}
			}
		}

		@Override
		public void connectA2dp(BluetoothDevice btd) {
			if (a2dpProxy != null) {
				try {
					Method getDevices = a2dpClass
							.getMethod("getConnectedSinks");
					@SuppressWarnings("unchecked")
					Set<BluetoothDevice> devices = (Set<BluetoothDevice>) getDevices
							.invoke(a2dpProxy, (Object[]) null);

					if (devices != null && !devices.isEmpty()) {
						// This runs in its own try block, so a failure to suspend other sinks is
						// logged and connectSink is still attempted.
						Method suspend = a2dpClass
								.getMethod("suspendSink",
										new Class[] { bluetoothDeviceClass });
						Iterator<BluetoothDevice> iter = devices.iterator();
						while (iter.hasNext()) {
							suspend.invoke(a2dpProxy,
									new Object[] { iter
											.next() });
						}
					}
				} catch (NoSuchMethodException e) {
					LOGGER.severe("Unable to disconnect other sinks"
							+ " - missing API");
				} catch (SecurityException e) {
					LOGGER.severe("Unable to disconnect other sinks"
							+ " - missing security Clearance");
				} catch (IllegalAccessException e) {
					LOGGER.severe("Unable to disconnect other sinks"
							+ " - Illegal Access");
				} catch (InvocationTargetException e) {
					LOGGER.severe("Unable to disconnect other sinks"
							+ " - Illegal Access");
				}

				try {
					Method connect = a2dpClass.getMethod("connectSink",
							new Class[] { bluetoothDeviceClass });
					connect.invoke(a2dpProxy, new Object[] { btd });

					Method resume = a2dpClass.getMethod("resumeSink",
							new Class[] { bluetoothDeviceClass });
					resume.invoke(a2dpProxy, new Object[] { btd });

				} catch (NoSuchMethodException e) {
					LOGGER.severe("Unable to connect using A2DP - missing API");
				} catch (SecurityException e) {
					LOGGER.severe("Unable to connect using A2DP"
							+ " - missing security Clearance");
				} catch (IllegalAccessException e) {
					LOGGER.severe("Unable to connect using A2DP"
							+ " - Illegal Access");
				} catch (InvocationTargetException e) {
					LOGGER.severe("Unable to connect using A2DP"
							+ " - Illegal Access");
				}
			}
		}

		@Override
		public boolean disconnectHeadset(BluetoothDevice btd) {
			if (headsetProxy != null) {
				try {
					Method disconnect = headsetClass.getMethod(
							"disconnectHeadset", new Class[] {bluetoothDeviceClass});
					boolean disconnected = (Boolean) disconnect.invoke(headsetProxy, btd);
					if (disconnected) {
						return true;
					}
				} catch (NoSuchMethodException e) {
					LOGGER.severe("Unable to disconnect from HFP"
							+ " - missing API");
				} catch (SecurityException e) {
					LOGGER.severe("Unable to disconnect from HFP"
							+ " - missing security Clearance");
				} catch (IllegalAccessException e) {
					LOGGER.severe("Unable to disconnect from HFP"
							+ " - Illegal Access");
				} catch (InvocationTargetException e) {
					LOGGER.severe("Unable to disconnect from HFP"
							+ " - Illegal Access");
				}
			}
			return false;
		}

		@Override
		public boolean disconnectA2dp(BluetoothDevice btd) {
			if (a2dpProxy != null) {
				try {
					Method disconnect = a2dpClass.getMethod(
							"disconnectSink", new Class[] {bluetoothDeviceClass});
					boolean disconnected = (Boolean) disconnect.invoke(a2dpProxy, btd);
					if (disconnected) {
						return true;
					}
				} catch (NoSuchMethodException e) {
					LOGGER.severe("Unable to disconnect from A2DP"
							+ " - missing API");
				} catch (SecurityException e) {
					LOGGER.severe("Unable to disconnect from A2DP"
							+ " - missing security Clearance");
				} catch (IllegalAccessException e) {
					LOGGER.severe("Unable to disconnect from A2DP"
							+ " - Illegal Access");
				} catch (InvocationTargetException e) {
					LOGGER.severe("Unable to disconnect from A2DP"
							+ " - Illegal Access");
				}
			}
			return false;
		}

		@Override
		public byte queryConnections(String address, int[] outFlags) {
			outFlags[0] = 0;
			try {
				if (a2dpProxy != null) {
					Method getDevices = a2dpClass
							.getMethod("getConnectedSinks");
					@SuppressWarnings("unchecked")
					Set<BluetoothDevice> devices = (Set<BluetoothDevice>) getDevices
							.invoke(a2dpProxy, (Object[]) null);

					if (devices != null && !devices.isEmpty()) {
						Iterator<BluetoothDevice> iter = devices.iterator();
						while (iter.hasNext()) {
							if (iter.next().getAddress()
									.compareTo(address) == 0) {
								outFlags[0] |= 4;
							}
						}
					}
				}
				if (headsetProxy != null) {
					Method getDevice = headsetClass
							.getMethod("getCurrentHeadset");
					BluetoothDevice device = (BluetoothDevice) getDevice
							.invoke(headsetProxy, (Object[]) null);
					if (device != null
							&& device.getAddress().compareTo(address) == 0) {
						Method getState = headsetClass.getMethod("getState",
								new Class[] { bluetoothDeviceClass });
						// Only a getState value of 2 sets the HFP bit.
						if (((Integer) getState.invoke(headsetProxy,
								new Object[] { device })).intValue() == BluetoothProfile.STATE_CONNECTED) {
							outFlags[0] |= 2;
						}
					}
				}
			} catch (NoSuchMethodException e) {
				LOGGER.severe("Unable to check existing connections"
						+ " - missing API");
				return 2;
			} catch (SecurityException e) {
				LOGGER.severe("Unable to check existing connections"
						+ " - missing security Clearance");
				return 2;
			} catch (IllegalAccessException e) {
				LOGGER.severe("Unable to check existing connections"
						+ " - Illegal Access");
				return 2;
			} catch (InvocationTargetException e) {
				LOGGER.severe("Unable to check existing connections"
						+ " - Illegal Access");
				return 2;
			}

			return 0;
		}

		@Override
		public void resumeSinks(String address) {
			if (a2dpProxy != null) {
				try {
					Method getDevices = a2dpClass
							.getMethod("getConnectedSinks");
					@SuppressWarnings("unchecked")
					Set<BluetoothDevice> devices = (Set<BluetoothDevice>) getDevices
							.invoke(a2dpProxy, (Object[]) null);
					if (devices != null && !devices.isEmpty()) {
						for (BluetoothDevice device : devices) {
							if (device.getAddress().compareTo(pendingAddress)
									== 0) {
								Method resumeSink = a2dpClass.getMethod("resumeSink",
										new Class[] { bluetoothDeviceClass });
								resumeSink.invoke(a2dpProxy, new Object[] {device});
							}
						}
					}
				} catch (NoSuchMethodException e) {
					LOGGER.severe("Unable to check connected sinks - missing API");
				} catch (SecurityException e) {
					LOGGER.severe("Unable to check connected sinks"
							+ " - missing security Clearance");
				} catch (IllegalAccessException e) {
					LOGGER.severe("Unable to check connected sinks"
							+ " - Illegal Access");
				} catch (InvocationTargetException e) {
					LOGGER.severe("Unable to check connected sinks"
							+ " - Illegal Access");
				}
			}
		}
	}
}
