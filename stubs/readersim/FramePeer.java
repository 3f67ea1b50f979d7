// Stand-in for the host at the far end of the Landi socket client (a TCP server on loopback):
// reads frames of a 2-byte big-endian length and a body, and answers each with a frame whose
// body is the status byte 0x00 followed by the request body. Silent mode reads but never answers.
package readersim;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FramePeer implements AutoCloseable {
	private final ServerSocket server;
	private final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
	private volatile boolean silent;

	public FramePeer() throws IOException {
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						serve(server.accept());
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "FramePeer");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public List<byte[]> received() {
		return received;
	}

	private void serve(final Socket s) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					DataInputStream in = new DataInputStream(s.getInputStream());
					OutputStream out = s.getOutputStream();
					while (true) {
						int len = in.readUnsignedShort();
						byte[] body = new byte[len];
						in.readFully(body);
						received.add(body);
						if (silent) continue;
						byte[] reply = new byte[len + 3];
						reply[0] = (byte) ((len + 1) >> 8);
						reply[1] = (byte) (len + 1);
						reply[2] = 0x00;
						System.arraycopy(body, 0, reply, 3, len);
						out.write(reply);
						out.flush();
					}
				} catch (IOException e) {
					// peer closed
				} finally {
					try {
						s.close();
					} catch (IOException ignored) {
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void close() throws IOException {
		server.close();
	}
}
